package com.adventnet.logsearch.index.util;

import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.util.Version;
import org.json.JSONObject;

/**
 * Constants shared by the indexing and the search side.
 */
public final class LuceneConstants {

    /**
     * The analyzer of indexes configured for CJK text. LogIndexingAPI hands out this very
     * instance, so callers compare with equals.
     */
    public static final Analyzer CJK_ANALYZER = new CJKAnalyzer(Version.LUCENE_46);

    private LuceneConstants() {
    }

    /**
     * How the total of a paged search is found: counted exactly, counted in the folders searched
     * and estimated for the rest, or not at all.
     */
    public enum SearchCount {
        EXACT, APPROX, NO
    }

    /**
     * The shape of each result row. A row is read and written by field name: a map by key, a list
     * by the field's position in the selected fields, a JSONObject by key, a Document by its
     * stored field. A field that is not in the row is added to it.
     */
    public enum ResultFormat {
        LIST_OF_LIST {
            @Override
            public void setDataToRow(Object row, List selectedFields, String field, String value) {
                List list = (List) row;
                int index = selectedFields.indexOf(field);
                if (index > -1 && index < list.size()) {
                    list.set(index, value);
                } else {
                    list.add(value);
                }
            }

            @Override
            public Object getValueFromRow(Object row, List selectedFields, String field) {
                int index = selectedFields.indexOf(field);
                return (index > -1) ? ((List) row).get(index) : null;
            }
        },
        LIST_OF_MAP {
            @Override
            public void setDataToRow(Object row, List selectedFields, String field, String value) {
                ((Map) row).put(field, value);
            }

            @Override
            public Object getValueFromRow(Object row, List selectedFields, String field) {
                return ((Map) row).get(field);
            }
        },
        JSON {
            @Override
            public void setDataToRow(Object row, List selectedFields, String field, String value) {
                try {
                    ((JSONObject) row).put(field, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public Object getValueFromRow(Object row, List selectedFields, String field) {
                return ((JSONObject) row).opt(field);
            }
        },
        /**
         * Rows are the Lucene documents themselves.
         */
        DOCUMENT {
            @Override
            public void setDataToRow(Object row, List selectedFields, String field, String value) {
                ((Document) row).removeFields(field);
                ((Document) row).add(new StoredField(field, value));
            }

            @Override
            public Object getValueFromRow(Object row, List selectedFields, String field) {
                return ((Document) row).get(field);
            }
        };

        public abstract void setDataToRow(Object row, List selectedFields, String field, String value);

        public abstract Object getValueFromRow(Object row, List selectedFields, String field);
    }
}
