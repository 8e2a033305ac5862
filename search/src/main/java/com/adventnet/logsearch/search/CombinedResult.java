package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * One page of a correlation search, gathered folder by folder: the rows, their group-by values
 * and doc ids, the counts, and the cursor that the next CombinedCriteria copies.
 */
public class CombinedResult {

    private final List searchResultList = new ArrayList();
    private final List<String> groupbyFieldData = new ArrayList<String>();
    private int groupbyFieldDataMark = 0;
    private final List<int[]> resultIndexDocIdList = new ArrayList<int[]>();
    private final HashMap<String, HashSet<String>> fieldNamesForKVPair = new HashMap<String, HashSet<String>>();
    private int prevStartIndexId = -1;
    private int prevEndIndexId = -1;
    private int basicPrevDocStartId = -1;
    private int basicPrevDocEndId = -1;
    private long basicSearchCount = 0;
    private long partialBasicExactCount = 0;
    private int prevBasicIndexPtrForCount = Integer.MAX_VALUE;
    private long searchingTime = 0;

    /**
     * The rows of a forward search go after those held, the rows of a backward search, which
     * walks towards newer folders, before them. The group-by values added since the last rows
     * move along with them, so the two lists stay lined up.
     */
    public void addResultListToSearchList(List rows, boolean isForwardSearch) {
        if (!isForwardSearch) {
            searchResultList.addAll(0, rows);
            List<String> addedValues = groupbyFieldData.subList(groupbyFieldDataMark, groupbyFieldData.size());
            List<String> movedValues = new ArrayList<String>(addedValues);
            addedValues.clear();
            groupbyFieldData.addAll(0, movedValues);
        } else {
            searchResultList.addAll(rows);
        }
        groupbyFieldDataMark = groupbyFieldData.size();
    }

    public List getSearchResultList() {
        return searchResultList;
    }

    public int getAvailResultCount() {
        return searchResultList.size();
    }

    public void addGroupbyFieldDataList(List<String> values) {
        groupbyFieldData.addAll(values);
    }

    public List<String> getGroupbyFieldData() {
        return groupbyFieldData;
    }

    /**
     * Each entry is {folder index, doc id}, in the order of the rows.
     */
    public void addResultIndexDocIdIntoList(int dirIndex, List<Integer> docIds, boolean isForwardSearch) {
        List<int[]> entries = new ArrayList<int[]>();
        for (Integer docId : docIds) {
            entries.add(new int[]{dirIndex, docId});
        }
        resultIndexDocIdList.addAll(isForwardSearch ? resultIndexDocIdList.size() : 0, entries);
    }

    public List<int[]> getResultIndexDocIdList() {
        return resultIndexDocIdList;
    }

    public void addFieldNamesForKVPair(Map<String, HashSet<String>> fieldNames) {
        for (Map.Entry<String, HashSet<String>> entry : fieldNames.entrySet()) {
            HashSet<String> names = fieldNamesForKVPair.get(entry.getKey());
            if (names == null) {
                fieldNamesForKVPair.put(entry.getKey(), new HashSet<String>(entry.getValue()));
            } else {
                names.addAll(entry.getValue());
            }
        }
    }

    public int getPrevStartIndexId() {
        return prevStartIndexId;
    }

    public void setPrevStartIndexId(int prevStartIndexId) {
        this.prevStartIndexId = prevStartIndexId;
    }

    public int getPrevEndIndexId() {
        return prevEndIndexId;
    }

    public void setPrevEndIndexId(int prevEndIndexId) {
        this.prevEndIndexId = prevEndIndexId;
    }

    public int getBasicPrevDocStartId() {
        return basicPrevDocStartId;
    }

    public void setBasicPrevDocStartId(int basicPrevDocStartId) {
        this.basicPrevDocStartId = basicPrevDocStartId;
    }

    public int getBasicPrevDocEndId() {
        return basicPrevDocEndId;
    }

    public void setBasicPrevDocEndId(int basicPrevDocEndId) {
        this.basicPrevDocEndId = basicPrevDocEndId;
    }

    public long getBasicSearchCount() {
        return basicSearchCount;
    }

    public void setBasicSearchCount(long basicSearchCount) {
        this.basicSearchCount = basicSearchCount;
    }

    public void setPartialBasicExactCount(long partialBasicExactCount) {
        this.partialBasicExactCount = partialBasicExactCount;
    }

    public void setPrevBasicIndexPtrForCount(int prevBasicIndexPtrForCount) {
        this.prevBasicIndexPtrForCount = prevBasicIndexPtrForCount;
    }

    /**
     * "count_ptr": the partial exact count and the index of the folder it reaches to.
     */
    public String getBasicPartialCountDetails() {
        return partialBasicExactCount + "_" + prevBasicIndexPtrForCount;
    }

    public void setSearchingTime(long searchingTime) {
        this.searchingTime = searchingTime;
    }
}
