package com.adventnet.logsearch.search;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.sorter.Sorter;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.PriorityQueue;

/**
 * Collects one page of hits around the bookmark prevDocId. Forward search keeps ids at or below
 * it, backward search ids at or above it. Hits for each segment gather in a temporary queue that
 * is merged into the page queue at the next segment or on read.
 */
public class MEFastSearchCollector extends Collector {

    /**
     * Once the page is full in forward search, every later hit still counts here even though it is
     * no longer collected.
     */
    private int hitsLength = 0; // contains the actual matched docs counts with out taking into revalidation
    private int prevDocId = Integer.MAX_VALUE; //Bookmark stored
    private int pageLength = 0; //never changes till the search ends
    private TopDocIdQueue finalDocIdQueue = null;
    private TopDocIdQueue tempDocIdQueue = null; //DocIdHolder object has orignal and sorted DocID in an Object
    private boolean isForwardSearch = true;
    private int docBase = 0;
    private boolean gotRequiredHits = false;
    private Sorter.DocMap sorterDocMap = null;
    private int firstDocPointer = -1;
    private int lastDocPointer = -1;
    private boolean isSortedAtomicReader = true;
    private int remainingHits = Integer.MAX_VALUE;

    public MEFastSearchCollector(final int prevDocId, final int pageLength, final boolean isForwardSearch) {
        this.pageLength = pageLength;
        this.prevDocId = prevDocId;
        // Page queue. It is filled only by mergeData, never by insert.
        this.finalDocIdQueue = new TopDocIdQueue(pageLength, true);
        this.tempDocIdQueue = null; // will be initialized per reader or after creating docmap
        this.isForwardSearch = isForwardSearch;
        this.remainingHits = pageLength;
    }
    private int backwardHitsInSegment = 0;

    @Override
    public void collect(final int id) throws IOException {
        final int originalDocId = docBase + id;
        // For a segment with a doc map, e.g. docBase 100, id 3, oldToNew(3) = 7, the sorted id is
        // 107 and the original id is 103.
        final int sortedOrdinalId = (isSortedAtomicReader) ? originalDocId : (docBase + sorterDocMap.oldToNew(id)); // Find the NewOrdinalId of OldDocId. Used for applying MEBookmark / skip valid respective docIds
        if (isForwardSearch) {

            if (gotRequiredHits) {
                hitsLength++;
                return;
            }

            // Docs arrive in increasing id order and the ring buffer overwrites the oldest, so for
            // sorted segments it ends up holding the ids nearest below the bookmark.
            if (sortedOrdinalId <= prevDocId) {
                tempDocIdQueue.insert(new DocIdHolder(sortedOrdinalId, originalDocId));
                hitsLength++;
            }
        } else {
            if (backwardHitsInSegment < remainingHits) { //Capping the maximum docs needed for BACKWARD SEARCH: the slots left on the page
                if (sortedOrdinalId >= prevDocId) {
                    if (isSortedAtomicReader) {
                        // Only sorted segments are capped by count, per segment. Unmapped order is
                        // not sorted order, so their hits go to the bounded priority queue, which
                        // keeps the lowest sorted ids.
                        backwardHitsInSegment++; //because it gets maximum docs (page size) only with revalidation
                    }
                    tempDocIdQueue.insert(new DocIdHolder(sortedOrdinalId, originalDocId)); //Collect all matched DocIds
                }
            } else {
                // The page is full, so collection stops for this segment.
                throw new CollectionTerminatedException();
            }
        }
    }

    /**
     * Must be called after setNextReader for the same segment, which resets the sorted flag and
     * replaces the temporary queue.
     */
    public void setSorterDocMap(final Sorter.DocMap docMap) {
        if (docMap != null) {
            isSortedAtomicReader = false;
            sorterDocMap = docMap;
            tempDocIdQueue = new SortedTopDocIdQueue(remainingHits, false);
        }
    }

    public int getAbsoluteCount() {
        return hitsLength;
    }

    public int getCurrentlyMatchedDocCount() {
        mergeTempQueueWithFinal();
        return finalDocIdQueue.size();
    }

