/*
 * Counts how many documents, within a time range and an optional Lucene query, carry each value of
 * one or two facet fields, or fall into each time bucket. The constructor records the fields,
 * fetches time-bucket queries when "TIME" is among them, and builds the combined filter. doSearch
 * then walks each index segment, turns the filter into a bitset of hits, and picks time,
 * stacked-time or single-field faceting. Every count flows into one FacetHitsResultStorer, which
 * keeps bounded lists sorted ascending. Callers are expected to construct, optionally set result
 * sizes, call doSearch, then read getFacetResultObj.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.OpenBitSetDISI;

public class FacetingImpl {

    /**
     * Optional user query; when null, only the time range limits the hits.
     */
    private Query searchQuery = null;
    /**
     * Time-bucket queries from FacetTimeQueryManager, set only when time faceting; each one is
     * cast to TermQuery when counted.
     */
    private Query[] timeQueryArr = null;
    /**
     * Time range AND search query, built once in the constructor and evaluated again for every
     * segment in doSearch.
     */
    private Filter searchQueryFilter = null;
    /**
     * Single accumulator shared by all segments and all faceting paths; totals and lists grow
     * across doSearch calls.
     */
    private FacetHitsResultStorer resultObj = null;
    /**
     * Set by init when any facet field name equals "TIME".
     */
    private boolean isTimeFaceting = false;
    /**
     * Set by init when exactly two facet field names are given.
     */
    private boolean isStackedFaceting = false;
    private String[] facetFields = null;
    /**
     * Shared instance obtained in init; supplies the time-bucket queries plus the pattern and
     * field name.
     */
    private FacetTimeQueryManager tqManager = null;
    
    /**
     * Selects which result lists FacetHitsResultStorer fills: TOP and NUTRAL use the ascending top
     * lists, LEAST uses the least lists, and TOP_AND_LEAST fills both.
     */
    private static enum ResultType {
        TOP, LEAST, NUTRAL,
        TOP_AND_LEAST;
    };
    
    /**
     * Fields, compared by lower-cased name, for which term faceting skips the document-to-term map
     * and the multi-token correction in handleMultiTokenValues.
     */
    private static final HashSet SINGLE_TOKEN_FIELDS = new HashSet(Arrays.asList(new String[] {"eventid", "facility", "logontype",
                                                                        "jobnumber","msgid","sessionid","entryid",
                                                                        "userid","port","docid","changetype"}));
    
    private static final Logger LOGGER = Logger.getLogger(FacetingImpl.class.getName());
    
    /**
     * currently support for single/stacked faceting only
     * @param searchQuery : The lucene search query as an instance of {@link Query}
     * @param facetFieldNames : array of fieldnames
     */
    public FacetingImpl(Query searchQuery, long startDate, long endDate, String... facetFieldNames) {
        // init must run first, because it sets isTimeFaceting, tqManager and resultObj, which the
        // time setup below reads.
        init(searchQuery, facetFieldNames);
        
        if(isTimeFaceting) {
            // The returned list is read by position: index 0 holds the bucket Query array, index 1
            // the time pattern and index 2 the time field name.
            List timeDetails = tqManager.getStoredTimeDetails(startDate, endDate);
            timeQueryArr = (Query[])timeDetails.get(0);
            resultObj.setTimePattern((String)timeDetails.get(1));
            resultObj.setTimeFieldName((String)timeDetails.get(2));
            
            for(Query val : timeQueryArr) {
                LOGGER.log(Level.FINER, "timeQueryArr vals = {0}", val.toString());
            }
        }
        
        // Built last because it needs the searchQuery stored by init.
        constructSearchQueryFilterObj(startDate, endDate);
    }
    
    /**
     * A null field array becomes empty, so doSearch reaches its break branch at the first segment
     * with hits. Exactly two names mean stacked faceting. With three or more names, and none of
     * them "TIME", the same break applies.
     */
    private void init(Query searchQuery, String... facetFieldNames) {
        tqManager = FacetTimeQueryManager.getInstance();
        this.searchQuery = searchQuery;
        this.facetFields = (facetFieldNames == null) ? new String[0] : facetFieldNames;
        if(facetFields.length == 2) {
            isStackedFaceting = true;
        }

        for(String facetFldname : facetFields) {
            if("TIME".equals(facetFldname)) {
                isTimeFaceting = true;
                break;
            }
        }
        // Time-series sorting applies only to plain time faceting. Stacked time faceting keeps one
        // list pair per bucket instead.
        resultObj = new FacetHitsResultStorer();
        resultObj.isStacked(isStackedFaceting);
        resultObj.isTimeSeries(isTimeFaceting && !isStackedFaceting);
    }
    
    /**
     * Marks whether the time series covers the complete graph. By default, it will be true.
     * @param graphInfo 
     */
    public void setCompleteGraph(boolean graphInfo) {
        // Only stored on the result object; nothing in this class reads it back.
        resultObj.setCompleteGraph(graphInfo);
    }
    
    /**
     *to set the number of records to be returned in {@link FacetHitsResultStorer}. Default result count is 10.
     * @param count numbers of records to be returned
     */
    public void setRequiredResultCount(int count) {
        // Limits how many entries the getters return, not how many are kept. The kept size is
        // facetListSize.
        resultObj.setRequiredResultSize(count);
    }
    
    /**
     * Builds the search filter: the time range combined with the search query, if any.
     */
    private void constructSearchQueryFilterObj(long startDate, long endDate) {
        // TermRangeQuery compares the "TIME" terms byte by byte against the formatted start and
        // end strings, and both bounds are inclusive.
        Query timeQuery = new TermRangeQuery("TIME", new BytesRef(SearchData.getFormatedTime(startDate).getBytes()),
                                                new BytesRef(SearchData.getFormatedTime(endDate).getBytes()), true, true);
        BooleanQuery bquery = new BooleanQuery();
        bquery.add(timeQuery, BooleanClause.Occur.MUST);
        if(searchQuery != null) {
            bquery.add(searchQuery, BooleanClause.Occur.MUST);
        }
        // Wrapping the query as a Filter lets doSearch ask for a DocIdSet per segment.
        searchQueryFilter = new QueryWrapperFilter(bquery);
        LOGGER.log(Level.FINER, "QUERY STRING : {0}", searchQueryFilter.toString());
    }
    
    /**
     * To get the reader and check it for all the subreaders
     */
    public void doSearch(IndexReader reader) {
        // Without buckets the kept-list size defaults to 48. With buckets it equals the bucket
        // count, so no bucket is evicted from the list.
        int maxSize = (timeQueryArr != null) ? timeQueryArr.length : 48;
        doSearch(reader, maxSize);
    }
    
    /**
     * To get the reader and check it for all the subreaders
     * to get min n max values rather all values in index
     * @param reader
     * @param facetSizeVal
     * @param topResults : Get top number of results
     * @param leastResults : Get least number of results
     */
    public void doSearch(IndexReader reader, int facetSizeVal, boolean topResults, boolean leastResults) {
        // Both flags false leaves NUTRAL, which fills the top lists just as TOP does. Example:
        // topResults=true and leastResults=true gives TOP_AND_LEAST.
        ResultType requiredType = ResultType.NUTRAL;
        if(topResults) {
            if(leastResults) {
                requiredType = ResultType.TOP_AND_LEAST;
            } else {
            requiredType = ResultType.TOP;
            }
        } else if (leastResults) {
            requiredType = ResultType.LEAST;
        }
        // Must be set before any add, because setRequiredResultType creates the least lists that
        // LEAST and TOP_AND_LEAST write into.
        resultObj.setRequiredResultType(requiredType);
        doSearch(reader, facetSizeVal);
    }

    public void doSearch(IndexReader reader, int facetSizeVal) {
        // Caps every kept list; evictions in add and the skip test in
        // addFacetTokenAndCountIntoLists both compare against this value.
        resultObj.setFacetListSize(facetSizeVal);
        try {
            // Each leaf is one segment, processed on its own with segment-local document ids.
            // Counts merge in resultObj.
            List<AtomicReaderContext> readerContextList = reader.leaves();
            for (Iterator<AtomicReaderContext> leavesIterator = readerContextList.iterator(); leavesIterator.hasNext();) {
                AtomicReaderContext arc = leavesIterator.next();

                int maxDoc = arc.reader().maxDoc();
                LOGGER.log(Level.FINER, "arc.reader maxdoc is {0}", maxDoc);
                // Accept bits covering every id below maxDoc, so the filter's DocIdSet is not
                // narrowed further by acceptDocs.
                Bits bits = new Bits.MatchAllBits(maxDoc);
                DocIdSetIterator docIdSetIterator = searchQueryFilter.getDocIdSet(arc, bits).iterator();
                OpenBitSetDISI searchTermBits = null;
                // A null iterator means the filter matched nothing in this segment.
                if(docIdSetIterator == null) {
                    continue;
                } else {
                    // Materialises the hits once, so every faceting path below can intersect
                    // against the same bitset.
                    searchTermBits = new OpenBitSetDISI(docIdSetIterator, maxDoc);
                }
                // Segments with no hits are skipped before any term enumeration.
                if(searchTermBits.cardinality() == 0) {
                    continue;
                }

                //check whether its time or stacked or simple faceting.
                if(isTimeFaceting) {
                    if(isStackedFaceting) {
                        doStackedTimeFaceting(arc.reader(), searchTermBits);
                    } else {
                        doTimeFaceting(arc.reader(), searchTermBits);
                    }
                } else if (isStackedFaceting) {
                    doStackedFieldsFaceting(arc.reader(), searchTermBits);
                } else if (facetFields.length == 1) {
                    LOGGER.log(Level.FINER,"It's TOP N Search");
                    long startTime = System.currentTimeMillis();
                    // Single-field faceting passes a null first-field value, so keys are stored
                    // without the stacked prefix.
                    doAdvTermFaceting(arc.reader(), searchTermBits, facetFields[0], null);
                    LOGGER.log(Level.FINER, "Time taken for Faceting for the subreader is {0} &&& SubReaders maxDoc = {1}", new Object[]{(System.currentTimeMillis() - startTime), arc.reader().maxDoc()});
                } else {
                    // Reached only for unsupported field counts. It ends the loop, so later
                    // segments are not examined either.
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed. Counts added before the failure stay in
            // resultObj.
            e.printStackTrace();
        }
    }

    /**
     * For each bucket query, the bucket's documents in this segment are ANDed with the search
     * hits. The surviving count is added under the bucket's term text.
     */
    private void doTimeFaceting(IndexReader reader, OpenBitSetDISI searchTermBits) {
        try {
            long startTime = System.currentTimeMillis();
            int maxDoc = reader.maxDoc();
            for(Query timeQueries: timeQueryArr) {
                if(searchTermBits == null) continue;
                Filter timeQueryFilter = new QueryWrapperFilter(timeQueries);
                // reader comes from arc.reader() in doSearch, so its context refers to that one
                // segment.
                AtomicReaderContext arc = (AtomicReaderContext)reader.getContext();
                Bits bits = new Bits.MatchAllBits(maxDoc);
                DocIdSetIterator timeQueryIterator = timeQueryFilter.getDocIdSet(arc, bits).iterator();

                // A bucket with no documents here adds nothing. A zero count would be dropped by
                // add anyway.
                if(timeQueryIterator == null) {
                    continue;
                }
                OpenBitSetDISI timerBits = new OpenBitSetDISI(timeQueryIterator, maxDoc);
                timerBits.and(searchTermBits);
                LOGGER.log(Level.FINER, "TIME QUERY : {0} & timerBitSet.cardinality Val : {1} ", new Object[]{timeQueries.toString(), timerBits.cardinality()});
                // The bucket term text is the key. In time-series mode the first digit run in that
                // key decides its sorted place. A non-TermQuery bucket throws here, and the catch
                // below then abandons the remaining buckets.
                resultObj.add(((TermQuery) timeQueries).getTerm().text(), (int) timerBits.cardinality());
            }
            if(searchTermBits != null) {
                LOGGER.log(Level.FINER, "In doTimeFaceting, searchTermBits.cardinality = {0}", searchTermBits.cardinality());
                // setSearchTotal adds rather than replaces. Example: hit counts of 30 and 12 in
                // two segments give a total of 42.
                resultObj.setSearchTotal((int) searchTermBits.cardinality());
            } else {
                resultObj.setSearchTotal(0);
            }
            LOGGER.log(Level.FINER, "Time Taken for doTimeFaceting :: {0}", System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each bucket, the hits inside that bucket are faceted on the second field. Results go
     * into that bucket's own list pair, keyed "bucket|#@|value".
     */
    private void doStackedTimeFaceting(IndexReader reader, OpenBitSetDISI searchTermBits) {
        try {
            AtomicReaderContext arc = (AtomicReaderContext) reader.getContext();
            Bits bits = new Bits.MatchAllBits(arc.docBase);
            for (Query timeQueries : timeQueryArr) {
                Filter timeQueryFilter = new QueryWrapperFilter(timeQueries);
                DocIdSetIterator disIterator = timeQueryFilter.getDocIdSet(arc, bits).iterator();
                if (disIterator == null) {
                    continue;
                }
                // Hits of this bucket only; doAdvTermFaceting below uses them in place of the
                // segment's whole hit set.
                OpenBitSetDISI timerBits = new OpenBitSetDISI(disIterator, reader.maxDoc());
                timerBits.and(searchTermBits);
                String facetTimeVal = ((TermQuery) timeQueries).getTerm().text();
                // Switches resultObj's current keys/counts to this bucket's lists. It must come
                // before doAdvTermFaceting, because add always writes to the current lists.
                resultObj.initStackedFacetStorage(facetTimeVal);
                doAdvTermFaceting(reader, timerBits, facetFields[1], facetTimeVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doStackedFieldsFaceting(AtomicReader reader, OpenBitSetDISI searchTermBits) {
        //stacked faceting on two non-time fields is not supported
    }

    /**
     * Chooses among three counting strategies by hit count: index-wide docFreq when every live
     * document is a hit, stored-field reads for 1 to 1000 hits, and postings intersection
     * otherwise. stackedField1Value, when non-null, prefixes each stored key.
     */
    private void doAdvTermFaceting(IndexReader reader, OpenBitSetDISI termBits,
            String facetFieldName, String stackedField1Value) {
        // When the hits cover all documents, the index's document frequencies are used directly and
        // no per-term intersection is done. tots[1] is the docFreq sum. For terms with docFreq 5, 2
        // and 1 the string is "3#8", and 8 is added to the total.
        if (termBits.cardinality() >= reader.numDocs()) {
            // The third argument true makes findAdvFacetingTermsInIndex also fill resultObj; only
            // the docFreq sum is used from the returned string here.
            String[] tots = findAdvFacetingTermsInIndex(reader, facetFieldName, stackedField1Value, true).split("#");
            resultObj.setSearchTotal(Integer.parseInt(tots[1]));
        } else if (termBits.cardinality() > 0 && termBits.cardinality() <= 1000) { //small hit counts are counted from the stored documents directly
            int totalTermFreq = 0;
            HashMap<String, SimpleResultMap> tempMap = new HashMap<String, SimpleResultMap>();
            int docNo = 0;

            // Severity values are renamed through SearchData before counting, so the same number
            // can map to two labels depending on host type.
            boolean handleSeverity = "severity".equalsIgnoreCase(facetFieldName);
            // nextSetBit returns -1 once no hit remains at or after docNo, which ends the walk.
            while ((docNo = termBits.nextSetBit(docNo)) != -1) {
                try {
                    if (docNo <= reader.maxDoc()) {
                        Document doc = reader.document(docNo);
                        String val = doc.get(facetFieldName);
                        // Documents lacking the field, or holding "-", are neither counted nor
                        // added to the total.
                        if (val != null && !"-".equals(val)) {
                            totalTermFreq++;
                            if(handleSeverity) {
                                try {
                                    int sevInt = Integer.parseInt(val);
                                    LOGGER.log(Level.FINER, "doAdvTermFaceting... sevInt = {0}", sevInt);
                                    // Numbers up to 4 from documents whose HOSTTYPE is "windows"
                                    // take the Windows label; all other numbers take the syslog
                                    // label. A non-numeric value is counted unchanged.
                                    val = (sevInt <= 4 && "windows".equalsIgnoreCase(doc.get("HOSTTYPE"))) ? SearchData.getWinSeverityStr(sevInt) : SearchData.getSysSeverityStr(sevInt);
                                } catch(NumberFormatException nex) {
                                    LOGGER.log(Level.FINER, "NumberFormatException for Severity value -> {0} & Exception -> {1}",new Object[]{val,nex.getMessage()});
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                            }
                            // Values are grouped by exact string here. Case-insensitive merging
                            // happens later, in the result lists.
                            SimpleResultMap srm = tempMap.get(val);
                            if (srm == null) {
                                srm = new SimpleResultMap(val);
                                tempMap.put(val, srm);
                            }
                            srm.incrementHits();
                        }
                        // Moves past the current bit; without it nextSetBit would return the same
                        // document forever.
                        docNo++;
                    } else {
                        break;
                    }
                } catch (CorruptIndexException ee) {
                    ee.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The document that could not be read is skipped.
                    docNo++;
                }

            }

            if (totalTermFreq > 0) {
                // The total is the number of documents holding a value, not the number of hits.
                resultObj.setSearchTotal(totalTermFreq);
                List<SimpleResultMap> l = new ArrayList(tempMap.values());
                Comparator c = null;
                // LEAST sorts counts ascending, so the rarest values come first. Every other type
                // sorts descending.
                if(resultObj.requiredResultType == ResultType.LEAST) {
                c = new Comparator() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        SimpleResultMap m1 = (SimpleResultMap) o1;
                        SimpleResultMap m2 = (SimpleResultMap) o2;
                return Integer.compare(m1.getCount(), m2.getCount());
                    }
                };
                } else {
                c = new Comparator() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        SimpleResultMap m1 = (SimpleResultMap) o1;
                        SimpleResultMap m2 = (SimpleResultMap) o2;
                return Integer.compare(m2.getCount(), m1.getCount());
            }
                };
                }
                Collections.sort(l, c);
                // Passes at most facetListSize groups. Example: 60 distinct values with a size of
                // 48 sends only the first 48 in the chosen order.
                int end = Math.min(resultObj.getResultStorerSize(), l.size());
                if(stackedField1Value != null) {
                    for (int i = 0; i < end; i++) {
                        SimpleResultMap srm = l.get(i);
                        resultObj.add(stackedField1Value, srm.getFieldValue(), srm.getCount());
                    }
                } else {
                    for (int i = 0; i < end; i++) {
                        SimpleResultMap srm = l.get(i);
                        resultObj.add(srm.getFieldValue(), srm.getCount());
                    }
                }
            }
        } else {
            // Covers hit sets larger than 1000 that still fall short of numDocs, and also an empty
            // hit set, which can come from an empty time bucket.
            findAdvFacetingTermsByBitSet(reader, termBits, facetFieldName, stackedField1Value);
        }
    }

    /**
     * Enumerates every term of the field in this segment and counts the documents shared by the
     * term's postings and the hit bitset. For multi-token fields it also records document-to-term
     * pairs, which are corrected afterwards. The summed counts become the search total.
     */
    private void findAdvFacetingTermsByBitSet(IndexReader reader, OpenBitSetDISI searchTermBits,
            String facetFieldName, String stackedField1Value) {
        TermsEnum te = null;
        DocsEnum td = null;
        int searchTotal = 0;
        try {
            // Bound used to pick the direct postings scan below; above it, the filter-based
            // intersection is used.
            int docFreqLimit = 10000;
            Terms allTerms = MultiFields.getTerms(reader, facetFieldName);
            if (allTerms == null) {
                return;
            }
            // Maps document id to the ids of terms it matched. Only terms that pass isAddable
            // contribute, and it is built only for fields outside SINGLE_TOKEN_FIELDS.
            TreeMultimap<Integer, Integer> multimap = null;
            boolean handleSeverity = "severity".equalsIgnoreCase(facetFieldName);
            OpenBitSetDISI windowsHostBitSet = null;
            if(handleSeverity) {
                try {
                    // Bitset of Windows hosts in this segment, used to split severity counts by
                    // host type. It stays null when no such host exists or the lookup fails, and
                    // then severity terms are reported under their raw text.
                    QueryWrapperFilter qwFilter = new QueryWrapperFilter(new TermQuery(new Term("HOSTTYPE", "windows")));
                    Bits bits = new Bits.MatchAllBits(reader.maxDoc());
                    DocIdSetIterator disItr = qwFilter.getDocIdSet((AtomicReaderContext) reader.getContext(), bits).iterator();
                    if (disItr != null) {
                        windowsHostBitSet = new OpenBitSetDISI(disItr, reader.maxDoc());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(!SINGLE_TOKEN_FIELDS.contains(facetFieldName.toLowerCase())) {
                multimap = TreeMultimap.create();
            }
            te = allTerms.iterator(null);

            // Hit count computed once; it chooses the intersection strategy for each term.
            long searchTermCount = searchTermBits.cardinality();
            BytesRef currTerm = null;
            int termId = 0;
            while ((currTerm = te.next()) != null) {
                int termCount = 0;

                int windowsSeverityCount = 0;
                int sevInt = -1;
                try {
                    // The severity number is parsed only when the Windows split is possible.
                    // Otherwise sevInt stays -1 and the term is reported raw.
                    if(handleSeverity && windowsHostBitSet != null) {
                        sevInt = Integer.parseInt(currTerm.utf8ToString());
                        LOGGER.log(Level.FINER, "findAdvFacetingTermsByBitSet... sevInt = {0}", sevInt);
                    }
                } catch(NumberFormatException nex) {
                    LOGGER.log(Level.FINER, "NumberFormatException for Severity value -> {0} & Exception -> {1}", new Object[]{currTerm.utf8ToString(),nex.getMessage()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String str = currTerm.utf8ToString();
                TreeMultimap<Integer, Integer> tempmultimap = null;
                if (multimap != null) {
                    tempmultimap = TreeMultimap.create();
                    // Term ids start at 1 and advance once per term, but only for multi-token
                    // fields.
                    termId++;
                }
                int matchedDocId = 0;
                // More postings than hits: leapfrog, advancing the postings to the next hit and
                // the hits to the next posting. Example: hits {3,10,20} and postings {5,10,25} go
                // advance(3)→5, next hit from 5 is 10, then advance(10)→10 counts one match.
                if (searchTermCount < te.docFreq()) {
                    int termDocNo=0;
                    td = te.docs(null, null);
                    int searchTermDocNo = searchTermBits.nextSetBit(0);
                    // advance returns Integer.MAX_VALUE once the postings are exhausted, and
                    // nextSetBit returns -1 once the hits are exhausted.
                    while ((termDocNo = td.advance(searchTermDocNo)) != Integer.MAX_VALUE && searchTermDocNo >-1) {
                        if(termDocNo > searchTermDocNo) {
                            searchTermDocNo = searchTermBits.nextSetBit(termDocNo);
                        }
                        if (searchTermDocNo == termDocNo) {
                            termCount++;
                            // nextSetBit(d) == d holds exactly when bit d is set, so this tests
                            // whether the matched document comes from a Windows host.
                            if(handleSeverity && windowsHostBitSet != null && sevInt <= 4 && termDocNo == windowsHostBitSet.nextSetBit(termDocNo)) {
                                windowsSeverityCount++;
                            } else if (tempmultimap != null) {
                                tempmultimap.put(termDocNo, termId);
                            }
                            searchTermDocNo = searchTermBits.nextSetBit(searchTermDocNo + 1);
                        }
                    }
                } else if(te.docFreq() <= docFreqLimit && searchTermCount <= docFreqLimit) {
                    td = te.docs(null, null);
                    while ((matchedDocId = td.nextDoc()) != Integer.MAX_VALUE) {
                        if (matchedDocId > -1 && searchTermBits.get(matchedDocId)) {
                            termCount++;
                            if(handleSeverity && windowsHostBitSet != null && sevInt <= 4 && matchedDocId == windowsHostBitSet.nextSetBit(matchedDocId)) {
                                windowsSeverityCount++;
                            } else if (tempmultimap != null) {
                                tempmultimap.put(matchedDocId, termId);
                            }
                        }
                    }
                } else {

                    // Large case: a per-term filter is ANDed with a copy of the hit bits, leaving
                    // the original bitset untouched for the next term.
                    QueryWrapperFilter qwFilter = new QueryWrapperFilter(new TermQuery(new Term(facetFieldName, currTerm.utf8ToString())));
                    List<AtomicReaderContext> readerContextList = reader.leaves();
                    for (Iterator<AtomicReaderContext> leavesIterator = readerContextList.iterator(); leavesIterator.hasNext();) {
                        AtomicReaderContext arc = leavesIterator.next();
                        Bits bits = new Bits.MatchAllBits(arc.reader().maxDoc());
                        DocIdSetIterator docIdSetIterator = qwFilter.getDocIdSet(arc, bits).iterator();
                        if (docIdSetIterator != null) {
                            Long searchTermCardinality = searchTermBits.cardinality();
                            OpenBitSetDISI copyOfSearchTermBits = new OpenBitSetDISI(searchTermCardinality.intValue());
                            // The or copies every hit into the fresh set, and inPlaceAnd then
                            // keeps only the documents this term also holds.
                            copyOfSearchTermBits.or(searchTermBits);
                            copyOfSearchTermBits.inPlaceAnd(docIdSetIterator);

                            termCount += copyOfSearchTermBits.cardinality();
                            // The copy is narrowed again to Windows hosts. This is safe because
                            // termCount was already taken from it above.
                            if(handleSeverity && windowsHostBitSet != null && sevInt <= 4) {
                                copyOfSearchTermBits.and(windowsHostBitSet);
                                windowsSeverityCount += copyOfSearchTermBits.cardinality();
                            } else if (tempmultimap != null) {
                                int docNo = -1;
                                while ((docNo = copyOfSearchTermBits.nextSetBit(++docNo)) >= 0) {
                                    tempmultimap.put(docNo, termId);
                                }
                            }
                        }
                    }
                }

                // Each term's count adds to searchTotal, so a document matching several tokens
                // adds once per token. fixTokenizedTerm later corrects totalResults for such
                // documents.
                if (termCount > 0) {
                    searchTotal += termCount;
                    // Severity splits into two labels: the Windows count and the remainder.
                    // Example: term "3" with 10 hits, 4 of them Windows, adds 4 under the Windows
                    // label and 6 under the syslog label. Zero counts are then dropped by add.
                    if(handleSeverity && windowsHostBitSet != null && sevInt > -1) {
                        int sysSevCount = termCount - windowsSeverityCount;
                        if(stackedField1Value != null) {
                            resultObj.add(stackedField1Value, SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                            resultObj.add(stackedField1Value, SearchData.getSysSeverityStr(sevInt), sysSevCount);
                        } else {
                            resultObj.add(SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                            resultObj.add(SearchData.getSysSeverityStr(sevInt), sysSevCount);
                        }
                    } else {
                        if(stackedField1Value != null) {
                            resultObj.add(stackedField1Value, currTerm.utf8ToString(), termCount);
                        } else {
                            resultObj.add(currTerm.utf8ToString(), termCount);
                        }
                         // Document-to-term pairs are kept only for terms that may enter the
                         // lists, which limits the map's size.
                         if(tempmultimap != null && resultObj.isAddable(termCount)) {
                            multimap.putAll(tempmultimap);
                        }
                    }
                }
            }
            if (multimap != null) {
                // Runs after every term has been counted, because correcting a multi-token
                // document needs every term it matched.
                handleMultiTokenValues(reader, stackedField1Value, facetFieldName, multimap);
            }
            resultObj.setSearchTotal(searchTotal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        
    /**
     * Documents that matched several tokens of one field are grouped by their exact token-id set.
     * For each group, one document's stored value is re-tokenized, and fixTokenizedTerm moves the
     * group's count from the single tokens to the complete value.
     */
    private void handleMultiTokenValues(IndexReader reader, String stackedField1Value, String fieldName, TreeMultimap<Integer, Integer> multimap) {
        long startTime = System.currentTimeMillis();
        // Added to the document ids before loading stored fields; the ids in multimap are
        // positions within reader.
        int baseDoc = reader.getContext().docBaseInParent;
        HashMultimap<TreeSet<Integer>, Integer> inversedMap = getMultimapByInversingMap(multimap);
        // Clears the caller's map, which is no longer needed once it has been inverted.
        multimap.clear();
        multimap = null;
        Iterator<TreeSet<Integer>> inverseItr = inversedMap.keySet().iterator();

        while(inverseItr.hasNext()) {
            TreeSet<Integer> multiVals = inverseItr.next();
            Set<Integer> docIds = inversedMap.get(multiVals);
            // Every document in the group counts towards the complete value, but only the first
            // document's stored value is read and stands for the group.
            int newCompleteTermCount = docIds.size();
            if(docIds.isEmpty()) {
                continue;
            }
            try {
                int docId = docIds.iterator().next();
                Document doc = reader.document(baseDoc + docId);
                String newCompleteTerm = doc.get(fieldName);
                if(newCompleteTerm != null) {
                    // The indexing analyzer re-splits the stored value, so the tokens match the
                    // indexed terms counted earlier.
                    TokenStream ts = LogIndexingAPI.getInstance().getAnalyzer().tokenStream(fieldName, new StringReader(newCompleteTerm));
                    resultObj.fixTokenizedTerm(stackedField1Value, newCompleteTerm, ts, newCompleteTermCount);
                }
                // Handled entries are dropped from the map as the loop goes. Entries that fail
                // stay until the clear below.
                inverseItr.remove();
            } catch(Exception ee) {
                ee.printStackTrace();
            }
        }
        inversedMap.clear();
        inversedMap = null;
        LOGGER.log(Level.FINER, "Time taken for complete MultiTokenValues Handling (incl inversemap construction) for the subreader is {0} && for numDocs = {1}", new Object[]{(System.currentTimeMillis() - startTime), reader.numDocs()});
    }
    
    /**
     * Inverts doc→termIds into termIdSet→docs and keeps only documents holding more than one term
     * id. Example: doc 4→{1,3}, doc 9→{1,3} and doc 7→{2} give {1,3}→{4,9}, and doc 7 is dropped.
     */
    private HashMultimap<TreeSet<Integer>, Integer> getMultimapByInversingMap(TreeMultimap<Integer, Integer> multimap) {
        long startTime = System.currentTimeMillis();
        Iterator<Integer> itr = multimap.keySet().iterator();
        HashMultimap<TreeSet<Integer>, Integer> inversedMap = HashMultimap.create();
        while (itr.hasNext()) {
            int docId = itr.next();
            Set<Integer> vals = multimap.get(docId);
            if (vals.size() > 1) {
                // A new TreeSet copy serves as a hash key, so documents with equal id sets land
                // under one key.
                inversedMap.put(new TreeSet<Integer>(vals), docId);
            }
        }
        LOGGER.log(Level.FINER, "Time taken for InverseMap Construction for subreader = {0} & inverseMap.size() = ", new Object[]{(System.currentTimeMillis() - startTime), inversedMap.size()});
        return inversedMap;
    }
    

     /**
      * Used when every document is a hit: counts come straight from docFreq, with no intersection.
      * Returns "termCount#docFreqSum". When updateResultObj is false it only sums and does not
      * touch resultObj.
      */
     private String findAdvFacetingTermsInIndex(IndexReader reader, String facetFieldName,
            String stackedField1Value, boolean updateResultObj) {
        TermsEnum te = null;
        int totalTerms = 0, termCount = 0;
        
            try {
                Terms allTerms = MultiFields.getTerms(reader, facetFieldName);
                if (allTerms != null) {
                    boolean handleSeverity = "severity".equalsIgnoreCase(facetFieldName);
                    OpenBitSetDISI windowsBitSet = null;
                    TreeMultimap<Integer, Integer> multimap = null;
                    if(handleSeverity) {
                        QueryWrapperFilter qwFilter = new QueryWrapperFilter(new TermQuery(new Term("HOSTTYPE", "windows")));
                        Bits bits = new Bits.MatchAllBits(reader.maxDoc());
                        DocIdSetIterator disItr = qwFilter.getDocIdSet((AtomicReaderContext)reader.getContext(), bits).iterator();
                        if(disItr != null) {
                            windowsBitSet = new OpenBitSetDISI(disItr, reader.maxDoc());
                        }
                    } else if(!SINGLE_TOKEN_FIELDS.contains(facetFieldName.toLowerCase())) {
                        multimap = TreeMultimap.create();
                    }
                    te = allTerms.iterator(null);
                    BytesRef currTerm = null;
                    int termId = 0;
                    while ((currTerm = te.next()) != null) {
                        String str = currTerm.utf8ToString();
                        totalTerms++;
                        // Sums docFreq over all terms, so a multi-token document is counted once
                        // for each of its terms.
                        termCount += te.docFreq();
                        if (te.docFreq() != 0) {
                            if(!updateResultObj) continue;
                            int sevInt = -1;
                            if(handleSeverity) {
                                try {
                                    sevInt = Integer.parseInt(str);
                                    LOGGER.log(Level.FINER, "findAdvFacetingTermsIndex... sevInt = {0}", sevInt);
                                } catch(NumberFormatException nex) {
                                    LOGGER.log(Level.FINER, "NumberFormatException for Severity value -> {0} & Exception -> {1}",new Object[]{str,nex.getMessage()});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Numeric severities are split by host type. A non-numeric severity
                            // falls to the else branch and is added under its raw text.
                            if(handleSeverity && sevInt > -1) {
                                int sysSevCount = te.docFreq();
                                int windowsSeverityCount = 0;
                                if(sevInt > -1 && sevInt <=4) {
                                    // Only severities up to 4 can carry the Windows label. Their
                                    // postings are ANDed with the Windows bitset, and the rest
                                    // stay under the syslog label.
                                    DocIdSetIterator disItr = te.docs(null, null);
                                    OpenBitSetDISI sevTermBitSet = null;
                                    if(disItr != null) {
                                        sevTermBitSet = new OpenBitSetDISI(disItr, reader.maxDoc());
                                        if(windowsBitSet != null) {
                                            sevTermBitSet.and(windowsBitSet);
                                            windowsSeverityCount = (int) sevTermBitSet.cardinality();
                                        }
                                    }
                                    sysSevCount -= windowsSeverityCount;
                                }
                                if(stackedField1Value != null) {
                                    resultObj.add(stackedField1Value, SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                                    resultObj.add(stackedField1Value, SearchData.getSysSeverityStr(sevInt), sysSevCount);
                                } else {
                                    resultObj.add(SearchData.getWinSeverityStr(sevInt), windowsSeverityCount);
                                    resultObj.add(SearchData.getSysSeverityStr(sevInt), sysSevCount);
                                }
                            } else {
                                int termFreq = te.docFreq();
                                // Document-to-term pairs are recorded only for terms that may
                                // enter the lists, and only for those terms does termId advance.
                                if (multimap != null && resultObj.isAddable(termFreq)) {
                                    termId++;
                                    DocsEnum td = te.docs(null, null);
                                    int matchedDocId = 0;
                                    while ((matchedDocId = td.nextDoc()) != Integer.MAX_VALUE && matchedDocId > -1) {
                                        multimap.put(matchedDocId, termId);
                                    }
                                }
                                // With a null first-field value the key is the term alone;
                                // otherwise it is prefixed for the stacked lists.
                                resultObj.add(stackedField1Value, str, termFreq);
                            }
                        }
                    }
                    if (multimap != null) {
                        handleMultiTokenValues(reader, stackedField1Value, facetFieldName, multimap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return totalTerms + "#" + termCount;
    }
     
    /**
     * To get the {@link FacetHitsResultStorer} for this search
     * @return getFacetResultObj
     */
     public FacetHitsResultStorer getFacetResultObj() {
        // Returns the shared accumulator itself, which is meant to be read after doSearch
        // completes.
        return resultObj;
    }
    
    /**
     * Class to get facet storer values
     */
    public static final class FacetHitsResultStorer {
        //for faceting record
        private LinkedHashMap<String, List> facetVsKeysMap = null;
        /**
         * Stacked mode only: maps each first-field value to its own counts list, in parallel with
         * facetVsKeysMap.
         */
        private LinkedHashMap<String, List> facetVsCountsMap = null;
        /**
         * The top list in use: keys parallel to counts, ascending, with the smallest evicted
         * first. In stacked mode it points at the current bucket's list.
         */
        private List<String> keys = null;
        /**
         * Parallel to keys and ascending, except in time-series mode, where order follows
         * sortingTimeList.
         */
        private List<Integer> counts = null;
        /**
         * Running total from setSearchTotal plus the corrections made by fixTokenizedTerm.
         */
        private int totalResults = 0;
        private boolean stacked = false;
        /**
         * Maximum entries kept per list; set by doSearch for each call.
         */
        private int facetListSize = 48;
        /**
         * Entries returned by the getters, taken from the large end of the top list or the small
         * end of the least list.
         */
        private int requiredResultSize = 10;
        
        //to be used while sorting time series values
        private List<Long> sortingTimeList = null;

        /**
         * The first digit run of a time-series key is parsed as a Long and serves as its sort
         * value.
         */
        private Pattern numberPattern = Pattern.compile("(\\d+)");

        private String timePattern = null;
        private String timeFieldName = null;

        private boolean completeGraph = true;

        /**
         * Values evicted from the least list, up to 20000 of them. A later add of such a value is
         * ignored, because its count can only grow.
         */
        private HashSet removedTokensForLeast = null;
        
        /**
         * Created only by FacetingImpl.init; the lists exist from the start, while the stacked and
         * least structures are added by setters.
         */
        private FacetHitsResultStorer() {
            initStorageLists();
        }
        
        private void setRequiredResultSize(int count) {
            this.requiredResultSize = count;
        }

        private void setTimeFieldName(String timeFieldName) {
            this.timeFieldName = timeFieldName;
        }

        public String getTimeFieldName() {
            return timeFieldName;
        }

        public String getTimePattern() {
            return timePattern;
        }

        public void setTimePattern(String timePattern) {
            this.timePattern = timePattern;
        }
        private boolean timeSeries = false;

        /**
         * Time-series mode keeps sortingTimeList parallel to keys and sorts by time value instead
         * of by count.
         */
        private void isTimeSeries(boolean timeSeries) {
            this.timeSeries = timeSeries;
            if(timeSeries) {
                sortingTimeList = new ArrayList<Long>();
            }
        }

        /**
         * Stacked mode allocates the per-first-value maps. The plain keys/counts are then replaced
         * per bucket by initStackedFacetStorage.
         */
        private void isStacked(boolean stacked) {
            this.stacked = stacked;
            if(this.stacked) {
                facetVsKeysMap = new LinkedHashMap<String, List>();
                facetVsCountsMap = new LinkedHashMap<String, List>();
            }
        }
        
        private ResultType requiredResultType = ResultType.NUTRAL;
        private List<String> leastKeys = null;
        private List<Integer> leastCounts = null;

        /**
         * Least lists are created once, on the first LEAST or TOP_AND_LEAST request, and are
         * otherwise null.
         */
        private void setRequiredResultType(ResultType type) {
            requiredResultType = type;
            if(leastCounts == null && (type == ResultType.TOP_AND_LEAST || type == ResultType.LEAST)) {
                leastKeys = new ArrayList<String>();
                leastCounts = new ArrayList<Integer>();
            }
        }

        private void setFacetListSize(int listSize) {
            this.facetListSize = listSize;
        }

        /**
         * Fresh lists replace the current ones, and the set of evicted least values is reset with
         * them.
         */
        private void initStorageLists() {
            keys = new ArrayList<String>();
            counts = new ArrayList<Integer>();
            removedTokensForLeast =new HashSet();
        }

        /**
         * Points keys/counts at the lists for facet1Val, creating and registering them on first
         * use. A revisited bucket resumes its earlier lists.
         */
        private void initStackedFacetStorage(String facet1Val) {
            if(facetVsKeysMap.get(facet1Val) == null) {
                initStorageLists();
                facetVsKeysMap.put(facet1Val, keys);
                facetVsCountsMap.put(facet1Val, counts);
            } else {
                keys = facetVsKeysMap.get(facet1Val);
                counts = facetVsCountsMap.get(facet1Val);
            }
        }

        /**
         * Returns the kept-list cap, facetListSize, rather than requiredResultSize.
         */
        public int getResultStorerSize() {
            return facetListSize;
        }
        
        /**
         * For each token of the complete term, the token's count is lowered by completeTermCount
         * in the least list and/or the top list. The token is re-inserted at its sorted place if
         * its count is still positive, and totalResults is adjusted to match, once per token even
         * when both lists hold it. The complete term is then added.
         */
        private void fixTokenizedTerm(String field1Val, String completeTerm, TokenStream tokenStream, int completeTermCount) {
            //cases to handle...
            //1) validate the token at a given pos in least and replace its count accordingly
            //2) validate the token at a given pos in the top lists and replace its count
            //3) finally add the complete term
            String existingTokenPrefix = "";
            if(field1Val != null) {
                // Same separator as add(String, String, int), so the prefixed tokens match the
                // stacked keys.
                existingTokenPrefix = field1Val + "|#@|";
            }
            boolean leastOnly = requiredResultType == ResultType.LEAST;
            boolean leastHandling = (leastOnly || requiredResultType == ResultType.TOP_AND_LEAST);

            CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
            try {
                // TokenStream requires reset before the first incrementToken.
                tokenStream.reset();
                while (tokenStream.incrementToken()) {
                    String str = existingTokenPrefix +  charTermAttribute.toString();
                    // A token held by both lists lowers the total once.
                    boolean totalAdjusted = false;
                    if(leastHandling) {
                        // Case-insensitive lookup; -1 means the token is not in the least list and
                        // nothing changes there.
                        int insertPosition = getIndexPos(leastKeys, str);
                        if(insertPosition >= 0) {
                            int prevCount = leastCounts.remove(insertPosition);
                            leastKeys.remove(insertPosition);
                            int newCount = prevCount - completeTermCount;
                            // Example: token count 5, complete term 3 leaves the token at 2, so
                            // the total goes down 5 and back up 2.
                            totalResults -= prevCount;
                            totalAdjusted = true;
                            if(newCount > 0) {
                                totalResults += newCount;
                                // Re-inserted at its sorted place, so the least list stays
                                // ascending by count.
                                insertPosition = Collections.binarySearch(leastCounts, newCount);
                                insertPosition = (insertPosition < 0) ? (insertPosition * -1 - 1) : insertPosition;
                                leastKeys.add(insertPosition, str);
                                leastCounts.add(insertPosition,newCount);
                }}}
                    if(!leastOnly) {
                        int insertPosition = getIndexPos(keys, str);
                        if(insertPosition >= 0) {
                            int prevCount = counts.remove(insertPosition);
                            keys.remove(insertPosition);
                            int newCount = prevCount - completeTermCount;
                            if(!totalAdjusted) {
                                totalResults -= prevCount;
                            }
                            // At zero or below the token stays removed. Its whole previous count
                            // has already come off the total.
                            if(newCount <= 0) {
                                continue;
                }
                            if(!totalAdjusted) {
                                totalResults += newCount;
                            }
                            insertPosition = Collections.binarySearch(counts, newCount);
                            insertPosition = (insertPosition < 0) ? (insertPosition * -1 - 1) : insertPosition;
                            keys.add(insertPosition, str);
                            counts.add(insertPosition, newCount);
                }}
                }
            } catch(Exception ee) {
                ee.printStackTrace();
            } finally {
                if(tokenStream != null) {
                    try {
                        tokenStream.close();
                    } catch (IOException ex) {
                        Logger.getLogger(FacetingImpl.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            // The complete value goes through add, which merges it with an existing entry and
            // evicts as needed. Example: tokens "a"=5 and "b"=5 with 3 complete matches of "a b"
            // end as a=2, b=2 and "a b"=3, total 7.
            add(existingTokenPrefix + completeTerm, completeTermCount);
            totalResults += completeTermCount;
        }

        /**
         * The least list takes the value unless it was evicted before, and drops its largest entry
         * when over the cap. The top list always takes it and drops its smallest.
         */
        private synchronized void addForTopAndLeast(String fieldVal, int hits) {
            if(!removedTokensForLeast.contains(fieldVal)) {
            addFacetTokenAndCountIntoLists(fieldVal, hits, leastKeys, leastCounts);
            if(leastKeys.size() > facetListSize) {
                //remove last
                int endIndex = leastKeys.size() - 1;
                String removedValue = leastKeys.remove(endIndex);
                leastCounts.remove(endIndex);
                    if(removedTokensForLeast.size() < 20000) {
                removedTokensForLeast.add(removedValue);
            }
            }
            }
            addFacetTokenAndCountIntoLists(fieldVal, hits, keys, counts);
            if(keys.size() > facetListSize) {
                //remove first
                keys.remove(0);
                counts.remove(0);
                if(timeSeries) {
                    sortingTimeList.remove(0);
                }
            }
        }    

        /**
         * Stacked key form "first|#@|second"; a null first value stores the second alone.
         */
        private synchronized void add(String field1Val, String field2Val, int hits) {
            String combinedField = field2Val;
            if(field1Val != null) {
                combinedField = field1Val + "|#@|" + field2Val;
            }
            add(combinedField, hits);
        }
        
        /**
         * Non-positive counts are ignored. TOP and NUTRAL fill only the top lists.
         */
        private synchronized void add(String fieldVal, int hits) {
            if(hits <= 0) return;
            if(requiredResultType == ResultType.TOP_AND_LEAST) {
                addForTopAndLeast(fieldVal, hits);
                return;
            }
            if(requiredResultType == ResultType.LEAST) {
                // A value evicted earlier from the least list cannot come back, since its merged
                // count would be at least as large.
                if(removedTokensForLeast.contains(fieldVal)) {
                    return;
                }
                addFacetTokenAndCountIntoLists(fieldVal, hits, leastKeys, leastCounts);
            if(leastKeys.size() > facetListSize) {
                //remove last
                int endIndex = leastKeys.size() - 1;
                String removedValue = leastKeys.remove(endIndex);
                leastCounts.remove(endIndex);
                    if(removedTokensForLeast.size() < 20000) {
                removedTokensForLeast.add(removedValue);
            }
                    if(timeSeries) {
                    sortingTimeList.remove(endIndex);
                }
            }
            } else {
                addFacetTokenAndCountIntoLists(fieldVal, hits, keys, counts);
                if(keys.size() > facetListSize) {
                //remove first
                keys.remove(0);
                counts.remove(0);
                if(timeSeries) {
                    sortingTimeList.remove(0);
                }
            }
            }
        }

        /**
         * Linear, case-insensitive search, so "Error" and "error" share one entry under the
         * spelling stored first.
         */
        private int getIndexPos(List<String> keyList, String value) {
            value = value.toLowerCase();
            int pos = -1;
            for(int i=0; i<keyList.size(); i++) {
                String lowerCaseVal = keyList.get(i).toLowerCase();
                if(lowerCaseVal.equals(value)) {
                    pos = i;
                    break;
                }
            }
            return pos;
        }

        /**
         * add the entries as sorted order. For time series, the values will be sorted by time and for other it will be sorted by their values
         **/
        private void addFacetTokenAndCountIntoLists(String fieldVal, int hits, List<String> keyList, List<Integer> countList) {
            // An existing entry is removed and its count merged into hits before reinsertion, so
            // each value appears at most once per list.
            int insertPosition = getIndexPos(keyList, fieldVal);
            if(insertPosition >= 0) {
                int prevCount = countList.remove(insertPosition);
                keyList.remove(insertPosition);
                hits += prevCount;
                if(timeSeries) {
                    sortingTimeList.remove(insertPosition);
                }
                insertPosition = -1;
            }
            // fetch time value
            Object sortingVal = null;
            if(insertPosition < 0 || !timeSeries) {
                List sortingKeyList = countList;
                if(timeSeries) {
                    sortingKeyList = sortingTimeList;
                    Matcher timeMatcher = numberPattern.matcher(fieldVal);
                    if(timeMatcher.find()) {
                        sortingVal = Long.parseLong(timeMatcher.group(1));
                    }
                } else {
                    sortingVal = hits;
                }
                //Get index position for the new value to add
                insertPosition = Collections.binarySearch(sortingKeyList, sortingVal);
                insertPosition = (insertPosition < 0) ? (insertPosition * -1 - 1) : insertPosition;
            
                //skip the add process if the list has reached its limit and the value falls outside it
                if(keyList.size() == facetListSize && ((requiredResultType == ResultType.LEAST && insertPosition > keyList.size())
                     || (requiredResultType == ResultType.TOP && insertPosition <= 0))) {
                    return;
                }
            }
            //add at the calculated position
            countList.add(insertPosition, hits);
            keyList.add(insertPosition, fieldVal);
            // Time-series entries keep their time key at the same index as keys and counts.
            if(timeSeries && sortingVal != null) {
                sortingTimeList.add(insertPosition, (Long)sortingVal);
            }
            LOGGER.log(Level.FINER, "keys --> {0} && counts --> {1} && sortingTimeList --> {2}", new Object[]{keys, counts, sortingTimeList});
        }

        //to decide whether a result is eligible to be added in the list
        private boolean isAddable(int termFreq) {
            // Position tests run only while the top list holds more than facetListSize entries;
            // otherwise every count is accepted. For the least list, a count is accepted if it
            // would land inside the cap; for the top list, if it would land above the smallest
            // entry.
            if(!timeSeries && counts.size() > facetListSize) {
                boolean status = false;
                if(requiredResultType == ResultType.LEAST || requiredResultType == ResultType.TOP_AND_LEAST) {
                    int insertPos = Collections.binarySearch(leastCounts, termFreq);
                    insertPos = (insertPos < 0) ? (insertPos * -1 - 1) : insertPos;
                    status = insertPos < facetListSize;
                    if(requiredResultType == ResultType.LEAST) {
                        return status;
                    }
                }
                if(!status) {
                    int insertPos = Collections.binarySearch(counts, termFreq);
                    insertPos = (insertPos < 0) ? (insertPos * -1 - 1) : insertPos;
                    status = insertPos > 0;
                }
                return status;
            }
            return true;
        }

        /**
         * To get the faceting result 
         *
         * @return the keys of records
         */
        public List getStorerKeyList() {
            return getStorerKeyList(keys);
        }
        
        /**
         * To get the faceting result 
         *
         * @return the counts of records
         */
        public List getStorerHitsCountList() {
            // Reading counts also clears the evicted-value memory as a side effect, through
            // getStorerHitsCountList.
            return getStorerHitsCountList(counts);
        }

        //to handle result type
        public List getStorerLeastKeyList() {
            return getStorerKeyList(leastKeys);
        }

        public List getStorerLeastHitsCountList() {
            return getStorerHitsCountList(leastCounts);
        }

        /**
         * Lists are ascending, so the top list returns its last requiredResultSize entries and
         * the least list its first, also when both are kept. Example: 48 stored entries with
         * requiredResultSize 10 give indices 38 to 47 for TOP. The returned subList is a view of
         * the stored list.
         */
        private List getStorerKeyList(List<String> keyList) {
            if(stacked) {
                LOGGER.log(Level.SEVERE, "Use getStackedResult() method to get LinkedHashMap<String,List> for stacked Faceting");
                // Stacked results live in the per-first-value maps, so the flat getters return an
                // empty list.
                return new ArrayList();
            }
            if(keyList.size() > requiredResultSize) {
            int startLimit = 0;
                int endLimit = Math.min(keyList.size(), requiredResultSize);
                if(keyList != leastKeys) {
                    startLimit = Math.max(0, keyList.size() - requiredResultSize);
                    endLimit = keyList.size();
            }
                return keyList.subList(startLimit, endLimit);
            } else {
                return keyList;
            }
        }

        private List getStorerHitsCountList(List<Integer> countList) {
            // Clears the evicted-least memory on every read, so adds made afterwards can re-admit
            // values evicted earlier.
            removedTokensForLeast.clear();
            if(stacked) {
                LOGGER.log(Level.SEVERE, "Use getStackedResult() method to get LinkedHashMap<String,List> for stacked Faceting");
                return new ArrayList();
            }
            if(countList.size() > requiredResultSize) {
            int startLimit = 0;
                int endLimit = Math.min(countList.size(), requiredResultSize);
                if(countList != leastCounts) {
                    startLimit = Math.max(0, countList.size() - requiredResultSize);
                    endLimit = countList.size();
            }
                return countList.subList(startLimit, endLimit);
            } else {
                return countList;
            }
        }

        public int getResultsCount() {
            // At most requiredResultSize, because it counts the trimmed view.
            return getStorerKeyList().size();
        }

        /**
         * For each first-field value, returns alternating value and count pairs taken from the
         * tail of that value's lists, which are ascending by count: the top requiredResultSize
         * pairs, for example [v1, 3, v2, 7].
         */
        public LinkedHashMap<String, List> getStackedResult() {
            LinkedHashMap<String, List> result = new LinkedHashMap();
            Iterator<Map.Entry<String, List>> itr = facetVsCountsMap.entrySet().iterator();
            while(itr.hasNext()) {
                Map.Entry<String, List> entry = itr.next();
                String xVal = entry.getKey();
                List fieldValueVsHits = new ArrayList();
                List countValues = entry.getValue();
                List fieldValueList= facetVsKeysMap.get(xVal);
                int end = Math.min(requiredResultSize, countValues.size());
                // Example: 15 stored entries with requiredResultSize 10 give i from 5 to 14, the
                // ten largest counts in ascending order.
                for(int i = countValues.size() - end; i < countValues.size(); i++) {
                    fieldValueVsHits.add(fieldValueList.get(i));
                    fieldValueVsHits.add(countValues.get(i));
                }
                result.put(xVal, fieldValueVsHits);
            }
            return result;
        }

        /**
         * Accumulates rather than assigns; each segment, bucket or term pass adds its own share.
         */
        private synchronized void setSearchTotal(int totalResults) {
            this.totalResults += totalResults;
        }

        public int getSearchTotal() {
            return totalResults;
        }

        private void setCompleteGraph(boolean isComplete) {
            this.completeGraph = isComplete;
        }

        public boolean isCompleteGraph() {
            return completeGraph;
        }

    }
    
    /**
     * Per-value counter used only by the stored-field path of doAdvTermFaceting, which sorts these
     * before adding them.
     */
    private class SimpleResultMap {

        private String fieldValue = null;
        private int count = 0;

        SimpleResultMap(String fieldValue) {
            this.fieldValue = fieldValue;
        }

        void incrementHits() {
            count++;
        }

        int getCount() {
            return count;
        }
        
        String getFieldValue() {
            return fieldValue;
        }
    }
}
