/*
 * Builds two batch folders through LogIndexFixture once for the whole class, each document
 * standing for a run of rows appended to one shared row file and located by FILENAME, POS and
 * COUNT. The tests then drive LogSearchAPI.getBatchResult through pages forward and back, check
 * how JSONCriteriaHandler turns queries into batch query strings, criteria trees, row and map
 * matches and approximate counts, and check the search and key-value strings that Constraint
 * builds. Every test reads the same static folders and row file, so none of them writes to them.
 */
package com.adventnet.logsearch.search;

import static com.adventnet.logsearch.search.LogIndexFixture.HOUR;
import static com.adventnet.logsearch.search.LogIndexFixture.MINUTE;
import static com.adventnet.logsearch.search.LogIndexFixture.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.store.SimpleFSDirectory;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A batch index of two folders over a raw row file. The first folder holds a batch of three web1
 * rows and one of a web2 row, the second a batch of two web1 rows.
 */
public class BatchSearchTest {

    /**
     * Column order of a syslog row as the tests use it. For example {"1", "web1", "3", "Disk
     * full"} has the host at index 1 and the message at index 3.
     */
    private static final List<String> SYSLOG = Arrays.asList("TIME", "HOSTNAME", "SEVERITY", "MESSAGE");
    /**
     * Kept so that the approximate-count tests can open the first folder directly with a
     * DirectoryReader.
     */
    private static File batch1;
    private static File rowFile;

    /**
     * Runs once for the class, so the folders and row file are shared by all tests.
     */
    @BeforeClass
    public static void writeBatches() throws Exception {
        LogIndexFixture fixture = new LogIndexFixture();
        // Must be set before the first batch call, because batch stores this path in every
        // document it builds.
        rowFile = new File(fixture.home, "rows.txt");
        RandomAccessFile rows = new RandomAccessFile(rowFile, "rw");
        // Java evaluates the arguments left to right, so the three web1 rows (T0, T0+1min,
        // T0+2min) go into the file before the web2 row at T0+5min. The first folder then holds
        // the web1 document as doc 0 and the web2 document as doc 1.
        batch1 = fixture.writeIndex("batch", "hot", "batch", T0, false,
                batch(rows, "web1", T0, "3\tdisk full", "3\tlogin ok", "4\tdisk failing"), batch(rows, "web2", T0 + 5 * MINUTE, "3\tdisk full"));
        // The second folder, an hour later, holds two more web1 rows. Together the three batches
        // give six rows: five web1 and one web2.
        fixture.writeIndex("batch", "hot", "batch", T0 + HOUR, false, batch(rows, "web1", T0 + HOUR, "3\tdisk full again", "6\tcpu high"));
        rows.close();
    }

    /**
     * Appends the rows, "severity\tmessage" a minute apart, to the row file and returns the batch
     * document that stands for them.
     */
    private static Document batch(RandomAccessFile rows, String host, long start, String... severityAndMessages) throws Exception {
        Document doc = new Document();
        doc.add(new StoredField("FILENAME", rowFile.getPath()));
        // The file length before any write is where this batch's rows will start: 0 for the first
        // batch. Later batches start after all earlier rows, since every write appends.
        doc.add(new StoredField("POS", String.valueOf(rows.length())));
        doc.add(new StoredField("COUNT", String.valueOf(severityAndMessages.length)));
        doc.add(new StringField("LOGTYPE", "syslog", Field.Store.YES));
        doc.add(new TextField("HOSTNAME", host, Field.Store.YES));
        doc.add(new StringField("HOSTTYPE", "linux", Field.Store.YES));
        // TIME is the batch start in the padded form that getFormatedTime gives, the same form
        // MEQueryParser builds from numbers in queries.
        doc.add(new StringField("TIME", SearchData.getFormatedTime(start), Field.Store.YES));
        StringBuilder messages = new StringBuilder();
        StringBuilder fields = new StringBuilder();
        // Seeking to the end makes the rows follow those of earlier batches, so the POS stored
        // above points at the first of them.
        rows.seek(rows.length());
        for (int i = 0; i < severityAndMessages.length; i++) {
            String[] row = severityAndMessages[i].split("\t");
            // One line per row: time, host, severity and message, tab-separated. The second web1
            // row of the first folder gets time T0+60000.
            rows.writeBytes((start + i * MINUTE) + "\t" + host + "\t" + row[0] + "\t" + row[1] + "\n");
            messages.append(row[1]).append('\n');
            fields.append(start + i * MINUTE).append(' ').append(row[0]).append('\n');
        }
        // Messages and "time severity" lines are indexed but not stored, so only searches see
        // them. The document has no MESSAGE field, so the messages the tests read back must come
        // from the row file lines.
        doc.add(new TextField("MSGFIELD", messages.toString(), Field.Store.NO));
        doc.add(new TextField("FIELD", fields.toString(), Field.Store.NO));
        return doc;
    }

