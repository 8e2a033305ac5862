package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.ExtendedNumericDocValuesSorter;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.api.MigrateIndex;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSDirectory;

/**
 * Process-wide cache of one ReaderManager per index location. Every search that gets a searcher
 * here must call closeSearcher/closeMESearcher once for the same location, or the reader's
 * reference count never drops.
 */
public class IndexReaderHandler {

    private static final Logger LOGGER = Logger.getLogger(IndexReaderHandler.class.getName());
    private static IndexReaderHandler readerHandler = null;
    /**
     * Invariant: each manager in this map has exactly one entry in readerManagerVsReaderMap, and
     * both are added and removed together under the lock.
     */
    private HashMap<String, ReaderManager> pathVsReaderMap = null;
    private HashMap<ReaderManager, DirectoryReader> readerManagerVsReaderMap = null;
    /**
     * Guards both maps. Manager creation and index migration run outside it, so slow opens do not
     * block lookups for other locations.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private IndexReaderHandler() {
        pathVsReaderMap = new HashMap<String, ReaderManager>();
        readerManagerVsReaderMap = new HashMap<ReaderManager, DirectoryReader>();
    }

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized IndexReaderHandler getInstance() {
        if (readerHandler == null) {
            readerHandler = new IndexReaderHandler();
        }
        return readerHandler;
    }
    
    /**
     * Locations whose writer was handed in and not yet removed. Searches of such a location read
     * the manager the writer was added with, and each takes and releases a reference of its own.
     */
    private Set mergingNRTWriterLoc = Collections.synchronizedSet(new HashSet());

    public boolean isStillMerging(String indexLocation) {
        return mergingNRTWriterLoc.contains(indexLocation);
    }

