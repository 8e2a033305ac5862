/*
 * Builds, afresh for each test, four correlation folders of login records (the oldest archived to
 * cold) and two basic folders of the matching logouts. It then drives
 * BaseSearchHandler.getCorrelSearchResults with CombinedCriteria. A page's cursor and counts pass
 * to the next page through next(), and the tests check newest-first order, resuming, backward
 * walks, counts carried between pages, recent-result time ranges, group-by rows filled from the
 * basic folders, clearing of warm copies, and cancelling through SearchSessionChecker.
 */
package com.adventnet.logsearch.search;

import static com.adventnet.logsearch.search.LogIndexFixture.DAY;
import static com.adventnet.logsearch.search.LogIndexFixture.HOUR;
import static com.adventnet.logsearch.search.LogIndexFixture.MINUTE;
import static com.adventnet.logsearch.search.LogIndexFixture.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.junit.Before;
import org.junit.Test;

/**
 * Correlation folders of login records, three sessions each: s0 to s2 in a cold archive ten days
 * back, s3 to s5 at T0, s6 to s8 at T0 + 1 hour, s9 to s11 at T0 + 2 hours. Basic folders hold
 * the logout record of each session half an hour after its login: the one at T0 those of s0 to s5,
 * the one at T0 + 1 hour those of s6 to s11.
 */
public class CorrelationSearchTest {

    /**
     * A new fixture for each test, because one test deletes the archive's warm copy and extracts
     * it again.
     */
    private LogIndexFixture fixture;

    @Before
    public void writeIndexes() throws Exception {
        fixture = new LogIndexFixture();
        List<Document> logouts = new ArrayList<Document>();
        // Folder 0 is ten days back and gets archived. Folders 1 to 3 stay hot.
        long[] starts = {T0 - 10 * DAY, T0, T0 + HOUR, T0 + 2 * HOUR};
        for (int folder = 0; folder < starts.length; folder++) {
            Document[] logins = new Document[3];
            for (int i = 0; i < 3; i++) {
                // Session numbers run folder*3+i, so folder 2 with i=1 gives s7, logged in at
                // T0+1h+1min.
                String session = "s" + (folder * 3 + i);
                long time = starts[folder] + i * MINUTE;
                logins[i] = session(LogIndexFixture.log(time, "web1", "linux", "6", "login"), session);
                // Each logout is on db1, 30 minutes after its login. s4 logs in at T0+1min and out
                // at T0+31min.
                logouts.add(session(LogIndexFixture.log(time + 30 * MINUTE, "db1", "linux", "6", "logout"), session));
            }
            File dir = fixture.writeIndex("correlation", "hot", "sess", starts[folder], false, logins);
            if (folder == 0) {
                LogIndexFixture.archive(dir, false);
            }
        }
        // The logouts of s0 to s5 go to the T0 basic folder, and those of s6 to s11 go to the
        // T0+1h one.
        fixture.writeIndex("basic", "hot", "logs", T0, false, logouts.subList(0, 6).toArray(new Document[6]));
        fixture.writeIndex("basic", "hot", "logs", T0 + HOUR, false, logouts.subList(6, 12).toArray(new Document[6]));
    }

    private static Document session(Document doc, String session) {
        doc.add(new StringField("SESSIONID", session, Field.Store.YES));
        return doc;
    }

    private static CombinedCriteria criteria(int pageLength) {
        CombinedCriteria crit = new CombinedCriteria();
        crit.setBasicSearchQueryStr("MSGFIELD:login");
        // The range reaches back to the archived folder, so all twelve logins are in scope.
        crit.setTimeRangeInMillis(new long[]{T0 - 10 * DAY, T0 + 3 * HOUR});
        crit.setViewFields(Arrays.asList("TIME", "SESSIONID"));
        crit.setPageLength(pageLength);
        return crit;
    }

    /**
     * The criteria of the page after the given one, carrying its cursor and counts.
     */
    private static CombinedCriteria next(CombinedResult prev, int pageLength, SearchCount count) {
        CombinedCriteria next = criteria(pageLength);
        next.setRequiredCountType(count);
        next.setPrevStartIndexId(prev.getPrevStartIndexId());
        next.setPrevEndIndexId(prev.getPrevEndIndexId());
        next.setPrevBasicDocIdArr(new int[]{prev.getBasicPrevDocStartId(), prev.getBasicPrevDocEndId()});
        next.setBasicSearchCount(prev.getBasicSearchCount());
        // Partial count details come as "exact_pointer". "6_1" gives an exact count of 6 so far
        // and pointer 1.
        String[] partial = prev.getBasicPartialCountDetails().split("_");
        next.setBasicPartialExactCount(Long.parseLong(partial[0]));
        next.setBasicPartialCountIndexPtr(Integer.parseInt(partial[1]));
        return next;
    }

