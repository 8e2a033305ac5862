package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;

import java.util.ArrayList;
import java.util.List;

/**
 * What a correlation search looks for and where it goes on from. A later page copies the cursor
 * and counts of the CombinedResult before it: the start and end index ids, the doc ids
 * {getBasicPrevDocStartId(), getBasicPrevDocEndId()}, the basic search count and the partial
 * exact count with its index pointer.
 */
public class CombinedCriteria {

    /**
     * Whether the warm copies of archived folders are deleted after they are searched: YES for
     * the folders the search moved past, FORCE also for the one that filled the page.
     */
    public enum CLEAR_WARM_INDEX {
        YES, FORCE, NO
    }

    private long[] timeRangeInMillis = null;
    private String basicSearchQueryStr = "";
    private String mainKeyQueryStr = null;
    private String[] defaultSearchFields = null;
    private LuceneCriteria luceneCriteria = new LuceneCriteria();
    private List viewFields = new ArrayList();
    private ResultFormat resultFormat = ResultFormat.LIST_OF_MAP;
    private int pageLength = 100;
    private boolean forwardSearch = true;
    private int prevStartIndexId = -1;
    private int prevEndIndexId = -1;
    private int[] prevBasicDocIdArr = new int[0];
    private SearchCount requiredCountType = SearchCount.EXACT;
    private boolean basicCountReq = true;
    private long basicSearchCount = 0;
    private long basicPartialExactCount = 0;
    private int basicPartialCountIndexPtr = Integer.MAX_VALUE;
    private int maxDirsForPartialCount = 5;
    private boolean findRecentResults = false;
    private String flagId = null;
    private CLEAR_WARM_INDEX clearWarmIndexSettings = CLEAR_WARM_INDEX.NO;
    private String groupByQuery = null;
    private List<String> groupByViewFields = new ArrayList<String>();

    public long[] getTimeRangeInMillis() {
        return timeRangeInMillis;
    }

    public void setTimeRangeInMillis(long[] timeRangeInMillis) {
        this.timeRangeInMillis = timeRangeInMillis;
    }

    public long getStartTimeInMillis() {
        return timeRangeInMillis[0];
    }

    public long getEndTimeInMillis() {
        return timeRangeInMillis[1];
    }

    public String getBasicSearchQueryStr() {
        return basicSearchQueryStr;
    }

    public void setBasicSearchQueryStr(String basicSearchQueryStr) {
        this.basicSearchQueryStr = basicSearchQueryStr;
    }

    /**
     * A query that every hit must also match, put before the basic query.
     */
    public String getMainKeyQueryStr() {
        return mainKeyQueryStr;
    }

    public void setMainKeyQueryStr(String mainKeyQueryStr) {
        this.mainKeyQueryStr = mainKeyQueryStr;
    }

    public String[] getDefaultSearchFields() {
        return defaultSearchFields;
    }

    public void setDefaultSearchFields(String[] defaultSearchFields) {
        this.defaultSearchFields = defaultSearchFields;
    }

    public LuceneCriteria getLuceneCriteria() {
        return luceneCriteria;
    }

    public void setLuceneCriteria(LuceneCriteria luceneCriteria) {
        this.luceneCriteria = luceneCriteria;
    }

    public List getViewFields() {
        return viewFields;
    }

    public void setViewFields(List viewFields) {
        this.viewFields = viewFields;
    }

    public ResultFormat getResultFormat() {
        return resultFormat;
    }

    public void setResultFormat(ResultFormat resultFormat) {
        this.resultFormat = resultFormat;
    }

    public int getPageLength() {
        return pageLength;
    }

    public void setPageLength(int pageLength) {
        this.pageLength = pageLength;
    }

    public boolean isForwardSearch() {
        return forwardSearch;
    }

    public void setForwardSearch(boolean forwardSearch) {
        this.forwardSearch = forwardSearch;
    }