    /**
     * Don't forget to call removeNRTReaderAfterMerge() after done with reading from this reader. / Accept an NRTWriter, created a ReaderManager for
     * the same and acquire the reader. / 1. put inside mergingNRTWriterLoc HashSet. / 2. get the ReaderManager from pathvsReaderMap. / 3. If
     * nothing found, create new ReaderManager and acquire the reader. / - put this reader,readerManager in readermanagervsReaderMap and with the
     * indexlocation key in the path vs reader map.
     */
    public void addWriterForNRTBeforeMerge(final String indexLocation, final IndexWriter writer) {
        // The manager is built before taking the lock. If the location is already mapped, the
        // existing entry is kept, this manager is closed unused, and the reference that
        // removeNRTReaderAfterMerge releases is taken on the existing one.
        ReaderManager rManager = null;
        try {
            rManager = new ReaderManager(writer, false);
            lock.lock();
            try {
                mergingNRTWriterLoc.add(indexLocation);
                if (pathVsReaderMap.get(indexLocation) == null) {
                    pathVsReaderMap.put(indexLocation, rManager);

                    DirectoryReader reader = null;
                    try {
                        // This reference is held until removeNRTReaderAfterMerge lets close()
                        // release it.
                        reader = rManager.acquire();
                    } catch (IOException ex) {
                        Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    readerManagerVsReaderMap.put(rManager, reader);
                    
                    LOGGER.log(Level.FINER, "Created new ReaderManager -> {0} with the acquired reader -> {1} && reader.refCount -> {2}", new Object[]{rManager, reader, reader.getRefCount()});
                } else {
                    rManager.close();
                    ReaderManager cachedManager = pathVsReaderMap.get(indexLocation);
                    readerManagerVsReaderMap.put(cachedManager, cachedManager.acquire());
                }
            } finally {
                lock.unlock();
            }
        } catch (IOException ex) {
            Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void removeNRTReaderAfterMerge(final String indexLocation) {
        // close() releases the reference taken when the writer was added.
        mergingNRTWriterLoc.remove(indexLocation);
        close(indexLocation);
    }

    /**
     * Get the DirectoryReader for the given index location from path vs reader map: get the ReaderManager for this indexLocation and acquire
     * the DirectoryReader. If no ReaderManager is known yet, create one (from the open NRT writer or from the index directory) and acquire the
     * reader - done carefully with regards to handing concurrent threads
     */
    private IndexReader getIndexReader(final String indexLocation, final String indexType) {
        // Each call that returns a non-null reader holds one acquired reference.
        ReaderManager rManager = null;
        // Only the lookup runs under the lock. A missing manager is built without it and
        // registered later after a second check.
        lock.lock();
        try {
            rManager = pathVsReaderMap.get(indexLocation);
            LOGGER.log(Level.FINER, "indexLocation -> {0} && indexType -> {1} && pathVsReaderMap -> {2} && ReaderManager got from map -> {3}", new Object[]{indexLocation, indexType, pathVsReaderMap, rManager});
        } finally {
            lock.unlock();
        }

        DirectoryReader reader = null;
        if (rManager == null) {
            File fileObject = new File(indexLocation);

            // The writer is looked up by the second underscore-separated token of the folder name,
            // e.g. "idx_42" gives "42". A name without an underscore throws, which is caught, and
            // the location is opened from disk instead.
            IndexWriter writer = null;
            try {
                /**
                 * Get the corresponding writer if it is still open in NRT Writer
                 */
                writer = LogIndexingAPI.getInstance().getNRTWriter(indexType, fileObject.getName().split("_")[1]);
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            /**
             * If found a writer and it is corresponding to the given indexLocation then get a reader for that writer
             */
            if (writer != null && fileObject.getName().equals(((FSDirectory) writer.getDirectory()).getDirectory().getName())) {
                // An NRT writer is used only when its directory's folder name equals this
                // location's folder name, so open writers of other locations are not read from.
                LOGGER.log(Level.FINER, "to get the reader for search, opening NRT Reader for indexLocation {0}", indexLocation);
                try {
                    rManager = new ReaderManager(writer, false);
                } catch (IOException ex) {
                    Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                LOGGER.log(Level.FINER, "Opening a new reader for indexLocation {0}", indexLocation);
                File indexFile = new File(indexLocation);
                try {
                    String indexParentName = indexFile.getParentFile().getName();
                    // Any parent folder other than "hot" is checked under the "cold" property.
                    String migrationPropName = "hot".equals(indexParentName) ? "hot" : "cold"; //value of "warm" will not come, so cold for warm and "cold-tag" also
                    if (SearchData.checkIfMigrate(indexLocation, migrationPropName)) {
                        if (MigrateIndex.upgradeIndexTo36(indexLocation)) {
                            LOGGER.log(Level.INFO, "Migration successful for Index location : {0}", indexLocation);
                            rManager = new ReaderManager(new SimpleFSDirectory(indexFile));
                        } else {
                            LOGGER.log(Level.INFO, "Problem migrating : {0}, continuing ", indexLocation);
                        }
                    } else {

                        if ("warm".equals(indexParentName)) {
                            //check if zip file is extract mode
                            if (!SearchData.isZipFileBeingExtract(indexFile.getName())) {
                                boolean donothing = true;
                            }
                        }
                        // A null directory leaves rManager null, and the method then returns null.
                        Directory directory = getDirectoryObject(indexFile);
                        if (directory != null) {
                            try {
                                rManager = new ReaderManager(directory);
                            } catch (IndexFormatTooOldException ex) {
                                // On an index too old to open, it is upgraded in place and the
                                // same directory is tried once more. If the upgrade fails, no
                                // reader is opened.
                                LOGGER.log(Level.FINER, "Older index detected! : {0} ", ex.getMessage());
                                LOGGER.log(Level.INFO, "Old index detected while opening new IndexReader, migrating it. Index location : {0}", indexLocation);
                                if (MigrateIndex.upgradeIndexTo36(indexLocation)) {
                                    LOGGER.log(Level.INFO, "Migration successful for Index location : {0}", indexLocation);
                                    try {
                                        rManager = new ReaderManager(directory);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    LOGGER.log(Level.INFO, "Problem migrating : {0}, continuing ", indexLocation);
                                }
                            }
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                    // Any failure in the checks above falls back to a plain directory open with no
                    // migration.
                    Directory directory = getDirectoryObject(indexFile);
                    if (directory != null) {
                        try {
                            rManager = new ReaderManager(directory);
                        } catch (IOException ex) {
                            Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }

            if (rManager != null) {
                lock.lock();
                try {
                    // Second check under the lock: another thread may have registered a manager
                    // for this location while this one was being built.
                    if (pathVsReaderMap.get(indexLocation) == null) {
                        pathVsReaderMap.put(indexLocation, rManager);

                        try {
                            reader = rManager.acquire();
                        } catch (IOException ex) {
                            Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        readerManagerVsReaderMap.put(rManager, reader);

                        LOGGER.log(Level.FINER, "Created new ReaderManager -> {0} with the acquired reader -> {1} && reader.refCount -> {2}", new Object[]{rManager, reader, reader.getRefCount()});

                    } else {
                        // Another thread won the race, so this manager is closed, its manager is
                        // used and a reference is acquired on it below.
                        try {
                            rManager.close();
                        } catch (IOException ex) {
                            Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        rManager = pathVsReaderMap.get(indexLocation);
                    }

                } finally {
                    lock.unlock();
                }
            }
        }

        // For a location that was already cached, every call takes one more reference. The map
        // then holds the most recently acquired reader for that manager.
        if (rManager != null && reader == null) {
            boolean closedMeanwhile = false;
            lock.lock();
            try {
                // Acquired under the lock, so a close() on another thread cannot close the manager
                // in between; one closed since the lookup is no longer mapped and is opened anew.
                closedMeanwhile = pathVsReaderMap.get(indexLocation) != rManager;
                if (!closedMeanwhile) {
                    reader = rManager.acquire();
                    readerManagerVsReaderMap.put(rManager, reader);

                    LOGGER.log(Level.FINER, "Finally acquiring reader -> {0} with refCount -> {1}", new Object[]{reader, reader.getRefCount()});
                }
            } catch (IOException ex) {
                Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                lock.unlock();
            }
            if (closedMeanwhile) {
                return getIndexReader(indexLocation, indexType);
            }
        }
        return reader;
    }

    /**
     * Returns null when no reader could be opened. A non-null searcher must be followed by
     * closeSearcher for the same location.
     */
    public IndexSearcher getIndexSearcher(final String indexLocation, final String indexType) {
        IndexReader reader = getIndexReader(indexLocation, indexType);
        return (reader != null) ? new IndexSearcher(reader) : null;
    }

    public IndexSearcher getMEIndexSearcher(final String indexLocation, final String indexType, final int prevDocId, final boolean isFwdSearch) {
        final IndexReader reader = getIndexReader(indexLocation, indexType);
        return (reader == null) ? null : new MEIndexSearcher(reader, new ExtendedNumericDocValuesSorter("TIME_SORT"), prevDocId, isFwdSearch);
    }

    public boolean closeSearcher(final String indexLocation) {
        return close(indexLocation);
    }

    public boolean closeMESearcher(final String indexLocation) {
        return close(indexLocation);
    }

    /**
     * If the reference count of the reader is > 1 this method returns true. If the reader is not opened from ReaderManager (Eg : NRT readers).
     * May give wrong answers. In such cases, it is better to deal with it separately.
     *
     * @param indexLocation
     * @return true if the reference count of the reader is > 1.
     */
    public boolean isReaderInUse(final String indexLocation) {

        // Returns false when the location or its reader is unknown.
        boolean status = false;
        lock.lock();
        try {
            final ReaderManager rManager = pathVsReaderMap.get(indexLocation);
            if (rManager == null) {
                return status;
            }
            final DirectoryReader reader = readerManagerVsReaderMap.get(rManager);
            if (reader == null) {
                return status;
            }

            // The manager itself holds one reference, so a count above 1 means at least one
            // acquired reader has not yet been released.
            return reader.getRefCount() > 1;
        } finally {
            lock.unlock();
        }
    }

    private boolean close(final String indexLocation) {
        LOGGER.log(Level.FINER, "Close called for indexLocation -> {0}", indexLocation);

        boolean status = false;
        lock.lock();
        try {
            ReaderManager rManager = pathVsReaderMap.get(indexLocation);
            if (rManager != null) {
                try {
                    // Releases one acquired reference. With two open searches the count goes from
                    // 3 to 2 and the manager stays cached.
                    rManager.release(readerManagerVsReaderMap.get(rManager));
                    status = true;
                } catch (IOException ex) {
                    Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // When only the manager's own reference is left, the entries are dropped and
                    // the manager is closed. This runs even if the release above failed.
                    if (readerManagerVsReaderMap.get(rManager).getRefCount() <= 1) {
                        readerManagerVsReaderMap.remove(rManager);
                        pathVsReaderMap.remove(indexLocation);
                        try {
                            rManager.close();
                        } catch (IOException ex) {
                            Logger.getLogger(IndexReaderHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            } else {
                LOGGER.log(Level.WARNING, "PathVsReaderMap don''t have the index location key {0}", indexLocation);
            }
        } finally {
            lock.unlock();
        }
        return status;
    }

    /**
     * Returns null on any failure other than a too-old index. A too-old index is upgraded and
     * reopened once.
     */
    private Directory getDirectoryObject(File indexFile) {
        Directory directory = null;
        try {
            directory = new SimpleFSDirectory(indexFile);
        } catch (IndexFormatTooOldException ex) {
            String indexLocation = indexFile.getAbsolutePath();
            LOGGER.log(Level.INFO, "Older index detected! : {0} ", ex.getMessage());
            LOGGER.log(Level.INFO, "Old index detected while opening new IndexReader, migrating it. Index location : {0}", indexLocation);
            if (MigrateIndex.upgradeIndexTo36(indexLocation)) {
                LOGGER.log(Level.INFO, "Migration successful for Index location : {0}", indexLocation);
                try {
                    directory = new SimpleFSDirectory(indexFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LOGGER.log(Level.INFO, "Problem migrating : {0}, continuing ", indexLocation);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return directory;
    }
}
