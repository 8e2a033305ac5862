/*
 * Tests how search folders are found and opened across the hot, warm and cold tiers. Hot folders
 * hold live indexes, cold holds .zip or .gz archives, and warm holds the folders those archives
 * are unpacked into. Each test writes fresh hot folders in writeIndexes and adds archived folders
 * through coldIndex, so every expected list or count comes only from what that test wrote. Beyond
 * folder listing by SearchData.getIndexDir, it covers unpacking and its failures, lookup by UUID,
 * distinct values and suggestions, migration of listed indexes, and reference-counted readers in
 * IndexReaderHandler, including near-real-time readers from a writer handed in.
 */
package com.adventnet.logsearch.search;

import static com.adventnet.logsearch.search.LogIndexFixture.DAY;
import static com.adventnet.logsearch.search.LogIndexFixture.HOUR;
import static com.adventnet.logsearch.search.LogIndexFixture.MINUTE;
import static com.adventnet.logsearch.search.LogIndexFixture.T0;
import static com.adventnet.logsearch.search.LogIndexFixture.log;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test gets its own base folder: hot folders at T0 and T0 + 1 hour, and older folders moved
 * into cold as the test needs them.
 */
public class IndexTierTest {

    /**
     * A new fixture per test, so folders written by one test are never seen by another.
     */
    private LogIndexFixture fixture;
    private File hot1;
    private File hot2;

    @Before
    public void writeIndexes() throws Exception {
        fixture = new LogIndexFixture();
        // Two records at T0 and one at T0 + 1 hour, three hot records in all.
        hot1 = fixture.writeIndex("basic", "hot", "logs", T0, false, log(T0, "web1", "linux", "3", "disk full"), log(T0 + MINUTE, "web2", "linux", "4", "login ok"));
        hot2 = fixture.writeIndex("basic", "hot", "logs", T0 + HOUR, false, log(T0 + HOUR, "web3", "windows", "2", "disk full"));
    }

    /**
     * Writes one db1 record at the given time and archives the folder, as .gz when gz is true and
     * as a zip otherwise, returning the archive file.
     */
    private File coldIndex(long time, boolean gz) throws Exception {
        return LogIndexFixture.archive(fixture.writeIndex("basic", "hot", "logs", time, false, log(time, "db1", "linux", "3", "slow query")), gz);
    }

    /**
     * A folder is named logs_ plus its time in seconds, e.g. T0 - 9 days in milliseconds divided
     * by 1000.
     */
    private String path(String tier, long time) {
        return new File(fixture.home, "basic" + File.separator + tier + File.separator + "logs_" + time / 1000).getAbsolutePath();
    }

    @Test
    public void foldersOfARangeComeFromHotOrAlsoFromWarmAndCold() throws Exception {
        File zip = coldIndex(T0 - 10 * DAY, false);
        File gz = coldIndex(T0 - 9 * DAY, true);
        // getIndexDir takes seconds, and a range starting at T0 lists only the two hot folders,
        // oldest first.
        assertArrayEquals(new String[]{hot1.getAbsolutePath(), hot2.getAbsolutePath()}, SearchData.getIndexDir(T0 / 1000, (T0 + 2 * HOUR) / 1000, "basic"));
        // Reaching back ten days adds both archives, ahead of the hot folders and in time order.
        assertArrayEquals(new String[]{zip.getAbsolutePath(), gz.getAbsolutePath(), hot1.getAbsolutePath(), hot2.getAbsolutePath()},
                SearchData.getIndexDir((T0 - 10 * DAY) / 1000, (T0 + 2 * HOUR) / 1000, "basic"));

        // an archive already unpacked in warm is listed once, as its warm folder
        assertEquals(path("warm", T0 - 9 * DAY), SearchData.extractGZFiles(new File(fixture.home, "basic").getPath(), gz.getAbsolutePath()));
        // After unpacking, the warm folder takes the .gz's place in the list.
        assertArrayEquals(new String[]{zip.getAbsolutePath(), path("warm", T0 - 9 * DAY), hot1.getAbsolutePath(), hot2.getAbsolutePath()},
                SearchData.getIndexDir((T0 - 10 * DAY) / 1000, (T0 + 2 * HOUR) / 1000, "basic"));
    }

