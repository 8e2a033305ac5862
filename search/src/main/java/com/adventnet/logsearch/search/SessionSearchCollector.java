/*
 * Gathers, across segments, the top-level ids of the hits whose stored group-by value appears in
 * the given list. setNextReader has to run before collect for each segment, because collect reads
 * the document through the reader it keeps and adds that segment's docBase to the per-segment id.
 * The ids pile up in one list in the order they are collected, and getResultList hands out that
 * same list.
 */
package com.adventnet.logsearch.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * Collects the top-level ids of the hits whose stored group-by field holds one of the given
 * values.
 */
public class SessionSearchCollector extends Collector {

    private final Set<String> fieldsToLoad;
    private final String groupByField;
    private final List groupByValues;
    private final List<Integer> resultList = new ArrayList<Integer>();
    private AtomicReader reader = null;
    private int docBase = 0;

    public SessionSearchCollector(String groupByField, List groupByValues) {
        this.groupByField = groupByField;
        this.groupByValues = groupByValues;
        this.fieldsToLoad = Collections.singleton(groupByField);
    }

    @Override
    public void collect(int doc) throws IOException {
        // Only the group-by field is loaded. A document without that field gives null, so it is
        // kept only if the list itself holds null.
        if (groupByValues.contains(reader.document(doc, fieldsToLoad).get(groupByField))) {
            // With docBase 100 and per-segment doc 3, the id stored is 103.
            resultList.add(docBase + doc);
        }
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
        reader = context.reader();
        docBase = context.docBase;
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException {
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        return true;
    }

    public List<Integer> getResultList() {
        return resultList;
    }
}
