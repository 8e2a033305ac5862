/*
 * Checks the static helpers of SearchData and LogSearchAPI on small, hand-made inputs. These cover
 * query parsing and rewriting, time strings and ranges, severity names, formatting of map and list
 * rows, and reading a line from a file. The second test turns partial dates into TIME ranges that
 * span their unit, with the expected bounds parsed in the default time zone.
 */
package com.adventnet.logsearch.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.junit.Test;

public class QueryAndFormatHelpersTest {

    /**
     * The display pattern that formatTime writes, used to build expected values.
     */
    private static final SimpleDateFormat SHOWN = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");

    /**
     * A minimal document whose HOSTTYPE picks the severity table and whose raw TIME is "1000".
     */
    private static Document host(String hostType) {
        Document doc = new Document();
        doc.add(new StringField("HOSTTYPE", hostType, Field.Store.YES));
        doc.add(new StringField("TIME", "1000", Field.Store.YES));
        return doc;
    }

    @Test
    public void helpersDoWhatTheySay() throws Exception {
        // The parser pads a number under TIME to 13 digits, the same form getFormatedTime gives.
        assertEquals("TIME:0000000000005", LogSearchAPI.getQueryParserInstance(new String[]{"MSGFIELD"}).parse("TIME:5").toString());
        // Each MESSAGE term becomes a bracketed OR over MSGFIELD and RAWLOG; other fields are left
        // alone.
        assertEquals("(MSGFIELD:disk OR RAWLOG:disk) AND HOSTNAME:a", LogSearchAPI.getTunedBasicSearchQuery("MESSAGE:disk AND HOSTNAME:a"));
        assertEquals("(MSGFIELD:disk OR RAWLOG:disk) OR (MSGFIELD:disks OR RAWLOG:disks)", LogSearchAPI.getTunedBasicSearchQuery("MESSAGE:disk OR MESSAGE:disks"));
        // NOT and AND are dropped, which leaves the terms separated by spaces with one trailing
        // space.
        assertEquals("HOSTNAME:a HOSTNAME:b ", SearchData.removeNOTStrFromQuery("NOT HOSTNAME:a AND NOT HOSTNAME:b", true));
        assertEquals("0000000000005", SearchData.getFormatedTime(5));
        assertEquals(LogSearchAPI.getTimeFromMillis(Long.valueOf(86400000L)), LogSearchAPI.getTimeFromMillis("86400000"));
        // The last document's TIME, "1000", gives the same result as converting "1000" directly.
        assertEquals(LogSearchAPI.getTimeFromMillis("1000"), LogSearchAPI.getLastTimeVal(Arrays.asList(new Document(), host("linux"))));
        assertEquals("warning", SearchData.getWinSeverityStr(1));
        assertEquals("debug", SearchData.getSysSeverityStr(7));
        // A severity past the syslog names comes back as its number in text.
        assertEquals("9", SearchData.getSysSeverityStr(9));
        assertTrue(LogSearchAPI.isCompressedFile("index/basic/cold/logs_1.zip"));
        assertFalse(LogSearchAPI.isCompressedFile("index/basic/hot/logs_1"));
        assertTrue(LogSearchAPI.getFieldNameList().contains("HOSTNAME"));

        String[] range = SearchData.getStartAndEndTimeVal("hoursago:2");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // "hoursago:2" gives start and end strings exactly 2 hours apart.
        assertEquals(2 * LogIndexFixture.HOUR, format.parse(range[1]).getTime() - format.parse(range[0]).getTime());

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("TIME", "70000");
        // With STARTTIME "-", formatTime derives it as TIME minus DURATION seconds: 70000 - 10 *
        // 1000 = 60000.
        map.put("STARTTIME", "-");
        map.put("DURATION", "10");
        map.put("SEVERITY", "1");
        SearchData.formatTime(map);
        assertEquals(SHOWN.format(70000L), map.get("TIME"));
        assertEquals(SHOWN.format(60000L), map.get("STARTTIME"));
        SearchData.formatSeverity(host("windows"), map, Collections.EMPTY_LIST);
        assertEquals("warning", map.get("SEVERITY"));
        // For "Windows", tabs, line breaks and runs of spaces each collapse to one space.
        SearchData.formatMsg(map, "a\tb\r\n  c", "Windows");
        assertEquals("a b c", map.get("MESSAGE"));

        List<String> view = Arrays.asList("TIME", "SEVERITY");
        List<String> row = new ArrayList<String>(Arrays.asList("70000", "1"));
        SearchData.formatTime(row, view);
        // In list form the view gives the positions; on linux severity 1 reads "alert", unlike
        // "warning" on windows.
        SearchData.formatSeverity(host("linux"), row, view);
        assertEquals(Arrays.asList(SHOWN.format(70000L), "alert"), row);

        File rows = File.createTempFile("rows", ".txt");
        FileWriter writer = new FileWriter(rows);
        writer.write("first row\nsecond row\n");
        writer.close();
        // With "10", the call returns the file's last line here.
        assertEquals("second row", SearchData.readFromFile(rows.getPath(), "10"));
    }

    @Test
    public void partialTimeValuesBecomeRangesOfTheirUnit() throws Exception {
        long may = new SimpleDateFormat("yyyy-MM").parse("2024-05").getTime();
        long june = new SimpleDateFormat("yyyy-MM").parse("2024-06").getTime();
        // A month becomes the range from its first instant to the first instant of the next month.
        assertEquals("TIME:[" + may + " TO " + june + "]", SearchData.handleTimeFieldAndGetqueryStr("2024-05"));
        long day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-06").getTime();
        // A quoted day with a trailing star spans that day plus DAY milliseconds.
        assertEquals("TIME:[" + day + " TO " + (day + LogIndexFixture.DAY) + "]", SearchData.handleTimeFieldAndGetqueryStr("\"2024-05-06*\""));
        // A full timestamp becomes a single TIME value, not a range.
        assertEquals("TIME:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 10:00:00").getTime(), SearchData.handleTimeFieldAndGetqueryStr("2024-05-06 10:00:00"));
    }
}