    public Object[] getDocIdArr() {
        mergeTempQueueWithFinal();
        return finalDocIdQueue.getFinalResultData();
    }

    public int getFirstDocPointer() {
        return firstDocPointer;
    }

    public int getLastDocPointer() {
        return lastDocPointer;
    }

    /**
     * Fixed-size ring buffer. Once more than requiredSize items are inserted, only the latest
     * requiredSize remain.
     */
    private class TopDocIdQueue {

        private DocIdHolder[] data = null;
        private int pos = 0; //pointing position to current docid
        private int requiredSize = 0;
        private boolean arrayReused = false;
        private boolean isMainQueue = false;

        TopDocIdQueue(int size, boolean mainQueue) {
            requiredSize = size;
            data = new DocIdHolder[size];
            this.isMainQueue = mainQueue;
        }

        protected void insert(DocIdHolder obj) {
            // A size-1 queue always overwrites slot 0 and never wraps.
            if (requiredSize == 1) {
                data[0] = obj;
                pos = 1; //size will be 1
            } else {
                data[pos] = obj;
                pos++;
                // Wraps around. For size 3, inserting a, b, c, d leaves [d, b, c] with pos 1.
                if (pos >= requiredSize) {
                    pos = 0;
                    arrayReused = true;
                }
            }
        }

        protected int size() {
            return arrayReused ? requiredSize : pos;
        }

        private Object[] getFinalResultData() {
            // Only the page queue fills this array. Its live entries are the last pos slots for
            // forward search and the first pos slots for backward search, e.g. pageLength 10 and
            // pos 4 gives slots 6 to 9.
            Object[] temp = new Object[pos];
            if (isMainQueue) {
                int startPos = (isForwardSearch) ? (pageLength - pos) : 0; //for FWD, starts from nearer rather than requiredSize, which could be empty
                int endPos = (isForwardSearch) ? startPos + pos : pos;
                int j = 0;
                if (startPos < endPos) {
                    firstDocPointer = data[startPos].sortedDocId;
                }
                for (int i = startPos; i < endPos; j++, i++) {
                    temp[j] = data[i].originalDocId;
                    lastDocPointer = data[i].sortedDocId;
                }
            }
            return temp;
        }

        protected Object[] getData() {
            // Returns items oldest first. In the wrapped example [d, b, c] with pos 1, this gives
            // b, c, d.
            if (pos == 0 && !arrayReused) {
                return new Object[0];
            } else if (pos != 0) {
                if (arrayReused) {
                    Object[] temp = new Object[requiredSize];
                    int len = requiredSize - pos;
                    System.arraycopy(data, pos, temp, 0, len);
                    System.arraycopy(data, 0, temp, len, requiredSize - len);
                    return temp;
                } else {
                    Object[] temp = new Object[pos];
                    System.arraycopy(data, 0, temp, 0, pos);
                    return temp;
                }
            }
            // Wrapped exactly at the end, so the array is already in insertion order.
            return data;
        }

        //Appends the docs of the given temp queue to this queue
        private void mergeData(final TopDocIdQueue tempQueue) {
            final int tempQueueSize = tempQueue.size();
            if (tempQueueSize > 0) {
                Object[] tempData = tempQueue.getData();
                if (isForwardSearch) {
                    // Forward merges fill backwards from the end. With pageLength 10, the first 3
                    // items go to slots 7 to 9 and the next 2 go to slots 5 to 6.
                    int startPos = requiredSize - pos - tempQueueSize; //forward results are filled from the end of the array towards the front
                    System.arraycopy(tempData, 0, data, startPos, tempQueueSize);
                } else {
                    System.arraycopy(tempData, 0, data, pos, tempQueueSize);
                }
                pos += tempQueueSize;
            }
        }

        private String printData(Object[] dataStr) {
            StringBuilder sb = new StringBuilder();
            for (Object docId : dataStr) {
                sb.append(docId).append(", ");
            }
            return sb.toString();
        }
    }

