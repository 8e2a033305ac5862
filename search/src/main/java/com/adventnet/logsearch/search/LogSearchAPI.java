/*
 * Runs searches, facet counts and field suggestions over log indexes stored as Lucene directories
 * in hot, warm and cold folders, where cold entries are .zip or .gz archives. The search and batch
 * methods only fill in defaults and pass the call on to SearchData and BatchSearch. Each faceting
 * method follows the same path. It turns the query string into a Lucene Query and asks
 * SearchData.getIndexDir for the entries covering a time range. It then walks those entries from
 * the last array element to the first: it extracts compressed entries, opens each one through
 * IndexReaderHandler, feeds its reader to one FacetingImpl, and closes the searcher again. While
 * one entry is searched, the next cold entry is handed to IndexExtractor, and the loop waits for
 * it before moving on. The remaining methods fetch documents by UUID, and build JSON value lists
 * or suggestions for one field from the last non-cold entry of a range.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.search.suggest.analyzing.AnalyzingSuggester;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefIterator;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONStringer;

/**
 * The class has only static members. The one piece of mutable shared state is defaultSearchFields,
 * which every facet query parser reads.
 */
public class LogSearchAPI {
    private static final Logger LOGGER = Logger.getLogger(LogSearchAPI.class.getName());

    /**
     * Matches a whole query made only of negated field clauses written with a leading '-', such as
     * -HOST:a AND -LEVEL:b. Each repetition may open with parentheses, then must have '-' followed
     * by field:value. The value is one or more adjacent quoted phrases, a [..] range, or a run of
     * characters other than whitespace, '+' and ')'. A clause may close with parentheses and be
     * followed by AND or OR in any case. HOST:a AND -LEVEL:b does not match, because every clause
     * needs its own '-'.
     */
    public static final Pattern NOT_SYMBOL_PATTERN = Pattern.compile("^(?:"
            + "(?:\\(*\\s*){0,}"
            + "-\\(*\\s*"
            + "(\\w+\\s*:\\s*(?:"
            + "(?:\"[^\"]+\")+|\\[(?:[^\\]]+)\\]|[^\\s+\\)]+"
            + "))"
            + "(?:\\s*\\)*(?:\\s+(?i)(?:AND|OR))*){0,}"
            + "(?:\\s+)?"
            + "){1,}$");

    /**
     * The same idea for the word form: each clause is NOT, then optional '(' characters, then
     * field:value, as in NOT HOST:a OR NOT LEVEL:b. A single '(' may come before NOT. Quoted and
     * bracketed values are matched lazily, shortest first, and only grow when the rest of the
     * query would not otherwise match.
     */
    public static final Pattern NOT_STR_PATTERN = Pattern.compile("^(?:"
            + "\\(?\\s*NOT\\s+\\(*"
            + "(\\w+\\s*:\\s*(?:(?:\".+?\")+|\\[.+?\\]|[^\\s+\\)]+))"
            + "\\s*\\)*(?:\\s+)?(?:\\s+(?i)(?:AND|OR))*"
            + "){1,}$");

    /**
     * Delegates with fixed defaults: exact count, no view fields, list-of-list format, 100 rows
     * per page, forward search.
     */
    public static LuceneResult getSearchResult(String queryString, String startTime, String endTime, String indexFileName, int[] prevDocIdArr) throws LogSearchException {
        return getSearchResult(queryString, startTime, endTime, indexFileName, prevDocIdArr, LuceneConstants.SearchCount.EXACT, new ArrayList(), LuceneConstants.ResultFormat.LIST_OF_LIST, 100, true);
    }

    /**
     * Starts a fresh search, with no previous index name and an empty previous doc id array, and
     * keeps the caller's count, format and page settings.
     */
    public static LuceneResult getSearchResult(String queryString, String startTime, String endTime, LuceneConstants.SearchCount requiredCountType, List viewFields, LuceneConstants.ResultFormat resultFormat, int pageLength, boolean isForwardSearch) throws LogSearchException {
        String prevIndexName = null;
        int[] prevDocIdArr = new int[0];
        return getSearchResult(queryString, startTime, endTime, prevIndexName, prevDocIdArr, requiredCountType, viewFields, resultFormat, pageLength, isForwardSearch);
    }

    /**
     * Packs the two times into a {start, end} array for the String[] overload. The times travel on
     * as text and are not parsed here.
     */
    public static LuceneResult getSearchResult(String queryString, String startTime, String endTime, String prevIndexName, int[] prevDocIdArr, LuceneConstants.SearchCount requiredCountType, List viewFields, LuceneConstants.ResultFormat resultFormat, int pageLength, boolean isForwardSearch) throws LogSearchException {
        return getSearchResult(queryString, new String[]{startTime, endTime}, prevIndexName, prevDocIdArr, requiredCountType, viewFields, resultFormat, pageLength, isForwardSearch);
    }

    /**
     * A new SearchData is built for every call, so this class keeps no search state between calls.
     */
    public static LuceneResult getSearchResult(String queryString, String[] timeRange, String prevIndexName, int[] prevDocIdArr, LuceneConstants.SearchCount requiredCountType, List viewFields, LuceneConstants.ResultFormat resultFormat, int pageLength, boolean isForwardSearch) throws LogSearchException {
        return new SearchData().getSearchResultsinList(queryString, timeRange, prevIndexName, prevDocIdArr, requiredCountType, viewFields, resultFormat, pageLength, isForwardSearch);
    }

    /**
     * Same as the overload above, but also passes a caller-chosen actualIndexDirs array through to
     * SearchData.
     */
    public static LuceneResult getSearchResult(String queryString, String[] timeRange, String[] actualIndexDirs, String prevIndexName, int[] prevDocIdArr, LuceneConstants.SearchCount requiredCountType, List viewFields, LuceneConstants.ResultFormat resultFormat, int pageLength, boolean isForwardSearch) throws LogSearchException {
        return new SearchData().getSearchResultsinList(queryString, timeRange, actualIndexDirs, prevIndexName, prevDocIdArr, requiredCountType, viewFields, resultFormat, pageLength, isForwardSearch);
    }

