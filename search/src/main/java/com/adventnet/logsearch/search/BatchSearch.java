package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermRangeFilter;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Searches the batch index. A batch document stands for a run of raw rows kept in a file: it
 * stores the file (FILENAME), the byte offset of its first row (POS), the number of rows (COUNT)
 * and their log type (LOGTYPE), and it is indexed by the tokens of all its rows. The documents
 * that match the batch query are read row by row, and a row is returned when the criteria of the
 * query accept it.
 */
public class BatchSearch {

    private static final Logger LOGGER = Logger.getLogger(BatchSearch.class.getName());
    private static final String INDEX_TYPE = "batch";

    /**
     * The columns of a raw row are separated by tabs, in the order of
     * LogIndexingAPI.getFieldNameMap() for the row's log type.
     */
    private static final String COLUMN_SEPARATOR = "\t";

    public BatchResult searchResults(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal, int realTotal, int currentTotal, int approxTot, boolean prevSearch) throws LogSearchException {
        return searchResults(lCriteria, pageLength, indexID, docID, rowIdentifier, storedIndexIDVal, storedDocIDVal, realTotal, currentTotal, approxTot, prevSearch, new String[0]);
    }

    /**
     * Returns up to pageLength rows of the criteria's query and time range, from the row the
     * cursor names on: folder indexID, document docID, row rowIdentifier, or folder
     * storedIndexIDVal and document storedDocIDVal when prevSearch goes back. realTotal and
     * currentTotal carry on the totals of the pages before; an approxTot of 0 is estimated anew.
     */
    public BatchResult searchResults(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal, int realTotal, int currentTotal, int approxTot, boolean prevSearch, String[] moreFields) throws LogSearchException {
        long[] timeRange = lCriteria.getTimeRangeInMillis();
        JSONCriteriaHandler criteria = null;
        try {
            criteria = new JSONCriteriaHandler(lCriteria.getQueryString());
        } catch (IOException e) {
            throw new LogSearchException("unable to parse the query " + lCriteria.getQueryString(), e);
        }
        String batchQuery = criteria.getBatchSearchQuery();
        Query query = SearchData.getConstructedBooleanQuery((batchQuery == null) ? "" : batchQuery.trim(), timeRange, LogSearchAPI.getQueryParserInstance(LogSearchAPI.defaultSearchFields));
        Filter filter = new TermRangeFilter("TIME", new BytesRef(SearchData.getFormatedTime(timeRange[0])), new BytesRef(SearchData.getFormatedTime(timeRange[1])), true, true);
        String[] dirs = SearchData.getIndexDir(timeRange[0] / 1000, timeRange[1] / 1000, INDEX_TYPE);
        LOGGER.log(Level.INFO, "Batch query {0} over {1} folders", new Object[]{query, dirs.length});

        BatchResult result = new BatchResult();
        result.storedIndexID = prevSearch ? storedIndexIDVal : indexID;
        result.storedDocID = prevSearch ? storedDocIDVal : docID;
        result.storedRowIdentifier = rowIdentifier;
        result.indexID = dirs.length;
        result.approxTotal = approxTot;
        Map<String, List<String>> columnsByLogType = LogIndexingAPI.getInstance().getFieldNameMap();
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();

        for (int dirPos = 0; dirPos < dirs.length; dirPos++) {
            boolean inPage = dirPos >= result.storedIndexID && result.rows.size() < pageLength;
            // Folders outside the page are only read to estimate the total.
            if (!inPage && approxTot > 0) {
                continue;
            }
            String dir = IndexExtractor.extract(dirs[dirPos]);
            IndexSearcher searcher = readerHandler.getIndexSearcher(dir, INDEX_TYPE);
            if (searcher == null) {
                continue;
            }
            try {
                IndexReader reader = searcher.getIndexReader();
                ScoreDoc[] hits = searcher.search(query, filter, Math.max(1, reader.maxDoc()), Sort.INDEXORDER).scoreDocs;
                for (ScoreDoc hit : hits) {
                    boolean startDir = dirPos == result.storedIndexID;
                    boolean readHit = inPage && result.rows.size() < pageLength && !(startDir && hit.doc < result.storedDocID);
                    // A document is loaded only to read its rows or to estimate the total.
                    if (!readHit && approxTot > 0) {
                        continue;
                    }
                    Document doc = searcher.doc(hit.doc);
                    int rowCount = Integer.parseInt(doc.get("COUNT"));
                    if (approxTot <= 0) {
                        result.approxTotal += criteria.getApproxCount(reader, hit.doc, rowCount);
                    }
                    if (!readHit) {
                        continue;
                    }
                    int firstRow = (startDir && hit.doc == result.storedDocID) ? rowIdentifier : 0;
                    int nextRow = readRows(doc, rowCount, firstRow, pageLength, criteria, columnsByLogType, moreFields, result.rows);
                    if (result.rows.size() >= pageLength) {
                        result.indexID = dirPos;
                        result.docID = hit.doc;
                        result.rowIdentifier = nextRow;
                    }
                }
            } catch (IOException e) {
                throw new LogSearchException("unable to search " + dir, e);
            } finally {
                readerHandler.closeSearcher(dir);
            }
        }
        // Going forward again over pages already seen leaves the furthest total as it is.
        result.realTotal = prevSearch ? realTotal : Math.max(realTotal, currentTotal + result.rows.size());
        result.currentTotal = currentTotal + result.rows.size();
        return result;
    }

