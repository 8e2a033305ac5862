/*
 * Tests faceting over one set of indexes written once for the whole class. The facets covered are
 * top and least field values, negated queries, severity names, hit counts per time bucket, top
 * values per bucket, stopping a graph by removing its session flag, and the time-bucket cache of
 * FacetTimeQueryManager. All tests read the same folders, so every expected count follows from the
 * host sequences in writeIndexes. Tests that change shared settings restore them in finally blocks
 * so later tests see the defaults; those settings are the default search fields, the logger level
 * and the cache limit.
 */
package com.adventnet.logsearch.search;

import static com.adventnet.logsearch.search.LogIndexFixture.DAY;
import static com.adventnet.logsearch.search.LogIndexFixture.HOUR;
import static com.adventnet.logsearch.search.LogIndexFixture.MINUTE;
import static com.adventnet.logsearch.search.LogIndexFixture.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.SimpleFSDirectory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Faceting over a cold zip (3 records), a hot folder of 8 records a minute apart from T0 and one
 * of 6 from T0 + 1 hour, and a cold .gz (2 records) twenty days back. web1 is a linux host with
 * severity 3, web2 linux with 4, web3 windows with 2.
 */
public class FacetSearchTest {

    /**
     * FROM reaches back to the cold zip but not to the .gz twenty days back, and TO covers both
     * hot folders. Over this range web1 has 7 records (2 cold, 4 and 1 hot), web2 has 6 and web3
     * has 4, 17 in all.
     */
    private static final long FROM = T0 - 10 * DAY;
    private static final long TO = T0 + 2 * HOUR;
    /**
     * Kept so that facetingImplKeepsTopAndLeastLists can open this one folder directly with a
     * reader.
     */
    private static File hot1;
    private static LogIndexFixture fixture;

    @BeforeClass
    public static void writeIndexes() throws Exception {
        // writeIndex returns the folder it wrote, and archive packs that folder into cold, as a
        // zip for false and a .gz for true.
        fixture = new LogIndexFixture();
        LogIndexFixture.archive(fixture.writeIndex("basic", "hot", "logs", FROM, false,
                record(FROM, "web1", "disk full"), record(FROM + MINUTE, "web3", "disk full"), record(FROM + 2 * MINUTE, "web1", "login ok")), false);
        hot1 = fixture.writeIndex("basic", "hot", "logs", T0, false, records(T0, "web1", "web2", "web1", "web2", "web1", "web3", "web1", "web2"));
        fixture.writeIndex("basic", "hot", "logs", T0 + HOUR, false, records(T0 + HOUR, "web2", "web2", "web1", "web3", "web2", "web3"));
        LogIndexFixture.archive(fixture.writeIndex("basic", "hot", "logs", T0 - 20 * DAY, false, records(T0 - 20 * DAY, "web1", "web2")), true);
    }

    /**
     * Every record of a host gets the same host type and severity number, so a severity facet
     * counts exactly the records of the hosts that carry it.
     */
    private static Document record(long time, String host, String message) {
        return "web3".equals(host) ? LogIndexFixture.log(time, host, "windows", "2", message)
                : LogIndexFixture.log(time, host, "linux", "web1".equals(host) ? "3" : "4", message);
    }

    /**
     * One record a minute, "disk full" and "login ok" by turns.
     */
    private static Document[] records(long start, String... hosts) {
        Document[] docs = new Document[hosts.length];
        for (int i = 0; i < hosts.length; i++) {
            // Even positions get "disk full" and odd ones "login ok". For example web3 sits at
            // position 5 in the T0 folder and at 3 and 5 in the next, so its only "disk full"
            // record is the one in the cold zip.
            docs[i] = record(start + i * MINUTE, hosts[i], (i % 2 == 0) ? "disk full" : "login ok");
        }
        return docs;
    }

