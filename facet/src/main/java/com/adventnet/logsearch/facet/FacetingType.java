/*
 * Chooses one of three faceting strategies: counts per time bucket, per time bucket split by the
 * values of one field, or per value of one field alone. Each constant hands counting to
 * NewFacetingImpl and defines four more steps: folding a subreader's count map into a main map,
 * ordering the merged map, formatting a raw value, and building the Lucene Sort used for searches.
 * Counts are AtomicLong values in keyed maps. Merging adds into the main map's existing counters
 * in place instead of replacing them.
 */
package com.adventnet.logsearch.facet;

import com.adventnet.logsearch.index.util.MapUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.util.OpenBitSetDISI;

public enum FacetingType {
    TIME_FACETING {
        @Override
        public void doFacting(IndexReader reader, OpenBitSetDISI searchTermBits, String facetFieldName, Query[] timeQueryArr, MEFacetResult resultObj) {
            // The field name is not passed on, because plain time faceting buckets hits only by
            // the time queries.
            NewFacetingImpl.doTimeFaceting(reader, searchTermBits, timeQueryArr, resultObj);
        }

        @Override
        public Object formatData(String val, SimpleDateFormat valPattern, SimpleDateFormat expectedPattern) {
            // Parses val with valPattern. If expectedPattern is given, the date is re-rendered as
            // text; otherwise epoch milliseconds are returned as a Long.
            try {
                Date date = valPattern.parse(val);
                if (expectedPattern != null) {
                    return expectedPattern.format(date);
                } else {
                    return date.getTime();
                }
            } catch (ParseException ex) {
                // On a parse failure the error is logged and the raw string is returned, so
                // callers can get a String even when a Long is expected.
                Logger.getLogger(FacetingType.class.getName()).log(Level.SEVERE, null, ex);
                return val;

            }
        }

        @Override
        public void mergeSubreaderMap(Map mainMap, Map subreaderMap) {
            mergeMapByKeys(mainMap, subreaderMap);
        }

        @Override
        public Map getSortedResultMap(Map resultMap, int reqResults, boolean topResults) {
            // The TreeMap orders buckets by natural key order. reqResults and topResults are
            // ignored, so no bucket is dropped.
            TreeMap sortedMap = new TreeMap(resultMap);
            return sortedMap;
        }

        @Override
        public Sort getSortObjForSearch(boolean topResult) {
             // Orders results by the long TIME field, ascending, whatever topResult is.
             return new Sort(new SortField("TIME", SortField.Type.LONG, false));

        }
    },

