package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.index.util.LuceneConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.util.Version;

/**
 * The indexing side's settings as the search library sees them: where each index type lives,
 * when it was archived, how its documents were analyzed and which fields they hold. Everything is
 * read from logsearch.properties on the classpath, and every getter reads the live Properties, so
 * a change made through getProperties() takes effect at once.
 */
public class LogIndexingAPI {

    private static final Logger LOGGER = Logger.getLogger(LogIndexingAPI.class.getName());
    private static final String SETTINGS_FILE = "/logsearch.properties";
    private static LogIndexingAPI indexingAPI = null;

    private final Properties properties = new Properties();
    private final Analyzer standardAnalyzer = new StandardAnalyzer(Version.LUCENE_46, CharArraySet.EMPTY_SET);

    private LogIndexingAPI() {
        InputStream in = LogIndexingAPI.class.getResourceAsStream(SETTINGS_FILE);
        try {
            properties.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to load " + SETTINGS_FILE, e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized LogIndexingAPI getInstance() {
        if (indexingAPI == null) {
            indexingAPI = new LogIndexingAPI();
        }
        return indexingAPI;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * The folder holding hot, warm and cold of the given index type.
     */
    public String getBaseIndexDirName(String indexType) {
        return properties.getProperty("indexHome") + File.separator + indexType;
    }

    public static String getFWABaseIndexDirName(String indexType) {
        return getInstance().getProperties().getProperty("fwaIndexHome") + File.separator + indexType;
    }

    public boolean shdSearchInFWAIndex() {
        return Boolean.parseBoolean(properties.getProperty("searchInFWAIndex"));
    }

    public String getIndexTypeOf(int typeNo) {
        return properties.getProperty("indexType." + typeNo);
    }

    public long getLastArchivedTime(String indexType) {
        return Long.parseLong(properties.getProperty("lastArchivedTime." + indexType, "0"));
    }

    public long getDeltaPeriod(String indexType) {
        return Long.parseLong(properties.getProperty("deltaPeriod." + indexType, "0"));
    }

    public void resetDeltaPeriod(String indexType) {
        properties.setProperty("deltaPeriod." + indexType, "0");
    }

    /**
     * This library opens no index writer, so there is never one to read near-real-time here; a
     * writer is handed to IndexReaderHandler.addWriterForNRTBeforeMerge instead.
     */
    public IndexWriter getNRTWriter(String indexType, String indexId) {
        return null;
    }

    public Analyzer getAnalyzer() {
        return "cjk".equalsIgnoreCase(properties.getProperty("analyzer")) ? LuceneConstants.CJK_ANALYZER : standardAnalyzer;
    }

    public List<String> getNumericSearchFields() {
        return getListProperty("numericSearchFields");
    }

    public List<String> getFieldNameList() {
        return getListProperty("fieldNames");
    }

    public String[] getLogTypeFieldNames() {
        List<String> names = getListProperty("logTypeFieldNames");
        return names.toArray(new String[names.size()]);
    }

    /**
     * Lower-case log type to the columns of its raw rows, in row order.
     */
    public Map<String, List<String>> getFieldNameMap() {
        return getListProperties("columns.");
    }

    public HashMap<String, List<String>> getAliasFieldNamesMap() {
        return getListProperties("alias.");
    }

    /**
     * Deletes the file, or the folder with everything in it when recursive is true.
     */
    public void deleteFiles(File file, boolean recursive) {
        File[] children = file.listFiles();
        if (recursive && children != null) {
            for (File child : children) {
                deleteFiles(child, true);
            }
        }
        if (!file.delete()) {
            LOGGER.log(Level.WARNING, "Unable to delete {0}", file);
        }
    }

    private List<String> getListProperty(String key) {
        String value = properties.getProperty(key, "").trim();
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split("\\s*,\\s*")));
    }

    private HashMap<String, List<String>> getListProperties(String prefix) {
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                map.put(key.substring(prefix.length()), getListProperty(key));
            }
        }
        return map;
    }
}