    private static String bucket(long time) {
        // Formats a time the way a minute-level bucket term is written, so a key can be compared
        // with the bucket that starts at that time.
        return new SimpleDateFormat("yyyyMMddHHmm").format(new Date(time));
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /**
     * The term of the last time bucket built for the range.
     */
    private static String lastBucket(long start, long span) {
        // Element 0 of the stored details is the array of bucket queries in time order, so its
        // last term names the bucket that holds the range end.
        Query[] buckets = (Query[]) FacetTimeQueryManager.getInstance().getStoredTimeDetails(start, start + span).get(0);
        return ((TermQuery) buckets[buckets.length - 1]).getTerm().text();
    }

    @Test
    public void topAndLeastFieldValuesOverHotAndColdFolders() throws Exception {
        // Top values come back in ascending count order: web2 with 6 before web1 with 7.
        FacetingImpl.FacetHitsResultStorer top = LogSearchAPI.getTopNFacetFieldValues("*:*", FROM, TO, "HOSTNAME", 2);
        assertEquals(Arrays.asList("web2", "web1"), top.getStorerKeyList());
        assertEquals(Arrays.asList(6, 7), top.getStorerHitsCountList());

        // With false as the last argument the result is read from the least lists, giving the
        // rarest host, web3 with 4 records.
        FacetingImpl.FacetHitsResultStorer least = LogSearchAPI.getTopNFacetFieldValues("*:*", FROM, TO, "HOSTNAME", 1, false);
        assertEquals(Arrays.asList("web3"), least.getStorerLeastKeyList());
        assertEquals(Arrays.asList(4), least.getStorerLeastHitsCountList());

        // With HOSTNAME as the default field the bare term "web3" matches that host. The finally
        // block restores MSGFIELD and FIELD so later queries parse as before.
        LogSearchAPI.setDefaultSearchFields(new String[]{"HOSTNAME"});
        try {
            FacetingImpl facet = LogSearchAPI.doTopNValuesFaceting("web3", FROM, TO, "SEVERITY", 3, true);
            assertEquals(Arrays.asList("information"), facet.getFacetResultObj().getStorerKeyList());
        } finally {
            LogSearchAPI.setDefaultSearchFields(new String[]{"MSGFIELD", "FIELD"});
        }
        // A hand-built FacetingImpl carries its own query, field and required count, and the
        // overload takes only the range and count besides it.
        FacetingImpl again = new FacetingImpl(new MatchAllDocsQuery(), FROM, TO, "HOSTNAME");
        again.setRequiredResultCount(2);
        assertEquals(Arrays.asList("web2", "web1"), LogSearchAPI.doTopNValuesFaceting(again, FROM, TO, 2, true).getStorerKeyList());
    }

    @Test
    public void negatedClausesExcludeTheirOwnMatchesOnly() throws Exception {
        // Traced: among "disk full" records not from web1, web3 has only the cold one. All of
        // web2's T0 records are at odd positions, and it has positions 0 and 4 in the T0 + 1 hour
        // folder, giving counts 1 and 2.
        FacetingImpl.FacetHitsResultStorer notWeb1Disks = LogSearchAPI.getTopNFacetFieldValues("-(HOSTNAME:web1) AND MSGFIELD:disk", FROM, TO, "HOSTNAME", 3);
        assertEquals(Arrays.asList("web3", "web2"), notWeb1Disks.getStorerKeyList());
        assertEquals(Arrays.asList(1, 2), notWeb1Disks.getStorerHitsCountList());
        FacetingImpl.FacetHitsResultStorer notWeb1 = LogSearchAPI.getTopNFacetFieldValues("-HOSTNAME:web1", FROM, TO, "HOSTNAME", 3);
        assertEquals(Arrays.asList("web3", "web2"), notWeb1.getStorerKeyList());
        assertEquals(Arrays.asList(4, 6), notWeb1.getStorerHitsCountList());
        // Excluding both web1 and web3 leaves only web2.
        FacetingImpl.FacetHitsResultStorer neither = LogSearchAPI.getTopNFacetFieldValues("NOT HOSTNAME:web1 AND NOT HOSTNAME:web3", FROM, TO, "HOSTNAME", 3);
        assertEquals(Arrays.asList("web2"), neither.getStorerKeyList());
    }

    @Test
    public void severityNumbersAreNamedByHostTypeAndPhrasesCountWhole() throws Exception {
        // The counts match the hosts: web3's windows "2" is reported as information (4), web2's
        // linux "4" as warning (6), and web1's linux "3" as error (7).
        FacetingImpl.FacetHitsResultStorer severity = LogSearchAPI.getTopNFacetFieldValues("*:*", FROM, TO, "SEVERITY", 3);
        assertEquals(Arrays.asList("information", "warning", "error"), severity.getStorerKeyList());
        assertEquals(Arrays.asList(4, 6, 7), severity.getStorerHitsCountList());

        // Each message is counted as one whole value: "disk full" 2 + 4 + 3 = 9 and "login ok" 1 +
        // 4 + 3 = 8.
        FacetingImpl.FacetHitsResultStorer messages = LogSearchAPI.getTopNFacetFieldValues("*:*", FROM, TO, "MSGFIELD", 2);
        assertEquals(Arrays.asList("login ok", "disk full"), messages.getStorerKeyList());
        assertEquals(Arrays.asList(8, 9), messages.getStorerHitsCountList());

        // a hit count under 1000 reads the stored values themselves
        FacetingImpl.FacetHitsResultStorer some = LogSearchAPI.getTopNFacetFieldValues("HOSTNAME:web1 OR HOSTNAME:web3", FROM, TO, "SEVERITY", 3);
        // web3's 4 records give information and web1's 7 give error, in ascending order.
        assertEquals(Arrays.asList("information", "error"), some.getStorerKeyList());
        assertEquals(Arrays.asList(4, 7), some.getStorerHitsCountList());
    }

    @Test
    public void topAndLeastTogetherCountValuesOfSeveralWordsOnce() throws Exception {
        // 1,100 of 1,210 records match, so the counts come from the index terms
        long from = T0 - 100 * DAY;
        // Records lie one millisecond apart from `from`, in blocks per host, so the one-hour range
        // below covers all 1,210.
        Document[] docs = new Document[1210];
        String[] hosts = {"web-01", "db 02", "alpha", "delta", "other"};
        int[] counts = {300, 200, 500, 100, 110};
        for (int h = 0, i = 0; h < hosts.length; h++) {
            for (int n = 0; n < counts[h]; n++, i++) {
                docs[i] = LogIndexFixture.log(from + i, hosts[h], h < 4 ? "linux" : "windows", "3", "disk full");
            }
        }
        fixture.writeIndex("basic", "hot", "hosts", from, false, docs);
        // The linux hosts give 1,100 matches. Top two in ascending order are web-01 (300) and
        // alpha (500), and the least two are delta (100) then "db 02" (200), each two-word value
        // counted as one.
        FacetingImpl.FacetHitsResultStorer both = LogSearchAPI.getTopNFacetFieldValues("HOSTTYPE:linux", from, from + HOUR, "HOSTNAME", 2, true, true);
        assertEquals(Arrays.asList("web-01", "alpha"), both.getStorerKeyList());
        assertEquals(Arrays.asList("delta", "db 02"), both.getStorerLeastKeyList());
        assertEquals(1100, both.getSearchTotal());
    }

    @Test
    public void hitsOverTimeCountFiveMinuteBuckets() throws Exception {
        // The range ends before the T0 + 1 hour folder, so only the 8 records at T0 to T0 + 7
        // minutes count. Minutes 0 to 4 give 5 and minutes 5 to 7 give 3, and the first key equals
        // bucket(T0), so T0 starts a bucket.
        FacetingImpl.FacetHitsResultStorer hits = LogSearchAPI.getTimeVsHitsValues("*:*", T0, T0 + 59 * MINUTE, false);
        assertEquals(Arrays.asList(bucket(T0), bucket(T0 + 5 * MINUTE)), hits.getStorerKeyList());
        assertEquals(Arrays.asList(5, 3), hits.getStorerHitsCountList());
        assertEquals(8, hits.getSearchTotal());
        assertEquals("MI_TIME", hits.getTimeFieldName());
        assertEquals("yyyyMMddHHmm", hits.getTimePattern());

        // web1 sits at minutes 0, 2, 4 and 6, giving 3 in the first bucket and 1 in the second.
        FacetingImpl facet = LogSearchAPI.doTimeVsHitsFaceting("HOSTNAME:web1", T0, T0 + 59 * MINUTE, false);
        assertEquals(Arrays.asList(3, 1), facet.getFacetResultObj().getStorerHitsCountList());
        // A FacetingImpl with a null query on the TIME field still counts every record of the
        // range.
        assertEquals(Arrays.asList(5, 3), LogSearchAPI.doTimeVsHitsFaceting(new FacetingImpl(null, T0, T0 + 59 * MINUTE, "TIME"), T0, T0 + 59 * MINUTE, false).getStorerHitsCountList());
    }

    @Test
    public void archivesInTheGraphAreSkippedUnlessExtractAll() throws Exception {
        // This range holds only the two records of the cold .gz.
        long from = T0 - 20 * DAY;
        // Without extractAll the archive is not searched, so the graph is marked incomplete and
        // nothing is counted.
        FacetingImpl.FacetHitsResultStorer skipped = LogSearchAPI.getTimeVsHitsValues("*:*", from, from + 50 * MINUTE, false);
        assertFalse(skipped.isCompleteGraph());
        assertEquals(0, skipped.getSearchTotal());
        // With extractAll both records, a minute apart, fall into one five-minute bucket.
        FacetingImpl.FacetHitsResultStorer extracted = LogSearchAPI.getTimeVsHitsValues("*:*", from, from + 50 * MINUTE, true);
        assertTrue(extracted.isCompleteGraph());
        assertEquals(Arrays.asList(2), extracted.getStorerHitsCountList());
    }

    @Test
    public void removingTheFlagStopsTheGraph() throws Exception {
        // the second folder's "Dir to search" log line removes the flag, as another thread would
        Handler canceller = new Handler() {
            // Counts the folder messages published so far, so the flag goes at the start of the
            // second folder.
            private int dirs = 0;

            @Override
            public void publish(LogRecord record) {
                // The flag name is the session id passed to getTimeVsHitsValues followed by
                // "_Graph".
                if ("Dir to search : {0}".equals(record.getMessage()) && ++dirs == 2) {
                    SearchSessionChecker.getInstance().removeFlag("graph1_Graph");
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(LogSearchAPI.class.getName());
        // FINER lets the folder messages reach the handler, and setLevel(null) afterwards makes
        // the logger inherit its parent's level again.
        logger.setLevel(Level.FINER);
        logger.addHandler(canceller);
        try {
            // the newest folder's 6 records are counted, the 8 of the one before it are not
            assertEquals(6, LogSearchAPI.getTimeVsHitsValues("*:*", T0, TO, false, "graph1").getSearchTotal());
        } finally {
            logger.removeHandler(canceller);
            logger.setLevel(null);
        }
    }

    @Test
    public void topValuesPerTimeBucket() throws Exception {
        // The stacked result maps a bucket term to a list of value and count. In the first five
        // minutes the hosts are web1, web2, web1, web2, web1, so web1 leads with 3.
        List top = LogSearchAPI.getTimeVsTopNVsHits("*:*", T0, T0 + 59 * MINUTE, "HOSTNAME", 1).getStackedResult().get(bucket(T0));
        assertEquals(2, top.size());
        assertTrue(((String) top.get(0)).endsWith("web1"));
        assertEquals(3, top.get(1));
    }

    @Test
    public void facetingImplKeepsTopAndLeastLists() throws Exception {
        FacetingImpl facet = new FacetingImpl(new MatchAllDocsQuery(), T0, T0 + HOUR, "HOSTNAME");
        facet.setRequiredResultCount(1);
        // Opening the folder directly skips the folder lookup, and the reader is closed in finally
        // whatever doSearch does.
        DirectoryReader reader = DirectoryReader.open(new SimpleFSDirectory(hot1));
        try {
            // Over this folder alone, with one result required, web1 leads with 4 and web3 is
            // least with 1.
            facet.doSearch(reader, 10, true, true);
        } finally {
            reader.close();
        }
        FacetingImpl.FacetHitsResultStorer result = facet.getFacetResultObj();
        assertEquals(Arrays.asList("web1"), result.getStorerKeyList());
        assertEquals(Arrays.asList(4), result.getStorerHitsCountList());
        assertEquals(Arrays.asList("web3"), result.getStorerLeastKeyList());
        assertEquals(1, result.getResultsCount());

        FacetingImpl time = new FacetingImpl(new MatchAllDocsQuery(), T0, T0 + 59 * MINUTE, "TIME");
        reader = DirectoryReader.open(new SimpleFSDirectory(hot1));
        try {
            // The plain doSearch on the TIME field buckets hits as getTimeVsHitsValues does,
            // giving 5 and 3 for this folder.
            time.doSearch(reader);
        } finally {
            reader.close();
        }
        assertEquals(Arrays.asList(5, 3), time.getFacetResultObj().getStorerHitsCountList());
    }

    @Test
    public void timeBucketsFollowTheRangeAndAreCachedUpToTheLimit() throws Exception {
        FacetTimeQueryManager manager = FacetTimeQueryManager.getInstance();
        // Each pair is a range length in minutes and the time field chosen for it, from 30 minutes
        // for MI_TIME up to 100 days for MON_TIME.
        String[][] expected = {{"30", "MI_TIME"}, {"300", "H_TIME"}, {"4320", "E_TIME"}, {"14400", "D_TIME"}, {"57600", "WM_TIME"}, {"144000", "MON_TIME"}};
        for (String[] size : expected) {
            List details = manager.getStoredTimeDetails(T0, T0 + Long.parseLong(size[0]) * MINUTE);
            assertEquals(size[1], details.get(2));
        }
        // 300 minutes from T0 gives hourly buckets from T0's hour to five hours later, six in all.
        List hourDetails = manager.getStoredTimeDetails(T0, T0 + 300 * MINUTE);
        assertEquals("yyyyMMddHH", hourDetails.get(1));
        assertEquals(6, ((Object[]) hourDetails.get(0)).length);
        // a range starting late in its five minutes, hour, day or week still gets the bucket of its end
        Calendar late = Calendar.getInstance();
        late.setTimeInMillis(T0);
        late.set(Calendar.MINUTE, 39);
        // Minute 39 plus 9 ends at minute 48, whose five-minute bucket starts at 45, which is the
        // start plus 6 minutes.
        assertEquals(format("yyyyMMddHHmm", late.getTimeInMillis() + 6 * MINUTE), lastBucket(late.getTimeInMillis(), 9 * MINUTE));
        late.set(Calendar.MINUTE, 50);
        // 50 plus 70 minutes ends exactly two hours later on the hour, and that hour is the last
        // bucket.
        assertEquals(format("yyyyMMddHH", late.getTimeInMillis() + 70 * MINUTE), lastBucket(late.getTimeInMillis(), 70 * MINUTE));
        late.set(Calendar.HOUR_OF_DAY, 22);
        // 22:50 plus 3 days 3 hours ends at 01:50 four days later, and that day is the last
        // bucket.
        assertEquals(format("yyyyMMddE", late.getTimeInMillis() + 3 * DAY + 3 * HOUR), lastBucket(late.getTimeInMillis(), 3 * DAY + 3 * HOUR));
        assertEquals(format("yyyyMMdd", late.getTimeInMillis() + 10 * DAY + 3 * HOUR), lastBucket(late.getTimeInMillis(), 10 * DAY + 3 * HOUR));
        // (first + 5) % 7 + 1 is the last day of the week: a Sunday (1) start gives Saturday (7),
        // and a Monday (2) start gives Sunday (1).
        late.set(Calendar.DAY_OF_WEEK, (late.getFirstDayOfWeek() + 5) % 7 + 1);
        assertEquals(format("yyyyMMW", late.getTimeInMillis() + 31 * DAY + 3 * HOUR), lastBucket(late.getTimeInMillis(), 31 * DAY + 3 * HOUR));

        // Starts the cache test from an empty store with a limit of 1.
        manager.clearManagerMemory();
        manager.setMaxStorageLimit(1);
        try {
            Object first = manager.getStoredTimeDetails(T0, T0 + MINUTE).get(0);
            // The sleeps give each cached range a distinct time of last use.
            Thread.sleep(5);
            Object second = manager.getStoredTimeDetails(T0, T0 + 2 * MINUTE).get(0);
            Thread.sleep(5);
            manager.getStoredTimeDetails(T0, T0 + 3 * MINUTE);
            // The test expects the second range still served as the same cached array, while the
            // first, least recently used, is built again.
            assertSame(second, manager.getStoredTimeDetails(T0, T0 + 2 * MINUTE).get(0));
            assertNotSame(first, manager.getStoredTimeDetails(T0, T0 + MINUTE).get(0));
        } finally {
            // Puts back a limit of 25 and stops the manager's timer so no task outlives the test.
            manager.setMaxStorageLimit(25);
            manager.shutdownTimer();
        }
    }
}
