package com.adventnet.logsearch.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.sorter.Sorter;
import org.apache.lucene.index.sorter.SortingMergePolicy;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * Feeds segments to an MEFastSearchCollector in the order its queues expect: the last segment
 * first for a forward search, so the first hits merged are the newest, and the first segment first
 * for a backward one. A segment not already sorted by the sorter hands its doc map to the
 * collector, so the page bookmark compares sorted ids.
 */
public class MEIndexSearcher extends IndexSearcher {

    private final Sorter sorter;
    private final boolean isFwdSearch;

    /**
     * prevDocId is the bookmark of the page; the collector itself applies it.
     */
    public MEIndexSearcher(IndexReader reader, Sorter sorter, int prevDocId, boolean isFwdSearch) {
        super(reader);
        this.sorter = sorter;
        this.isFwdSearch = isFwdSearch;
    }

    @Override
    protected void search(List<AtomicReaderContext> leaves, Weight weight, Collector collector) throws IOException {
        List<AtomicReaderContext> orderedLeaves = new ArrayList<AtomicReaderContext>(leaves);
        if (isFwdSearch) {
            Collections.reverse(orderedLeaves);
        }
        for (AtomicReaderContext ctx : orderedLeaves) {
            try {
                collector.setNextReader(ctx);
                if (collector instanceof MEFastSearchCollector && !SortingMergePolicy.isSorted(ctx.reader(), sorter)) {
                    ((MEFastSearchCollector) collector).setSorterDocMap(sorter.sort(ctx.reader()));
                }
            } catch (CollectionTerminatedException e) {
                continue;
            }
            Scorer scorer = weight.scorer(ctx, !collector.acceptsDocsOutOfOrder(), true, ctx.reader().getLiveDocs());
            if (scorer != null) {
                try {
                    scorer.score(collector);
                } catch (CollectionTerminatedException e) {
                    // the collector has what it needs from this segment
                }
            }
        }
    }
}