    public boolean isSearchOnDocIdASC() {
        return luceneCriteria.isSearchOnDocIdASC();
    }

    public boolean isIndexDocIdsReq() {
        return luceneCriteria.isIndexDocIdsReq();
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

    /**
     * The folder the walk resumes at: the end index id when it walks down the folder list, the
     * start index id when it walks up.
     */
    public int getPrevIndexId() {
        return (forwardSearch != isSearchOnDocIdASC()) ? prevEndIndexId : prevStartIndexId;
    }

    public int[] getPrevBasicDocIdArr() {
        return prevBasicDocIdArr;
    }

    /**
     * {start doc id, end doc id} of the page before; an empty array starts afresh.
     */
    public void setPrevBasicDocIdArr(int[] prevBasicDocIdArr) {
        this.prevBasicDocIdArr = prevBasicDocIdArr;
    }

    public void resetPrevBasicDocIdArr() {
        this.prevBasicDocIdArr = new int[0];
    }

    public SearchCount getRequiredCountType() {
        return requiredCountType;
    }

    public void setRequiredCountType(SearchCount requiredCountType) {
        this.requiredCountType = requiredCountType;
    }

    public boolean isBasicCountReq() {
        return basicCountReq;
    }

    public void setBasicCountReq(boolean basicCountReq) {
        this.basicCountReq = basicCountReq;
    }

    public long getBasicSearchCount() {
        return basicSearchCount;
    }

    public void setBasicSearchCount(long basicSearchCount) {
        this.basicSearchCount = basicSearchCount;
    }

    public long getBasicPartialExactCount() {
        return basicPartialExactCount;
    }

    public void setBasicPartialExactCount(long basicPartialExactCount) {
        this.basicPartialExactCount = basicPartialExactCount;
    }

    /**
     * Folders at or below this index are not counted yet.
     */
    public int getBasicPartialCountIndexPtr() {
        return basicPartialCountIndexPtr;
    }

    public void setBasicPartialCountIndexPtr(int basicPartialCountIndexPtr) {
        this.basicPartialCountIndexPtr = basicPartialCountIndexPtr;
    }

    public int getMaxDirsForPartialCount() {
        return maxDirsForPartialCount;
    }

    public void setMaxDirsForPartialCount(int maxDirsForPartialCount) {
        this.maxDirsForPartialCount = maxDirsForPartialCount;
    }

    /**
     * True searches the hot folders up to the end of the newest folder's day, whatever the time
     * range.
     */
    public boolean isFindRecentResults() {
        return findRecentResults;
    }

    public void setFindRecentResults(boolean findRecentResults) {
        this.findRecentResults = findRecentResults;
    }

    /**
     * Removing flagId + "_Table" from SearchSessionChecker stops the search.
     */
    public String getFlagId() {
        return flagId;
    }

    public void setFlagId(String flagId) {
        this.flagId = flagId;
    }

    public CLEAR_WARM_INDEX getClearWarmIndexSettings() {
        return clearWarmIndexSettings;
    }

    public void setClearWarmIndexSettings(CLEAR_WARM_INDEX clearWarmIndexSettings) {
        this.clearWarmIndexSettings = clearWarmIndexSettings;
    }

    public boolean isGroupBy() {
        return luceneCriteria.isGroupBy();
    }

    public String getGroupByField() {
        return luceneCriteria.getGroupByField();
    }

    /**
     * The query of the second pass over the basic folders.
     */
    public String getGroupByQuery() {
        return groupByQuery;
    }

    public void setGroupByQuery(String groupByQuery) {
        this.groupByQuery = groupByQuery;
    }

    /**
     * Entries "source AS target": the basic document's field source fills the row's target.
     */
    public List<String> getgroupByViewFields() {
        return groupByViewFields;
    }

    public void setgroupByViewFields(List<String> groupByViewFields) {
        this.groupByViewFields = groupByViewFields;
    }
}
