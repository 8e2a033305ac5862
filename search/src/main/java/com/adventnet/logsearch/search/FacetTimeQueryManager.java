package com.adventnet.logsearch.search;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * This is the cache storer for all the FacetTime Related informations.
 */
public class FacetTimeQueryManager{
    /**
     * Caches, per "start#end" key, the time-bucket TermQuery array used for facet-time searches.
     * An entry expires after cleanupTime minutes without use, and the map is kept near
     * maxMemoryValue entries.
     */
    private static final Logger LOGGER=Logger.getLogger(FacetTimeQueryManager.class.getName());
    private ConcurrentHashMap<Object, TimeQueryStorer> timeQueryStorerMap=null;
    private static FacetTimeQueryManager myInstance=null;
    private int cleanupTime=15;/* in minutes : default value : 15 mins */
    private Timer timer=null;
    private int maxMemoryValue=25;  /*At maximum 25 searching details will be stored*/
    private FacetTimeQueryManager(){
         timeQueryStorerMap=new ConcurrentHashMap<Object, TimeQueryStorer>();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized FacetTimeQueryManager getInstance(){
        if(myInstance==null){
            myInstance = new FacetTimeQueryManager();
        }
        return myInstance;
    }
    /**
     * Lowering the limit evicts the least recently used entries right away.
     */
    public void setMaxStorageLimit(int maxVal) {
       maxMemoryValue = maxVal;
       if(timeQueryStorerMap.size() > maxMemoryValue) {
           purgeTQStorerMap();
       }
    }
   /**
    * set the cleanup timer. accepted : more than 5 mins and at most 60 mins.
    * @param timeInMins 
    */ 
    public void setMemoryCleanupTime(int timeInMins){
      // Values outside 6..60 are ignored silently, and 5 itself is rejected.
      if(timeInMins > 5 && timeInMins <= 60) {
          cleanupTime = timeInMins;
      }
    }




    public List getStoredTimeDetails(long startTime, long endTime){
        List timeDetails=new ArrayList();

        // getMatchedStorer splits this key on '#' to recover the two times. The list order is:
        // queries, pattern, field name.
        TimeQueryStorer tqStorerObj=getMatchedStorer(startTime+"#"+endTime,true);
        timeDetails.add(tqStorerObj.getTimeQueryArr());
        timeDetails.add(tqStorerObj.getTimePattern());
        timeDetails.add(tqStorerObj.getTimeFieldName());

        return timeDetails;

    }

    private synchronized TimeQueryStorer getMatchedStorer(Object searchTime,boolean isRangeOfTime){
        // An expired hit is dropped and rebuilt; a live hit has its last-used time refreshed.
        // Synchronized, so concurrent lookups on an empty map start one timer.
        TimeQueryStorer tqStorerObj=timeQueryStorerMap.get(searchTime);
        if(tqStorerObj!=null){
            if(tqStorerObj.isNeedTobeCleared()){
                timeQueryStorerMap.remove(searchTime);
                tqStorerObj=null;
            }else{
                tqStorerObj.touchRecentQueryTime();
            }
        }
        if(tqStorerObj==null){
            List formedResult=getTimeQueryInfo(((String)searchTime).split("#")); //parmater : s_time,e_time
            if(isRangeOfTime){
                tqStorerObj=new TimeQueryStorer(System.currentTimeMillis(),(Query[])formedResult.get(0),(String)formedResult.get(1),(String)formedResult.get(2)); // parameter : timequery,timeformat,timefield
            }else{
                tqStorerObj=new TimeQueryStorer(System.currentTimeMillis(),(Query[])formedResult.get(0),((Long)formedResult.get(1)).longValue(),((Long)formedResult.get(2)).longValue(),(String)formedResult.get(3),(String)formedResult.get(4)); // parameter : timequery,starttime,endtime,timeformat,timefield
            }
            
            // A new timer is started only when the first entry goes into an empty map, cancelling
            // any previous one. This covers the map being emptied by the cleanup task.
            if(timeQueryStorerMap.isEmpty()){
                if(timer!=null){
                    timer.cancel();timer.purge();
                    timer=null;
                }
                timer=new Timer("FacetTQManager_CleanUP");
                // With the default of 15, the first check runs after 16 minutes (960000 ms) and
                // then every 15 minutes.
                timer.schedule(new CleanupTask(), (cleanupTime+1)*60*1000, cleanupTime*60*1000); // 1st check should done after (cleanup_time + 1) mins later, and checks every (cleanup_time) mins
            }else{
              // The purge runs before the put, so the map can hold maxMemoryValue + 1 entries
              // afterwards.
              if(timeQueryStorerMap.size() > maxMemoryValue)
                  purgeTQStorerMap();
            }
            timeQueryStorerMap.put(searchTime,tqStorerObj);
        }
        return tqStorerObj;
    }
    private void purgeTQStorerMap() {
        // Sorted by ascending last-used time, so the oldest entries go first. For example, 27
        // entries with a limit of 25 removes the two oldest.
        Collection<TimeQueryStorer> coll = timeQueryStorerMap.values();
        List<TimeQueryStorer> list = new ArrayList(coll);
        Collections.sort(list);
        for(int i=0; i < list.size() - maxMemoryValue; i++) {
            coll.remove(list.get(i));
        }
    }
    public void clearManagerMemory() {
        timeQueryStorerMap.clear();
    }
    /**
     * Also empties the cache, so the next lookup rebuilds entries and starts a new timer.
     */
    public void shutdownTimer() {
        if(timer != null){
           timer.cancel();timer.purge();
           timer=null;}
        clearManagerMemory();
    }
    /**
     * @return 0th index will be an Array of Queries, followed by the time pattern and the time field name
     * 
     */ 
    private List getTimeQueryInfo(final String[] timeRanges){
        String timePattern=null;
        String timeFieldName=null;
        long startDate=Long.parseLong(timeRanges[0]);
        long endDate=Long.parseLong(timeRanges[1]);
        Query[] timeQueryArr=null;
        Calendar calen=new GregorianCalendar();
        calen.setTimeInMillis(startDate);
        // The integer division happens before the widening, so this holds whole minutes with the
        // remainder dropped.
        double interval=((endDate-startDate)/(1000*60));
        LOGGER.log(Level.FINER,"FacetTime duration is {0} minutes",interval);

        // The bucket size follows the span in minutes. Above 129601 (90 days) it is month, above
        // 43201 (30 days) week, above 10081 (7 days) date, above 2881 (2 days) day-of-week, above
        // 61 hour, and otherwise 5 minutes. Week, day, hour and minute buckets are counted from the
        // start of the bucket holding the start time, so the one holding the end time is built too.
        int startMinuteOfDay=calen.get(Calendar.HOUR_OF_DAY)*60+calen.get(Calendar.MINUTE);
        if(interval>129600+1){ // More than 3 months
            LOGGER.log(Level.FINER,"Search Time is More than 3 MONTHS");
            int startMonthNumber=calen.get(Calendar.MONTH);
            int startYearVal=calen.get(Calendar.YEAR);
            // The calendar is moved to the end to read its month and year, then moved back so the
            // buckets start at the start time.
            calen.add(Calendar.MINUTE,(int)interval);
            int endMonthNumber=calen.get(Calendar.MONTH);
            int endYearVal=calen.get(Calendar.YEAR);
            calen.add(Calendar.MINUTE,-(int)interval);
            // This simplifies to years*12 + endMonth - startMonth + 1. Example: January to June of
            // the same year gives 0 + 13 + (5 - 12) = 6.
            int totalMonths=((endYearVal-startYearVal)*12) + ((12-startMonthNumber)+1) + (endMonthNumber-12);
            timeQueryArr=new Query[totalMonths];
            timeFieldName="MON_TIME";
            timePattern="yyyyMM";
            constructTimeQueryArr(timeQueryArr,calen,timePattern,timeFieldName,Calendar.MONTH,1);
        }else if(interval>43200+1){ // Month
        LOGGER.log(Level.FINER,"Search Time is More than 30 DAYS & Less than 3 MONTHS");
            // Example: 50000 minutes from the first day of a week at 00:00 gives 50000/10080 + 1 =
            // 5 weekly queries.
            int totalWeeks=(int) ((interval+((calen.get(Calendar.DAY_OF_WEEK)-calen.getFirstDayOfWeek()+7)%7)*24*60+startMinuteOfDay)/(24*60*7))+1; // An extra week will be present
            timeQueryArr=new Query[totalWeeks];
            timeFieldName="WM_TIME";
            timePattern="yyyyMMW";
            constructTimeQueryArr(timeQueryArr,calen,timePattern,timeFieldName,Calendar.WEEK_OF_MONTH,1);
        }else if(interval>(10080+1)){ // Week
            LOGGER.log(Level.FINER,"Search Time is More than 7 days & Less than 30 DAYS :::::");
            int totalDays=(int)((interval+startMinuteOfDay)/(24*60))+1 ; // +1 is added for first and last days.
            timeQueryArr=new Query[totalDays];
            timeFieldName="D_TIME";
            timePattern="yyyyMMdd";
            constructTimeQueryArr(timeQueryArr,calen,timePattern,timeFieldName,Calendar.DATE,1);
        }else if(interval>(2880+1)){ // Day
            LOGGER.log(Level.FINER,"Search Time is More than 24 Hours & Less than 7 DAYS");
            int totalDays=(int) ((interval+startMinuteOfDay)/(24*60))+1 ;  // +1 is added for first and last days.
            timeQueryArr=new Query[totalDays];
            timeFieldName="E_TIME";
            timePattern="yyyyMMddE";
            constructTimeQueryArr(timeQueryArr,calen,timePattern,timeFieldName,Calendar.DAY_OF_WEEK,1);
        }else if(interval>(60+1)){ // Hour
            LOGGER.log(Level.FINER,"Search Time is with in 24 HOURS & more than 1 HOUR");
            int totalHours=(int) ((interval+startMinuteOfDay%60)/60)+1 ;  // +1 is added for first and last hours.
            timeQueryArr=new Query[totalHours];
            timeFieldName="H_TIME";
            timePattern="yyyyMMddHH";
            constructTimeQueryArr(timeQueryArr,calen,timePattern,timeFieldName,Calendar.HOUR_OF_DAY,1);
        }else { // Min
            LOGGER.log(Level.FINER,"Search Time is with in 1 HOUR");
            // Example: 60 minutes from 10:30 gives 60/5 + 1 = 13 five-minute buckets, and 9 minutes
            // from 10:39 gives (9 + 4)/5 + 1 = 3, from 10:35 to 10:45.
            int totalMinutes=(int) (interval+startMinuteOfDay%5)/5 + 1 ; // +1 is added for first and last intervals.
            timeQueryArr=new Query[totalMinutes];
            timeFieldName="MI_TIME";
            timePattern="yyyyMMddHHmm";
            constructTimeQueryArr(timeQueryArr,calen,timePattern,timeFieldName,Calendar.MINUTE,5);
        }
        List combinedData = new ArrayList();
        combinedData.add(timeQueryArr);
        combinedData.add(timePattern);
        combinedData.add(timeFieldName);
        return combinedData;
    }
    private void constructTimeQueryArr(Query[] timeQueryArr,Calendar calen,String dateFormat,String timeFieldName,int calendarIncrementField,int incrementVal){
        SimpleDateFormat sdf=new SimpleDateFormat(dateFormat);
        // For steps over 1, the start is floored to a multiple of the step. For example, 10:37
        // with a step of 5 becomes 10:35.
        if(incrementVal>1){
            int val=calen.get(calendarIncrementField);
            if((val%incrementVal)==0){ // Already in exact time. [Example : incr 5min is already in exact time]
            }else{
                calen.add(calendarIncrementField,-(val%incrementVal));
            }
        }
        for(int i=0;i<timeQueryArr.length;i++){
            // Advances the caller's calendar; the caller does not reuse it afterwards.
            String ceiledTime=sdf.format(calen.getTime());
            timeQueryArr[i]=new TermQuery(new Term(timeFieldName,ceiledTime));
            calen.add(calendarIncrementField,incrementVal);
        }
    }
    private class TimeQueryStorer implements Comparable{

        private Query[] timeQueryArr=null;
        private long recentQueryTime;
        private long searchStartTime,searchEndTime;
        private String timeFieldName=null;
        private String timePattern=null;
        private TimeQueryStorer(long recentQueryTime,Query[] timeQueryArr,String timePattern,String timeFieldName){
            this.recentQueryTime=recentQueryTime;
            this.timeQueryArr=timeQueryArr;
            this.timePattern=timePattern;
            this.timeFieldName=timeFieldName;
        }
        private TimeQueryStorer(long recentQueryTime,Query[] timeQueryArr,long searchStartTime,long searchEndTime,String timePattern,String timeFieldName){
            this.recentQueryTime=recentQueryTime;
            this.timeQueryArr=timeQueryArr;
            this.searchStartTime=searchStartTime;
            this.searchEndTime=searchEndTime;
            this.timePattern=timePattern;
            this.timeFieldName=timeFieldName;
        }
        public String getTimeFieldName(){
            return timeFieldName;
        }
        public String getTimePattern(){
            return timePattern;
        }
        private Query[] getTimeQueryArr(){
            return timeQueryArr;
        }

        private long getSearchStartTime(){
            return searchStartTime;
        }
        private long getSearchEndTime(){
            return searchEndTime;
        }

        private void touchRecentQueryTime(){
            recentQueryTime=System.currentTimeMillis();
        }
        private boolean isNeedTobeCleared(){
            // Compares whole minutes since last use, strictly greater. With 15, an entry is
            // cleared only once 16 full minutes have passed.
            return ((System.currentTimeMillis()-recentQueryTime)/(60*1000)) > cleanupTime;
        }
        // Always latest search string always be the higher priority
        public int compareTo(Object obj2){
            // Ascending order puts the least recently used entry first, which purgeTQStorerMap
            // relies on.
            long obj2Time=((TimeQueryStorer)obj2).recentQueryTime;
            if(recentQueryTime > obj2Time){
                return 1;
            }else if(recentQueryTime < obj2Time){
                return -1;
            }
            return 0;
        }
    }

    private class CleanupTask extends TimerTask{
        public void run(){
            // Only cancels this task. getMatchedStorer schedules a fresh timer when the next entry
            // goes into the empty map.
            if(timeQueryStorerMap.size()==0)
               super.cancel(); // CleanupTask don't require if there is no Storer Obj in Map
            TimeQueryStorer tqStorerObj=null;   
            for(Iterator<TimeQueryStorer> itr=timeQueryStorerMap.values().iterator();itr.hasNext();){
                tqStorerObj=itr.next();
                if(tqStorerObj.isNeedTobeCleared()){
                       itr.remove();
                }
            }
        }
    }

}
