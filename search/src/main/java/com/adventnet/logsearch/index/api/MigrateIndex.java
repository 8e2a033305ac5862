package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.search.SearchData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexUpgrader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

/**
 * Upgrades an index written by an older Lucene to the current format, in place.
 */
public class MigrateIndex {

    private static final Logger LOGGER = Logger.getLogger(MigrateIndex.class.getName());

    /**
     * Returns true when the index was upgraded and may be reopened. The index then leaves the
     * pending list, hot.properties for a hot index and cold.properties for any other, so that
     * SearchData.checkIfMigrate no longer lists it; cold_ro.properties keeps the original list.
     */
    public static synchronized boolean upgradeIndexTo36(String indexLocation) {
        File indexFile = new File(indexLocation);
        try {
            Directory directory = new SimpleFSDirectory(indexFile);
            try {
                new IndexUpgrader(directory, Version.LUCENE_46).upgrade();
            } finally {
                directory.close();
            }
            String subDir = "hot".equals(indexFile.getParentFile().getName()) ? "hot" : "cold";
            Properties pending = SearchData.getMigrationProperties(subDir);
            String indexName = indexFile.getName();
            // Cold and warm entries are keyed by the time in the index name, as checkIfMigrate
            // looks them up.
            if (pending.remove("hot".equals(subDir) ? indexName : indexName.split("_")[1].split("\\.")[0]) != null) {
                OutputStream out = new FileOutputStream(new File(LogIndexingAPI.getInstance().getBaseIndexDirName("batch"), subDir + ".properties"));
                try {
                    pending.store(out, null);
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to upgrade the index " + indexLocation, e);
            return false;
        }
    }
}