    STACKED_TIME_FACETING() {
        @Override
        public void doFacting(IndexReader reader, OpenBitSetDISI searchTermBits, String facetFieldName, Query[] timeQueryArr, MEFacetResult resultObj) {
            NewFacetingImpl.doStackedTimeFaceting(reader, searchTermBits, timeQueryArr, facetFieldName, resultObj);
        }

        @Override
        public Object formatData(String val, SimpleDateFormat valPattern, SimpleDateFormat expectedPattern) {
            try {
                Date date = valPattern.parse(val);
                if (expectedPattern != null) {
                    return expectedPattern.format(date);
                } else {
                    return date.getTime();
                }
            } catch (ParseException ex) {
                Logger.getLogger(FacetingType.class.getName()).log(Level.SEVERE, null, ex);
                return val;

            }
        }

        @Override
        public void mergeSubreaderMap(Map mainMap, Map subreaderMap) {
            // Here mainMap maps a time key to an inner map of value to count. Inner maps that
            // share a time key are merged key by key.
            Iterator<Map.Entry<String, Map<String, AtomicLong>>> subreaderItr = subreaderMap.entrySet().iterator();
            while (subreaderItr.hasNext()) {
                Map.Entry<String, Map<String, AtomicLong>> entry = subreaderItr.next();
                Map<String, AtomicLong> mainMapVal = (Map) mainMap.get(entry.getKey());
                if (mainMapVal != null) {
                    mergeMapByKeys(mainMapVal, entry.getValue());
                } else {
                    // A new time key adopts the subreader's inner map object itself, so later
                    // merges add into that same map.
                    mainMap.put(entry.getKey(), entry.getValue());
                }
            }
        }

        @Override
        public Map getSortedResultMap(Map resultMap, int reqResults, boolean topResults) {
            // Copying into a TreeMap first sorts the time keys, and the copy is the map rewritten
            // below.
            TreeMap sortedMap = new TreeMap(resultMap);
            Iterator itr = sortedMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                String timeKey = (String) entry.getKey();
                Map<String, AtomicLong> facetMap = (Map) entry.getValue();
                Map<String, AtomicLong> sortedResults = topResults ? MapUtils.sortDescByAtomicLongValues(facetMap) : MapUtils.sortAscByAtomicLongValues(facetMap);
                // Replacing the value of a key that already exists is not a structural change, so
                // the entrySet iteration can continue. Each inner map is reordered by count,
                // descending when topResults is true.
                sortedMap.put(timeKey, sortedResults);
            }
            return sortedMap;
        }
        public Sort getSortObjForSearch(boolean topResult) {
             // The primary sort is TIME ascending. Within the same time, count is the tiebreaker,
             // reversed to highest first when topResult is true.
             SortField sortField1 = new SortField("TIME", SortField.Type.LONG, false);
             SortField sortField2 = new SortField("count", SortField.Type.LONG, topResult);
             return new Sort(new SortField[]{sortField1, sortField2});
        }

    },

    SINGLE_FIELD_FACETING() {
        @Override
        public void doFacting(IndexReader reader, OpenBitSetDISI searchTermBits, String facetFieldName, Query[] timeQueryArr, MEFacetResult resultObj) {
            // timeQueryArr is not used, and null is passed in its place.
            NewFacetingImpl.doAdvTermFaceting(reader, searchTermBits, facetFieldName, null, resultObj);
        }

        @Override
        public Map getSortedResultMap(Map resultMap, int reqResults, boolean topResults){
            // Sorting happens before truncation, so getTop keeps the reqResults highest counts, or
            // the lowest when topResults is false.
            Map<String, AtomicLong> sortedResults = topResults ? MapUtils.sortDescByAtomicLongValues(resultMap) : MapUtils.sortAscByAtomicLongValues(resultMap);
            return MapUtils.getTop(sortedResults, reqResults); 
        }

        @Override
        public Object formatData(String val, SimpleDateFormat valPattern, SimpleDateFormat expectedPattern) {
            // Field values are returned unchanged and both patterns are ignored.
            return val;
        }

        @Override
        public void mergeSubreaderMap(Map mainMap, Map subreaderMap) {
            mergeMapByKeys(mainMap, subreaderMap);
        }

        @Override
        public Sort getSortObjForSearch(boolean topResult) {
             // The reverse flag is topResult, so true puts the highest counts first.
             return new Sort(new SortField("count", SortField.Type.LONG, topResult));
        }
    };

    public abstract Sort getSortObjForSearch(boolean topResult);

    public abstract Map getSortedResultMap(Map resultMap, int reqResults, boolean topResults);

    public abstract Object formatData(String val, SimpleDateFormat valPattern, SimpleDateFormat expectedPattern);

    public abstract void doFacting(IndexReader reader, OpenBitSetDISI searchTermBits, String facetFieldName, Query[] timeQueryArr, MEFacetResult resultObj);

    public abstract  void mergeSubreaderMap(Map mainMap, Map subreaderMap);

    
    /**
     * Adds each subreader count into the matching AtomicLong in mainMap. A key that is missing
     * gets a new AtomicLong seeded with that value, so mainMap never shares counter objects with
     * the subreader. Example: main {a:3} and sub {a:2, b:5} give main {a:5, b:5}, and sub is left
     * unchanged.
     */
    private static void mergeMapByKeys(Map<String,AtomicLong> mainMap,Map<String,AtomicLong> subreaderMap){
    
        Iterator<Map.Entry<String,AtomicLong>> itr = subreaderMap.entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry<String,AtomicLong> entry = itr.next();
            AtomicLong mainHits = mainMap.get(entry.getKey());
            if(mainHits !=null){
                mainHits.addAndGet(entry.getValue().get());
            }else{
               mainHits = new AtomicLong(entry.getValue().get());
               mainMap.put(entry.getKey(), mainHits);
            }

        }
 }

}
