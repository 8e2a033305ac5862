/*
 * Runs LogSearchAPI and SearchData against indexes that the fixture rewrites before each test. The
 * tests cover paging order and cursors, every search overload, the count modes, row formats,
 * numeric TIME ranges, exact counts over folders and archives, and highlighting. Paging works by
 * chaining results: each call passes the previous result's folder name and its start and end
 * document numbers back in as the cursor. Expected times are built with shown in the default time
 * zone, newest first unless the search runs backward.
 */
package com.adventnet.logsearch.search;

import static com.adventnet.logsearch.search.LogIndexFixture.DAY;
import static com.adventnet.logsearch.search.LogIndexFixture.HOUR;
import static com.adventnet.logsearch.search.LogIndexFixture.MINUTE;
import static com.adventnet.logsearch.search.LogIndexFixture.T0;
import static com.adventnet.logsearch.search.LogIndexFixture.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Paged search over two hot folders and a cold archive (a .gz wrapping the zip), written afresh
 * for each test: 6 records in the newest folder, 8 in the one before it, 3 in the archive.
 */
public class PagedSearchTest {

    /**
     * MESSAGE is not a field the fixture writes, yet rows carry it, filled from the message text
     * as the assertions check.
     */
    private static final List<String> VIEW = Arrays.asList("TIME", "HOSTNAME", "SEVERITY", "MESSAGE");
    /**
     * From the archived day to two hours past T0, wide enough to take in all 17 records, the
     * newest being T0 + HOUR + 5 minutes.
     */
    private static final String FROM = LogSearchAPI.getTimeFromMillis(T0 - 10 * DAY);
    private static final String TO = LogSearchAPI.getTimeFromMillis(T0 + 2 * HOUR);
    private LogIndexFixture fixture;
    private File hot1;
    private File hot2;

    @Before
    public void writeIndexes() throws Exception {
        fixture = new LogIndexFixture();
        // The oldest folder is written as one segment and archived as a gzip. hot1 gets one
        // segment per record, and hot2 gets a single commit.
        LogIndexFixture.archive(fixture.writeIndex("basic", "hot", "logs", T0 - 10 * DAY, false, records(T0 - 10 * DAY, 3)), true);
        hot1 = fixture.writeIndex("basic", "hot", "logs", T0, true, records(T0, 8));
        hot2 = fixture.writeIndex("basic", "hot", "logs", T0 + HOUR, false, records(T0 + HOUR, 6));
    }

    /**
     * One record a minute from start, on web1 (syslog, severity 3) and web2 (windows, severity 1)
     * by turns.
     */
    private static Document[] records(long start, int count) {
        Document[] docs = new Document[count];
        for (int i = 0; i < count; i++) {
            // Even positions are web1 and odd ones web2, so web1 has 2 + 4 + 3 = 9 records across
            // the three folders and web2 has 8.
            docs[i] = (i % 2 == 0) ? log(start + i * MINUTE, "web1", "linux", "3", "disk full on volume " + i)
                    : log(start + i * MINUTE, "web2", "windows", "1", "service started " + i);
        }
        return docs;
    }

    private static LuceneResult page(String query, String prevIndexName, int[] cursor, SearchCount count, ResultFormat format, int pageLength, boolean forward) throws Exception {
        // The range and view are always FROM, TO and VIEW; the cursor is empty for a first page,
        // otherwise the previous start and end document numbers.
        return LogSearchAPI.getSearchResult(query, new String[]{FROM, TO}, prevIndexName, cursor, count, VIEW, format, pageLength, forward);
    }

    private static List<String> times(LuceneResult result) {
        List<String> times = new ArrayList<String>();
        for (Object row : result.getResultList()) {
            // Rows hold TIME in display form, so it is compared with shown rather than with raw
            // milliseconds.
            times.add((String) ((Map) row).get("TIME"));
        }
        return times;
    }

