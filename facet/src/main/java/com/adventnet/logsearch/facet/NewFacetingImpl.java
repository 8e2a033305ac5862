package com.adventnet.logsearch.facet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.OpenBitSetDISI;

/**
 * Counts the hits of one segment into an MEFacetResult: per time bucket, per value of a field, or
 * per value inside each time bucket. Time buckets are TermQuery objects on a time bucket field, as
 * FacetTimeQueryManager makes them.
 */
public class NewFacetingImpl {

    private static final Logger LOGGER = Logger.getLogger(NewFacetingImpl.class.getName());

    /**
     * The hits of each bucket are counted under the bucket term's text. Empty buckets add nothing.
     */
    public static void doTimeFaceting(IndexReader reader, OpenBitSetDISI searchTermBits, Query[] timeQueries, MEFacetResult resultObj) {
        for (Query timeQuery : timeQueries) {
            Term bucket = ((TermQuery) timeQuery).getTerm();
            addCount(resultObj.getResultMap(), bucket.text(), getBucketHits(reader, searchTermBits, bucket).cardinality());
        }
    }

    /**
     * The values of facetField are counted inside each bucket: bucket text to value to count.
     */
    public static void doStackedTimeFaceting(IndexReader reader, OpenBitSetDISI searchTermBits, Query[] timeQueries, String facetField, MEFacetResult resultObj) {
        for (Query timeQuery : timeQueries) {
            Term bucket = ((TermQuery) timeQuery).getTerm();
            doAdvTermFaceting(reader, getBucketHits(reader, searchTermBits, bucket), facetField, bucket.text(), resultObj);
        }
    }

    /**
     * Counts the hits holding each term of facetField. With a stackedField1Value, the counts go
     * into the map kept under that key.
     */
    public static void doAdvTermFaceting(IndexReader reader, OpenBitSetDISI searchTermBits, String facetField, String stackedField1Value, MEFacetResult resultObj) {
        try {
            Terms terms = MultiFields.getTerms(reader, facetField);
            if (terms == null) {
                return;
            }
            TermsEnum te = terms.iterator(null);
            BytesRef term = null;
            while ((term = te.next()) != null) {
                DocsEnum docs = te.docs(null, null);
                long termCount = 0;
                int docNo;
                while ((docNo = docs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
                    if (searchTermBits.get(docNo)) {
                        termCount++;
                    }
                }
                Map countMap = resultObj.getResultMap();
                if (stackedField1Value != null && termCount > 0) {
                    if (countMap.get(stackedField1Value) == null) {
                        countMap.put(stackedField1Value, new HashMap<String, AtomicLong>());
                    }
                    countMap = (Map) countMap.get(stackedField1Value);
                }
                addCount(countMap, term.utf8ToString(), termCount);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to count the values of " + facetField, e);
        }
    }

    /**
     * The hits that hold the bucket term.
     */
    private static OpenBitSetDISI getBucketHits(IndexReader reader, OpenBitSetDISI searchTermBits, Term bucket) {
        OpenBitSetDISI bucketBits = new OpenBitSetDISI(reader.maxDoc());
        try {
            DocsEnum docs = MultiFields.getTermDocsEnum(reader, null, bucket.field(), bucket.bytes());
            if (docs != null) {
                bucketBits.inPlaceOr(docs);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to read the time bucket " + bucket, e);
        }
        bucketBits.and(searchTermBits);
        return bucketBits;
    }

    private static void addCount(Map countMap, String key, long count) {
        if (count <= 0) {
            return;
        }
        AtomicLong current = (AtomicLong) countMap.get(key);
        if (current == null) {
            countMap.put(key, new AtomicLong(count));
        } else {
            current.addAndGet(count);
        }
    }
}