    @Test
    public void deltaPeriodAndArchiveTimeWidenOrNarrowTheTiers() throws Exception {
        File zip = coldIndex(T0 - 3 * HOUR, false);
        Properties settings = LogIndexingAPI.getInstance().getProperties();
        // The zip three hours before T0 is not listed by default, so only the two hot folders come
        // back.
        assertEquals(2, SearchData.getIndexDir((T0 - 3 * HOUR) / 1000, (T0 + 2 * HOUR) / 1000, "basic").length);
        // A delta period beyond the current time puts the zip first in the list.
        settings.setProperty("deltaPeriod.basic", String.valueOf(System.currentTimeMillis() + HOUR));
        assertEquals(zip.getAbsolutePath(), SearchData.getIndexDir((T0 - 3 * HOUR) / 1000, (T0 + 2 * HOUR) / 1000, "basic")[0]);
        // The value "1" is read back as a delta period of 0, and the listing returns to the two
        // hot folders.
        settings.setProperty("deltaPeriod.basic", "1");
        assertEquals(2, SearchData.getIndexDir((T0 - 3 * HOUR) / 1000, (T0 + 2 * HOUR) / 1000, "basic").length);
        assertEquals(0, LogIndexingAPI.getInstance().getDeltaPeriod("basic"));
        // With archiveTime_Basic at 0 the zip is listed too, three folders. The finally block puts
        // back 7 for later reads.
        settings.setProperty("archiveTime_Basic", "0");
        try {
            assertEquals(3, SearchData.getIndexDir((T0 - 3 * HOUR) / 1000, (T0 + 2 * HOUR) / 1000, "basic").length);
        } finally {
            settings.setProperty("archiveTime_Basic", "7");
        }
        // With lastArchivedTime at 0 nothing is listed, even for a range holding only hot folders.
        settings.setProperty("lastArchivedTime.basic", "0");
        assertEquals(0, SearchData.getIndexDir(T0 / 1000, (T0 + 2 * HOUR) / 1000, "basic").length);
    }

    @Test
    public void archivesAreUnpackedIntoWarmOnceAndInTheBackground() throws Exception {
        File gz = coldIndex(T0 - 9 * DAY, true);
        File zip = coldIndex(T0 - 10 * DAY, false);
        String base = new File(fixture.home, "basic").getPath();
        File other = new File(fixture.home, "elsewhere");
        // The third argument picks the target folder, so the archive unpacks under "elsewhere"
        // with the same logs_ name.
        assertEquals(other.getPath() + File.separator + "logs_" + (T0 - 9 * DAY) / 1000, SearchData.extractGZFiles(base, gz.getPath(), other.getPath()));
        // The list overload unpacks into the base's warm folder, where the count then finds the
        // single db1 record.
        SearchData.extractGZFiles(base, Arrays.asList(gz.getPath()));
        assertEquals(1, SearchData.getCountForDir(path("warm", T0 - 9 * DAY), SearchData.getConstructedBooleanQuery("*:*", null, LogSearchAPI.getQueryParserInstance(new String[]{"MSGFIELD"})), null, "basic"));

        // Extraction runs in the background, and the returned file is the monitor to wait on.
        // isOngoing is checked again after each wait of at most 2 seconds, so a missed notify only
        // delays the loop.
        File lock = IndexExtractor.getInstance().addFileToExtract(zip.getPath());
        synchronized (lock) {
            while (IndexExtractor.getInstance().isOngoing(lock.getAbsolutePath())) {
                lock.wait(2000);
            }
        }
        assertTrue(new File(path("warm", T0 - 10 * DAY), "segments.gen").exists());
        // unpacking again leaves the warm folder as it is
        new File(path("warm", T0 - 10 * DAY), "segments.gen").delete();
        SearchData.extractZipFiles(zip.getPath(), path("warm", T0 - 10 * DAY));
        assertFalse(new File(path("warm", T0 - 10 * DAY), "segments.gen").exists());
        assertFalse(SearchData.isZipFileBeingExtract("logs_" + (T0 - 10 * DAY) / 1000));

        // a broken archive is reported and leaves nothing in warm that would pass for unpacked
        File notGz = new File(gz.getParentFile(), "logs_1.gz");
        FileOutputStream bytes = new FileOutputStream(notGz);
        bytes.write("not a gzip file".getBytes());
        bytes.close();
        try {
            SearchData.extractGZFiles(base, notGz.getPath());
            fail("a broken .gz is reported");
        } catch (LogSearchException expected) {
        }
        assertFalse(new File(path("warm", 1000)).exists());
        File cut = new File(gz.getParentFile(), "logs_2.zip");
        ZipOutputStream entries = new ZipOutputStream(new FileOutputStream(cut));
        entries.putNextEntry(new ZipEntry("_0.cfs"));
        // Random bytes hardly compress, so halving the file cuts inside the entry's data, and the
        // fixed seed makes every run write the same bytes.
        byte[] noise = new byte[65536];
        new Random(1).nextBytes(noise);
        entries.write(noise);
        entries.close();
        RandomAccessFile shortened = new RandomAccessFile(cut, "rw");
        shortened.setLength(cut.length() / 2);
        shortened.close();
        try {
            SearchData.extractZipFiles(cut.getPath(), path("warm", 2000));
            fail("a cut .zip is reported");
        } catch (LogSearchException expected) {
        }
        assertFalse(new File(path("warm", 2000)).exists());
    }

