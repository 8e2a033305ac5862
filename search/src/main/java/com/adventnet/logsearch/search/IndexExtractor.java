package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Unpacks cold archives into warm in the background, so that the next folder of a search is ready
 * while the current one is read. Callers wait on the File that addFileToExtract returns while
 * isOngoing answers true for its absolute path; it is notified when the extraction ends.
 */
public class IndexExtractor {

    private static final Logger LOGGER = Logger.getLogger(IndexExtractor.class.getName());
    private static IndexExtractor extractor = null;
    private final ConcurrentHashMap<String, File> ongoing = new ConcurrentHashMap<String, File>();

    private IndexExtractor() {
    }

    public static synchronized IndexExtractor getInstance() {
        if (extractor == null) {
            extractor = new IndexExtractor();
        }
        return extractor;
    }

    /**
     * Starts extracting a cold .gz or .zip archive into the warm folder beside its cold folder,
     * unless it is extracting already, and returns the File to wait on.
     */
    public File addFileToExtract(String archivePath) {
        final File archive = new File(archivePath).getAbsoluteFile();
        File lock = ongoing.putIfAbsent(archive.getPath(), archive);
        if (lock != null) {
            return lock;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    extract(archive.getPath());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to extract " + archive, e);
                } finally {
                    ongoing.remove(archive.getPath());
                    synchronized (archive) {
                        archive.notifyAll();
                    }
                }
            }
        }, "IndexExtractor");
        thread.setDaemon(true);
        thread.start();
        return archive;
    }

    public boolean isOngoing(String absolutePath) {
        return ongoing.containsKey(absolutePath);
    }

    /**
     * Unpacks a cold .gz or .zip archive into the warm folder beside its cold folder, now, and
     * returns that folder; any other path comes back as it is.
     */
    static String extract(String path) throws LogSearchException {
        File archive = new File(path).getAbsoluteFile();
        String baseIndexDir = archive.getParentFile().getParent();
        String name = archive.getName();
        if (name.endsWith(".gz")) {
            return SearchData.extractGZFiles(baseIndexDir, archive.getPath());
        } else if (name.endsWith(".zip")) {
            String warmDir = baseIndexDir + File.separator + "warm" + File.separator + name.substring(0, name.length() - 4);
            SearchData.extractZipFiles(archive.getPath(), warmDir);
            return warmDir;
        }
        return path;
    }
}