    private static List<String> sessions(CombinedResult result) {
        List<String> sessions = new ArrayList<String>();
        for (Object row : result.getSearchResultList()) {
            sessions.add((String) ((Map) row).get("SESSIONID"));
        }
        return sessions;
    }

    @Test
    public void pagesGoNewestFirstAndResumeFromTheCursor() throws Exception {
        CombinedCriteria crit = criteria(4);
        CombinedResult first = new BaseSearchHandler().getCorrelSearchResults(crit);
        // Newest first: folder 3 gives s11, s10 and s9, and folder 2's newest, s8, fills the page.
        assertEquals(Arrays.asList("s11", "s10", "s9", "s8"), sessions(first));
        // All twelve logins are counted, including the archived ones.
        assertEquals(12, first.getBasicSearchCount());
        assertEquals(3, first.getPrevStartIndexId());
        // The page began in folder 3 and ended in folder 2. The next page resumes from these ids.
        assertEquals(2, first.getPrevEndIndexId());

        CombinedCriteria next = next(first, 4, SearchCount.NO);
        next.getLuceneCriteria().setIndexDocIdsReq(true);
        CombinedResult second = new BaseSearchHandler().getCorrelSearchResults(next);
        assertEquals(Arrays.asList("s7", "s6", "s5", "s4"), sessions(second));
        assertEquals(4, second.getResultIndexDocIdList().size());
        // Pairs are {folder, document}: s7 is document 1 of folder 2, and s5 is document 2 of
        // folder 1.
        assertTrue(Arrays.equals(new int[]{2, 1}, second.getResultIndexDocIdList().get(0)));
        assertTrue(Arrays.equals(new int[]{1, 2}, second.getResultIndexDocIdList().get(2)));
    }

    @Test
    public void backwardSearchWalksTowardsNewerFolders() throws Exception {
        CombinedCriteria crit = criteria(4);
        crit.setForwardSearch(false);
        crit.setPrevStartIndexId(1);
        CombinedResult result = new BaseSearchHandler().getCorrelSearchResults(crit);
        // Starting at folder 1, the walk takes its three sessions and then s6, the oldest of
        // folder 2, and lists them newest first.
        assertEquals(Arrays.asList("s6", "s5", "s4", "s3"), sessions(result));
        // The page ends in folder 2 and starts in folder 1, the reverse of the forward case.
        assertEquals(2, result.getPrevStartIndexId());
        assertEquals(1, result.getPrevEndIndexId());
    }

    @Test
    public void countsCarriedIntoLaterPagesAreNotCountedAgain() throws Exception {
        CombinedCriteria crit = criteria(2);
        crit.setRequiredCountType(SearchCount.APPROX);
        crit.setMaxDirsForPartialCount(1);
        CombinedResult result = new BaseSearchHandler().getCorrelSearchResults(crit);
        // the newest folder searched (3) and the one before it counted (3); two of four left
        assertEquals("6_1", result.getBasicPartialCountDetails());
        assertEquals(12, result.getBasicSearchCount());
        // page 2 counts folder 1 and leaves folder 0; page 3 meets the archive and counts nothing
        for (int page = 2; page <= 3; page++) {
            crit = next(result, 2, SearchCount.APPROX);
            crit.setMaxDirsForPartialCount(1);
            result = new BaseSearchHandler().getCorrelSearchResults(crit);
            assertEquals("9_0", result.getBasicPartialCountDetails());
            assertEquals(12, result.getBasicSearchCount());
        }

        // With exact counts, pages 2 and 3 keep the total of 12 carried from page 1.
        result = new BaseSearchHandler().getCorrelSearchResults(criteria(4));
        for (int page = 2; page <= 3; page++) {
            result = new BaseSearchHandler().getCorrelSearchResults(next(result, 4, SearchCount.EXACT));
            assertEquals(12, result.getBasicSearchCount());
        }
    }

