/*
 * Collects one page's rows in a single untyped list, whichever of the four add methods the search
 * uses for its format, and keeps doc ids and group-by values in separate lists that grow only
 * through their own add methods. The getters hand out the held lists themselves, so a caller that
 * changes them changes the result.
 */
package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.json.JSONObject;

/**
 * One page of a paged search: the rows in the requested format, the total, and the cursor that
 * continues it. The next page forward passes getPrevIndexDirName() as prevIndexName and
 * {getPrevStartDocNo(), getPrevEndDocNo()} as prevDocIdArr; the page before it passes the same
 * with a backward search.
 */
public class LuceneResult {

    /**
     * Entries may be Maps, Lists, JSONObjects or Documents, so readers cast according to the
     * format they asked for.
     */
    private List resultList = new ArrayList();
    private long totalMatches = 0;
    /**
     * Both stay -1 until the search sets them, so -1 means no document number has been recorded.
     */
    private int prevStartDocNo = -1;
    private int prevEndDocNo = -1;
    private String prevIndexDirName = null;
    private long searchTimeInMillis = 0;
    /**
     * Unlike the other collections this starts as null, so getAllFieldNamesForKVPair returns null
     * until a map is set.
     */
    private HashMap<String, HashSet<String>> allFieldNamesForKVPair = null;
    /**
     * Nothing here ties these two lists to resultList; they stay in step only if the caller adds
     * to all of them for each row.
     */
    private List<Integer> resultDocIdList = new ArrayList<Integer>();
    private List<String> groupbyFieldData = new ArrayList<String>();

    public void addMapDataToList(Map<String, String> row) {
        resultList.add(row);
    }

    public void addListDataToList(List<String> row) {
        resultList.add(row);
    }

    public void addJSONDataToList(JSONObject row) {
        resultList.add(row);
    }

    public void addDocument(Document doc) {
        resultList.add(doc);
    }

    public List getResultList() {
        return resultList;
    }

    /**
     * Counts every entry in resultList, of whatever type, and is separate from getTotalMatches.
     */
    public int getResultSize() {
        return resultList.size();
    }

    public long getTotalMatches() {
        return totalMatches;
    }

    public void setTotalMatches(long totalMatches) {
        this.totalMatches = totalMatches;
    }

    public int getPrevStartDocNo() {
        return prevStartDocNo;
    }

    public void setPrevStartDocNo(int prevStartDocNo) {
        this.prevStartDocNo = prevStartDocNo;
    }

    public int getPrevEndDocNo() {
        return prevEndDocNo;
    }

    public void setPrevEndDocNo(int prevEndDocNo) {
        this.prevEndDocNo = prevEndDocNo;
    }

    public String getPrevIndexDirName() {
        return prevIndexDirName;
    }

    public void setPrevIndexDirName(String prevIndexDirName) {
        this.prevIndexDirName = prevIndexDirName;
    }

    public void setSearchTimeInMillis(long searchTimeInMillis) {
        this.searchTimeInMillis = searchTimeInMillis;
    }

    public HashMap<String, HashSet<String>> getAllFieldNamesForKVPair() {
        return allFieldNamesForKVPair;
    }

    public void setAllFieldNamesForKVPair(HashMap<String, HashSet<String>> allFieldNamesForKVPair) {
        this.allFieldNamesForKVPair = allFieldNamesForKVPair;
    }

    public void addResultDocIdIntoList(int docId) {
        resultDocIdList.add(docId);
    }

    public List<Integer> getResultDocIdList() {
        return resultDocIdList;
    }

    public void addGroupbyFieldData(String value) {
        groupbyFieldData.add(value);
    }

    public List<String> getGroupbyFieldData() {
        return groupbyFieldData;
    }
}
