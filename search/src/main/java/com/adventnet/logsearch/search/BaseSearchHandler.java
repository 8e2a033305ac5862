/*
 * Runs a paged search across a list of index directories and gathers hits, match counts and paging
 * bounds into one CombinedResult held by the handler. getCorrelSearchResults picks the
 * directories: either every entry of the hot folder, or those that SearchData maps to the
 * criteria's time range. It then seeds the result's counts and bounds from the criteria and calls
 * doSearch. doSearch walks the directories one at a time in the order the criteria asks for,
 * calling doSearchOnGivenIndex until a page is full, after which findCountForRemainingDirs counts
 * or estimates the matches in the directories not searched. The result, the collected directory
 * list, the first-directory flag and the stored query live on the instance, so they carry over if
 * the same handler runs another search.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;

public class BaseSearchHandler {
    /**
     * Holds every hit, count and paging bound of the search; getCorrelSearchResults returns this
     * same object on every path, including its early returns.
     */
    protected CombinedResult combResult = null;
    
    public BaseSearchHandler(){
        combResult = new CombinedResult();
    }
    
    private static final Logger  LOGGER = Logger.getLogger(BaseSearchHandler.class.getName());
    
    /**
     * Set from type 1 when the handler is built; getCorrelSearchResults replaces it with type 2
     * before searching, and the count calls in this class pass it on.
     */
    private String indexType = LogIndexingAPI.getInstance().getIndexTypeOf(1);
    
    protected void setInitialDetailsToResult(CombinedCriteria combinedCrit) {
        // The previous page's directory bounds are copied first so a page that finds nothing keeps
        // them; doSearch and doSearchOnGivenIndex overwrite them as directories yield hits.
        combResult.setPrevStartIndexId(combinedCrit.getPrevStartIndexId());
        combResult.setPrevEndIndexId(combinedCrit.getPrevEndIndexId());
        
        // A forward search that is not exact and still has folders to count (a pointer of 0 or
        // more) starts from the partial exact count. In every other case it starts from the larger
        // of the two counts.
        if (combinedCrit.isForwardSearch() && combinedCrit.getRequiredCountType() != LuceneConstants.SearchCount.EXACT && combinedCrit.getBasicPartialCountIndexPtr() >= 0) {
            combResult.setBasicSearchCount(combinedCrit.getBasicPartialExactCount());
        }
        else {
            LOGGER.log(Level.FINER, "At Init, setting BasicSearchCount as {0}", combinedCrit.getBasicSearchCount());
            combResult.setBasicSearchCount(Math.max(combinedCrit.getBasicSearchCount(), combinedCrit.getBasicPartialExactCount()));
        }
        
        // The partial count and its directory pointer are carried over unchanged, as the base that
        // doSearchOnGivenIndex and findCountForRemainingDirs advance.
        combResult.setPartialBasicExactCount(combinedCrit.getBasicPartialExactCount());
        combResult.setPrevBasicIndexPtrForCount(combinedCrit.getBasicPartialCountIndexPtr());
    }
    
    /**
     * Collects every directory list this handler is given; findCountForRemainingDirs uses its size
     * as the total number of directories when scaling the approximate count.
     */
    protected List<String> basicIndexDirList = new ArrayList<>();
    /**
     * Cleared by the first directory that yields hits, so only that directory fixes the page's
     * first bound; once cleared it stays false for the rest of this handler's life.
     */
    private boolean firstBasicIndexDir = true;
    
    /**
     * A null criteria, or an empty list or a failure before the list is built, returns the result
     * without searching.
     */
    public CombinedResult getCorrelSearchResults(CombinedCriteria combinedCrit) {
      if (combinedCrit == null) {
         return combResult;
      }
      
      List<String> indexDirList = null;
      try {
         if(combinedCrit.isFindRecentResults()) {
            // Recent mode takes every hot-folder entry in name order, since TreeMap.values follows
            // key order.
            TreeMap<String, String> fileListMap = getIndexDirsInHot(LogIndexingAPI.getInstance().getIndexTypeOf(2));
            indexDirList = new ArrayList<>(fileListMap.values());
            if (indexDirList.isEmpty()) {
                return combResult;
            }
            // The part after the first underscore of the last and first names is read as seconds;
            // e.g. idx_5000 and idx_2000 give a range from 2,000,000 ms to the end of the day
            // holding 5,000,000 ms.
            long newestIndexTime = Long.parseLong(fileListMap.lastKey().split("_")[1]);
            long oldestIndexTime = Long.parseLong(fileListMap.firstKey().split("_")[1]);
            LOGGER.log(Level.FINER,"For getting most recent correlation  results, newestIndexTime is {0} and oldestIndexTime is {1} ", new Object[]{newestIndexTime, oldestIndexTime});
            combinedCrit.setTimeRangeInMillis(new long[]{oldestIndexTime * 1000, getEndOfTheDay(newestIndexTime * 1000)});
         }
         else {
            // Time-range mode turns the criteria's millisecond bounds into seconds for
            // SearchData.getIndexDir.
            String[] dirs = SearchData.getIndexDir(combinedCrit.getStartTimeInMillis()/1000, combinedCrit.getEndTimeInMillis()/1000, LogIndexingAPI.getInstance().getIndexTypeOf(2));
            indexDirList = Arrays.asList(dirs);
         }
         // Reached only when the list was built without error; the list is appended to, so a
         // second call on the same handler adds to it.
         basicIndexDirList.addAll(indexDirList);
      }
      catch (Exception ee) {
            ee.printStackTrace();
      }
      
      if (indexDirList == null || indexDirList.isEmpty()) {
         return combResult;
      }
      
      // From here on getIndexType returns type 2, for the per-directory searches and for the
      // counts.
      setIndexType(LogIndexingAPI.getInstance().getIndexTypeOf(2));
      LOGGER.log(Level.FINER,"In CorrelSearchResults, indexDirs to be searched -> {0} ", indexDirList);
      setInitialDetailsToResult(combinedCrit);
      long searchStart=System.currentTimeMillis();
      doSearch(combinedCrit, indexDirList);
      LOGGER.log(Level.INFO, "Time taken for search : {0}", System.currentTimeMillis() - searchStart);
      combResult.setSearchingTime(System.currentTimeMillis()-searchStart);
      return combResult;
   }
      
    protected void doSearch(CombinedCriteria combinedCrit, List<String> indexDirList) {
        String flagId = combinedCrit.getFlagId();
        if (flagId != null) {
            // The "_Table" flag lets the search be ended from outside: each directory walk checks
            // isAlive after every directory and stops once the flag is gone.
            SearchSessionChecker.getInstance().addFlag(flagId + "_Table");
        }
        
        // Directory index where the previous page stopped; a value outside the list is ignored and
        // the walk starts at its default end.
        int dirIndex = combinedCrit.getPrevIndexId();
        LOGGER.log(Level.FINER,"IndexDir Id for search Start -> {0} & isFWDSearch = {1}", new Object[]{dirIndex, combinedCrit.isForwardSearch()});
        // The walk runs from the last directory to the first when exactly one of forward search
        // and ascending doc-id order holds, e.g. forward with descending doc ids, or backward with
        // ascending ones; otherwise it runs from first to last.
        if (combinedCrit.isForwardSearch() && !combinedCrit.isSearchOnDocIdASC() || !combinedCrit.isForwardSearch() && combinedCrit.isSearchOnDocIdASC()) {
            int startIndex = indexDirList.size()-1;
            if(dirIndex > -1 && dirIndex < indexDirList.size()) {
                startIndex = dirIndex;
            }
            File zipFileLock = null;
            for (int i = startIndex; i >= 0; i--) {
                String dirName = indexDirList.get(i);
                boolean isBatch = isBatchIndexDir(dirName);
                
                // A false from the subclass hook ends the method at once, so the group-by step and
                // the flag removal after the loops do not run.
                if(!proceedSearch(isBatch, combinedCrit, dirName)){
                    return;
                }
                
                // The directory searched next (i-1) is queued for extraction before this one is
                // searched, so unpacking overlaps the current search; its lock is waited on
                // further down.
                if (i > 0 && LogSearchAPI.isCompressedFile(indexDirList.get(i-1))) {
                    zipFileLock = IndexExtractor.getInstance().addFileToExtract(indexDirList.get(i-1));
                }
                
                doSearchOnGivenIndex(combinedCrit,dirName, isBatch, i);
                LOGGER.log(Level.FINER,"combinedCrit.isClearWarmIndexesAfterExport() -> {0}", combinedCrit.getClearWarmIndexSettings());
                // Once the page is full, the directories not yet searched are counted or
                // estimated, and i is kept as the end bound for the next page.
                if(combResult.getAvailResultCount() >= combinedCrit.getPageLength()){
                    findCountForRemainingDirs(indexDirList, i-1, combinedCrit);
                    combResult.setPrevEndIndexId(i);
                    // With FORCE, only the directory that filled the page has its warm copy
                    // cleared.
                    if(combinedCrit.getClearWarmIndexSettings() == CombinedCriteria.CLEAR_WARM_INDEX.FORCE)
                        clearWarmIndex(dirName);
                    break;
                }

                // With YES, each directory is cleared after its search unless it filled the page,
                // since the break above skips this step.
                if (combinedCrit.getClearWarmIndexSettings() == CombinedCriteria.CLEAR_WARM_INDEX.YES) {
                    clearWarmIndex(dirName);
                }
                
                if(flagId != null && !SearchSessionChecker.getInstance().isAlive(flagId + "_Table")){
                    break;
                }
                
                if (zipFileLock != null) {
                    // Waits in steps of at most two seconds until the extractor is done with the
                    // next directory; an interrupt is only logged and the loop checks again.
                    while (IndexExtractor.getInstance().isOngoing(zipFileLock.getAbsolutePath())) {
                        synchronized (zipFileLock) {
                            try {
                                LOGGER.log(Level.INFO,"Done search on {0}. Now Going to wait for extracting {1}", new Object[]{dirName, zipFileLock.getAbsolutePath()});
                                zipFileLock.wait(2000L);
                            } catch (InterruptedException ex) {
                                LOGGER.log(Level.INFO,"Interrupted by IndexExtractor for {0}", zipFileLock.getAbsolutePath());
                            }
                        }
                    }
                    zipFileLock = null;
                }
            }
        }else{
            // In this ascending walk there is no extraction, warm clearing or remaining count; a
            // full page records i as the start bound.
            int startIndex = 0;
            if(dirIndex > -1 && dirIndex < indexDirList.size())
            {
                startIndex = dirIndex;
            }
            
            for (int i = startIndex; i < indexDirList.size(); i++) {
                String dirName = indexDirList.get(i);
                boolean isBatch = isBatchIndexDir(dirName);
                
                if(!proceedSearch(isBatch, combinedCrit, dirName)){
                    return;
                }
                doSearchOnGivenIndex(combinedCrit, dirName, isBatch, i);
                if(combResult.getAvailResultCount() >= combinedCrit.getPageLength()){
                    combResult.setPrevStartIndexId(i);
                    break;
                }
                if(flagId != null && !SearchSessionChecker.getInstance().isAlive(flagId + "_Table")){
                    break;
                }
            }
        }
        
        // The group-by search runs only when hits were found; it searches the "basic" type over
        // the criteria's range and adds into the same result.
        if (combResult.getAvailResultCount() > 0 && combinedCrit.isGroupBy()) {
            long[] timeRange = combinedCrit.getTimeRangeInMillis();
            try {
                // 86400*1000*2 is 172,800,000, within int range, and it is added to a long before
                // the division to seconds.
                SearchData.doRelativeSearch(combinedCrit, Arrays.asList(SearchData.getIndexDir(timeRange[0]/1000, (timeRange[1]+86400*1000*2)/1000,"basic")), combResult); //end of the time range extended by two days
            } catch (LogSearchException ex) {
                Logger.getLogger(BaseSearchHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
            LOGGER.log(Level.INFO,"Second query's result fetched where secondQuery is {0}", combinedCrit.getGroupByQuery());
        }
        
        if(flagId != null){
            SearchSessionChecker.getInstance().removeFlag(flagId + "_Table");
        }
    }
    
    /**
     * Finds the warm copy of a directory under a cold or warm folder and deletes it; any other
     * parent is left alone. E.g. base/cold/idx_1.zip maps to base/warm/idx_1, and base/warm/idx_1
     * maps to itself.
     */
    private void clearWarmIndex(String dirName) {
        File completeIndexPath = new File(dirName);
        File indexParent = completeIndexPath.getParentFile();
        if("cold".equals(indexParent.getName()) || "warm".equals(indexParent.getName())){
            String indexName = completeIndexPath.getName(); //location of files while the operation done might be cold/warm
            String warmPath = indexParent.getParent()+File.separator+"warm";
            if("cold".equals(indexParent.getName())){
                indexName = indexName.substring(0, indexName.lastIndexOf(".")); //if the location of the file is cold, then removing the extension.
            }
            File deleteFile = new File(warmPath, indexName);
            // An index still open in a reader is kept rather than deleted under it.
            if(IndexReaderHandler.getInstance().isReaderInUse(deleteFile.getAbsolutePath())) {
                return;
            }
            LOGGER.log(Level.INFO,"Finally going to delete the index from warm is -> {0} && given dir -> {1}", new Object[]{deleteFile.getAbsolutePath(), dirName});
            LogIndexingAPI.getInstance().deleteFiles(deleteFile,true);
        }
    }
    
    /**
     * Tells whether the given index dir is a batch index. Returns false here; extending classes may override it.
     */
    protected boolean isBatchIndexDir(String dirName) {
        return false;
    }
    
    /**
     * Hook called before each directory; a false stops the whole search. Here it always returns
     * true.
     */
    protected boolean proceedSearch(boolean isBatchIndex, CombinedCriteria combinedCrit, String dirName){
        return true;
    }

    /**
     * The batch flag is dropped here; a subclass can override this to use it.
     */
    protected void doSearchOnGivenIndex(CombinedCriteria combinedCrit, String dirName, boolean isBatchIndex, int dirIndexInCombinedList) {
      doSearchOnGivenIndex(combinedCrit, dirName, dirIndexInCombinedList);
   }

   protected Query constructedQuery = null;
   protected Filter constructedFilter = null;
   /**
    * This method performs the searching on an specific index directory.
    * @param combinedCrit
    * @param indexDirName
    * @param dirIndexInCombinedList given index position in combinedCrit
    */
   protected void doSearchOnGivenIndex(CombinedCriteria combinedCrit, String indexDirName, int dirIndexInCombinedList){
      // Asks only for what the page still lacks; e.g. a page length of 50 with 30 hits held asks
      // for 20.
      int requiredResultCount = (combinedCrit.getPageLength() - combResult.getAvailResultCount());
      int[] basicPrevDocIdArr = combinedCrit.getPrevBasicDocIdArr();
      try {
         String searchQuery =  combinedCrit.getBasicSearchQueryStr();
         String resCrit=combinedCrit.getMainKeyQueryStr();
         if(resCrit!=null){
            String tmp = "("+resCrit+")";
            // The main key query, wrapped in brackets, goes before the basic query with a space;
            // e.g. main "a:1" and basic "b:2" give "(a:1) b:2", while a null or empty basic query
            // gives "(a:1)".
            searchQuery = (searchQuery!=null && searchQuery.length()>0) ? tmp + " " + searchQuery:tmp;//TODO -- Change the generation of query appropriately and remove this.
         }
         LOGGER.log(Level.FINER,"Final Basic searchQuery : {0}", searchQuery);
         SearchData sData = new SearchData();
         sData.setLuceneCriteria(combinedCrit.getLuceneCriteria());
         LuceneResult lResult = sData.getSearchResultsinList(searchQuery, combinedCrit.getDefaultSearchFields(), combinedCrit.getTimeRangeInMillis(), new String[]{indexDirName}, indexDirName, basicPrevDocIdArr, combinedCrit.getRequiredCountType(),combinedCrit.getViewFields(), combinedCrit.getResultFormat(), requiredResultCount, combinedCrit.isForwardSearch(), getIndexType());
         
         // Only the first directory's query and filter are kept; findCountForRemainingDirs reuses
         // them to count other directories without rebuilding the query.
         if (constructedQuery == null) {
            constructedQuery = sData.getConstructedQuery();
            constructedFilter = sData.getConstructedFilter();
         }
         
         if(combinedCrit.isGroupBy()){
            combResult.addGroupbyFieldDataList(lResult.getGroupbyFieldData());
         }
         combResult.addResultListToSearchList(lResult.getResultList(), combinedCrit.isForwardSearch());
         if(combinedCrit.isIndexDocIdsReq()){
            combResult.addResultIndexDocIdIntoList(dirIndexInCombinedList, lResult.getResultDocIdList(), combinedCrit.isForwardSearch());
         }
         
         int basicResultSize = lResult.getResultSize();
         /************** Updating combResult with lResult variables ***************/
         if(combinedCrit.isBasicCountReq() && dirIndexInCombinedList < combinedCrit.getBasicPartialCountIndexPtr()) {
            LOGGER.log(Level.INFO,"During Search on Basic Dirs, combResult.getBasicSearchCount() = {0} & lResult.getTotalMatches() = {1}", new Object[]{combResult.getBasicSearchCount(), lResult.getTotalMatches()});
            long count = combResult.getBasicSearchCount() + lResult.getTotalMatches();
            combResult.setBasicSearchCount(count);
         }
        
        if (basicResultSize > 0) {
            if (combinedCrit.isForwardSearch()) {
                // Forward: the end doc id moves with each directory that yields hits, while the
                // start index and doc id are fixed by the first such directory.
                combResult.setBasicPrevDocEndId(lResult.getPrevEndDocNo());
                if (firstBasicIndexDir) {
                    combResult.setPrevStartIndexId(dirIndexInCombinedList);
                    combResult.setBasicPrevDocStartId(lResult.getPrevStartDocNo());
                    firstBasicIndexDir = false;
                }
                // The details string is split on underscores into a count and a pointer; e.g.
                // "120_5" with 30 matches in directory 3 gives a partial count of 150 and a
                // pointer of 3.
                String[] partialCountDetails = combResult.getBasicPartialCountDetails().split("_");
                int ptr = Integer.parseInt(partialCountDetails[1]);
                if (dirIndexInCombinedList < ptr) {
                    int prevPartialCount = Integer.parseInt(partialCountDetails[0]);
                    combResult.setPartialBasicExactCount(prevPartialCount + lResult.getTotalMatches());
                    combResult.setPrevBasicIndexPtrForCount(dirIndexInCombinedList);
                }
            } else {
                // Backward is the mirror case: the start doc id moves with each directory, and the
                // end bounds are set by the first one with hits.
                combResult.setBasicPrevDocStartId(lResult.getPrevStartDocNo());
                if (firstBasicIndexDir) {
                    combResult.setPrevEndIndexId(dirIndexInCombinedList);
                    combResult.setBasicPrevDocEndId(lResult.getPrevEndDocNo());
                    firstBasicIndexDir = false;
                }
            }
            // Key-value field names are merged only from directories that returned hits.
            HashMap<String, HashSet<String>> allFieldsForKVPair = lResult.getAllFieldNamesForKVPair();
            if (allFieldsForKVPair != null && !allFieldsForKVPair.isEmpty()) {
                combResult.addFieldNamesForKVPair(allFieldsForKVPair);
            }
        }
      }
      catch (Exception e) {
         // A failing directory is printed and skipped; the walk in doSearch goes on with the next
         // one.
         e.printStackTrace();
      } finally {
         // Clearing the previous doc ids means only the first directory searched resumes from
         // them, also when its search failed.
         combinedCrit.resetPrevBasicDocIdArr();
      }
   }

   /**
    * Counts matches in the directories below the one that filled the page. It goes down from
    * dirStartIndex and keeps only the directories at or below the criteria's partial-count
    * pointer. A non-exact count counts a few of them exactly and scales up for the rest; an exact
    * count counts them all.
    */
   protected void findCountForRemainingDirs(List<String> indexDirList, int dirStartIndex, CombinedCriteria combinedCrit) {
      List<String> remainingBasicDirs = new ArrayList<>();
      int prevBasicEndIndexPtr = combinedCrit.getBasicPartialCountIndexPtr();
      for (int i=dirStartIndex; i >= 0; i--) {
         // E.g. a start of 7 with a pointer of 4 keeps directories 4, 3, 2, 1 and 0, in that
         // order.
         if (i <= prevBasicEndIndexPtr) {
            String dir = indexDirList.get(i);
            remainingBasicDirs.add(dir);
         }
      }
      
      if (combinedCrit.getRequiredCountType() != LuceneConstants.SearchCount.EXACT) { //calculating partial exact count for all basic indexes given maxDirsForPartialCount or approx count for remaining basic indexes
         LOGGER.log(Level.FINER,"Partial Exact count to be calculated for below Basic Index Dirs - {0}", remainingBasicDirs);
         if (remainingBasicDirs.isEmpty()) {
            // When nothing is left to count, the larger count the criteria brought is kept. If
            // both are zero, this page's gathered count becomes both the total and the partial
            // count, with the pointer just below dirStartIndex.
            long count = Math.max(combinedCrit.getBasicSearchCount(), combinedCrit.getBasicPartialExactCount());
            if (count == 0) {
                count = combResult.getBasicSearchCount();
                combResult.setPartialBasicExactCount(count);
                combResult.setPrevBasicIndexPtrForCount(dirStartIndex-1);
            }
            combResult.setBasicSearchCount(count);
            
            return;
         }
         
         // At most getMaxDirsForPartialCount directories are counted exactly, stopping early at a
         // compressed directory or at a count of -1 from SearchData.
         int maxDirsToBeTaken = Math.min(remainingBasicDirs.size(), combinedCrit.getMaxDirsForPartialCount());
         long partialExactCount = 0L;
         String dirName = null;
         int i = 0;
         for (; i < maxDirsToBeTaken; i++) {
            dirName = remainingBasicDirs.get(i);
            if (dirName.endsWith(".gz") || dirName.endsWith(".zip")) {
               break; //compressed dirs are not counted
            }
            long count = SearchData.getCountForDir(dirName, (BooleanQuery) constructedQuery, constructedFilter, getIndexType());
            LOGGER.log(Level.FINER,"During Partial Exact Count calculation, {0} matches in Dir : {1}", new Object[]{count, dirName});
            if (count == -1) {
               break;
            }
            partialExactCount += count;
         }
         LOGGER.log(Level.FINER,"Newly calculated Patial Count : {0} for {1} basic Dirs", new Object[]{partialExactCount, (i+1)});
         // The new partial count is the count gathered so far in this result, which starts from
         // the partial count carried in the criteria, plus what was just counted here.
         partialExactCount = combResult.getBasicSearchCount() + partialExactCount;
         combResult.setPartialBasicExactCount(partialExactCount);
         
         // The pointer names the next directory still to count. If the loop stopped early, dirName
         // is the one it did not count and keeps its index; if it counted all it could, dirName
         // was counted and the pointer drops by one. E.g. counting directories 4 and 3 in full
         // leaves it at 2.
         int basicPartialCountIndexPtr = indexDirList.indexOf(dirName);
         if (i == maxDirsToBeTaken) {
            basicPartialCountIndexPtr--;
         }
         combResult.setPrevBasicIndexPtrForCount(basicPartialCountIndexPtr);
         
         LOGGER.log(Level.INFO,"Final Partial Exact count is {0}", partialExactCount);
         int finalRemainingDirs = remainingBasicDirs.size()-i;
         LOGGER.log(Level.FINER,"FinalRemainingDirs count = {0} & Total basicIndexDirs = {1} & Exact count Calculated Dirs = {2}", new Object[]{finalRemainingDirs,basicIndexDirList.size(), (basicIndexDirList.size()-finalRemainingDirs)});
         // Scales the partial count by the ratio of uncounted to counted directories, using
         // integer division; e.g. 300 counted, 10 directories in basicIndexDirList and 4 uncounted
         // give 300 + 300*4/6 = 500.
         long approxCount = partialExactCount + (int)(partialExactCount*finalRemainingDirs/(basicIndexDirList.size()-finalRemainingDirs));
         combResult.setBasicSearchCount(approxCount);
         LOGGER.log(Level.INFO,"Approx count for the search on Basic Indexes is {0}", approxCount);
      }
      else { //Exact count
         LOGGER.log(Level.FINER,"Exact count to be calculated for below Basic Index Dirs - {0}", remainingBasicDirs);
         // Exact mode builds the query from the criteria strings instead of using the stored
         // query, and counts every remaining directory in one call.
         long remainingDirsExactCount = SearchData.getExactCountForDirs(remainingBasicDirs.toArray(new String[remainingBasicDirs.size()]), combinedCrit.getBasicSearchQueryStr(), combinedCrit.getDefaultSearchFields(), combinedCrit.getTimeRangeInMillis(), getIndexType());
         combResult.setBasicSearchCount(combResult.getBasicSearchCount() + remainingDirsExactCount);
         // Every remaining directory is counted now, so nothing is left for later pages.
         combResult.setPrevBasicIndexPtrForCount(-1);
         LOGGER.log(Level.FINER,"Exact count for the search on Basic Indexes is {0}", combResult.getBasicSearchCount());
      }
   }
   
   /**
    * Maps each entry name in the type's hot folder to its absolute path, sorted by name; a missing
    * folder gives an empty map.
    */
   protected TreeMap<String, String> getIndexDirsInHot(String indexType) {
            TreeMap<String, String> hotIndexFiles = new TreeMap<>();
            File indexDir = new File(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "hot");
             LOGGER.log(Level.FINER, "IndexDir got at most recent {0} search is {1}", new Object[]{indexType, indexDir});
            if (indexDir.exists()) {
            File[] files = indexDir.listFiles();
            for (int i = 0; i < files.length; i++) {
              hotIndexFiles.put(files[i].getName(), files[i].getAbsolutePath());
            }
        }
            LOGGER.log(Level.INFO,"Number of MostRecentHotIndexDirs for type {0} is {1}", new Object[]{indexType, hotIndexFiles.size()});
        return hotIndexFiles;
    }
    
    /**
     * Adds each hot-folder entry of the given type to both maps by name, so the combined map can
     * gather several types while the other holds just this one; a name already present has its
     * path replaced.
     */
    protected void getIndexDirsInHot(TreeMap<String, String> combinedDirsMap, TreeMap<String, String> typeSpecificMap, String indexType) {
        String indexDir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "hot";
        File[] files = new File(indexDir).listFiles();
        // A hot folder that does not exist or cannot be read adds nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            File fileObject = files[i];
            combinedDirsMap.put(fileObject.getName(), fileObject.getAbsolutePath());
            typeSpecificMap.put(fileObject.getName(), fileObject.getAbsolutePath());
        }
        LOGGER.log(Level.FINER,"List of MostRecentHotIndexDirs for type{0} is {1}", new Object[]{indexType, files});
    }
    
    /**
     * Moves the time to 23:59:59 of the same day in the default time zone; milliseconds are kept,
     * so 10:15:30.250 becomes 23:59:59.250.
     */
    protected long getEndOfTheDay(long timeInMillis) {
        GregorianCalendar gregCalen = new GregorianCalendar();
        gregCalen.setTimeInMillis(timeInMillis);
        gregCalen.set(GregorianCalendar.HOUR_OF_DAY, 23);
        gregCalen.set(GregorianCalendar.MINUTE, 59);
        gregCalen.set(GregorianCalendar.SECOND, 59);
        return gregCalen.getTimeInMillis();
    }

    protected String getIndexType() {
        return indexType;
    }

    /**
     * Replaces the type used by all later directory searches and counts of this handler.
     */
    protected void setIndexType(String indexType) {
        this.indexType = indexType;
    }
}
