/*
 * Writes seven log records into three index folders of the basic index type, two under basic/hot
 * and one zipped into basic/cold, then prints the records whose message holds disk, page by page.
 * The settings go into LogIndexingAPI first, because its getters read the live Properties.
 */
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.logsearch.search.LuceneResult;
import com.adventnet.logsearch.search.SearchData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Writes a few log records into two hot index folders and one cold zip, as the indexing side
 * would, then pages through a search of them.
 */
public class SearchExample {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    public static void main(String[] args) throws Exception {
        File home = Files.createTempDirectory("logsearch-example").toFile();
        long now = System.currentTimeMillis();
        // getBaseIndexDirName appends the type to indexHome, so type basic resolves to home/basic,
        // the folder the paths below are built under.
        LogIndexingAPI.getInstance().getProperties().setProperty("indexHome", home.getPath());
        LogIndexingAPI.getInstance().getProperties().setProperty("lastArchivedTime.basic", String.valueOf(now));

        File hot = new File(home, "basic" + File.separator + "hot");
        // Records at one-minute steps from an hour ago; two of the three hold disk.
        writeIndex(hot, now - 60 * MINUTE, "disk full on /var", "user root logged in", "disk full on /home");
        writeIndex(hot, now - 30 * MINUTE, "service sshd started", "disk full on /tmp");
        // Its files are copied flat into basic/cold/logs_<seconds>.zip, and the unzipped folder
        // stays under basic/old.
        File archived = writeIndex(new File(home, "basic" + File.separator + "old"), now - 10 * DAY, "disk full on /opt", "backup done");
        zip(archived, new File(home, "basic" + File.separator + "cold" + File.separator + archived.getName() + ".zip"));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Eleven days back to now covers the ten-day-old archive and both hot folders; four of the
        // seven records hold disk.
        String[] timeRange = {format.format(new Date(now - 11 * DAY)), format.format(new Date(now))};
        List<String> viewFields = Arrays.asList("TIME", "HOSTNAME", "SEVERITY", "MESSAGE");
        // The first call passes no previous folder and an empty position, and asks for an exact
        // total.
        LuceneResult page = LogSearchAPI.getSearchResult("MSGFIELD:disk", timeRange, null, new int[0], SearchCount.EXACT, viewFields, ResultFormat.LIST_OF_LIST, 2, true);
        System.out.println("Total: " + page.getTotalMatches());
        while (page.getResultSize() > 0) {
            for (Object row : page.getResultList()) {
                System.out.println(row);
            }
            // Later pages pass back where the last one stopped: its folder name and its start and
            // end doc numbers. SearchCount.NO skips recounting the total.
            page = LogSearchAPI.getSearchResult("MSGFIELD:disk", timeRange, page.getPrevIndexDirName(), new int[]{page.getPrevStartDocNo(), page.getPrevEndDocNo()}, SearchCount.NO, viewFields, ResultFormat.LIST_OF_LIST, 2, true);
        }
    }

    /**
     * One index folder named for its first record's time, with one record a minute.
     */
    private static File writeIndex(File parent, long start, String... messages) throws Exception {
        // Named logs_ plus the first record's time in seconds, e.g. start 1700000000123 gives
        // logs_1700000000.
        File dir = new File(parent, "logs_" + start / 1000);
        // Uses the same analyzer LogIndexingAPI hands out, CJK or standard by the analyzer
        // property.
        IndexWriter writer = new IndexWriter(new SimpleFSDirectory(dir), new IndexWriterConfig(Version.LUCENE_46, LogIndexingAPI.getInstance().getAnalyzer()));
        for (int i = 0; i < messages.length; i++) {
            long time = start + i * MINUTE;
            Document doc = new Document();
            doc.add(new StringField("TIME", SearchData.getFormatedTime(time), Field.Store.YES));
            // The raw millisecond time as doc values, the kind of field
            // ExtendedNumericDocValuesSorter sorts on.
            doc.add(new NumericDocValuesField("TIME_SORT", time));
            // Time rounded down to a 5-minute step, so 12:07:30 becomes 12:05, written as
            // yyyyMMddHHmm, e.g. 202405061205.
            doc.add(new StringField("MI_TIME", new SimpleDateFormat("yyyyMMddHHmm").format(new Date(time - time % (5 * MINUTE))), Field.Store.NO));
            doc.add(new TextField("HOSTNAME", "web" + (i % 2 + 1), Field.Store.YES));
            doc.add(new StringField("HOSTTYPE", "linux", Field.Store.YES));
            doc.add(new StringField("SEVERITY", String.valueOf(3 + i % 2), Field.Store.YES));
            doc.add(new TextField("MSGFIELD", messages[i], Field.Store.YES));
            writer.addDocument(doc);
        }
        // Closing commits the records so a reader sees them.
        writer.close();
        return dir;
    }

    private static void zip(File indexDir, File zipFile) throws Exception {
        zipFile.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        // Entries take bare file names, so the zip holds the index files without a folder.
        for (File file : indexDir.listFiles()) {
            out.putNextEntry(new ZipEntry(file.getName()));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
        out.close();
    }
}