    private static LuceneCriteria criteria(String query) {
        LuceneCriteria lCriteria = new LuceneCriteria();
        lCriteria.setQueryString(query);
        // This range spans both folders, at T0 and T0+1h.
        lCriteria.setTimeRangeInMillis(new long[]{T0, T0 + 2 * HOUR});
        return lCriteria;
    }

    private static List<String> messages(BatchResult result) {
        List<String> messages = new ArrayList<String>();
        for (Map<String, String> row : result.getRows()) {
            messages.add(row.get("MESSAGE"));
        }
        return messages;
    }

    @Test
    public void batchPagesGoOnAndBack() throws Exception {
        // Three web1 rows mention disk: two in the first folder and one in the second. "login ok"
        // and the web2 row are left out.
        LuceneCriteria lCriteria = criteria("HOSTNAME:web1 AND MESSAGE:disk");
        // Zeros for all bookmarks and running totals start from the first page. A page length of 2
        // fills the page with the first folder's two rows.
        BatchResult first = LogSearchAPI.getBatchResult(lCriteria, 2, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(Arrays.asList("disk full", "disk failing"), messages(first));
        // TIME in a row is the raw millisecond value from the row line, not the padded index form.
        assertEquals(String.valueOf(T0), first.getRows().get(0).get("TIME"));
        assertEquals(2, first.getCurrentTotal());
        assertEquals(2, first.getApproxTotal());

        // Resumes after the first page's index, doc and row bookmark, carrying its totals along.
        // HOSTTYPE is asked for as well; the row line lacks it, so it comes from the batch
        // document.
        BatchResult second = LogSearchAPI.getBatchResult(lCriteria, 2, first.getIndexID(), first.getDocID(), first.getRowIdentifier(), 0, 0,
                first.getRealTotal(), first.getCurrentTotal(), first.getApproxTotal(), false, new String[]{"HOSTTYPE"});
        assertEquals(Arrays.asList("disk full again"), messages(second));
        assertEquals("linux", second.getRows().get(0).get("HOSTTYPE"));
        // The third matching row lifts the real and current totals to 3, while the approximate
        // total stays at the 2 the first page carried.
        assertEquals(3, second.getRealTotal());
        assertEquals(3, second.getCurrentTotal());
        assertEquals(2, second.getApproxTotal());
        // Index id 2 is the second folder, where the one remaining row lives.
        assertEquals(2, second.getIndexID());

        // Going back uses the bookmarks the first page stored, not the second page's, and passes a
        // current total of 0 with the backward flag set to true.
        BatchResult back = LogSearchAPI.getBatchResult(lCriteria, 2, second.getIndexID(), second.getDocID(), first.getStoredRowIdentifier(),
                first.getStoredIndexID(), first.getStoredDocID(), second.getRealTotal(), 0, second.getApproxTotal(), true);
        assertEquals(messages(first), messages(back));
        assertEquals(3, back.getRealTotal());
        // The current total falls back to the first page's 2, while the real total keeps the 3
        // already reached.
        assertEquals(2, back.getCurrentTotal());
        // forward again over a page already seen: the total stays at the furthest page's
        BatchResult again = LogSearchAPI.getBatchResult(lCriteria, 2, back.getIndexID(), back.getDocID(), back.getRowIdentifier(), 0, 0,
                back.getRealTotal(), back.getCurrentTotal(), back.getApproxTotal());
        assertEquals(messages(second), messages(again));
        assertEquals(3, again.getRealTotal());
    }

    @Test
    public void prohibitedLeadingWildcardAndUnparsedQueries() throws Exception {
        List<String> web1Disks = Arrays.asList("disk full", "disk failing", "disk full again");
        // NOT web2 drops only the web2 row, leaving the three web1 disk rows from both folders in
        // time order.
        assertEquals(web1Disks, messages(LogSearchAPI.getBatchResult(criteria("MESSAGE:disk AND NOT HOSTNAME:web2"), 10, 0, 0, 0, 0, 0, 0, 0, 0)));
        // MESSAGE is rewritten to MSGFIELD in the batch query, and NOT becomes a minus sign on its
        // clause.
        assertEquals("(( MSGFIELD:disk AND  -HOSTNAME:web2))", new JSONCriteriaHandler("MESSAGE:disk AND NOT HOSTNAME:web2").getBatchSearchQuery());
        // a prohibited clause is joined to the next one by the operator of its group
        assertEquals("(( MSGFIELD:disk AND  -HOSTNAME:web2 AND  HOSTNAME:web1))", new JSONCriteriaHandler("MESSAGE:disk AND NOT HOSTNAME:web2 AND HOSTNAME:web1").getBatchSearchQuery());
        // The prohibited clause does not bring in the other web1 rows: only the rows that match
        // failing or cpu come back.
        assertEquals(Arrays.asList("disk failing", "cpu high"), messages(LogSearchAPI.getBatchResult(criteria("MESSAGE:failing OR NOT HOSTNAME:web2 OR MESSAGE:cpu"), 10, 0, 0, 0, 0, 0, 0, 0, 0)));
        // a prohibited range, prefix or wildcard on a default field keeps its minus sign
        for (String notWeb2 : new String[]{"[web2 TO web2]", "web2*", "w?b2"}) {
            assertEquals(web1Disks, messages(LogSearchAPI.getBatchResult(criteria("MESSAGE:disk AND NOT HOSTNAME:" + notWeb2), 10, 0, 0, 0, 0, 0, 0, 0, 0)));
        }
        // A prohibited phrase keeps its quotes and its minus sign.
        assertEquals("(( MSGFIELD:disk AND  -HOSTNAME:\"web2 linux\"))", new JSONCriteriaHandler("MESSAGE:disk AND NOT HOSTNAME:\"web2 linux\"").getBatchSearchQuery());
        // A leading wildcard is searched. Of the six messages, only "disk failing" holds "ail".
        assertEquals(Arrays.asList("disk failing"), messages(LogSearchAPI.getBatchResult(criteria("MESSAGE:*ail*"), 10, 0, 0, 0, 0, 0, 0, 0, 0)));
        assertEquals("{}", new JSONCriteriaHandler("MESSAGE:(").getJSONString());
        // a query that does not parse gives empty criteria, so every row of the time range
        assertEquals(6, LogSearchAPI.getBatchResult(criteria("MESSAGE:("), 10, 0, 0, 0, 0, 0, 0, 0, 0).getRows().size());
    }

    @Test
    public void rangeIsEstimatedPerDocument() throws Exception {
        // web2 lies above web1, so only the five web1 rows fall in the range, and the exact and
        // approximate totals agree.
        BatchResult result = LogSearchAPI.getBatchResult(criteria("HOSTNAME:[web0 TO web1]"), 10, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(5, result.getRealTotal());
        assertEquals(5, result.getApproxTotal());
        DirectoryReader reader = DirectoryReader.open(new SimpleFSDirectory(batch1));
        try {
            // the second document is web2, the second term of this range
            assertEquals(1, new JSONCriteriaHandler("HOSTNAME:[web1 TO web2]").getApproxCount(reader, 1, 1));
            // The web2 document is outside web0 to web1, so its estimate is 0.
            assertEquals(0, new JSONCriteriaHandler("HOSTNAME:[web0 TO web1]").getApproxCount(reader, 1, 1));
        } finally {
            reader.close();
        }
    }

    @Test
    public void criteriaFromAQuery() throws Exception {
        JSONCriteriaHandler handler = new JSONCriteriaHandler("HOSTNAME:web1 AND MESSAGE:disk");
        JSONObject tree = new JSONObject(handler.getJSONString());
        assertEquals(111, tree.getInt("logic"));
        // One criterion for each of the two clauses.
        assertEquals(2, tree.getJSONArray("crit").length());
        assertEquals("(( HOSTNAME:web1 AND  MSGFIELD:disk))", handler.getBatchSearchQuery());
        // Highlighting uses the field names as written in the query, MESSAGE rather than MSGFIELD.
        assertEquals(new java.util.HashSet<String>(Arrays.asList("HOSTNAME", "MESSAGE")), handler.getHighlightingFieldSet());

        String[] row = {"1", "web1", "3", "Disk full"};
        // The message "Disk full" still matches disk, so the message match ignores case here.
        assertTrue(handler.isCriteriaMatched(row, "syslog", null));
        assertFalse(handler.isCriteriaMatched(new String[]{"1", "web2", "3", "disk full"}, "syslog", null));
        // The same row matched through an explicit list of column names instead of a log type
        // name.
        assertTrue(handler.isCriteriaMatched(SYSLOG, row, null));
        // A log type the handler does not know gives no match, even for a row that matches.
        assertFalse(handler.isCriteriaMatched(row, "unknown", null));
        Map<String, String> map = new HashMap<String, String>();
        map.put("HOSTNAME", "web1");
        // In the map form, the message condition is tested against the RAWLOG entry.
        map.put("RAWLOG", "the disk is full");
        assertTrue(handler.isCriteriaMatched(map));
    }

    private static boolean matches(String query, boolean ignoreTransform, String... hostAndMessage) throws Exception {
        // Builds a syslog row with time "1" and severity "3" around the given host and message.
        return new JSONCriteriaHandler(query, ignoreTransform).isCriteriaMatched(new String[]{"1", hostAndMessage[0], "3", hostAndMessage[1]}, "syslog", null);
    }

    @Test
    public void eachConditionAcceptsAndRejects() throws Exception {
        // These cases show that a plain host term must equal the whole host (web11 fails), that
        // web* matches only from the start (aweb fails), that leading wildcards appear only with
        // ignoreTransform set, and that the phrase "disk full" matches "disk is full" only when
        // ignoreTransform is false.
        String[][] cases = {
            // query, ignoreTransform, host, message, expected
            {"HOSTNAME:web1", "false", "web1", "x", "true"}, {"HOSTNAME:web1", "false", "web11", "x", "false"},
            {"-HOSTNAME:web1", "false", "web2", "x", "true"}, {"-HOSTNAME:web1", "false", "web1", "x", "false"},
            {"MESSAGE:disk", "false", "h", "a disk", "true"}, {"-MESSAGE:disk*", "false", "h", "a disk", "false"},
            {"HOSTNAME:web*", "false", "web9", "x", "true"}, {"HOSTNAME:web*", "false", "aweb", "x", "false"},
            {"-HOSTNAME:web*", "false", "aweb", "x", "true"}, {"HOSTNAME:*eb1", "true", "web1", "x", "true"},
            {"HOSTNAME:*eb1", "true", "web2", "x", "false"}, {"-HOSTNAME:*eb1", "true", "web2", "x", "true"},
            {"HOSTNAME:*eb*", "true", "web2", "x", "true"}, {"HOSTNAME:[web1 TO web3]", "false", "web2", "x", "true"},
            {"HOSTNAME:[web1 TO web3]", "false", "web4", "x", "false"}, {"-HOSTNAME:[web1 TO web3]", "false", "web4", "x", "true"},
            {"HOSTNAME:w?b1", "false", "web1", "x", "true"}, {"-HOSTNAME:w?b1", "false", "web1", "x", "false"},
            {"MESSAGE:\"disk full\"", "false", "h", "disk is full", "true"}, {"MESSAGE:\"disk full\"", "true", "h", "disk is full", "false"},
            {"HOSTNAME:*", "true", "web1", "x", "true"}};
        for (String[] c : cases) {
            // Arrays.toString(c) names the failing case in the assertion message.
            assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[4]), matches(c[0], Boolean.parseBoolean(c[1]), c[2], c[3]));
        }
    }