    /**
     * Long variant: the times go on as a {start, end} long array, together with the index file
     * name.
     */
    public static LuceneResult getSearchResult(String queryString, long startTime, long endTime, String indexFileName, int[] prevDocIdArr, LuceneConstants.SearchCount requiredCountType, List viewFields, LuceneConstants.ResultFormat resultFormat, int pageLength, boolean isForwardSearch) throws LogSearchException {
        return new SearchData().getSearchResultsinList(queryString, new long[]{startTime, endTime}, indexFileName, prevDocIdArr, requiredCountType, viewFields, resultFormat, pageLength, isForwardSearch);
    }

    /**
     * Note the parameter order: startTime, then actualIndexDirs, then endTime. The two times are
     * joined back into one long array, and defSearchFields goes to SearchData as given.
     */
    public static LuceneResult getSearchResult(String queryString, String[] defSearchFields, long startTime, String[] actualIndexDirs, long endTime, String indexFileName, int[] prevDocIdArr, LuceneConstants.SearchCount requiredCountType, List viewFields, LuceneConstants.ResultFormat resultFormat, int pageLength, boolean isForwardSearch) throws LogSearchException {
        return new SearchData().getSearchResultsinList(queryString, defSearchFields, new long[]{startTime, endTime}, actualIndexDirs, indexFileName, prevDocIdArr, requiredCountType, viewFields, resultFormat, pageLength, isForwardSearch);
    }

    /**
     * Formats an epoch-millisecond value as yyyy-MM-dd HH:mm:ss in the JVM default time zone; for
     * example, 0 gives 1970-01-01 00:00:00 when that zone is UTC. A new SimpleDateFormat is made
     * per call because SimpleDateFormat is not thread-safe. A null argument throws
     * NullPointerException from longValue.
     */
    public static String getTimeFromMillis(Long millis) {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdformat.format(new Date(millis.longValue()));
    }

    /**
     * String form of the above. The text must be a decimal long such as 60000, which gives
     * 1970-01-01 00:01:00 in UTC. Anything else throws NumberFormatException from Long.parseLong.
     */
    public static String getTimeFromMillis(String millisinStr) {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdformat.format(new Date(Long.parseLong(millisinStr)));
    }

    /**
     * Reads the TIME field of the last element, which must be a Lucene Document holding epoch
     * millis as text, and returns it formatted. The list must not be empty, since get(size() - 1)
     * needs an element. A missing or empty TIME gives an empty string instead of a date.
     */
    public static String getLastTimeVal(List docList) throws LogSearchException {
        Document lastDoc = (Document) docList.get(docList.size() - 1);
        String lastTimeinLong = "";
        String time = lastDoc.get("TIME");
        if (time != null && time.length() > 0) {
            lastTimeinLong = time;
            return getTimeFromMillis(lastTimeinLong);
        }
        return lastTimeinLong;
    }

    public static BatchResult getBatchResult(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal, int realTotal, int currentTotal, int approxTot) throws LogSearchException {
        // Same as the full overload, with prevSearch set to false.
        return getBatchResult(lCriteria, pageLength, indexID, docID, rowIdentifier, storedIndexIDVal, storedDocIDVal, realTotal, currentTotal, approxTot, false);
    }

    public static BatchResult getBatchResult(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal, int realTotal, int currentTotal, int approxTot, boolean prevSearch) throws LogSearchException {
        // Each call creates a new BatchSearch. The paging positions (index id, doc id, row
        // identifier, stored ids) and the running totals all come from the caller, so paging state
        // lives with the caller between calls.
        return new BatchSearch().searchResults(lCriteria, pageLength, indexID, docID, rowIdentifier, storedIndexIDVal, storedDocIDVal, realTotal, currentTotal, approxTot, prevSearch);
    }

    public static BatchResult getBatchResult(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, int storedIndexIDVal, int storedDocIDVal, int realTotal, int currentTotal, int approxTot, boolean prevSearch, String[] moreFields) throws LogSearchException {
        // Additionally passes moreFields on to BatchSearch.searchResults.
        return new BatchSearch().searchResults(lCriteria, pageLength, indexID, docID, rowIdentifier, storedIndexIDVal, storedDocIDVal, realTotal, currentTotal, approxTot, prevSearch, moreFields);
    }

    public static List getFieldNameList() {
        // Reads the field names from the LogIndexingAPI singleton; nothing is cached here.
        return LogIndexingAPI.getInstance().getFieldNameList();
    }

