/*
 * Writes Lucene indexes to disk for the search tests. The constructor makes a new temporary
 * folder. It then changes the properties that LogIndexingAPI.getInstance returns, so the index
 * home points at that folder and each index type gets an archive time and delta period. log builds
 * one record in the field layout the search reads. writeIndex writes records into a folder named
 * from type, tier, name and the time in seconds, using the same API's analyzer. archive packs such
 * a folder into the cold tier, so a test writes the folder first and archives it second.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Does the indexing side's part for the tests: writes log records as the search expects them
 * into index folders under a temporary base folder, and points LogIndexingAPI at it.
 */
final class LogIndexFixture {

    /**
     * Durations in milliseconds: MINUTE is 60,000 and DAY is 86,400,000.
     */
    static final long MINUTE = 60 * 1000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;
    /**
     * 2024-05-06 12:00:00 UTC; the last archiving run is a day later, so this day is in hot.
     */
    static final long T0 = 1714996800000L;

    /**
     * Pairs of field name and SimpleDateFormat pattern; log adds one unstored, untokenized field
     * per pair, formatted from the record's time after rounding to five minutes.
     */
    private static final String[][] BUCKETS = {{"MON_TIME", "yyyyMM"}, {"WM_TIME", "yyyyMMW"}, {"D_TIME", "yyyyMMdd"},
        {"E_TIME", "yyyyMMddE"}, {"H_TIME", "yyyyMMddHH"}, {"MI_TIME", "yyyyMMddHHmm"}};

    /**
     * Folder that becomes indexHome; every type, tier and index folder is created below it.
     */
    final File home;

    LogIndexFixture() throws IOException {
        // A new empty folder for each fixture, so one test's indexes never appear in another's
        // search.
        home = Files.createTempDirectory("logsearch").toFile();
        Properties props = LogIndexingAPI.getInstance().getProperties();
        props.setProperty("indexHome", home.getAbsolutePath());
        for (String type : new String[]{"basic", "batch", "correlation"}) {
            // The same cutoff and a zero delta are set for basic, batch and correlation; values
            // are strings because Properties holds text.
            props.setProperty("lastArchivedTime." + type, String.valueOf(T0 + DAY));
            props.setProperty("deltaPeriod." + type, "0");
        }
    }

    /**
     * A log record with the fields of a basic index document.
     */
    static Document log(long time, String host, String hostType, String severity, String message) {
        Document doc = new Document();
        // Stored as the padded text getFormatedTime gives (5 becomes "0000000000005"), so text
        // order matches time order.
        doc.add(new StringField("TIME", SearchData.getFormatedTime(time), Field.Store.YES));
        // The raw milliseconds as doc values, readable per document without the stored text.
        doc.add(new NumericDocValuesField("TIME_SORT", time));
        Calendar calen = Calendar.getInstance();
        calen.setTimeInMillis(time);
        // Rounds down to the start of the five-minute slot: minute 7 loses 7 % 5 = 2 and becomes
        // minute 5; seconds are left as they are.
        calen.add(Calendar.MINUTE, -(calen.get(Calendar.MINUTE) % 5));
        for (String[] bucket : BUCKETS) {
            doc.add(new StringField(bucket[0], new SimpleDateFormat(bucket[1]).format(calen.getTime()), Field.Store.NO));
        }
        // UUID is indexed as "host-time" but stored with a leading "#", so web1 at time 5 is
        // searched as "web1-5" and read back as "#web1-5".
        String uuid = host + "-" + time;
        doc.add(new StringField("UUID", uuid, Field.Store.NO));
        doc.add(new StoredField("UUID", "#" + uuid));
        doc.add(new TextField("HOSTNAME", host, Field.Store.YES));
        doc.add(new StringField("HOSTTYPE", hostType, Field.Store.YES));
        doc.add(new StringField("SEVERITY", severity, Field.Store.YES));
        // Only the host type "windows" gives LOGTYPE windows; "linux" and every other value give
        // syslog.
        doc.add(new StringField("LOGTYPE", "windows".equals(hostType) ? "windows" : "syslog", Field.Store.YES));
        doc.add(new TextField("MSGFIELD", message, Field.Store.YES));
        // Tokenized text joining Date.toString in the default time zone, the host and the message.
        doc.add(new TextField("RAWLOG", new Date(time) + " " + host + " " + message, Field.Store.YES));
        return doc;
    }

    /**
     * Writes the documents, in one commit each when segments is true, into
     * <indexHome>/<type>/<tier>/<name>_<seconds of time>.
     */
    File writeIndex(String type, String tier, String name, long time, boolean segments, Document... docs) throws IOException {
        // For basic, hot, logs and time T0 this gives <home>/basic/hot/logs_<T0/1000>; integer
        // division drops the milliseconds.
        File dir = new File(home, type + File.separator + tier + File.separator + name + "_" + time / 1000);
        IndexWriter writer = new IndexWriter(new SimpleFSDirectory(dir), new IndexWriterConfig(Version.LUCENE_46, LogIndexingAPI.getInstance().getAnalyzer()));
        for (Document doc : docs) {
            writer.addDocument(doc);
            // A commit after every document leaves one segment per record instead of a single
            // segment.
            if (segments) {
                writer.commit();
            }
        }
        // close also commits the documents that were added without a commit.
        writer.close();
        return dir;
    }

    /**
     * Moves an index folder into the cold tier as name.zip, wrapped in gzip when gz is true.
     */
    static File archive(File indexDir, boolean gz) throws IOException {
        // The grandparent of basic/hot/logs_x is basic, so the archive lands in basic/cold.
        File cold = new File(indexDir.getParentFile().getParentFile(), "cold");
        cold.mkdirs();
        File zipFile = new File(cold, indexDir.getName() + ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        // Each file becomes a flat zip entry and is deleted once copied, so the hot folder can be
        // removed afterwards.
        for (File file : indexDir.listFiles()) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            Files.copy(file.toPath(), zip);
            zip.closeEntry();
            file.delete();
        }
        zip.close();
        indexDir.delete();
        if (!gz) {
            return zipFile;
        }
        // Named logs_x.gz, not logs_x.zip.gz; the zip is deleted after copying, leaving only the
        // gzip file.
        File gzFile = new File(cold, indexDir.getName() + ".gz");
        OutputStream out = new GZIPOutputStream(new FileOutputStream(gzFile));
        FileInputStream in = new FileInputStream(zipFile);
        try {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns 0 or -1 at end of file.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        } finally {
            // Both streams close even if a write fails; closing the gzip stream writes its
            // trailer.
            in.close();
            out.close();
        }
        zipFile.delete();
        return gzFile;
    }
}