    private class SortedTopDocIdQueue extends TopDocIdQueue {

        DocMapBasedHitQueue<DocIdHolder> priorityQueue = null;

        SortedTopDocIdQueue(int size, boolean mainQueue) {
            super(size, mainQueue);
            priorityQueue = new DocMapBasedHitQueue<>(size);
        }

        @Override
        protected int size() {
            return priorityQueue.size();
        }

        @Override
        protected void insert(DocIdHolder obj) {
            // Once the queue is full, an item replaces the least one only if it ranks higher under
            // lessThan.
            priorityQueue.insertWithOverflow(obj);
        }

        @Override
        protected Object[] getData() {
            int dataSize = priorityQueue.size();
            return (dataSize > 0) ? priorityQueue.getDataArray(dataSize) : new Object[0];
        }

        private class DocMapBasedHitQueue<T extends Object> extends PriorityQueue<DocIdHolder> {

            DocMapBasedHitQueue(int maxSize) {
                super(maxSize, false);
            }

            /**
             * Forward search keeps the highest sorted doc ids on overflow, backward search keeps the lowest.
             */
            @Override
            protected boolean lessThan(DocIdHolder obj1, DocIdHolder obj2) {
                return (isForwardSearch) ? (obj1.getSortedDocId() < obj2.getSortedDocId()) : (obj1.getSortedDocId() > obj2.getSortedDocId());

            }

            public Object[] getDataArray(int dataSize) {
                Object[] finalArr = new Object[dataSize];
                // Lucene's heap array is 1-based, so copying starts at index 1.
                System.arraycopy(super.getHeapArray(), 1, finalArr, 0, dataSize);
                // Heap order is not sorted order. This sorts ascending by sortedDocId.
                Arrays.sort(finalArr); //sort based on the sortedDocId
                return finalArr;
            }
        }
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        return false;
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
        sorterDocMap = null;
        isSortedAtomicReader = true;
        docBase = context.docBase;
        backwardHitsInSegment = 0;
        // The previous segment's hits must be merged before remainingHits is computed from the
        // page size.
        mergeTempQueueWithFinal();
        remainingHits = pageLength - finalDocIdQueue.size();
        if (remainingHits <= 0) {
            gotRequiredHits = true;
            tempDocIdQueue = null;
            if (!isForwardSearch) {
                // Backward search stops as soon as the page is full. Forward search keeps going so
                // that hitsLength still counts the rest.
                throw new CollectionTerminatedException(); //for case(1-49 run first, 50th doc, starts for other readers)
            }
        } else {
            tempDocIdQueue = new TopDocIdQueue(remainingHits, false);
        }
    }

    /**
     * Merge tempqueue with final queue only via FIFO behavior.
     *
     */
    private void mergeTempQueueWithFinal() {
        if (tempDocIdQueue == null || tempDocIdQueue.size() == 0) { //nothing collected since the last merge
            return;
        }
        finalDocIdQueue.mergeData(tempDocIdQueue);
        // Dropped after merging so the same hits are never merged twice.
        tempDocIdQueue = null;
    }

    public void setScorer(Scorer scorer) throws IOException {
    }

    private class DocIdHolder implements Comparable {

        private int sortedDocId = -1; //ordinalid, initialized with original one for non sorted ones 
        private int originalDocId = -1;

        DocIdHolder(int sortedDocId, int originalDocId) {
            this.sortedDocId = sortedDocId;
            this.originalDocId = originalDocId;
        }

        DocIdHolder(int originalDocId) {
            this.originalDocId = originalDocId;
            this.sortedDocId = originalDocId;
        }

        public int getSortedDocId() {
            return this.sortedDocId;
        }

        @Override
        public String toString() {
            return "originalDocId:" + originalDocId + ", sortedDocId:" + sortedDocId;
        }

        @Override
        public int compareTo(Object anoObj) {
            DocIdHolder anotherObj = (DocIdHolder) anoObj;
            int val = 1;
            if (sortedDocId < anotherObj.sortedDocId) {
                val = -1;
            }
            return val;
        }

    }
}