    @Test
    public void documentsByUUIDFromHotWarmAndCold() throws Exception {
        coldIndex(T0 - 10 * DAY, false);
        HashMap<String, ArrayList<String>> uuids = new HashMap<String, ArrayList<String>>();
        // Keys are folder names. One id is given with a leading '#' and the cold one without, and
        // both are expected to be found.
        uuids.put(hot1.getName(), new ArrayList<String>(Arrays.asList("#web2-" + (T0 + MINUTE))));
        uuids.put("logs_" + (T0 - 10 * DAY) / 1000, new ArrayList<String>(Arrays.asList("db1-" + (T0 - 10 * DAY))));
        // No folder is named logs_1, so this entry contributes no document.
        uuids.put("logs_1", new ArrayList<String>(Arrays.asList("x")));
        // a folder that holds no index is skipped, and the names after it are still read
        new File(fixture.home, "basic" + File.separator + "hot" + File.separator + "logs_2").mkdirs();
        // The LinkedHashMap puts the empty folder first, so the test shows the names after it are
        // still read.
        LinkedHashMap<String, ArrayList<String>> emptyFirst = new LinkedHashMap<String, ArrayList<String>>();
        emptyFirst.put("logs_2", new ArrayList<String>(Arrays.asList("x")));
        emptyFirst.putAll(uuids);
        // No written record has a PRI field, and the lookup returns "-" for it.
        List<Map<String, String>> docs = LogSearchAPI.getDocsForUUID(emptyFirst, new ArrayList<String>(Arrays.asList("HOSTNAME", "PRI")));
        assertEquals(2, docs.size());
        List<String> hosts = new ArrayList<String>();
        for (Map<String, String> doc : docs) {
            hosts.add(doc.get("HOSTNAME"));
            assertEquals("-", doc.get("PRI"));
        }
        assertTrue(hosts.containsAll(Arrays.asList("web2", "db1")));

        // the archive is now in warm, and every stored field comes without view fields
        uuids.clear();
        uuids.put("logs_" + (T0 - 10 * DAY) / 1000, new ArrayList<String>(Arrays.asList("db1-" + (T0 - 10 * DAY))));
        // Without a field list every stored field comes back, and the stored UUID carries the '#'.
        Map<String, String> stored = LogSearchAPI.getDocsForUUID(uuids).get(0);
        assertEquals("#db1-" + (T0 - 10 * DAY), stored.get("UUID"));
        assertEquals("linux", stored.get("HOSTTYPE"));
    }

