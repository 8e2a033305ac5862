package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of a batch search. The next page passes getIndexID(), getDocID() and
 * getRowIdentifier() back; going back to this page passes getStoredIndexID() and
 * getStoredDocID() as the stored values, getStoredRowIdentifier() as the row, and prevSearch true.
 */
public class BatchResult {

    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    int indexID;
    int docID;
    int rowIdentifier;
    int storedIndexID;
    int storedDocID;
    int storedRowIdentifier;
    int realTotal;
    int currentTotal;
    int approxTotal;

    /**
     * Each row maps its columns, and the more fields asked for, to their values.
     */
    public List<Map<String, String>> getRows() {
        return rows;
    }

    /**
     * The folder position of the next row; past the last folder when nothing is left.
     */
    public int getIndexID() {
        return indexID;
    }

    public int getDocID() {
        return docID;
    }

    public int getRowIdentifier() {
        return rowIdentifier;
    }

    public int getStoredIndexID() {
        return storedIndexID;
    }

    public int getStoredDocID() {
        return storedDocID;
    }

    public int getStoredRowIdentifier() {
        return storedRowIdentifier;
    }

    /**
     * Rows matched up to the furthest page reached.
     */
    public int getRealTotal() {
        return realTotal;
    }

    /**
     * Rows returned up to the end of this page.
     */
    public int getCurrentTotal() {
        return currentTotal;
    }

    /**
     * The estimated number of rows matching in the whole time range.
     */
    public int getApproxTotal() {
        return approxTotal;
    }
}