    /**
     * Reads the document's rows from firstRow on into rows until the page is full, and returns
     * the number of the row after the last one read.
     */
    private int readRows(Document doc, int rowCount, int firstRow, int pageLength, JSONCriteriaHandler criteria, Map<String, List<String>> columnsByLogType, String[] moreFields, List<Map<String, String>> rows) throws LogSearchException {
        String logType = doc.get("LOGTYPE");
        List<String> columns = columnsByLogType.get(logType);
        long pos = Long.parseLong(doc.get("POS"));
        int rowNo = 0;
        for (; rowNo < rowCount && rows.size() < pageLength; rowNo++) {
            String line = SearchData.readFromFile(doc.get("FILENAME"), String.valueOf(pos));
            if (line == null) {
                break;
            }
            pos += line.length() + 1;
            String[] colValues = line.split(COLUMN_SEPARATOR, -1);
            if (rowNo < firstRow || !criteria.isCriteriaMatched(colValues, logType, doc)) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (int i = 0; i < colValues.length && i < columns.size(); i++) {
                row.put(columns.get(i), colValues[i]);
            }
            for (String field : moreFields) {
                row.put(field, doc.get(field));
            }
            rows.add(row);
        }
        return rowNo;
    }

    /**
     * The tokens that the indexes' analyzer makes of the value.
     */
    public static String[] getAnalyzedStrArr(String field, String value) throws IOException {
        List<String> tokens = new ArrayList<String>();
        TokenStream ts = LogIndexingAPI.getInstance().getAnalyzer().tokenStream(field, new StringReader(value));
        try {
            CharTermAttribute termAttribute = ts.addAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken()) {
                tokens.add(termAttribute.toString());
            }
            ts.end();
        } finally {
            ts.close();
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * With docNo -1, the number of documents holding the tokens in this order; otherwise 1 when
     * document docNo holds them and 0 when it does not.
     */
    public static int getFreqofSearchStr(String field, String[] tokens, int docNo, IndexReader reader) throws IOException {
        if (tokens.length == 0) {
            return 0;
        }
        PhraseQuery query = new PhraseQuery();
        for (String token : tokens) {
            query.add(new Term(field, token));
        }
        return getMatchCount(reader, query, docNo);
    }

    /**
     * As getFreqofSearchStr, for the terms that the wildcard pattern matches.
     */
    public static int getWildCardTermFreq(String field, IndexReader reader, String pattern, int docNo) throws IOException {
        return getMatchCount(reader, new WildcardQuery(new Term(field, pattern)), docNo);
    }

    private static int getMatchCount(IndexReader reader, Query query, int docNo) throws IOException {
        IndexSearcher searcher = new IndexSearcher(reader);
        if (docNo > -1) {
            return searcher.explain(query, docNo).isMatch() ? 1 : 0;
        }
        TotalHitCountCollector collector = new TotalHitCountCollector();
        searcher.search(query, collector);
        return collector.getTotalHits();
    }
}