    @Test
    public void distinctValuesAndSuggestionsComeFromTheLastFolder() throws Exception {
        // the range is given in seconds
        JSONObject distinct = new JSONObject(LogSearchAPI.getDistinctFieldValues("basic", T0 / 1000, (T0 + 2 * HOUR) / 1000, "HOSTNAME", 1).toString());
        assertEquals(String.valueOf(hot2.getName().split("_")[1]), distinct.getString("indexName"));
        assertEquals("web3", distinct.getJSONArray("values").getString(0));
        assertFalse(distinct.getBoolean("hasMore"));
        // A range ending at T0 + 30 minutes reaches only the T0 folder, whose two hosts come back
        // with hasMore true despite the limit of 1.
        JSONObject firstFolder = new JSONObject(LogSearchAPI.getDistinctFieldValues("basic", T0 / 1000, (T0 + 30 * MINUTE) / 1000, "HOSTNAME", 1).toString());
        assertEquals(2, firstFolder.getJSONArray("values").length());
        assertTrue(firstFolder.getBoolean("hasMore"));

        // The prefix "we" matches web1 and web2, with web1 first.
        JSONObject suggested = new JSONObject(LogSearchAPI.getFieldValueSuggestion("basic", T0 / 1000, (T0 + 30 * MINUTE) / 1000, "HOSTNAME", "we", 5).toString());
        assertEquals(2, suggested.getJSONArray("values").length());
        assertEquals("web1", suggested.getJSONArray("values").getString(0));

        // the folders read for the dictionaries are released again
        assertFalse(IndexReaderHandler.getInstance().isReaderInUse(hot1.getAbsolutePath()));
        assertFalse(IndexReaderHandler.getInstance().isReaderInUse(hot2.getAbsolutePath()));

        // A range covering only the cold archive gives no suggestions, so null is returned.
        coldIndex(T0 - 10 * DAY, false);
        assertNull(LogSearchAPI.getFieldValueSuggestion("basic", (T0 - 10 * DAY) / 1000, (T0 - 9 * DAY) / 1000, "HOSTNAME", "d", 5));
    }

    @Test
    public void listedIndexesAreMigratedWhenOpened() throws Exception {
        File zip = coldIndex(T0 - 10 * DAY, false);
        File batchBase = new File(fixture.home, "batch");
        batchBase.mkdirs();
        // hot.properties lists the T0 folder by name.
        Properties hot = new Properties();
        hot.setProperty(hot1.getName(), "1");
        hot.store(new FileOutputStream(new File(batchBase, "hot.properties")), null);
        Properties cold = new Properties();
        String time = String.valueOf((T0 - 10 * DAY) / 1000);
        cold.setProperty(time, zip.getName());
        // A second cold entry with no archive behind it still counts toward the status and the
        // date range.
        cold.setProperty("1600000000", "logs_1600000000.zip");
        cold.store(new FileOutputStream(new File(batchBase, "cold.properties")), null);
        // cold_ro.properties gets the same entries as cold.properties.
        cold.store(new FileOutputStream(new File(batchBase, "cold_ro.properties")), null);
        assertTrue(SearchData.checkIfMigrate(hot1.getPath(), "hot"));
        assertTrue(SearchData.checkIfMigrate(zip.getPath(), "cold"));
        // Before any search, no listed index is migrated and two are pending.
        assertEquals(Arrays.asList(0, 2), SearchData.getMigrationStatus());
        // The two cold keys, seconds turned to milliseconds, are formatted as yyyy-MM-dd and
        // joined by a comma in this order.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1600000000000L)) + "," + new SimpleDateFormat("yyyy-MM-dd").format(new Date(T0 - 10 * DAY)), SearchData.getMaxAndMinDates(cold));

        // the search opens both listed indexes, which upgrades them first
        assertEquals(4, LogSearchAPI.getSearchResult("", new String[]{LogSearchAPI.getTimeFromMillis(T0 - 10 * DAY), LogSearchAPI.getTimeFromMillis(T0 + 2 * HOUR)},
                null, new int[0], SearchCount.EXACT, new ArrayList(), ResultFormat.LIST_OF_MAP, 10, true).getTotalMatches());
        // The search found 4 records (1 zip, 2 at T0, 1 at T0 + 1 hour), and the hot folder no
        // longer needs migrating.
        assertFalse(SearchData.checkIfMigrate(hot1.getPath(), "hot"));
        // The archive is now checked through its warm folder.
        assertFalse(SearchData.checkIfMigrate(path("warm", T0 - 10 * DAY), "cold"));
        // One of the two listed indexes is migrated, one still pending.
        assertEquals(Arrays.asList(1, 2), SearchData.getMigrationStatus());
    }

