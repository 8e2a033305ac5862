package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How the rows of a search are chosen and shown. The defaults let a plain search run: no view
 * columns, every row, no highlighting, no group-by.
 */
public class LuceneCriteria {

    /**
     * Marks the rows of a LIST_OF_MAP search with "Search Type" Batch.
     */
    public boolean isBatch = false;

    private Map viewColumns = new HashMap();
    private boolean viewColumnsConfigured = false;
    private boolean highlightResults = false;
    private boolean searchOnDocIdASC = false;
    private int resultRowNumber = -1;
    private boolean indexDocIdsReq = false;
    private List selectedFields = new ArrayList();
    private Set excludeFields = new HashSet();
    private String groupByField = null;
    private Map<Long, String> formatIdVsTypeNameMap = new HashMap<Long, String>();
    private boolean calculate = false;
    // what a batch search looks for
    private String queryString = "";
    private long[] timeRangeInMillis = null;

    /**
     * Log type to the list of columns shown for it.
     */
    public Map getViewColumns() {
        return viewColumns;
    }

    public void setViewColumns(Map viewColumns) {
        this.viewColumns = viewColumns;
    }

    /**
     * True when the view columns are shown as they are, false when the fields that the query
     * searched are added to them.
     */
    public boolean isViewColumnsConfigured() {
        return viewColumnsConfigured;
    }

    public void setViewColumnsConfigured(boolean viewColumnsConfigured) {
        this.viewColumnsConfigured = viewColumnsConfigured;
    }

    public boolean isHighlightResults() {
        return highlightResults;
    }

    public void setHighlightResults(boolean highlightResults) {
        this.highlightResults = highlightResults;
    }

    /**
     * False, the default, pages from the newest document to the oldest.
     */
    public boolean isSearchOnDocIdASC() {
        return searchOnDocIdASC;
    }

    public void setSearchOnDocIdASC(boolean searchOnDocIdASC) {
        this.searchOnDocIdASC = searchOnDocIdASC;
    }

    /**
     * The one row, counted from 1, to return from each folder; -1 returns every row.
     */
    public int getResultRowNumber() {
        return resultRowNumber;
    }

    public void setResultRowNumber(int resultRowNumber) {
        this.resultRowNumber = resultRowNumber;
    }

    public boolean isIndexDocIdsReq() {
        return indexDocIdsReq;
    }

    public void setIndexDocIdsReq(boolean indexDocIdsReq) {
        this.indexDocIdsReq = indexDocIdsReq;
    }

    public List getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(List selectedFields) {
        this.selectedFields = selectedFields;
    }

    public Set getExcludeFields() {
        return excludeFields;
    }

    public void setExcludeFields(Set excludeFields) {
        this.excludeFields = excludeFields;
    }

    public boolean isGroupBy() {
        return groupByField != null;
    }

    public String getGroupByField() {
        return groupByField;
    }

    /**
     * The field whose values group the rows; null for no group-by.
     */
    public void setGroupByField(String groupByField) {
        this.groupByField = groupByField;
    }

    public Map<Long, String> getFormatIdVsTypeNameMap() {
        return formatIdVsTypeNameMap;
    }

    public void setFormatIdVsTypeNameMap(Map<Long, String> formatIdVsTypeNameMap) {
        this.formatIdVsTypeNameMap = formatIdVsTypeNameMap;
    }

    /**
     * True when the group-by pass also fills each row's "Duration".
     */
    public boolean isCalculate() {
        return calculate;
    }

    public void setCalculate(boolean calculate) {
        this.calculate = calculate;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public long[] getTimeRangeInMillis() {
        return timeRangeInMillis;
    }

    public void setTimeRangeInMillis(long[] timeRangeInMillis) {
        this.timeRangeInMillis = timeRangeInMillis;
    }
}