    @Test
    public void severityNamesAndLogTypeListsMatchMaps() throws Exception {
        JSONCriteriaHandler severity = new JSONCriteriaHandler("SEVERITY:warning");
        Map<String, String> windows = new HashMap<String, String>();
        windows.put("SEVERITY", "1");
        windows.put("HOSTTYPE", "Windows");
        // The same severity name matches the value 1 when HOSTTYPE is Windows and the value 4
        // otherwise. The linux map below fails with 1.
        assertTrue(severity.isCriteriaMatched(windows));
        Map<String, String> linux = new HashMap<String, String>();
        linux.put("SEVERITY", "4");
        assertTrue(severity.isCriteriaMatched(linux));
        linux.put("SEVERITY", "1");
        assertFalse(severity.isCriteriaMatched(linux));

        // A criterion given directly as JSON, whose LOGTYPE value is a comma-separated list.
        JSONCriteriaHandler logTypes = new JSONCriteriaHandler(new JSONObject("{\"isArr\":false,\"key\":\"LOGTYPE\",\"value\":\"Syslog,windows\",\"condi\":1,\"type\":102}"));
        linux.put("HOSTTYPE", "syslog");
        // A map whose HOSTTYPE is "syslog" matches the listed "Syslog", so the case of the list
        // does not matter.
        assertTrue(logTypes.isCriteriaMatched(linux));
        linux.put("FORMATID", "17");
        // With a FORMATID entry added, the same map no longer matches.
        assertFalse(logTypes.isCriteriaMatched(linux));
    }

