/*
 * Checks the three FacetingType modes against a two-segment index built once in memory. Each
 * segment is counted into its own MEFacetResult, and the per-segment maps are merged. The sorted
 * result, the formatted values and the search sort fields are then compared with fixed
 * expectations. Maps are turned into ordered key=value strings, so order is checked as well as
 * counts.
 */
package com.adventnet.logsearch.facet;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.OpenBitSetDISI;
import org.apache.lucene.util.Version;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two segments of log records in two 5-minute buckets: web1 four times, web2 twice and web3
 * once; three records fall in the 12:00 bucket and four in the 12:05 one.
 */
public class FacetingTypeTest {

    /**
     * TermQuery buckets on MI_TIME, matching the terms written below; NewFacetingImpl casts each
     * bucket to TermQuery.
     */
    private static final Query[] BUCKETS = {new TermQuery(new Term("MI_TIME", "202405061200")), new TermQuery(new Term("MI_TIME", "202405061205"))};
    private static DirectoryReader reader;

    @BeforeClass
    public static void writeSegments() throws Exception {
        RAMDirectory dir = new RAMDirectory();
        IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_46, null));
        // Counts by hand: web1 3+1=4, web2 1+1=2, web3 1; bucket 1200 holds 2+1=3 records and 1205
        // holds 2+2=4.
        String[][] segments = {{"web1 1200", "web1 1200", "web2 1205", "web1 1205"}, {"web1 1200", "web2 1205", "web3 1205"}};
        for (String[] segment : segments) {
            for (String record : segment) {
                Document doc = new Document();
                doc.add(new StringField("HOSTNAME", record.split(" ")[0], Field.Store.YES));
                // "20240506" plus "1200" gives 202405061200, the first bucket's term.
                doc.add(new StringField("MI_TIME", "20240506" + record.split(" ")[1], Field.Store.NO));
                writer.addDocument(doc);
            }
            // A commit per array makes each its own segment, which countAndMerge asserts.
            writer.commit();
        }
        writer.close();
        reader = DirectoryReader.open(dir);
    }

    /**
     * Counts each segment into its own result and merges them into one map.
     */
    private static Map countAndMerge(FacetingType type) {
        Map merged = new HashMap();
        assertEquals(2, reader.leaves().size());
        for (AtomicReaderContext leaf : reader.leaves()) {
            // Doc numbers are per segment, so the bitset is sized to this segment's maxDoc and set
            // over 0 to maxDoc-1, making every record a hit.
            OpenBitSetDISI allDocs = new OpenBitSetDISI(leaf.reader().maxDoc());
            allDocs.set(0, leaf.reader().maxDoc());
            MEFacetResult result = new MEFacetResult();
            type.doFacting(leaf.reader(), allDocs, "HOSTNAME", BUCKETS, result);
            // Merging must add counts across segments: web1 is 3 in the first and 1 in the second,
            // and 4 is expected.
            type.mergeSubreaderMap(merged, result.getResultMap());
        }
        return merged;
    }

    private static List<String> keysAndCounts(Map map) {
        List<String> list = new ArrayList<String>();
        for (Object entry : map.entrySet()) {
            list.add(((Map.Entry) entry).getKey() + "=" + ((Map.Entry) entry).getValue());
        }
        return list;
    }

    @Test
    public void singleFieldCountsAreMergedAndOrderedTopOrLeast() {
        Map merged = countAndMerge(FacetingType.SINGLE_FIELD_FACETING);
        // Top two by count drops web3; least two come lowest first, so web3=1 leads.
        assertEquals(Arrays.asList("web1=4", "web2=2"), keysAndCounts(FacetingType.SINGLE_FIELD_FACETING.getSortedResultMap(merged, 2, true)));
        assertEquals(Arrays.asList("web3=1", "web2=2"), keysAndCounts(FacetingType.SINGLE_FIELD_FACETING.getSortedResultMap(merged, 2, false)));
        // With null patterns the value comes back unchanged.
        assertEquals("web1", FacetingType.SINGLE_FIELD_FACETING.formatData("web1", null, null));
        SortField count = FacetingType.SINGLE_FIELD_FACETING.getSortObjForSearch(true).getSort()[0];
        assertEquals("count", count.getField());
        assertEquals(true, count.getReverse());
    }

    @Test
    public void timeBucketsAreMergedAndOrderedByTime() throws Exception {
        Map merged = countAndMerge(FacetingType.TIME_FACETING);
        // Buckets come back in time order even with n=1, both of them, not cut to one.
        assertEquals(Arrays.asList("202405061200=3", "202405061205=4"), keysAndCounts(FacetingType.TIME_FACETING.getSortedResultMap(merged, 1, true)));
        SimpleDateFormat pattern = new SimpleDateFormat("yyyyMMddHHmm");
        assertEquals("12:05", FacetingType.TIME_FACETING.formatData("202405061205", pattern, new SimpleDateFormat("HH:mm")));
        // With no output format the parsed time comes back as epoch milliseconds.
        assertEquals(pattern.parse("202405061205").getTime(), FacetingType.TIME_FACETING.formatData("202405061205", pattern, null));
        assertEquals("TIME", FacetingType.TIME_FACETING.getSortObjForSearch(true).getSort()[0].getField());
    }

    @Test
    public void stackedBucketsHoldTheirValuesInCountOrder() {
        Map sorted = FacetingType.STACKED_TIME_FACETING.getSortedResultMap(countAndMerge(FacetingType.STACKED_TIME_FACETING), 1, true);
        assertEquals(Arrays.asList("202405061200", "202405061205"), new ArrayList(sorted.keySet()));
        // The 1200 bucket holds web1 only, three times; in 1205 web2=2 ranks first ahead of web1=1
        // and web3=1.
        assertEquals(Arrays.asList("web1=3"), keysAndCounts((Map) sorted.get("202405061200")));
        assertEquals("web2=2", keysAndCounts((Map) sorted.get("202405061205")).get(0));
        Map least = FacetingType.STACKED_TIME_FACETING.getSortedResultMap(countAndMerge(FacetingType.STACKED_TIME_FACETING), 1, false);
        // Ascending, the 1205 bucket keeps all three values and puts web2=2 last.
        assertEquals("web2=2", keysAndCounts((Map) least.get("202405061205")).get(2));
        SortField[] sort = FacetingType.STACKED_TIME_FACETING.getSortObjForSearch(false).getSort();
        // The second sort field is count, not reversed when descending is false.
        assertEquals("count", sort[1].getField());
        assertEquals(false, sort[1].getReverse());
    }
}