    private static String shown(long time) {
        // The display pattern the search uses for TIME, in the default time zone.
        return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(time));
    }

    @Test
    public void pagesNewestFirstAcrossFoldersAndTheArchive() throws Exception {
        // without a total the first page leaves the archive packed, so the second page unpacks it
        LuceneResult first = page("", null, new int[0], SearchCount.NO, ResultFormat.LIST_OF_MAP, 10, true);
        // The first page of 10 takes all 6 of hot2, newest first, and then hot1's four newest
        // records, positions 7 down to 4.
        List<String> expected = new ArrayList<String>();
        for (int i = 5; i >= 0; i--) {
            expected.add(shown(T0 + HOUR + i * MINUTE));
        }
        for (int i = 7; i >= 4; i--) {
            expected.add(shown(T0 + i * MINUTE));
        }
        assertEquals(expected, times(first));
        // The page stopped partway through hot1, so the cursor names that folder.
        assertEquals(hot1.getAbsolutePath(), first.getPrevIndexDirName());

        LuceneResult second = page("", first.getPrevIndexDirName(), new int[]{first.getPrevStartDocNo(), first.getPrevEndDocNo()}, SearchCount.NO, ResultFormat.LIST_OF_MAP, 10, true);
        expected.clear();
        // The resumed page takes hot1's last 4 and then the 3 archived records: 7 rows, under the
        // page length.
        for (int i = 3; i >= 0; i--) {
            expected.add(shown(T0 + i * MINUTE));
        }
        for (int i = 2; i >= 0; i--) {
            expected.add(shown(T0 - 10 * DAY + i * MINUTE));
        }
        assertEquals(expected, times(second));

        LuceneResult third = page("", second.getPrevIndexDirName(), new int[]{second.getPrevStartDocNo(), second.getPrevEndDocNo()}, SearchCount.NO, ResultFormat.LIST_OF_MAP, 10, true);
        // With nothing left past the archive, the next page is an empty list rather than an error.
        assertEquals(new ArrayList<String>(), times(third));
    }

    @Test
    public void everyOverloadSearches() throws Exception {
        long from = T0 - 10 * DAY;
        long to = T0 + 2 * HOUR;
        // All 9 web1 records across both hot folders and the archive.
        assertEquals(9, LogSearchAPI.getSearchResult("HOSTNAME:web1", FROM, TO, null, new int[0]).getResultSize());
        LuceneResult first = page("HOSTNAME:web1", null, new int[0], SearchCount.NO, ResultFormat.LIST_OF_MAP, 3, true);
        // The first page of 3 used up hot2's web1 records (positions 0, 2 and 4), so resuming from
        // its cursor finds the other 6: 4 in hot1 and 2 in the archive.
        assertEquals(6, LogSearchAPI.getSearchResult("HOSTNAME:web1", FROM, TO, first.getPrevIndexDirName(), new int[]{first.getPrevStartDocNo(), first.getPrevEndDocNo()}).getResultSize());
        assertEquals(9, LogSearchAPI.getSearchResult("HOSTNAME:web1", FROM, TO, SearchCount.EXACT, VIEW, ResultFormat.LIST_OF_LIST, 20, true).getTotalMatches());
        assertEquals(9, LogSearchAPI.getSearchResult("HOSTNAME:web1", FROM, TO, null, new int[0], SearchCount.EXACT, VIEW, ResultFormat.JSON, 20, true).getResultSize());
        // Limited to hot1's folder, only positions 0, 2, 4 and 6 match.
        assertEquals(4, LogSearchAPI.getSearchResult("HOSTNAME:web1", new String[]{FROM, TO}, new String[]{hot1.getAbsolutePath()}, null, new int[0], SearchCount.EXACT, VIEW, ResultFormat.JSON, 20, true).getTotalMatches());
        assertEquals(9, LogSearchAPI.getSearchResult("HOSTNAME:web1", from, to, null, new int[0], SearchCount.EXACT, VIEW, ResultFormat.LIST_OF_MAP, 20, true).getTotalMatches());
        assertEquals(9, LogSearchAPI.getSearchResult("web1", new String[]{"HOSTNAME"}, from, null, to, null, new int[0], SearchCount.EXACT, VIEW, ResultFormat.LIST_OF_MAP, 20, true).getTotalMatches());
        assertEquals(9, new SearchData().getSearchResultsinList("HOSTNAME:web1", new String[]{FROM, TO}, null, new int[0], SearchCount.EXACT, VIEW, ResultFormat.LIST_OF_MAP, 20, true).getResultSize());
        try {
            // An unclosed parenthesis comes back as LogSearchException.
            LogSearchAPI.getSearchResult("HOSTNAME:(web1", FROM, TO, null, new int[0]);
            fail("a query that does not parse is reported");
        } catch (LogSearchException expected) {
        }
    }

    @Test
    public void backwardSearchReturnsThePagesBefore() throws Exception {
        // With pages of 4, the first page is hot2 positions 5 to 2, and the third is hot1
        // positions 5 to 2.
        LuceneResult first = page("", null, new int[0], SearchCount.NO, ResultFormat.LIST_OF_MAP, 4, true);
        LuceneResult second = page("", first.getPrevIndexDirName(), new int[]{first.getPrevStartDocNo(), first.getPrevEndDocNo()}, SearchCount.NO, ResultFormat.LIST_OF_MAP, 4, true);
        assertEquals(Arrays.asList(shown(T0 + HOUR + MINUTE), shown(T0 + HOUR), shown(T0 + 7 * MINUTE), shown(T0 + 6 * MINUTE)), times(second));
        LuceneResult third = page("", second.getPrevIndexDirName(), new int[]{second.getPrevStartDocNo(), second.getPrevEndDocNo()}, SearchCount.NO, ResultFormat.LIST_OF_MAP, 4, true);
        // the page before spans two folders, and its cursor leads back once more
        LuceneResult back = page("", third.getPrevIndexDirName(), new int[]{third.getPrevStartDocNo(), third.getPrevEndDocNo()}, SearchCount.NO, ResultFormat.LIST_OF_MAP, 4, false);
        // Searching backward from the third page's cursor gives the second page again, and its
        // cursor points at hot2.
        assertEquals(times(second), times(back));
        assertEquals(hot2.getAbsolutePath(), back.getPrevIndexDirName());
        LuceneResult backAgain = page("", back.getPrevIndexDirName(), new int[]{back.getPrevStartDocNo(), back.getPrevEndDocNo()}, SearchCount.NO, ResultFormat.LIST_OF_MAP, 4, false);
        assertEquals(times(first), times(backAgain));

        // a folder whose first segment is out of time order: the page before the start still holds
        // the four oldest records
        long start = T0 + 90 * MINUTE;
        // Both calls use the same folder name and time, so the second opens the existing index and
        // appends. The folder ends up with a first segment holding minutes 2, 0 and 1 and a second
        // holding minutes 3 to 8.
        fixture.writeIndex("basic", "hot", "logs", start, false, log(start + 2 * MINUTE, "web9", "linux", "3", "late"),
                log(start, "web9", "linux", "3", "late"), log(start + MINUTE, "web9", "linux", "3", "late"));
        Document[] inOrder = new Document[6];
        for (int i = 0; i < inOrder.length; i++) {
            inOrder[i] = log(start + (3 + i) * MINUTE, "web9", "linux", "3", "late");
        }
        fixture.writeIndex("basic", "hot", "logs", start, false, inOrder);
        // Without a cursor, a backward search starts from the oldest end; only web9 records match.
        LuceneResult oldest = page("HOSTNAME:web9", null, new int[0], SearchCount.NO, ResultFormat.LIST_OF_MAP, 4, false);
        // Compared as sets, since only which records form the page is asserted, not their order.
        assertEquals(new TreeSet<String>(Arrays.asList(shown(start), shown(start + MINUTE), shown(start + 2 * MINUTE), shown(start + 3 * MINUTE))),
                new TreeSet<String>(times(oldest)));
    }

    @Test
    public void countTypesGiveExactApproximateOrNoTotal() throws Exception {
        // A page length of 2 shows the total counts every match, not just the page; on this little
        // data APPROX also comes to 9.
        assertEquals(9, page("HOSTNAME:web1", null, new int[0], SearchCount.EXACT, ResultFormat.LIST_OF_MAP, 2, true).getTotalMatches());
        assertEquals(9, page("HOSTNAME:web1", null, new int[0], SearchCount.APPROX, ResultFormat.LIST_OF_MAP, 2, true).getTotalMatches());
        // With SearchCount.NO, no total is computed and 0 is reported.
        assertEquals(0, page("HOSTNAME:web1", null, new int[0], SearchCount.NO, ResultFormat.LIST_OF_MAP, 2, true).getTotalMatches());
    }

    @Test
    public void rowsComeInEachFormatWithTimeAndSeverityShown() throws Exception {
        // hot2 position 5 is odd, so it is web2 on windows with severity 1, which is shown as
        // "warning".
        long newest = T0 + HOUR + 5 * MINUTE;
        List row = (List) page("", null, new int[0], SearchCount.NO, ResultFormat.LIST_OF_LIST, 1, true).getResultList().get(0);
        // A LIST_OF_LIST row holds its values in VIEW's order.
        assertEquals(Arrays.asList(shown(newest), "web2", "warning", "service started 5"), row);

        JSONObject json = (JSONObject) page("", null, new int[0], SearchCount.NO, ResultFormat.JSON, 1, true).getResultList().get(0);
        assertEquals(shown(newest), json.getString("TIME"));
        assertEquals("warning", json.getString("SEVERITY"));
        assertEquals("service started 5", json.getString("MESSAGE"));

        Document doc = (Document) page("", null, new int[0], SearchCount.NO, ResultFormat.DOCUMENT, 1, true).getResultList().get(0);
        // The DOCUMENT format returns the stored Lucene document, whose TIME is still the padded
        // raw text.
        assertEquals(SearchData.getFormatedTime(newest), doc.get("TIME"));

        // With an empty view list, the row carries more fields, HOSTTYPE and "Search Type" among
        // them. The newest web1 record is hot2 position 4, on linux with severity 3, which is
        // shown as "error".
        Map map = (Map) LogSearchAPI.getSearchResult("HOSTNAME:web1", new String[]{FROM, TO}, null, new int[0], SearchCount.NO, new ArrayList(), ResultFormat.LIST_OF_MAP, 1, true).getResultList().get(0);
        assertEquals(shown(T0 + HOUR + 4 * MINUTE), map.get("TIME"));
        assertEquals("error", map.get("SEVERITY"));
        assertEquals("disk full on volume 4", map.get("MESSAGE"));
        assertEquals("linux", map.get("HOSTTYPE"));
        assertEquals("Basic", map.get("Search Type"));

        // markup is escaped in every shown field, those filled through an alias too
        fixture.writeIndex("basic", "hot", "logs", T0 + 90 * MINUTE, false, log(T0 + 90 * MINUTE, "web9", "linux", "3", "<b>bold</b> markup"));
        Map marked = (Map) page("HOSTNAME:web9", null, new int[0], SearchCount.NO, ResultFormat.LIST_OF_MAP, 1, true).getResultList().get(0);
        assertEquals("&lt;b&gt;bold&lt;/b&gt; markup", marked.get("MESSAGE"));
    }

    @Test
    public void numericFieldRangeMatchesByNumber() throws Exception {
        // as text, "900000000000" sorts after every 13-digit time; as a number it is in 1998
        LuceneResult result = page("TIME:[900000000000 TO " + (T0 + MINUTE) + "]", null, new int[0], SearchCount.EXACT, ResultFormat.LIST_OF_MAP, 10, true);
        assertEquals(5, result.getTotalMatches());
        assertEquals(5, result.getResultSize());
    }

    @Test
    public void exactCountForDirsCountsArchivesToo() throws Exception {
        long[] range = {T0 - 10 * DAY, T0 + 2 * HOUR};
        // getIndexDir takes the range in seconds, hence the division by 1000.
        String[] dirs = SearchData.getIndexDir(range[0] / 1000, range[1] / 1000, "basic");
        assertEquals(9, SearchData.getExactCountForDirs(dirs, "HOSTNAME:web1", null, range));
        // Every record that is not web1 is web2: 17 - 9 = 8.
        assertEquals(8, SearchData.getExactCountForDirs(dirs, "-(HOSTNAME:web1)", null, range));
        // a leading negated group excludes its own matches only
        assertEquals(3, SearchData.getExactCountForDirs(dirs, "-(HOSTNAME:web2) AND MSGFIELD:0", null, range));
        QueryParser parser = LogSearchAPI.getQueryParserInstance(new String[]{"MSGFIELD"});
        // Parsed against MSGFIELD by default, "disk" matches hot1's 4 web1 records.
        assertEquals(4, SearchData.getCountForDir(hot1.getAbsolutePath(), SearchData.getConstructedBooleanQuery("disk", range, parser), null, "basic"));
        // For this compressed path, which the fixture never wrote, the count is -1.
        assertEquals(-1, SearchData.getCountForDir("index/cold/logs_1.gz", null, null, "basic"));
    }

    @Test
    public void criteriaHighlightAndPickViewColumnsByLogType() throws Exception {
        LuceneCriteria lCriteria = new LuceneCriteria();
        lCriteria.setHighlightResults(true);
        // Columns are keyed by log type; web1 records are syslog, so their rows show TIME, MESSAGE
        // and the added Search Type.
        HashMap<String, List<String>> viewColumns = new HashMap<String, List<String>>();
        viewColumns.put("syslog", Arrays.asList("TIME", "MESSAGE"));
        lCriteria.setViewColumns(viewColumns);
        SearchData search = new SearchData();
        search.setLuceneCriteria(lCriteria);
        LuceneResult result = search.getSearchResultsinList("MSGFIELD:disk", new String[]{FROM, TO}, null, new int[0], SearchCount.NO, new ArrayList(), ResultFormat.LIST_OF_MAP, 1, true);
        Map row = (Map) result.getResultList().get(0);
        assertEquals(new TreeSet<String>(Arrays.asList("TIME", "MESSAGE", "Search Type")), new TreeSet<String>(row.keySet()));
        // The newest record matching "disk" is volume 4, and highlighting wraps the matched term
        // in an em tag.
        assertEquals("<em class='searchHighLight'>disk</em> full on volume 4", row.get("MESSAGE"));
    }
}