    @Test
    public void approximateCountsPerDocumentAndIndex() throws Exception {
        DirectoryReader reader = DirectoryReader.open(new SimpleFSDirectory(batch1));
        try {
            JSONCriteriaHandler handler = new JSONCriteriaHandler("HOSTNAME:web1 AND MESSAGE:disk");
            assertEquals(1, handler.getApproxCount(reader, 0, 3));
            // Document 1 of the first folder is the web2 batch, which has no web1 term.
            assertEquals(0, handler.getApproxCount(reader, 1, 1));
            assertEquals(3, new JSONCriteriaHandler("HOSTNAME:web1").getApproxCount(reader, 0, 3));
            assertEquals(2, new JSONCriteriaHandler("-MESSAGE:login").getApproxCount(reader, 0, 3));
            assertEquals(2, new JSONCriteriaHandler("MESSAGE:disk").getApproxCount(reader, -1, 5));
            assertEquals(1, new JSONCriteriaHandler("MESSAGE:fail?ng").getApproxCount(reader, -1, 5));
            assertEquals(5, new JSONCriteriaHandler("HOSTNAME:web1 OR HOSTNAME:web2").getApproxCount(reader, -1, 5));
        } finally {
            reader.close();
        }
        // One token keeps its wildcards in a single clause.
        assertEquals("(FIELD:disk*err?)", JSONCriteriaHandler.formTokenBasedWildCardSearchStr("FIELD", "disk*err?"));
        // Comma-separated tokens become clauses on the field joined by AND.
        assertEquals("(FIELD:disk AND FIELD:err*)", JSONCriteriaHandler.formTokenBasedWildCardSearchStr("FIELD", "disk, err*"));
        // Built with 7, the message tokens go into a negated AND group.
        assertEquals(" -(MESSAGE:disk AND MESSAGE:full)", new Constraint("MESSAGE", "disk full", 7, SYSLOG).getKeyValQueryStr());
    }