    @Test
    public void recentResultsSearchTheHotFoldersToTheEndOfTheDay() throws Exception {
        CombinedCriteria crit = criteria(10);
        // With recent results asked for, the empty range is replaced, as the asserts below show.
        crit.setTimeRangeInMillis(new long[]{0, 0});
        crit.setFindRecentResults(true);
        CombinedResult result = new BaseSearchHandler().getCorrelSearchResults(crit);
        // Nine logins: only the three hot folders are searched, not the cold archive.
        assertEquals(9, result.getAvailResultCount());
        assertEquals(T0, crit.getStartTimeInMillis());
        // The range becomes the start of the oldest hot folder up to the end of the day of the
        // newest one.
        assertEquals(new BaseSearchHandler().getEndOfTheDay(T0 + 2 * HOUR), crit.getEndTimeInMillis());
    }

    @Test
    public void groupByFillsEachRowFromTheBasicFolders() throws Exception {
        CombinedCriteria crit = criteria(3);
        crit.getLuceneCriteria().setGroupByField("SESSIONID");
        crit.getLuceneCriteria().setCalculate(true);
        crit.setGroupByQuery("MSGFIELD:logout");
        crit.setgroupByViewFields(Arrays.asList("TIME AS LOGOUT"));
        CombinedResult result = new BaseSearchHandler().getCorrelSearchResults(crit);
        assertEquals(Arrays.asList("s11", "s10", "s9"), sessions(result));
        Map row = (Map) result.getSearchResultList().get(1);
        // Row 1 is s10, which logged in at T0+2h+1min, so its logout is at T0+2h+31min.
        assertEquals(new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(T0 + 2 * HOUR + 31 * MINUTE)), row.get("LOGOUT"));
        assertEquals("00 days 00 hour 30 min 00 sec", row.get("Duration"));

        // a short page is filled too, from both basic folders
        crit.setPageLength(100);
        int filled = 0;
        for (Object each : new BaseSearchHandler().getCorrelSearchResults(crit).getSearchResultList()) {
            filled += ((Map) each).containsKey("LOGOUT") ? 1 : 0;
        }
        // All twelve rows get a logout, s0 to s5 from the first basic folder and the rest from the
        // second.
        assertEquals(12, filled);
    }

    @Test
    public void warmCopiesAreClearedAndAFlagRemovedStopsTheWalk() throws Exception {
        // The warm copy of the archived folder is named by its start in seconds.
        File warm = new File(fixture.home, "correlation/warm/sess_" + (T0 - 10 * DAY) / 1000);
        // YES clears the folders the walk moves past, FORCE also the one that fills the page
        CombinedCriteria crit = criteria(13);
        crit.setClearWarmIndexSettings(CombinedCriteria.CLEAR_WARM_INDEX.YES);
        // A page of 13 cannot fill from twelve sessions, so the walk passes the archive and YES
        // clears its warm copy.
        assertEquals(12, new BaseSearchHandler().getCorrelSearchResults(crit).getAvailResultCount());
        assertFalse(warm.exists());
        // a warm copy that a reader still uses stays
        crit = criteria(13);
        crit.setClearWarmIndexSettings(CombinedCriteria.CLEAR_WARM_INDEX.YES);
        SearchData.extractZipFiles(new File(fixture.home, "correlation/cold/" + warm.getName() + ".zip").getPath(), warm.getPath());
        // Opening a searcher on the warm copy keeps a reader on it during the next search.
        IndexReaderHandler.getInstance().getIndexSearcher(warm.getAbsolutePath(), "correlation");
        new BaseSearchHandler().getCorrelSearchResults(crit);
        assertTrue(warm.exists());
        IndexReaderHandler.getInstance().closeSearcher(warm.getAbsolutePath());
        crit = criteria(12);
        crit.setClearWarmIndexSettings(CombinedCriteria.CLEAR_WARM_INDEX.FORCE);
        // A page of 12 is filled by the archive itself, the last folder searched, so only FORCE
        // clears it.
        assertEquals(12, new BaseSearchHandler().getCorrelSearchResults(crit).getAvailResultCount());
        assertFalse(warm.exists());

        crit = criteria(12);
        // The flag the search checks is this id with "_Table" added, as the removal below shows.
        crit.setFlagId("table1");
        BaseSearchHandler cancelled = new BaseSearchHandler() {
            @Override
            protected boolean proceedSearch(boolean isBatchIndex, CombinedCriteria combinedCrit, String dirName) {
                // the flag goes as the second folder starts, as when another thread removes it
                if (combResult.getAvailResultCount() > 0) {
                    SearchSessionChecker.getInstance().removeFlag("table1_Table");
                }
                return true;
            }
        };
        // Removing the flag stops the walk at six sessions, short of twelve.
        assertEquals(6, cancelled.getCorrelSearchResults(crit).getAvailResultCount());
    }
}