    public static FacetingImpl.FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount) throws Exception {
        // Asks for top values only (topResultsReq true, leastResultReq false). The index type
        // comes from getIndexTypeOf(1) further down the chain.
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, true, false);
    }

    public static FacetingImpl.FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, String indexType) throws Exception {
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, true, false, indexType);
    }

    public static FacetingImpl.FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq) throws Exception {
        // leastResultReq is always the inverse of topResultsReq, so exactly one of the two is
        // requested from doSearch.
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, topResultsReq, !topResultsReq);
    }

    public static FacetingImpl.FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq, String indexType) throws Exception {
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, topResultsReq, !topResultsReq, indexType);
    }

    public static FacetingImpl.FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq, boolean leastResultReq) throws Exception {
        // Fills in the index type returned by getIndexTypeOf(1).
        return getTopNFacetFieldValues(queryString, startTime, endTime, fieldName, topCount, topResultsReq, leastResultReq, LogIndexingAPI.getInstance().getIndexTypeOf(1));
    }

    public static FacetingImpl.FacetHitsResultStorer getTopNFacetFieldValues(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq, boolean leastResultReq, String indexType) throws Exception {
        // Runs one FacetingImpl over every entry for the range and returns its result object.
        // startTime and endTime are epoch millis; getIndexDir receives them in whole seconds, so
        // 1700 ms becomes 1. The same facet is fed each entry's reader in turn. result is only set
        // after a successful doSearch. If every entry fails or has no reader, the method returns
        // null. With no entries at all, it returns the unsearched result object.
        Query searchQuery = formSearchQueryForFacetSearch(queryString);
        FacetingImpl facet = new FacetingImpl(searchQuery, startTime, endTime, fieldName);
        facet.setRequiredResultCount(topCount);
        String[] actualIndexDirs = null;
        try {
            // A failure to list the entries is printed and rethrown to the caller. A failure on a
            // single entry later in the walk is only printed.
            actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        FacetingImpl.FacetHitsResultStorer result = null;
        IndexReader reader = null;
        LOGGER.log(Level.INFO, "Index Dirs for getting Top N Facet Fields for Time Range - StartTime : {0} & EndTime:{1} = {2}", new Object[]{startTime, endTime, Arrays.asList(actualIndexDirs)});
        if (actualIndexDirs.length == 0) {
            return facet.getFacetResultObj();
        }
        // The cap only affects facetCount; setRequiredResultCount above already received the
        // caller's topCount.
        if (topCount > 500) {
            topCount = 500;
        }
        // facetCount is how many values doSearch is asked for on each entry: 2 × topCount for a
        // single entry, 5 × topCount when there are several. With topCount 100 and three entries,
        // the entries are searched with 500, then 700, then 900.
        int facetCount = topCount * 2;
        if (actualIndexDirs.length > 1) { facetCount = topCount * 5;
        }
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        File zipFileLock = null;
        // dir is reassigned to the extracted path when the entry is compressed, and the finally
        // block releases the searcher under that path.
        for (int s = actualIndexDirs.length - 1; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
                // A .gz entry is extracted under the base index dir and dir takes the returned
                // path. A .zip entry is extracted into <base>/warm/<name without .zip>, e.g.
                // cold/x_1.zip goes to warm/x_1, and dir takes that path.
                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                } else if (dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    String zipFileName = new File(dir).getName();
                    String dirWithoutExtn = zipFileName.substring(0, zipFileName.length() - 4); //Removed .zip
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
                // Before entry s is searched, the entry visited next (s - 1) is registered with
                // IndexExtractor if it sits in a cold folder. The returned File is waited on after
                // this entry's search, so the next iteration starts only once IndexExtractor no
                // longer reports that path as ongoing.
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                // Searchers are handed out by path and index type. The finally block releases the
                // same path with closeSearcher.
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    facet.doSearch(reader, (facetCount), topResultsReq, leastResultReq);
                    // The result object of the shared facet is read again after each entry
                    // searched, so it covers every entry handled so far.
                    result = facet.getFacetResultObj();
                    // Grows the per-entry count by 2 × topCount while it is below 10000, so it can
                    // pass that bound once. With topCount 500, the count goes from 9500 to 10500
                    // and then stays fixed.
                    if(facetCount < 10000) {
                        facetCount = facetCount+(topCount * 2);
                    }
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TopN Results for Field {1} with Search Query {2}", new Object[]{System.currentTimeMillis() - time, fieldName, queryString});
                    if (zipFileLock != null) {
                        // Polls every 2 seconds. wait(2000) needs zipFileLock's monitor, which is
                        // why the synchronized block is there. It returns on notify or on timeout,
                        // and isOngoing is then checked again. An interrupt is only logged, and
                        // the polling goes on. No wait happens when reader is null.
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        // Cleared so that a later iteration does not wait on the same path again.
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static FacetingImpl doTopNValuesFaceting(String queryString, long startTime, long endTime, String fieldName, int topCount, boolean topResultsReq) throws Exception {
        // Same walk as getTopNFacetFieldValues, with the index type from getIndexTypeOf(1) and
        // leastResultReq always false. It returns the FacetingImpl itself, the type the
        // FacetingImpl overload below accepts, rather than its result object. With no entries, the
        // facet comes back unsearched.
        Query searchQuery = formSearchQueryForFacetSearch(queryString);
        FacetingImpl facet = new FacetingImpl(searchQuery, startTime, endTime, fieldName);
        facet.setRequiredResultCount(topCount);
        String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
        String[] actualIndexDirs = null;
        try {
            actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        IndexReader reader = null;
        LOGGER.log(Level.INFO, "Index Dirs for getting Top N Facet Fields for Time Range - StartTime : {0} & EndTime:{1} = {2}", new Object[]{startTime, endTime, Arrays.asList(actualIndexDirs)});
        if (actualIndexDirs.length == 0) {
            return facet;
        }
        if (topCount > 500) {
            topCount = 500;
        }
        // Seeded the same way as in getTopNFacetFieldValues: 2 × topCount for one entry, 5 ×
        // topCount for several, after topCount is capped at 500.
        int facetCount = topCount * 2;
        if (actualIndexDirs.length > 1) { facetCount = topCount * 5;
        }
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        File zipFileLock = null;
        for (int s = actualIndexDirs.length - 1; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                } else if (dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    String zipFileName = new File(dir).getName();
                    String dirWithoutExtn = zipFileName.substring(0, zipFileName.length() - 4); //Removed .zip
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
                // The same look-ahead as in getTopNFacetFieldValues: the next entry, when it is
                // cold, is registered with IndexExtractor now and waited on after this entry is
                // searched.
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    // leastResultReq is fixed to false here, so only the caller's topResultsReq
                    // choice reaches doSearch.
                    facet.doSearch(reader, (facetCount), topResultsReq, false);
                    if(facetCount < 10000) {
                        facetCount = facetCount+(topCount * 2);
                    }
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TopN Results for Field {1} with Search Query {2}", new Object[]{System.currentTimeMillis() - time, fieldName, queryString});
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return facet;
    }

    public static FacetingImpl.FacetHitsResultStorer doTopNValuesFaceting(FacetingImpl facet, long startTime, long endTime, int topCount, boolean topResultsReq) throws Exception {
        // Runs a caller-supplied FacetingImpl, with its query and field as already set, over the
        // entries for this range, and returns its result object. Unlike the other top-N walks,
        // topCount is not capped. facetCount starts at 2 × topCount whatever the number of
        // entries, so topCount 50 gives 100, 200, 300 and so on. The facet's own required result
        // count is left untouched.
        String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
        String[] actualIndexDirs = null;
        try {
            actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        IndexReader reader = null;
        LOGGER.log(Level.INFO, "Index Dirs for getting Top N Facet Fields for Time Range - StartTime : {0} & EndTime:{1} = {2}", new Object[]{startTime, endTime, Arrays.asList(actualIndexDirs)});
        if (actualIndexDirs.length == 0) {
            // Nothing to search: the result object is returned in whatever state the facet already
            // holds.
            return facet.getFacetResultObj();
        }        
        int facetCount = topCount * 2;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        File zipFileLock = null;
        for (int s = actualIndexDirs.length - 1; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                } else if (dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE, "Have detected a zip instead of a .gz, processing : {0}", dir);
                    String zipFileName = new File(dir).getName();
                    String dirWithoutExtn = zipFileName.substring(0, zipFileName.length() - 4); //Removed .zip
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    // topResultsReq is passed as given and leastResultReq as false. facetCount
                    // grows the same way as in the other top-N walks.
                    facet.doSearch(reader, (facetCount), topResultsReq, false);
                    if(facetCount < 10000) {
                        facetCount = facetCount+(topCount * 2);
                    }
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return facet.getFacetResultObj();
    }

    public static FacetingImpl.FacetHitsResultStorer getTimeVsHitsValues(String queryString, long startTime, long endTime, boolean extractAll) throws Exception {
        // Passes no session flag, so the walk cannot be cancelled through SearchSessionChecker.
        return getTimeVsHitsValues(queryString, startTime, endTime, extractAll, null);
    }

    public static FacetingImpl.FacetHitsResultStorer getTimeVsHitsValues(String queryString, long startTime, long endTime, boolean extractAll, String flagId) throws Exception {
        // Fills in the index type returned by getIndexTypeOf(1).
        return getTimeVsHitsValues(queryString, startTime, endTime, extractAll, flagId, LogIndexingAPI.getInstance().getIndexTypeOf(1));
    }

    public static FacetingImpl.FacetHitsResultStorer getTimeVsHitsValues(String queryString, long startTime, long endTime, boolean extractAll, String flagId, String indexType) throws Exception {
        // Counts hits over the TIME field and asks doSearch for 100 values per entry. When
        // extractAll is false, the walk stops at the first compressed entry it meets and marks the
        // graph incomplete. That entry and every earlier array element are then left unsearched.
        Query searchQuery = formSearchQueryForFacetSearch(queryString);
        FacetingImpl facet = new FacetingImpl(searchQuery, startTime, endTime, "TIME");
        facet.setRequiredResultCount(100);

        String[] actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        LOGGER.log(Level.INFO, "{0} Number of Index Dirs for the time range {1} to {2} to get TimeVsHitsValues & the Dir List : {3}", new Object[]{actualIndexDirs.length, startTime, endTime, Arrays.asList(actualIndexDirs)});

        IndexReader reader = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        boolean completeGraphData = true;
        int s = actualIndexDirs.length - 1;
        // The flag flagId + _Graph is registered before the walk and removed after it. The loop
        // breaks as soon as isAlive reports it gone, checked before extracting a compressed entry
        // and again before opening any entry. completeGraphData stays true after such a break.
        if (flagId != null) {
            SearchSessionChecker.getInstance().addFlag(flagId + "_Graph");
        }
        File zipFileLock = null;
        for (; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];

                LOGGER.log(Level.FINER, "Dir to search : {0}", dir);
                // The check includes .zip, so either kind of archive ends the walk when extractAll
                // is false.
                if (dir.endsWith(".gz") || dir.endsWith(".zip")) {
                    if (!extractAll) {
                        LOGGER.log(Level.FINER, "BREAKING THE FACETING AS EXTRACTALL = {0}", extractAll);
                        completeGraphData = false;
                        break;
                    }
                    if ((flagId != null) && (!SearchSessionChecker.getInstance().isAlive(flagId + "_Graph"))) {
                        break;
                    }
                    // These tests only run inside the .gz/.zip branch, so endsWith without the dot
                    // is enough to tell the two kinds apart.
                    if (dir.endsWith("gz")) {
                        dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    } else if (dir.endsWith("zip")) {
                        File fileObject = new File(dir);
                        String zipIndexName = fileObject.getName();
                        String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4); //Removed .zip
                        SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                        dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                    }
                    LOGGER.log(Level.FINER, "Dir after unzip : {0}", dir);
                }
                if ((flagId != null) && (!SearchSessionChecker.getInstance().isAlive(flagId + "_Graph"))) {
                    break;
                }
                // Registered only after the isAlive check, so a cancelled walk never queues
                // another cold entry.
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    // Every entry is searched with a fixed count of 100, the same as the required
                    // result count set above.
                    facet.doSearch(reader, 100);
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TopN Results for Search Query {1} for dir {2}", new Object[]{System.currentTimeMillis() - time, queryString, dir});
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Records whether the walk reached every entry; only the extractAll stop sets it to false.
        facet.setCompleteGraph(completeGraphData);
        if (flagId != null) {
            // Reached even when the loop broke early or an entry failed, because per-entry
            // exceptions are caught inside the loop.
            SearchSessionChecker.getInstance().removeFlag(flagId + "_Graph");
        }
        // After a full pass s is -1, so this logs 0. After a break at entry s, it logs s + 1: the
        // count of entries from that one down to the first.
        LOGGER.log(Level.INFO, "Faceting calculated for {0} index files", new Object[]{s + 1});
        return facet.getFacetResultObj();
    }

    public static FacetingImpl doTimeVsHitsFaceting(String queryString, long startTime, long endTime, boolean extractAll) throws Exception {
        // Same walk as getTimeVsHitsValues, but with no session flag and the index type from
        // getIndexTypeOf(1). It returns the FacetingImpl itself, in the form the FacetingImpl
        // overload below accepts.
        String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
        Query searchQuery = formSearchQueryForFacetSearch(queryString);
        FacetingImpl facet = new FacetingImpl(searchQuery, startTime, endTime, "TIME");
        facet.setRequiredResultCount(100);
        String[] actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        LOGGER.log(Level.INFO, "{0} Number of Index Dirs for the time range {1} to {2} to get TimeVsHitsValues & the Dir List : {3}", new Object[]{actualIndexDirs.length, startTime, endTime, Arrays.asList(actualIndexDirs)});
        IndexReader reader = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        boolean completeGraphData = true;
        int s = actualIndexDirs.length - 1;
        File zipFileLock = null;
        for (; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINER, "Dir to search : {0}", dir);
                // Stops at the first compressed entry when extractAll is false, exactly as
                // getTimeVsHitsValues does.
                if (dir.endsWith(".gz") || dir.endsWith(".zip")) {
                    if (!extractAll) {
                        LOGGER.log(Level.FINER, "BREAKING THE FACETING AS EXTRACTALL = {0}", extractAll);
                        completeGraphData = false;
                        break;
                    }
                    if (dir.endsWith("gz")) {
                        dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    } else if (dir.endsWith("zip")) {
                        File fileObject = new File(dir);
                        String zipIndexName = fileObject.getName();
                        String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4); //Removed .zip
                        SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                        dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                    }
                    LOGGER.log(Level.FINER, "Dir after unzip : {0}", dir);
                }
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    facet.doSearch(reader, 100);
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TopN Results for Search Query {1}", new Object[]{System.currentTimeMillis() - time, queryString});
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        facet.setCompleteGraph(completeGraphData);
        // As in getTimeVsHitsValues, s + 1 is 0 after a full pass and counts the unvisited entries
        // after a break.
        LOGGER.log(Level.INFO, "Faceting calculated for {0} index files", new Object[]{s + 1});
        return facet;
    }

    public static FacetingImpl.FacetHitsResultStorer doTimeVsHitsFaceting(FacetingImpl facet, long startTime, long endTime, boolean extractAll) throws Exception {
        // Runs a caller-supplied FacetingImpl over this range's entries, searching each with 100
        // values and applying the extractAll stop. The facet's query, field and required count
        // stay as the caller set them. setCompleteGraph is called on that same facet at the end.
        String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
        String[] actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        LOGGER.log(Level.INFO, "{0} Number of Index Dirs for the time range {1} to {2} to get TimeVsHitsValues & the Dir List : {3}", new Object[]{actualIndexDirs.length, startTime, endTime, Arrays.asList(actualIndexDirs)});
        IndexReader reader = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        String dir = null;
        boolean completeGraphData = true;
        int s = actualIndexDirs.length - 1;
        File zipFileLock = null;
        for (; s >= 0; s--) {
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINER, "Dir to search : {0}", dir);
                if (dir.endsWith(".gz") || dir.endsWith(".zip")) {
                    if (!extractAll) {
                        LOGGER.log(Level.INFO, "BREAKING THE FACETING AS EXTRACTALL = {0}", extractAll);
                        completeGraphData = false;
                        break;
                    }
                    if (dir.endsWith("gz")) {
                        dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    } else if (dir.endsWith("zip")) {
                        File fileObject = new File(dir);
                        String zipIndexName = fileObject.getName();
                        String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4); //Removed .zip
                        SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                        dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                    }
                    LOGGER.log(Level.FINER, "Dir after unzip : {0}", dir);
                }
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    facet.doSearch(reader, 100);
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        facet.setCompleteGraph(completeGraphData);
        LOGGER.log(Level.INFO, "Faceting calculated for {0} index files", new Object[]{s + 1});
        return facet.getFacetResultObj();
    }

    public static FacetingImpl.FacetHitsResultStorer getTimeVsTopNVsHits(String queryString, long startTime, long endTime, String fieldName, int topCount) throws Exception {
        // Fills in the index type returned by getIndexTypeOf(1).
        return getTimeVsTopNVsHits(queryString, startTime, endTime, fieldName, topCount, LogIndexingAPI.getInstance().getIndexTypeOf(1));
    }

    public static FacetingImpl.FacetHitsResultStorer getTimeVsTopNVsHits(String queryString, long startTime, long endTime, String fieldName, int topCount, String indexType) throws Exception {
        // FacetingImpl receives both TIME and fieldName. topCount is capped at 500 only after
        // setRequiredResultCount. facetCount starts at 6 × topCount (600 for topCount 100) and
        // grows by 2 × topCount per searched entry while below 10000: 600, 800, 1000. Unlike
        // getTopNFacetFieldValues, this method always returns the result object, even when no
        // entry had a reader.
        Query searchQuery = formSearchQueryForFacetSearch(queryString);
        FacetingImpl facet = new FacetingImpl(searchQuery, startTime, endTime, "TIME", fieldName);
        facet.setRequiredResultCount(topCount);

        String[] actualIndexDirs = null;
        try {
            actualIndexDirs = SearchData.getIndexDir(startTime / 1000, endTime / 1000, indexType);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (topCount > 500) {
            topCount = 500;
        }
        int facetCount = topCount;
        // With no entries facetCount stays at topCount, but the loop then never runs, so only the
        // nonzero case matters.
        if (actualIndexDirs.length > 0) {
            facetCount = facetCount + (topCount * 5);
        }
        IndexReader reader = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        File zipFileLock = null;
        for (int s = actualIndexDirs.length - 1; s >= 0; s--) {
            String dir = null;
            try {
                long time = System.currentTimeMillis();
                dir = actualIndexDirs[s];
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
                if (dir.endsWith(".gz")) {
                    dir = SearchData.extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), actualIndexDirs[s]);
                    LOGGER.log(Level.FINE, "Dir after unzip from gz: {0}", dir);
                } else if (dir.endsWith(".zip")) {
                    String zipFileName = new File(dir).getName();
                    String dirWithoutExtn = zipFileName.substring(0, zipFileName.length() - 4); //Removed .zip
                    SearchData.extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                    LOGGER.log(Level.FINE, "Dir after unzip from zip: {0}", dir);
                }
                // Look-ahead extraction of the next cold entry works as in the other walks.
                if (s > 0 && isCompressedFile(actualIndexDirs[s - 1])) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(actualIndexDirs[s - 1]);
                }
                reader = readerHandler.getIndexSearcher(dir, indexType).getIndexReader();
                if (reader != null) {
                    // doSearch gets only the reader and facetCount here, with no top or least
                    // choice.
                    facet.doSearch(reader, (facetCount));
                    if(facetCount < 10000) {
                        facetCount = facetCount+(topCount * 2);
                    }
                    LOGGER.log(Level.FINER, "{0} mSecs Taken for TimeVsTopNVsHits Results for Search Query {1}", new Object[]{System.currentTimeMillis() - time, queryString});
                    if (zipFileLock != null) {
                        while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                            synchronized (zipFileLock) {
                                try {
                                    LOGGER.log(Level.INFO, "Going to wait for extracting {0}", zipFileLock.getAbsolutePath());
                                    zipFileLock.wait(2000);
                                } catch (InterruptedException ex) {
                                    LOGGER.log(Level.INFO, "Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                                }
                            }
                        }
                        zipFileLock = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        readerHandler.closeSearcher(dir);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return facet.getFacetResultObj();
    }

    /**
     * Turns a user query into a Lucene Query for faceting, in one of three ways. A query starting
     * with -( is parsed as it is. A query made only of negated clauses is parsed without its
     * negations and then wrapped. Anything else has its MESSAGE clauses rewritten and is parsed
     * normally. A ParseException from that last path propagates; in the negated path it is only
     * logged.
     */
    private static Query formSearchQueryForFacetSearch(String queryString) throws Exception {
        // A new parser is built per call, so the default-operator change below cannot leak into
        // other queries.
        QueryParser parser = getQueryParserInstance(defaultSearchFields);
        Query searchQuery = null;
        // The parsed clauses get a MatchAllDocsQuery MUST clause, because a BooleanQuery with only
        // prohibited clauses matches nothing. -(HOST:a) thus matches every document except those
        // with HOST:a, and -(HOST:a) AND LEVEL:b those with LEVEL:b but not HOST:a. This path
        // skips the MESSAGE rewrite.
        if (queryString.startsWith("-(")) {
            BooleanQuery booQuery = (BooleanQuery) parser.parse(queryString);
            booQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            return booQuery;
        }
        // notStrMatch is kept apart from the combined test and passed to
        // SearchData.removeNOTStrFromQuery, telling it whether the NOT word form matched. When
        // notStrMatch is false, only the '-' form did.
        boolean notStrMatch = NOT_STR_PATTERN.matcher(queryString).matches();
        boolean onlyNOTQuery = notStrMatch || NOT_SYMBOL_PATTERN.matcher(queryString).matches();
        if (onlyNOTQuery) {
            Query sQuery = null;
            try {
                queryString = SearchData.removeNOTStrFromQuery(queryString, notStrMatch);
                // Every negated clause is excluded, as Lucene reads -a -b, so their values are
                // joined with OR under the one MUST_NOT below.
                parser.setDefaultOperator(QueryParser.Operator.OR);
                sQuery = parser.parse(queryString);
            } catch (ParseException pe) {
                // Parse failures are logged, not thrown: each LogSearchException is created and
                // caught at once. sQuery therefore stays null, and the method returns null.
                pe.printStackTrace();
                try {
                    throw new LogSearchException("unable to parse the query", pe);
                } catch (LogSearchException ex) {
                    Logger.getLogger(LogSearchAPI.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new LogSearchException(e);
                } catch (LogSearchException ex) {
                    Logger.getLogger(LogSearchAPI.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Wrapped the same way as the -( path: the parsed query becomes one MUST_NOT clause
            // with a match-all MUST beside it. The result matches every document that the parsed,
            // un-negated query does not.
            if (sQuery != null) {
                BooleanQuery booQuery = new BooleanQuery();
                booQuery.add(sQuery, BooleanClause.Occur.MUST_NOT);
                booQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
                searchQuery = booQuery;
            }
        } else {
            // Only this branch applies the MESSAGE rewrite.
            queryString = getTunedBasicSearchQuery(queryString);
            searchQuery = parser.parse(queryString);
        }
        LOGGER.log(Level.FINER, "In formSearchQueryForFacetSearch, searchQuery : {0}", searchQuery);

        return searchQuery;
    }

    /**
     * Rewrites every MESSAGE:value clause into (MSGFIELD:value OR RAWLOG:value). The value is a
     * parenthesised group, a quoted phrase, a [..] range, or a run of characters other than
     * whitespace and ')'. For example, MESSAGE:error AND HOST:a becomes (MSGFIELD:error OR
     * RAWLOG:error) AND HOST:a. The match is case-sensitive, so message:error is left as it is. A
     * query with no MESSAGE clause is returned unchanged.
     */
    public static String getTunedBasicSearchQuery(String searchQueryStr) {
        Pattern pattern = Pattern.compile("(MESSAGE\\s*:\\s*(\\(+.+?\\)+|\".+?\"|\\[.+?\\]|[^\\s\\)]*))");
        Matcher matcher = pattern.matcher(searchQueryStr);
        if (matcher.find()) {
            try {
                // The first find only tests whether there is a match. reset sends the matcher back
                // to the start, so the loop below rewrites the first match too instead of
                // beginning at the second.
                matcher.reset();
                // Each match is rewritten where it stands, so a later value that starts with an
                // earlier one is left whole.
                StringBuffer tunedQuery = new StringBuffer();
                while (matcher.find()) {
                    String val = matcher.group(2);
                    // quoteReplacement keeps $ and backslash in values literal. Without it,
                    // appendReplacement would read a value such as cost$1 as containing a
                    // reference to group 1.
                    matcher.appendReplacement(tunedQuery, Matcher.quoteReplacement("(MSGFIELD:" + val + " OR RAWLOG:" + val + ")"));
                }
                matcher.appendTail(tunedQuery);
                searchQueryStr = tunedQuery.toString();
            } catch (Exception e) {
                // Any failure leaves searchQueryStr as it was, because it is only reassigned after
                // appendTail.
                e.printStackTrace();
            }
        }
        return searchQueryStr;
    }

    public static List<Map<String, String>> getDocsForUUID(HashMap<String, ArrayList<String>> indexUUIDMap) {
        // No view fields means every stored field of each document is returned.
        return getDocsForUUID(indexUUIDMap, new ArrayList<String>());
    }

    public static List<Map<String, String>> getDocsForUUID(HashMap<String, ArrayList<String>> indexUUIDMap, ArrayList<String> viewFields) {
        // Looks up documents by UUID in the named indexes under the basic base dir. The map goes
        // from index name to that index's UUIDs. Each index is tried in hot, then in warm; failing
        // both, a cold .zip is extracted into the warm path first. An index that cannot be found
        // or opened is skipped. Any exception stops the whole scan and returns the documents
        // gathered so far.
        String baseIndexDir = LogIndexingAPI.getInstance().getBaseIndexDirName("basic");
        List<Map<String, String>> docList = new ArrayList<Map<String, String>>();
        if (indexUUIDMap.isEmpty()) {
            return docList;
        }
        try {
            for (Map.Entry<String, ArrayList<String>> entry : indexUUIDMap.entrySet()) {
                String indexName = entry.getKey();
                File indexFile = new File(baseIndexDir + File.separator + "hot" + File.separator + indexName);
                if (!indexFile.exists()) {
                    indexFile = new File(baseIndexDir + File.separator + "warm" + File.separator + indexName);
                    if (!indexFile.exists()) {
                        File coldIndexFile = new File(baseIndexDir + File.separator + "cold" + File.separator + indexName + ".zip");
                        if (!coldIndexFile.exists()) {
                            LOGGER.log(Level.WARNING, "IndexDir not found : {0}", indexName);
                            continue;
                        }
                        // indexFile still points at the warm path, which is also the extraction
                        // target, so the searcher below opens warm/<indexName>.
                        SearchData.extractZipFiles(coldIndexFile.getAbsolutePath(), indexFile.getAbsolutePath());
                    }
                }
                IndexSearcher searcher = IndexReaderHandler.getInstance().getIndexSearcher(indexFile.getAbsolutePath(), LogIndexingAPI.getInstance().getIndexTypeOf(1));
                IndexReader reader = (searcher != null) ? searcher.getIndexReader() : null;
                if (reader == null) {
                    continue;
                }
                List<AtomicReaderContext> readerContextList = reader.leaves();
                Iterator<AtomicReaderContext> leavesIterator = readerContextList.iterator();
                ArrayList<String> uuidList = entry.getValue();
                // UUIDs are looked up segment by segment. A UUID is removed from its list as soon
                // as its term is found in a segment, so later segments skip it. UUIDs not yet
                // found stay for the next segment. The removal works on the caller's lists, which
                // lose every UUID whose term was found.
                while (leavesIterator.hasNext()) {
                    AtomicReaderContext arc = leavesIterator.next();
                    AtomicReader atomicReader = arc.reader();
                    Iterator<String> uuidListIterator = uuidList.iterator();
                    while (uuidListIterator.hasNext()) {
                        String uuidVal = uuidListIterator.next();
                        // Both #abc and abc are looked up as term abc, and are accepted only when
                        // the stored UUID equals #abc, ignoring case.
                        if (uuidVal.startsWith("#")) {
                            uuidVal = uuidVal.substring(1, uuidVal.length());
                        }
                        // getBytes builds the term bytes in the platform default charset.
                        DocsEnum de = atomicReader.termDocsEnum(new Term("UUID", new BytesRef(uuidVal.getBytes())));
                        if (de == null) {
                            continue;
                        }
                        // Only the first document carrying this term in the segment is read.
                        int docNum = de.nextDoc();
                        Document doc = atomicReader.document(docNum);
                        if (("#" + uuidVal).equalsIgnoreCase(doc.get("UUID"))) {
                            HashMap<String, String> documentMap = new HashMap<String, String>();
                            // With view fields, each requested field is included, with - for a
                            // field the document lacks. Without view fields, every stored field is
                            // copied; for a repeated field name, doc.get supplies its first value.
                            if (!viewFields.isEmpty()) {
                                for (String field : viewFields) {
                                    String fieldValue = doc.get(field);
                                    fieldValue = (fieldValue != null) ? fieldValue : "-";
                                    documentMap.put(field, fieldValue);
                                }
                            } else {
                                List<IndexableField> fields = doc.getFields();
                                for (IndexableField field : fields) {
                                    documentMap.put(field.name(), doc.get(field.name()));
                                }
                            }
                            docList.add(documentMap);
                        }
                        uuidListIterator.remove();
                    }
                }
                // Released after every segment of this index has been scanned.
                IndexReaderHandler.getInstance().closeSearcher(indexFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.FINER, "Returning docs for UUIDs : {0}", docList);
        return docList;
    }

    public static boolean isCompressedFile(String dirName) {
        // True when the entry's parent folder is named cold: base/cold/x_1.zip gives true,
        // base/warm/x_1 gives false. The path must have a parent component, because getName is
        // called on the result of getParentFile.
        String indexName = new File(dirName).getParentFile().getName();
        return "cold".equals(indexName);

    }

    /**
     * Creates a QueryParser that searches the given fields.
     *
     * @param fields the field names to search by
     *
     * @see QueryParser
     */
    public static QueryParser getQueryParserInstance(String[] fields) {
        // MEQueryParser gets its analyzer and numeric field list from the LogIndexingAPI
        // singleton. Leading wildcards are allowed, so *fail parses. AND is the default operator,
        // so disk full requires both terms, unless a caller changes it as the negated branch of
        // formSearchQueryForFacetSearch does.
        QueryParser parser = new MEQueryParser(Version.LUCENE_46, fields, LogIndexingAPI.getInstance().getAnalyzer(), LogIndexingAPI.getInstance().getNumericSearchFields());
        parser.setAllowLeadingWildcard(true);
        parser.setDefaultOperator(QueryParser.Operator.AND);
        return parser;
    }
    /**
     * Fields that unqualified terms search in facet queries; this array is shared by all callers
     * in the JVM.
     */
    static String[] defaultSearchFields = new String[]{
        "MSGFIELD","FIELD"
    };

    public static void setDefaultSearchFields(String[] fields) {
        // Replaces the shared array for every later facet query. The array is stored as given, so
        // later edits by the caller also take effect.
        defaultSearchFields = fields;
    }

    private static String getIndexDirForSuggest(String indexType, long fromInSec, long toInSec) {
        // Returns null when the range has no entries, or when the chosen entry is in a cold
        // folder, so suggestions never start an extraction. On an exception it returns indexDir as
        // far as it was set: null if getIndexDir failed, otherwise the chosen entry.
        String indexDir = null;
        try {
            // The last index dir of the range is used for suggestions
            String[] indexDirs = SearchData.getIndexDir(fromInSec, toInSec, indexType);
            int indexDirCount = indexDirs.length;
            if (indexDirCount < 1) {
                LOGGER.log(Level.INFO, "No index directories to suggest for indexType {0} and timeRange from {1} to {2}", new Object[]{indexType, fromInSec, toInSec});
                return indexDir;
            }
            indexDir = indexDirs[indexDirCount - 1];
            File indexDirFile = new File(indexDir);
            if (!"cold".equals(indexDirFile.getParentFile().getName())) {
                return indexDir;
            }
            LOGGER.log(Level.INFO, "Nothing to suggest since {0} is in cold", indexDir);
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return indexDir;
    }

    /**
     * Returns null if the reader cannot be opened. The reader is not closed here, which keeps the
     * dictionary readable by the caller; the caller releases it with closeSearcher once read.
     */
    private static LuceneDictionary getDictionary(String indexDir, String indexType, String fieldName) {
        LuceneDictionary dictionary = null;
        LOGGER.log(Level.INFO, "Trying to get dictionary for {0}", fieldName);
        try {
            IndexReader reader = IndexReaderHandler.getInstance().getIndexSearcher(indexDir, indexType).getIndexReader();
            dictionary = new LuceneDictionary(reader, fieldName);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // The IndexReader is left open; the caller releases it once the dictionary is read.
                LOGGER.log(Level.INFO, "Not closing IndexReader, donot forget to check me");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return dictionary;
    }

    public static JSONStringer getDistinctFieldValues(String indexType, long fromInSec, long toInSec, String fieldName, int suggestCount) {
        // Lists the terms of fieldName in the range's last non-cold entry, in the dictionary
        // iterator's order, as JSON {indexName, values, hasMore}. It reads one term past
        // suggestCount: with suggestCount 3 and terms a to e, it collects a, b, c, d, sets hasMore
        // and stops, so values holds four items. indexName is the second underscore-separated
        // piece of the folder name, for example 1 for x_1. Null comes back when there is no usable
        // entry, no dictionary, or any failure.
        JSONStringer result = null;
        ArrayList<String> distinctValues = new ArrayList<String>();
        boolean hasMore = false;
        try {
            String indexDir = getIndexDirForSuggest(indexType, fromInSec, toInSec);
            if (indexDir != null) {
                LuceneDictionary dictionary = getDictionary(indexDir, indexType, fieldName);
                if (dictionary != null) {
                    BytesRefIterator iterator = dictionary.getWordsIterator();
                    BytesRef bytesRef;
                    while ((bytesRef = iterator.next()) != null) {
                        distinctValues.add(bytesRef.utf8ToString());
                        if (distinctValues.size() > suggestCount) {
                            hasMore = true;
                            break;
                        }
                    }
                    // Released right after the terms are read and before the JSON is built.
                    IndexReaderHandler.getInstance().closeSearcher(indexDir);
                    result = new JSONStringer()
                            .object()
                            .key("indexName")
                            .value(new File(indexDir).getName().split("_")[1])
                            .key("values")
                            .value(new JSONArray(distinctValues))
                            .key("hasMore")
                            .value(hasMore)
                            .endObject();
                    return result;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static JSONStringer getFieldValueSuggestion(String indexType, long fromInSec, long toInSec, String fieldName, String fieldValue, int suggestCount) {
        // Builds an AnalyzingSuggester from the terms of fieldName in the range's last non-cold
        // entry, then looks up completions for fieldValue. It asks for suggestCount + 2 results
        // and sets hasMore when more than suggestCount come back. With suggestCount 5, up to 7
        // keys may be returned, all of them in values, with hasMore true. The JSON shape,
        // indexName and null cases match getDistinctFieldValues.
        List<Lookup.LookupResult> suggestionList = new ArrayList<Lookup.LookupResult>();
        JSONStringer result = null;
        String indexDir = null;
        boolean hasMore = false;
        try {
            indexDir = getIndexDirForSuggest(indexType, fromInSec, toInSec);
            if (indexDir != null) {
                LuceneDictionary dictionary = getDictionary(indexDir, indexType, fieldName);
                if (dictionary != null) {
                    // WhitespaceAnalyzer splits only on whitespace and keeps case, so completions
                    // follow the exact spelling of the indexed terms.
                    AnalyzingSuggester suggester = new AnalyzingSuggester(new WhitespaceAnalyzer(Version.LUCENE_41));
                    suggester.build(dictionary);
                    // The searcher is released right after build and before lookup; lookup runs on
                    // the suggester's own built structure, not on the reader.
                    IndexReaderHandler.getInstance().closeSearcher(indexDir);
                    suggestionList = suggester.lookup(fieldValue, false, suggestCount + 2); /* +2 - means an additional 2 values will be accepted instead of suggestCount*/
                    if (suggestionList.size() > suggestCount) {
                        hasMore = true;
                    }
                    List<String> lookupResults = new ArrayList<String>();
                    for (Lookup.LookupResult lookupResult : suggestionList) {
                        lookupResults.add(lookupResult.key.toString());
                    }
                    result = new JSONStringer()
                            .object()
                            .key("indexName")
                            .value(new File(indexDir).getName().split("_")[1])
                            .key("values")
                            .value(new JSONArray(lookupResults))
                            .key("hasMore")
                            .value(hasMore)
                            .endObject();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