    @Test
    public void constraintsBuildSearchStringsAndMatchRows() throws Exception {
        // The value is trimmed and lowercased, and the row match then ignores case ("WEB1").
        Constraint web1 = new Constraint("HOSTNAME", " Web1 ", 1, SYSLOG);
        assertEquals("(\"web1\")", web1.getSearchQueryStr());
        assertEquals("(HOSTNAME:(\"web1\"))", web1.getKeyValQueryStr());
        assertTrue(web1.match(new String[]{"1", "WEB1", "3", "x"}, "syslog"));
        // A row too short to have a host column does not match.
        assertFalse(web1.match(new String[]{"1"}, "syslog"));

        Constraint notWeb2 = new Constraint("HOSTNAME", "web2", 2, SYSLOG);
        // The constraint built with 2 gives no search string, only a NOT clause on its field.
        assertEquals("", notWeb2.getSearchQueryStr());
        assertEquals("NOT HOSTNAME:\"web2\"", notWeb2.getKeyValQueryStr());
        // The row lacks a message column but matches, because its host is not web2.
        assertTrue(notWeb2.match(new String[]{"1", "web1"}, "syslog"));

        Constraint disk = new Constraint("MESSAGE", "Disk Full", 4, null);
        // The constraint built with 4 splits the value into lowercase tokens and gives the last
        // one a trailing star.
        assertEquals(" ( disk full*)", disk.getSearchQueryStr());
        assertEquals(" ( MESSAGE:disk MESSAGE:full*)", disk.getKeyValQueryStr());
        assertTrue(disk.match(new String[]{"1", "h", "3", "the disk full"}, "syslog"));
        assertTrue(disk.matchMsgString("disk full now"));
        // values that give no tokens, and quotes, stay values of their own field
        QueryParser parser = LogSearchAPI.getQueryParserInstance(new String[]{"MSGFIELD"});
        // "--" gives no tokens, so it stays a value of MESSAGE instead of falling to the default
        // MSGFIELD.
        assertEquals("MESSAGE:--*", parser.parse(new Constraint("MESSAGE", "--", 4, null).getKeyValQueryStr()).toString());
        assertEquals("MESSAGE:\"say hi\"", parser.parse(new Constraint("MESSAGE", "say \"hi\"", 8, null).getKeyValQueryStr()).toString());
        assertEquals(" -(MESSAGE:cpu)", new Constraint("MESSAGE", "cpu", 7, SYSLOG).getKeyValQueryStr());
        assertFalse(new Constraint("MESSAGE", "cpu", 7, SYSLOG).matchMsgString("cpu high"));
        // SOURCE is not among the syslog columns, so it never matches.
        assertFalse(new Constraint("SOURCE", "x", 1, SYSLOG).match(new String[]{"x"}, "syslog"));

        // Built with 0, the group joins its members by OR.
        Constraint either = new Constraint(new Constraint[]{web1, new Constraint("HOSTNAME", "web3", 1, SYSLOG)}, 0);
        assertEquals("((\"web1\") OR (\"web3\"))", either.getSearchQueryStr());
        assertEquals("( (HOSTNAME:(\"web1\")) OR  (HOSTNAME:(\"web3\")))", either.getKeyValQueryStr());
        Constraint pastANot = new Constraint(new Constraint[]{web1, notWeb2, new Constraint("HOSTNAME", "web3", 1, SYSLOG)}, 0);
        // The negated member adds nothing to the search string, and the members after it still
        // join by OR.
        assertEquals("((\"web1\") OR (\"web3\"))", pastANot.getSearchQueryStr());
        Constraint both = new Constraint(new Constraint[]{either, notWeb2}, 1);
        assertEquals("((((\"web1\") OR (\"web3\"))))", both.getSearchQueryStr());
        // Built with 1, the group turns the negated member into *:* NOT in its key-value form, so
        // the clause can match on its own.
        assertEquals("( ( (HOSTNAME:(\"web1\")) OR  (HOSTNAME:(\"web3\"))) (*:* NOT HOSTNAME:\"web2\") )", both.getKeyValQueryStr());
    }
}