    @Test
    public void readersAreSharedAndReleasedByCount() throws Exception {
        IndexReaderHandler handler = IndexReaderHandler.getInstance();
        String location = hot1.getAbsolutePath();
        // Both kinds of searcher share one reader, and each open adds a use that its own close
        // removes.
        IndexSearcher first = handler.getIndexSearcher(location, "basic");
        IndexSearcher second = handler.getMEIndexSearcher(location, "basic", Integer.MAX_VALUE, true);
        assertSame(first.getIndexReader(), second.getIndexReader());
        assertTrue(handler.isReaderInUse(location));
        handler.closeSearcher(location);
        assertTrue(handler.isReaderInUse(location));
        handler.closeMESearcher(location);
        assertFalse(handler.isReaderInUse(location));
        // A folder that does not exist gives a null searcher.
        assertNull(handler.getIndexSearcher(new File(fixture.home, "none_1").getPath(), "basic"));
    }

    @Test
    public void aWriterHandedInIsSearchedNearRealTime() throws Exception {
        IndexReaderHandler handler = IndexReaderHandler.getInstance();
        String location = hot1.getAbsolutePath();
        // A writer on the T0 folder with the same analyzer, so its near-real-time reader sees
        // uncommitted documents.
        IndexWriter writer = new IndexWriter(new SimpleFSDirectory(hot1), new IndexWriterConfig(Version.LUCENE_46, LogIndexingAPI.getInstance().getAnalyzer()));
        try {
            // Uncommitted, so this third document is visible only through the writer.
            writer.addDocument(log(T0 + 2 * MINUTE, "web4", "linux", "3", "not committed"));
            handler.addWriterForNRTBeforeMerge(location, writer);
            assertTrue(handler.isStillMerging(location));
            // 2 committed records plus the uncommitted one give 3.
            assertEquals(3, handler.getIndexSearcher(location, "basic").getIndexReader().numDocs());
            handler.closeSearcher(location);
            // a search still running when the merge ends keeps its reader until it closes it
            IndexReader during = handler.getIndexSearcher(location, "basic").getIndexReader();
            assertEquals(3, during.numDocs());
            handler.removeNRTReaderAfterMerge(location);
            // The reader opened before removal stays referenced until its searcher is closed.
            assertTrue(during.getRefCount() > 0);
            handler.closeSearcher(location);
            assertFalse(handler.isReaderInUse(location));
            // After the merge ends, a fresh reader from disk sees only the 2 committed records.
            assertEquals(2, handler.getIndexSearcher(location, "basic").getIndexReader().numDocs());
            handler.closeSearcher(location);
        } finally {
            // Closing in finally releases the writer's lock on the folder even when an assertion
            // fails.
            writer.close();
        }

        // a writer handed in for a folder already open: searches opened before and during the
        // merge each release their own reader
        String cached = hot2.getAbsolutePath();
        // Opened before the writer is handed in, so this reader is held apart from the writer's
        // one.
        IndexReader opened = handler.getIndexSearcher(cached, "basic").getIndexReader();
        writer = new IndexWriter(new SimpleFSDirectory(hot2), new IndexWriterConfig(Version.LUCENE_46, LogIndexingAPI.getInstance().getAnalyzer()));
        try {
            handler.addWriterForNRTBeforeMerge(cached, writer);
            // A search opened and closed during the merge releases only its own reader.
            handler.getIndexSearcher(cached, "basic");
            handler.closeSearcher(cached);
            handler.removeNRTReaderAfterMerge(cached);
            assertTrue(opened.getRefCount() > 0);
            handler.closeSearcher(cached);
            assertFalse(handler.isReaderInUse(cached));
            // Closing the first search drops the last reference, so the reader is closed.
            assertEquals(0, opened.getRefCount());
        } finally {
            writer.close();
        }
    }
}
