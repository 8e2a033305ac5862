/*
 * Finds the index folders and compressed archives whose time stamps fall in a span across hot,
 * warm and cold tiers, unpacks archives into the warm tier on demand, and runs paged searches, hit
 * counts and a group-by second pass over them. A search builds a BooleanQuery and an inclusive
 * TIME range filter, narrows the folder list around the previous page's folder, then walks it
 * forward or in reverse, turning each hit into a map, list, JSON object or Document. Each searcher
 * taken from IndexReaderHandler goes back through closeSearcher under its folder name. Static lock
 * maps keep threads from unpacking one archive twice, and instance fields carry criteria and
 * caches across calls.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants.ResultFormat;
import com.adventnet.logsearch.index.util.LuceneConstants.SearchCount;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParser.Operator;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeFilter;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryTermExtractor;
import org.apache.lucene.search.highlight.QueryTermScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.WeightedTerm;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchData {

    private static final Logger LOGGER = Logger.getLogger(SearchData.class.getName());
    /**
     * Default search fields, used when a caller passes no fields or an empty array, and the only
     * default field of the parser built in doRelativeSearch.
     */
    private static String[] defFieldNames = {"MESSAGE"};
    	
    /**
     * Field names read for a document's log type instead of LogIndexingAPI.getLogTypeFieldNames()
     * when shdSearchInFWAIndex() is true.
     */
    private static final String[] FWA_LOG_TYPES = {"LOGTYPE"};

    /**
     * Field names whose values addDataToResultObj never passes to the highlighter when it writes
     * stored or view fields directly, even if the query names them; the alias paths and severity
     * formatting do not consult this set. The static block fills it once at class load.
     */
    public static final HashSet EXCL_HIGHLIGHT_FIELDS = new HashSet();
    static{
        EXCL_HIGHLIGHT_FIELDS.add("PRI");
        EXCL_HIGHLIGHT_FIELDS.add("SEVERITY");
        EXCL_HIGHLIGHT_FIELDS.add("HOSTTYPE");
        EXCL_HIGHLIGHT_FIELDS.add("FORMATID");
    }

    /**
     * Keyed by the name of the folder an archive unpacks to, for example "logs_1234" for
     * "logs_1234.gz"; the File value only serves as a monitor and is never opened. Entries appear
     * in getGZFileLock and are removed when the extraction under them finishes.
     */
    private static ConcurrentHashMap<String, File> gzFileLockMap = new ConcurrentHashMap<String, File>();     // To hold the lock to be used for gz Extraction
    /**
     * Keyed by the last part of the destination folder path passed to extractZipFiles; as in the
     * gz map, values are monitors only, and an entry stays when extraction throws, so the next
     * call for that name reuses it.
     */
    private static ConcurrentHashMap<String, File> zipFileLockMap = new ConcurrentHashMap<String, File>();     // To hold the lock to be used for zip Extraction
    
    /**
     * Returns absolute paths in ascending order of their time stamps; paths sharing a stamp come
     * in string order, since each stamp holds a TreeSet. An empty array means no folder or archive
     * qualified, which includes the case where nothing has been archived yet.
     */
    public static String[] getIndexDir(long fromInSec, long toInSec, String indexType) throws LogSearchException {
        
        TreeMap searchDirsMap = getIndexDirsToSearch(fromInSec, toInSec, indexType);
        
        long daytime = getTimeForDate(fromInSec);
        // Keeps stamps from the start of fromInSec's local day on. Example under a UTC default
        // zone: fromInSec 90000 gives a day start of 86400, so a folder stamped 86400 stays and
        // one stamped 86399 is dropped.
        SortedMap tailMap = searchDirsMap.tailMap(daytime);
        
        if(tailMap.isEmpty()) {
            return new String[0];
        }
        
        List dirToSearch = new ArrayList();
        
        Iterator tailMapIterator = tailMap.entrySet().iterator();
        
        while(tailMapIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)tailMapIterator.next();
            dirToSearch.addAll((Collection)entry.getValue());
        }
        
        String[] dirToSearchArr = new String[dirToSearch.size()];
        for(int i=0; i < dirToSearch.size(); i++) {
            dirToSearchArr[i] = (String) dirToSearch.get(i);
        }

        return dirToSearchArr;
    }

    /**
     * Fills a fresh map keyed by Long stamp seconds, whose values are TreeSets of paths, and
     * passes no second map.
     */
    private static TreeMap getIndexDirsToSearch(long fromInSec,long toInSec,String indexType) throws LogSearchException {

        TreeMap map = new TreeMap();
        findIndexDirsToSearch(map, null, fromInSec, toInSec, indexType);
        return map;
    }

    /**
     * Adds matching folders and archives of indexType to map, and to indexTypeBasedMap when that
     * is not null, choosing tiers by how far back fromInSec reaches. Nothing is added when the
     * last archived time is zero or negative. Hot alone is scanned when fromInSec is after
     * checkTime and no delta period forces the older tiers; otherwise cold and warm, when their
     * folders exist, and then hot. All tiers merge into the same maps by stamp.
     */
    public static void findIndexDirsToSearch(TreeMap map, TreeMap indexTypeBasedMap, long fromInSec,long toInSec,String indexType) {
    	
    	LogIndexingAPI api = LogIndexingAPI.getInstance();
    	boolean isFWAIndex = api.shdSearchInFWAIndex();
    	
        long startTimeFromAPI   = api.getLastArchivedTime(indexType);
        // Batch indexes read their retention days from archiveTime, all others from
        // archiveTime_Basic; a missing property makes Long.parseLong throw NumberFormatException,
        // even before the zero check below.
        String archiveTimePropKey = "batch".equals(indexType) ? "archiveTime" : "archiveTime_Basic";
        long configCompressTime = Long.parseLong(api.getProperties().getProperty(archiveTimePropKey))*24*60*60*1000;
        // Example: an archive time of 1,000,000,000 ms and 2 retention days give 172,800,000 ms,
        // so checkTime is (1,000,000,000 − 172,800,000) / 1000 = 827,200 seconds. A search from
        // 900,000 s then scans hot only; one from 800,000 s also scans cold and warm.
        long checkTime = (startTimeFromAPI - configCompressTime ) /1000;

        if(startTimeFromAPI <= 0) {
            return;
        }
        
        // FWA indexes take their base folder from the static LogIndexingAPI.getFWABaseIndexDirName
        // instead of the instance method.
        String baseIndexDir = (!isFWAIndex) ? api.getBaseIndexDirName(indexType) : LogIndexingAPI.getFWABaseIndexDirName(indexType);
        
        long deltaPeriod = api.getDeltaPeriod(indexType);
        
        // An expired positive delta period is reset in the API, but the local deltaPeriod keeps
        // the value read above, so for this call it still counts as positive and shouldCheckCold
        // comes out false.
        if(deltaPeriod > 0 && deltaPeriod < System.currentTimeMillis()) {
            api.resetDeltaPeriod(indexType);
        }

        // A delta period still in the future forces the cold and warm tiers whatever fromInSec is;
        // with no delta period (zero or less) they are scanned when fromInSec lies before
        // checkTime.
        boolean shouldCheckCold = (fromInSec < checkTime && deltaPeriod <= 0) || (deltaPeriod > System.currentTimeMillis());

        // A fromInSec exactly equal to checkTime also falls to the branch that scans every tier.
        if(fromInSec > checkTime && !shouldCheckCold) {
            getIndexDirsInMap(map, indexTypeBasedMap, baseIndexDir, "hot", fromInSec, toInSec);
        }else{

            // The order cold, warm, hot decides the order of paths in the list values of
            // indexTypeBasedMap for one stamp; the TreeSets in map sort them by string regardless.
            if(new File(baseIndexDir + File.separator + "cold").exists()) {
                getIndexDirsInMap(map, indexTypeBasedMap, baseIndexDir, "cold", fromInSec, toInSec);
            }
            
            if(new File(baseIndexDir + File.separator + "warm").exists()) {
                getIndexDirsInMap(map, indexTypeBasedMap, baseIndexDir, "warm", fromInSec, toInSec);
            }
            
            getIndexDirsInMap(map, indexTypeBasedMap, baseIndexDir, "hot", fromInSec, toInSec);
        }
        
    }

    /**
     * Lists entries of baseIndexDir/subIndexDir whose stamps fall in the range and files each
     * absolute path under its stamp in map, and in additionalMap when that is not null. A missing
     * tier folder is logged and ignored.
     */
    private static void getIndexDirsInMap(TreeMap map, TreeMap additionalMap, String baseIndexDir, String subIndexDir, long fromValInSec, long toValInSec) {
        
        File indexDir = new File(baseIndexDir, subIndexDir);
        if(!indexDir.exists()) {
            LOGGER.log(Level.FINER, "Index Directory {0}is not present", indexDir.toString());
            return;
        }
        
        // Widening the start to the beginning of fromValInSec's day keeps an entry stamped earlier
        // that same day, while the end stays exactly at toValInSec.
        long dayBeginTime = getTimeForDate(fromValInSec);
        final long beginSearchTime = dayBeginTime;
        final long endSearchTime = toValInSec ;
        // Warm is where extractGZFiles writes its temporary .zip before unpacking it, so the
        // filter leaves out .zip files found there.
        final boolean isWarm = "warm".equals(subIndexDir);
        
        // Entry names must end in "_<seconds>", optionally followed by .gz or .zip; any other name
        // makes Long.parseLong throw out of listFiles. Kept entries fall between the start of
        // fromValInSec's day and toValInSec, both inclusive.
        File[] subDirs = indexDir.listFiles(new FileFilter(){
            public boolean accept(File f){
                String fName = f.getName();
                int startIndex = fName.lastIndexOf("_")+1;
                int endIndex = fName.length();

                if(startIndex < 0) return false;

                if(fName.endsWith(".gz")){
                    endIndex -=3;
                }else if(fName.endsWith(".zip")) {
                    if(isWarm) {  //check to avoid including zip files from warm directory
                        return false;
                    }
                    endIndex -=4;
                }

                long logsTime = Long.parseLong(fName.substring(startIndex,endIndex));
                
                if(logsTime < beginSearchTime || logsTime > endSearchTime) {
                    return false;
                }
                
                return true;
            }
        });
        
        // No entry in range means nothing is added to either map.
        int len = subDirs.length;
        if(len == 0){
            return;
        }

        // When no warm folder exists, every archive is listed as it is.
        String warmFolderPath = baseIndexDir + File.separator + "warm";
        if(!new File(warmFolderPath).exists()) {
            warmFolderPath = null;
        }

        boolean isColdIndex = baseIndexDir.equals("cold");
        
        for(int i=0; i< len; i++) {

            String indexFileName = subDirs[i].getName();

            // The extension is cut so the name can be looked up in warm and its stamp parsed; an
            // archive whose unpacked folder already exists in warm is skipped, since the warm tier
            // lists that folder itself.
            if(indexFileName.endsWith(".gz")) {
                indexFileName = indexFileName.substring(0, indexFileName.length()-3);
                if(warmFolderPath != null && (new File(warmFolderPath, indexFileName)).exists()) continue;
            }else if(indexFileName.endsWith(".zip")) {
                indexFileName = indexFileName.substring(0, indexFileName.length()-4);
                if(warmFolderPath != null && (new File(warmFolderPath, indexFileName)).exists()) continue;
            }

            long logsTimeVal = -1;

            try{
                // A name without an underscore is skipped silently; one whose suffix after the
                // last underscore is not a number is logged and skipped.
                int startIndex = indexFileName.lastIndexOf("_");
                if(startIndex < 0) continue;
                logsTimeVal = Long.parseLong(indexFileName.substring(startIndex+1));
            }catch(Exception e){
                LOGGER.log(Level.WARNING, "{0} Dir do not have the expected Index Dir Structure", subDirs[i]);
                continue;
            }

            // A TreeSet per stamp collapses a path added twice and orders paths by string; the
            // additional map uses a List, which keeps duplicates and the order in which tiers were
            // scanned.
            TreeSet mapValueList = (TreeSet)map.get(logsTimeVal);
            
            if(mapValueList == null){
                mapValueList = new TreeSet();
            }

            mapValueList.add(subDirs[i].getAbsolutePath());
            map.put(logsTimeVal,mapValueList);
            
            if(additionalMap != null) {
                List addiMapValueList = (List)additionalMap.get(logsTimeVal);
                if(addiMapValueList == null) {
                    addiMapValueList = new ArrayList();
                }

                addiMapValueList.add(subDirs[i].getAbsolutePath());
                additionalMap.put(logsTimeVal,addiMapValueList);
            }
            
        }

        return;
    }

    /**
     * Returns the epoch seconds of local midnight of the day holding seconds, by formatting to
     * "yyyy-MM-dd" and parsing back in the default time zone. Example under UTC: 90000 becomes
     * 86400. If the parse fails, the input comes back unchanged.
     */
    public static long getTimeForDate(long seconds){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateVal = sdf.format(new Date(seconds*1000));
        try {
            Date d = sdf.parse(dateVal);
            return d.getTime()/1000;
        } catch (Exception e) {
            e.printStackTrace();
            return seconds;
        }
    }

    /**
     * Formats epoch seconds as "yyyy-MM-dd" in the default time zone.
     */
    private static String getDateValue(long seconds){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateVal = sdf.format(new Date(seconds*1000));
        return dateVal;
    }

    /**
     * Unpacks each .gz path in list order into baseIndexDir/warm; the first failure throws and the
     * remaining entries are not tried. Names not ending in .gz are logged and passed over.
     */
    public static void extractGZFiles(String baseIndexDir, List gzFilesList) throws LogSearchException {

        for(int i=0; i<gzFilesList.size(); i++) {
            String gzFile = (String) gzFilesList.get(i);
            extractGZFiles(baseIndexDir, gzFile);
        }
    }
    
    /**
     * Synchronized, so two threads asking for the same folder name at once get the same monitor
     * object; a new File is created only when the map holds no entry for the name.
     */
    private static synchronized File getGZFileLock(String indexName, String gzFileName) {
        File lock = gzFileLockMap.get(indexName); 
        if(lock == null) {
            lock = new File(gzFileName);
            gzFileLockMap.put(indexName, lock);
        }

        return lock;
    }

    /**
     * Called while the lock is still held; threads already waiting on the old object go on to find
     * the folder built, and a later caller receives a fresh object.
     */
    private static void removeGZFileLock(String warmFolderName) {
        gzFileLockMap.remove(warmFolderName);
    }
    
    // For Zip
    private static synchronized File getZipFileLock(String indexFileName, String zipFileName) {
        // Same get-or-create step as getGZFileLock, for the zip lock map; both methods are static
        // synchronized, so they also exclude each other.
        File lock = zipFileLockMap.get(indexFileName); 
        if(lock == null) {
            lock = new File(zipFileName);
            zipFileLockMap.put(indexFileName, lock);
        }
        return lock;
    }

    private static void removeZipFileLock(String indexName) {
        zipFileLockMap.remove(indexName);
    }

    /**
     * Blocks while some thread holds the lock for warmIndexFileName, so on return no extraction
     * under that name is running; the result is false on both paths.
     */
    public static boolean isZipFileBeingExtract(String warmIndexFileName) {
        File lock = zipFileLockMap.get(warmIndexFileName);
        if(lock == null) {
            return false;
        }

        // The empty block only waits to acquire the monitor and releases it at once.
        synchronized(lock) {
        }

        return false;
    }
    
    /**
     * Returns the warm index dir(extracted) of input gz file, if input file name is not a valid gz file returns null
     */
    public static String extractGZFiles(String baseIndexDir, String gzFile) throws LogSearchException {
        
        // Only paths ending in .gz are handled; anything else is logged and gives null.
        if(gzFile.endsWith(".gz")){
            // mkdir creates only the last level, so baseIndexDir must already exist; an existing
            // warm folder is fine.
            String extractDir = baseIndexDir+File.separator+"warm";
            new File(extractDir).mkdir();
            int startIndex = gzFile.lastIndexOf(File.separator);
            if(startIndex < 0 ){
                LOGGER.log(Level.SEVERE, "IndexOf File.separator is -1 during extractGZFiles for {0}", gzFile);
            }
            // The substring starts after the separator: ".../cold/logs_1700000000.gz" gives
            // "logs_1700000000", so the returned path is the warm folder as getIndexDir lists it.
            // A path with no separator is logged and taken as a bare name.
            String subDirWithoutExtn =  gzFile.substring(startIndex + 1, gzFile.length()-3);
            File f =  new File(extractDir+File.separator+subDirWithoutExtn);

            // The gz and zip locks are kept in two maps, so they never share keys.
            File lock = getGZFileLock(subDirWithoutExtn, gzFile);
            synchronized(lock) {
                // Checked under the lock: a second thread that waited here finds the folder the
                // first one built and skips the work. The .gz holds a zip archive, so it is
                // gunzipped to warm/name.zip, that zip is unpacked to warm/name, and the temporary
                // zip is deleted.
                if(!f.isDirectory()) {
                    String zipName = extractDir+File.separator+subDirWithoutExtn+".zip";
                    loadGUNZipContent(gzFile,zipName);
                    extractZipFiles(zipName,extractDir+File.separator+subDirWithoutExtn);
                    new File(extractDir+File.separator+subDirWithoutExtn+".zip").delete();
                }
                removeGZFileLock(subDirWithoutExtn);
            }
            
            // A failed extraction has thrown from the helpers above.
            return (extractDir+File.separator+subDirWithoutExtn);
        }
        LOGGER.log(Level.INFO, "Returning null while trying to extract file {0}", gzFile);
        return null;
    }
    
    /**
     * Same steps as the two-argument form, but unpacks into the given extractDir rather than
     * baseIndexDir/warm and returns the folder there. The lock key is only the folder name, so
     * unpacking the same archive name into different extractDirs also waits on one lock.
     */
    public static String extractGZFiles(String baseIndexDir, String gzFile, String extractDir) throws LogSearchException {
        
        
        if(gzFile.endsWith(".gz")){
            new File(extractDir).mkdir();
            int startIndex = gzFile.lastIndexOf(File.separator);
            if(startIndex < 0 ){
                LOGGER.log(Level.SEVERE, "IndexOf File.separator is -1 during extractGZFiles for {0}", gzFile);
            }
            String subDirWithoutExtn =  gzFile.substring(startIndex + 1, gzFile.length()-3);
            File f =  new File(extractDir+File.separator+subDirWithoutExtn);

            File lock = getGZFileLock(subDirWithoutExtn, gzFile);
            synchronized(lock) {
                if(!f.isDirectory()) {
                    String zipName = extractDir+File.separator+subDirWithoutExtn+".zip";
                    loadGUNZipContent(gzFile,zipName);
                    extractZipFiles(zipName,extractDir+File.separator+subDirWithoutExtn);
                    new File(extractDir+File.separator+subDirWithoutExtn+".zip").delete();
                }
                removeGZFileLock(subDirWithoutExtn);
            }
            
            return (extractDir+File.separator+subDirWithoutExtn);
        }
        LOGGER.log(Level.INFO, "Returning null while trying to extract file {0}", gzFile);
        return null;
    }


    /**
     * Unpacks every entry of zipFilename under destinationName. Concurrent calls for the same
     * destination name wait on one lock, and a destination that is already a directory is left
     * untouched. On an IO error the partly unpacked destination is removed and the error thrown.
     */
    public static void extractZipFiles(String zipFilename, String destinationName) throws LogSearchException{

        LOGGER.log(Level.INFO, "Going to extract the zip file -> {0}", zipFilename);
        
        FileOutputStream out = null;
        ZipInputStream zipIPStream = null;
        
        try{
            //Check to avoid multiple extraction in case of Concurrent access
            String indexFileName = new File(destinationName).getName();
            // The lock key is the destination's last path part, so all callers unpacking to
            // folders of the same name share one monitor, wherever those folders lie.
            File lock = getZipFileLock(indexFileName, zipFilename);
            synchronized(lock) {


                // An existing destination folder ends the work: nothing is read and the lock entry
                // is removed.
                if(new File(destinationName).isDirectory()) {
                    LOGGER.log(Level.INFO, "zip file -> {0} <- already extracted", zipFilename);
                }else{

                    byte[] buf = new byte[8192];

                    zipIPStream = new ZipInputStream(new FileInputStream(zipFilename));
                    ZipEntry zipEntry = null ;
                     while((zipEntry = zipIPStream.getNextEntry()) != null) {
                        String entryName = zipEntry.getName();
                        // Directory entries are created with their parents; file entries create
                        // the destination folder if needed and are written afresh, replacing any
                        // file of that name.
                        if(zipEntry.isDirectory()) {
                            new File(destinationName,entryName).mkdirs();
                        }else{
                            File fileToCreate = new File(destinationName,entryName);
                            File destDir = new File(destinationName);
                            if(!destDir.exists()) {
                                destDir.mkdirs();
                            }
                            out = new FileOutputStream(fileToCreate);
                            int n;
                            // ZipInputStream.read returns -1 at the end of the current entry,
                            // which ends the copy for that entry only.
                            while( (n = zipIPStream.read(buf,0,8192)) > -1){
                                out.write(buf,0,n);
                            }
                            // Closing here keeps one output stream open at a time; the finally
                            // block closes again only a stream left open by an exception.
                            zipIPStream.closeEntry();
                            out.close();
                        }
                    }
                }

                // Not reached when an IOException is thrown, which leaves the map entry in place.
                removeZipFileLock(indexFileName);
            }
        }catch(IOException e){
            e.printStackTrace();
            LogIndexingAPI.getInstance().deleteFiles(new File(destinationName), true);
            throw new LogSearchException("unable to extract " + zipFilename, e);
        }finally{
            try {
                if(out != null) {
                    out.close();
                }

                if(zipIPStream != null) {
                    zipIPStream.close();
                }
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decompresses the gzip file gzFileName into the file zipFileName, overwriting it. IO errors
     * are printed and thrown.
     */
    public static void loadGUNZipContent(String gzFileName,String zipFileName) throws LogSearchException {
        File inputGZFile = new File(gzFileName);
        File tempZipFile = new File(zipFileName);
        GZIPInputStream in = null;
        OutputStream out = null;
        try{
            in = new GZIPInputStream(new FileInputStream(inputGZFile));
            out = new FileOutputStream(tempZipFile);

            byte[] buf = new byte[8192];
            int len;
            // GZIPInputStream.read returns -1 at the end of data and, with a non-empty buffer,
            // does not return 0, so the loop stops only at the end.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        catch(IOException e){
            e.printStackTrace();
            throw new LogSearchException("unable to decompress " + gzFileName, e);
        }finally{
            // Close failures are printed, not thrown, so a decompression that succeeded still
            // returns normally.
            try{
                if(in!=null){
                    in.close();
                }
                if(out!=null){
                    out.close();
                }
            }catch(IOException ee){
                ee.printStackTrace();
            }
        }

    }
    /**
     * Tells whether an index folder is listed in the migration properties of its tier. For cold,
     * the key is the second underscore-separated part of the name up to its first dot, and its
     * value must contain the whole name: "logs_1234.gz" looks up key "1234" and needs
     * "logs_1234.gz" inside the value. For hot, the folder name itself must be a key. A cold name
     * without an underscore makes split(...)[1] throw ArrayIndexOutOfBoundsException; other tiers
     * load no properties and give false.
     */
    public static boolean checkIfMigrate(String dir, String subDir){
        boolean toMigrate = false;
        Properties migrationProperties = getMigrationProperties(subDir);
        String indexFileName = new File(dir).getName();
        boolean isColdIndex = false;
        if(subDir.equalsIgnoreCase("cold")){
            isColdIndex = true;
        }
        if(!migrationProperties.isEmpty()){
            String value = null;
            String key = null;
            if(isColdIndex){
                key = indexFileName.split("_")[1].split("\\.")[0];
                value = migrationProperties.getProperty(key);
                if(value != null && value.contains(indexFileName)){
                    LOGGER.log(Level.INFO, "Cold/Warm index Directory {0} is present in the properties file",dir);
                    toMigrate = true;
                }
            }else{
                if(migrationProperties.containsKey(indexFileName)){
                    LOGGER.log(Level.INFO, "Hot index Directory {0} is present in the properties file",dir);
                    toMigrate = true;
                }
            }
        }

        return toMigrate;
    }

    /**
     * Loads cold.properties or hot.properties from the batch index's base folder, whatever index
     * type the caller searched. Any other subDir, or a missing file, gives an empty Properties; a
     * read error is printed and the object is returned anyway.
     */
    public static Properties getMigrationProperties(String subDir){
        Properties migrationProperties = new Properties();
        String baseIndexDir = LogIndexingAPI.getInstance().getBaseIndexDirName("batch");
        File propertiesFile = null;
        if(subDir.equals("cold")){
            propertiesFile = new File(baseIndexDir+File.separator+"cold.properties");
        }else if(subDir.equals("hot")){
            propertiesFile = new File(baseIndexDir+File.separator+"hot.properties");
        }
        if(propertiesFile!=null && propertiesFile.exists()){
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                migrationProperties.load(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return migrationProperties;
    }

    /**
     * Reports migration progress as [done, total]: total is the entry count of cold_ro.properties
     * and done is that minus the entries still in cold.properties. Example: 10 backup entries and
     * 4 remaining give [6, 10]. Either file missing, or a read error, gives [0, 0].
     */
    public static List<Integer> getMigrationStatus() {
        String baseIndexDir = LogIndexingAPI.getInstance().getBaseIndexDirName("batch");
        File propertiesFile = new File(baseIndexDir+File.separator+"cold.properties");
        File propertiesBackupFile = new File(baseIndexDir+File.separator+"cold_ro.properties");
        if( propertiesBackupFile.exists() && propertiesFile.exists() ){
            Properties properties = new Properties();
            Properties backUpProperties = new Properties();
            try (FileInputStream in = new FileInputStream(propertiesFile); FileInputStream backUpIn = new FileInputStream(propertiesBackupFile)) {
                properties.load(in);
                backUpProperties.load(backUpIn);
                return Arrays.asList(backUpProperties.size()-properties.size(),backUpProperties.size());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return Arrays.asList(0,0);
        }
        return Arrays.asList(0,0);
    }

    /**
     * Sorts the keys as strings, takes the part before the first dot of the smallest and largest,
     * and formats each as epoch seconds to "yyyy-MM-dd" in the default zone; a part that does not
     * parse is printed and kept as raw text. String order matches numeric order only while every
     * key has the same number of digits. Returns "first,last", or null when there are no keys.
     */
    public static String getMaxAndMinDates(Properties coldProperties){
        String first = null;
        String last = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        if(!coldProperties.isEmpty()){
            Set<Object> propKeys = coldProperties.keySet();
            TreeSet<Object> propKeysTreeSet = new TreeSet<Object>();
            propKeysTreeSet.addAll(propKeys);
            first = propKeysTreeSet.first().toString().split("\\.")[0];
            try{
                date = new Date(Long.parseLong(first)*1000);
                first = sdf.format(date);
            }catch(Exception e){
                e.printStackTrace();
            }
            last = propKeysTreeSet.last().toString().split("\\.")[0];
            try{
                date = new Date(Long.parseLong(last)*1000);
                last = sdf.format(date);
            }catch(Exception e){
                e.printStackTrace();
            }
           return first+","+last;
        }
        return null;
    }

    /**
     * Counts hits of booQuery under filter in one unpacked folder: -1 for a .gz or .zip path,
     * which must be unpacked first, 0 when no searcher is available, otherwise the total hits. The
     * searcher goes back to the handler in finally even when counting fails.
     */
    public static long getCountForDir(String dirName, BooleanQuery booQuery, Filter filter, String indexType) {
        if (dirName.endsWith(".gz") || dirName.endsWith(".zip")) {
            LOGGER.log(Level.FINER, "Returning as Dir : {0} is gzip/zip file", dirName);
            return -1;
        }
        
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        long exactCount = 0;
        LOGGER.log(Level.FINE, "Dir to find Exact count : {0}", dirName);

        IndexSearcher searcher = null;
        try {
            searcher = readerHandler.getIndexSearcher(dirName, indexType);
            if (searcher == null) {
                LOGGER.log(Level.WARNING, "Searcher is null for {0}", dirName);
                return 0;
            }
            exactCount += getExactCountForSearcher(searcher, booQuery, filter);
        } finally {
            if (searcher != null) {
                readerHandler.closeSearcher(dirName);
            }
        }
        return exactCount;
    }
    
    /**
     * Counts against the "basic" index type.
     */
    public static long getExactCountForDirs(String[] searchDirs, String queryStr, String[] defaultSearchFields, long[] timeRangeinMillis){
        return getExactCountForDirs(searchDirs, queryStr, defaultSearchFields, timeRangeinMillis, "basic");
    }

    /**
     * Sums exact hit counts over searchDirs, unpacking archives into the warm folder first.
     * Without default fields, every field name the index API lists becomes a default field.
     * Folders that yield no searcher add nothing.
     */
    public static long getExactCountForDirs(String[] searchDirs, String queryStr, String[] defaultSearchFields, long[] timeRangeinMillis, String indexType){

        String[] fieldNames;
        if(defaultSearchFields != null && defaultSearchFields.length>0)
            fieldNames = defaultSearchFields;
        else{
            List fieldNameList = LogIndexingAPI.getInstance().getFieldNameList();
            fieldNames = new String[fieldNameList.size()];
            fieldNameList.toArray(fieldNames);
        }

        QueryParser parser = LogSearchAPI.getQueryParserInstance(fieldNames);
        
        // The TIME filter is added only for a non-empty query; for an empty one
        // getConstructedBooleanQuery already makes the TIME range the query itself. Bounds go
        // through getFormatedTime, so 5000 ms becomes "0000000005000" and term order follows
        // numeric order.
        Filter filter = null;
        if(queryStr.length()>0){
            filter = new TermRangeFilter("TIME", new BytesRef(getFormatedTime(timeRangeinMillis[0]).getBytes()), new BytesRef(getFormatedTime(timeRangeinMillis[1]).getBytes()), true,
                    true);
        }
        BooleanQuery booQuery = getConstructedBooleanQuery(queryStr, timeRangeinMillis, parser);
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        long exactCount = 0;
        for (int i = 0; i < searchDirs.length; i++) {
            String dirName = searchDirs[i];
            LOGGER.log(Level.FINE, "Dir to find Exact count : {0}", dirName);
            //if gz/zip file, extract it first and use the extracted dir
            if(dirName.endsWith(".gz")){
                // If unpacking fails, the error is logged and the archive path itself is passed on
                // to getIndexSearcher.
                try {
                    dirName = extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dirName);
                } catch (LogSearchException ex) {
                    Logger.getLogger(BatchSearch.class.getName()).log(Level.SEVERE, null, ex);
                }
                LOGGER.log(Level.FINE, "Dir after unzip : {0}", dirName);
            } else if (dirName.endsWith(".zip")) {
                try {
                    LOGGER.log(Level.INFO, "Found a zip instead of a .gz, trying to extract : {0}", dirName);

                    File fileObject = new File(dirName);
                    String zipIndexName = fileObject.getName();
                    String dirNameWithoutExtn = zipIndexName.substring(0, zipIndexName.length()-4);

                    // A .zip unpacks into baseIndexDir/warm under its file name without the
                    // extension, the same folder a .gz of that name would give.
                    extractZipFiles(dirName, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirNameWithoutExtn);
                    dirName = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirNameWithoutExtn;
                    
                } catch (LogSearchException ex) {
                    Logger.getLogger(BatchSearch.class.getName()).log(Level.SEVERE, null, ex);
                }
                LOGGER.log(Level.FINE, "Dir after unzip : {0}", dirName);
            }
            IndexSearcher searcher = null;
            try {
                // Each searcher is returned in finally under the same dirName used to get it,
                // which after unpacking is the warm folder path.
                searcher = readerHandler.getIndexSearcher(dirName, indexType);
                if( searcher == null){
                    LOGGER.log(Level.FINE, "Searcher null for dir : {0}", dirName);
                    continue;
                }
                exactCount += getExactCountForSearcher(searcher, booQuery, filter);
            } finally {
                if (searcher != null) {
                    readerHandler.closeSearcher(dirName);
                }
            }
        }
        return exactCount;
    }

    /**
     * Builds the query for a search; timeRangeinMillis is read only when queryLine is empty.
     */
    public static BooleanQuery getConstructedBooleanQuery(String queryLine, long[] timeRangeinMillis, QueryParser parser){
        BooleanQuery booQuery = new BooleanQuery();
        // A Lucene query made only of prohibited clauses matches nothing. So the clauses of a query
        // starting with a "-(" group are paired with a match-all MUST clause. Example:
        // "-(level:debug)" becomes MUST_NOT level:debug plus MUST *:*, and "-(level:debug) AND
        // host:a" keeps its MUST host:a as well. If parsing fails, the fallback below parses it
        // again.
        if(queryLine.startsWith("-(")){
            // If the parsed query is not a BooleanQuery, the cast throws, the error is printed and
            // the general path below runs.
            try {
                Query sQuery = parser.parse(queryLine);
                for (BooleanClause clause : ((BooleanQuery) sQuery).getClauses()) {
                    booQuery.add(clause);
                }
                booQuery.add(new MatchAllDocsQuery(),Occur.MUST);
                return booQuery;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A non-empty query becomes one MUST clause; an empty one becomes an inclusive TIME
        // TermRangeQuery over the padded bounds, so an empty query lists every document in the
        // time range.
        Occur occur = BooleanClause.Occur.MUST;
        Query query = null;
        try {
            query = (queryLine.length()>0) ? parser.parse(queryLine) : new TermRangeQuery( "TIME", new BytesRef(getFormatedTime(timeRangeinMillis[0]).getBytes()), new BytesRef(getFormatedTime(timeRangeinMillis[1]).getBytes()), true,
                    true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        booQuery.add(query, occur);
        return booQuery;
    }
    
    /**
     * Keeps only the parts a NOT-only pattern captures. That pattern is derived from the source
     * text of LogSearchAPI.NOT_STR_PATTERN when notStrMatch is true, else of NOT_SYMBOL_PATTERN,
     * by dropping its first character and its last five.
     */
    public static String removeNOTStrFromQuery(String queryLine, boolean notStrMatch) {
        
        if(notStrMatch) {
            String s = LogSearchAPI.NOT_STR_PATTERN.pattern();
            Pattern onlyNOTPattern = Pattern.compile(s.substring(1, s.length()-5));
            queryLine = removeNOTSymbolFromNOTOnlyQuery(queryLine, onlyNOTPattern, "NOT");
        } else {
            String s = LogSearchAPI.NOT_SYMBOL_PATTERN.pattern();
            Pattern onlyNOTPattern = Pattern.compile(s.substring(1, s.length()-5));
            queryLine = removeNOTSymbolFromNOTOnlyQuery(queryLine, onlyNOTPattern, "-");
        }
        
       
        return queryLine;
    }
    
    /**
     * When the pattern matches at least once, the result is group 1 of every match, each followed
     * by a space: matches capturing "a" and "b" give "a b ". With no match, or only empty groups,
     * queryStr comes back unchanged.
     */
    private static String removeNOTSymbolFromNOTOnlyQuery(String queryStr, Pattern onlyNOTPattern, String strToRemove){
        Matcher matcher = onlyNOTPattern.matcher(queryStr);
        String newQueryStr = "";
        int start = 0;
        if(matcher.find()) {
            // find(start) resets the matcher and searches from start, so the match found by the
            // first find above is read again here, not skipped.
            while(matcher.find(start)){
                String matchedStr = matcher.group(1);
                newQueryStr += matchedStr + " ";
                start = matcher.end();
            }
        }
        return (newQueryStr.length() > 0) ? newQueryStr : queryStr;
    }

    /**
     * Parses both bounds as "yyyy-MM-dd HH:mm:ss" in the default time zone, then searches the
     * folders found for the "basic" type with the default fields.
     */
    public LuceneResult getSearchResultsinList(String queryStr, String[] timeRange, String prevIndexName, int[] prevDocIdArr, SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType, int pageLength, boolean isForwardSearch)
            throws LogSearchException {
        
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        long startTimeinMillis = getTimeInMillis(timeRange[0],timeFormat);
        long endTimeinMillis = getTimeInMillis(timeRange[1],timeFormat);
        
        return getSearchResultsinList(queryStr, new long[]{startTimeinMillis, endTimeinMillis}, prevIndexName, prevDocIdArr,
                requiredCountType, viewFields, resultFormatType, pageLength, isForwardSearch);
    }

    /**
     * Same parsing, but searches the given folders with the default fields; a null array makes the
     * main overload look folders up for this instance's indexType.
     */
    public LuceneResult getSearchResultsinList(String queryStr, String[] timeRange, String[] actualDirToSearch, String prevIndexName, int[] prevDocIdArr, SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType, int pageLength, boolean isForwardSearch)
            throws LogSearchException {
        
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        long startTimeinMillis = getTimeInMillis(timeRange[0],timeFormat);
        long endTimeinMillis = getTimeInMillis(timeRange[1],timeFormat);
        
        return getSearchResultsinList(queryStr, defFieldNames, new long[]{startTimeinMillis, endTimeinMillis}, actualDirToSearch, prevIndexName, prevDocIdArr,
                requiredCountType, viewFields, resultFormatType, pageLength, isForwardSearch);
    }
    
    /**
     * Looks folders up for the "basic" type from the range in seconds, whatever indexType this
     * instance holds.
     */
    public LuceneResult getSearchResultsinList(String queryStr, long[] timeRangeinMillis, String prevIndexName, int[] prevDocIdArr, SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType, int pageLength, boolean isForwardSearch)
            throws LogSearchException {

        long startTimeinSec = timeRangeinMillis[0]/1000;
        long endTimeinSec = timeRangeinMillis[1]/1000;
        String[] actualDirToSearch = getIndexDir(startTimeinSec,endTimeinSec, "basic");
        
        return getSearchResultsinList(queryStr, defFieldNames, timeRangeinMillis, actualDirToSearch, prevIndexName, prevDocIdArr, requiredCountType, viewFields, resultFormatType, pageLength, isForwardSearch);
    }
    
    /**
     * Search options read throughout result building: highlighting, doc id order, single-row pick,
     * selected and excluded fields, group-by, the batch flag and the format id map.
     */
    private LuceneCriteria lCriteria = new LuceneCriteria();
    
    public void setLuceneCriteria(LuceneCriteria lCriteria) {
        this.lCriteria = lCriteria;
    }
    
    private Operator parserOperator = QueryParser.AND_OPERATOR;
    public void setParserOperator(Operator parserOperator) {
        this.parserOperator = parserOperator;
    }
    
    /**
     * Set by the main search overload after a successful parse, so callers can read the query and
     * filter of the last search; null until then.
     */
    private Query constructedQuery = null;
    private Filter constructedFilter = null;
    
    public Filter getConstructedFilter() {
        return this.constructedFilter;
    }
    
    public Query getConstructedQuery() {
        return this.constructedQuery;
    }
    
    /**
     * Index type used to find folders when none are given, to pick the base folder for unpacking
     * and to get searchers. The overload below sets it, and it stays for later calls on this
     * instance.
     */
    private String indexType = "basic";
    public LuceneResult getSearchResultsinList(String queryStr, String[] defaultSearchFields, long[] timeRangeinMillis, String[] actualDirToSearch, String prevIndexName, int[] prevDocIdArr, SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType, int pageLength, boolean isForwardSearch, String indexType)
            throws LogSearchException {
        this.indexType = indexType;
        return getSearchResultsinList(queryStr, defaultSearchFields, timeRangeinMillis, actualDirToSearch, prevIndexName, prevDocIdArr, requiredCountType, viewFields, resultFormatType, pageLength, isForwardSearch);
    }

    /**
     * Main search. Returns an empty LuceneResult, with no search time set, when no folder covers
     * the range, and throws LogSearchException when the query does not parse. prevDocIdArr must
     * not be null: [0] is the previous page's start doc, [1] its end doc, and an empty array means
     * there is no previous page.
     */
    public LuceneResult getSearchResultsinList(String queryStr, String[] defaultSearchFields, long[] timeRangeinMillis, String[] actualDirToSearch, String prevIndexName, int[] prevDocIdArr, SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType, int pageLength, boolean isForwardSearch)
            throws LogSearchException {

        long searchStartTime = System.currentTimeMillis();

        
        LogIndexingAPI.getInstance().getAnalyzer();
        if(defaultSearchFields == null || defaultSearchFields.length == 0)
            defaultSearchFields = defFieldNames;
                
        QueryParser parser = LogSearchAPI.getQueryParserInstance(defaultSearchFields);
        
        if (queryStr == null) {
            queryStr = "";
        }
        String queryLine = queryStr.trim();
        
        // Folder lookup here uses this instance's indexType.
        if(actualDirToSearch == null) {
            long startTimeinSec = timeRangeinMillis[0]/1000;
            long endTimeinSec = timeRangeinMillis[1]/1000;
            actualDirToSearch = getIndexDir(startTimeinSec,endTimeinSec, indexType);
        }
        
        if(actualDirToSearch.length == 0){
            LOGGER.log(Level.INFO, "Index Directory is not exist for the time range {0} to {1}", timeRangeinMillis);
            return new LuceneResult();
        }
        LOGGER.log(Level.FINER, "Complete List of Dirs to Search is {0}", Arrays.asList(actualDirToSearch));
        
        String[] dirToSearch = actualDirToSearch;

        if (prevIndexName != null) {
            // The list is in time order, not string order (a warm folder comes before hot ones),
            // so the previous dir is looked for one by one. A miss gives -1, and then the full
            // list is searched. Example: with five dirs and the previous dir at position 2,
            // forward search keeps positions 0–2 and reverse search keeps 2–4.
            int indexPos = Arrays.asList(actualDirToSearch).indexOf(prevIndexName);
            LOGGER.log(Level.FINER, "Prev Search Index Dir Name is {0} && it's Position in DirToSearch is {1}", new Object[]{prevIndexName, indexPos});
            // Both walks then begin at the previous page's folder: forward search runs its kept
            // part from last to first, reverse search from first to last. With a single folder the
            // list is left whole.
            if (indexPos > -1 && actualDirToSearch.length >1) {
                if (isForwardSearch) {
                    dirToSearch = new String[indexPos + 1];
                    System.arraycopy(actualDirToSearch, 0, dirToSearch, 0, dirToSearch.length);
                } else {
                    dirToSearch = new String[actualDirToSearch.length - indexPos];
                    System.arraycopy(actualDirToSearch, indexPos, dirToSearch, 0, dirToSearch.length);
                }
                LOGGER.log(Level.FINER, "Focused List of Dirs to Search is {0}", Arrays.asList(dirToSearch));
            }
        }
        LOGGER.log(Level.INFO, "DIRS TO SEARCH :: {0}", Arrays.asList(dirToSearch));
        
        // Bounds are inclusive and padded to 13 digits by getFormatedTime, so term order on TIME
        // matches numeric order.
        Filter filter = new TermRangeFilter("TIME", new BytesRef(getFormatedTime(timeRangeinMillis[0]).getBytes()), new BytesRef(getFormatedTime(timeRangeinMillis[1]).getBytes()), true,
                true);
        
        BooleanQuery booQuery = getConstructedBooleanQuery(queryLine, timeRangeinMillis, parser);
        // A query that does not parse is left as a null clause, and is reported here.
        if (booQuery.getClauses()[0].getQuery() == null) {
            throw new LogSearchException("unable to parse the query " + queryLine);
        }
        
        constructedQuery = booQuery;
        constructedFilter = filter;
        
        LOGGER.log(Level.INFO, "Searching for: {0}", booQuery.toString() + " && Time Crit : " + filter.toString());
        // With no previous page, forward search gets Integer.MAX_VALUE as its end doc and reverse
        // search gets -1 as its start doc.
        if (prevDocIdArr.length == 0) {
            prevDocIdArr = new int[]{-1, Integer.MAX_VALUE};
        }
        LOGGER.log(Level.FINER, "View Fields for ResultList ->{0}", viewFields);
        
        LuceneResult luceneRes = null;
        if (isForwardSearch) {
            luceneRes = doForwardSearch(dirToSearch, booQuery, filter, prevDocIdArr[1], requiredCountType, viewFields, resultFormatType, pageLength);
        } else {
            
            luceneRes = doReverseSearch(dirToSearch, booQuery, filter, prevDocIdArr[0], viewFields, resultFormatType, pageLength);
        }
       
        long totalSearchTime = System.currentTimeMillis() - searchStartTime;
        luceneRes.setSearchTimeInMillis(totalSearchTime);
        
        // Field names of key-value documents gathered while building rows, across every search on
        // this instance, go out with the result.
        if(allFieldNamesForKVP != null) {
            luceneRes.setAllFieldNamesForKVPair(allFieldNamesForKVP);
        }
        return luceneRes;
    }
    
    /**
     * Cache of view columns per log type, filled by getViewFieldsForLogType and kept for the life
     * of the instance; once a type is cached, later highlight fields do not change its columns.
     */
    private Map<String,List<String>> searchTimeLogTypeVsViewFields = null;
    
    /**
     * Returns the view columns for logType. Configured columns are used as they are; otherwise the
     * criteria's columns for the type get the highlight fields indexed for that type appended
     * after them, and both branches below add exactly those fields. A type with no criteria
     * columns gets an empty list and is not cached.
     */
    private List getViewFieldsForLogType(String logType, Set<String> highlightFields) {
        List viewFields = null;
	
        if(searchTimeLogTypeVsViewFields != null && (viewFields = searchTimeLogTypeVsViewFields.get(logType)) != null) {
            return viewFields;
        }
        
        List l = null;
        
        if(lCriteria != null && !lCriteria.getViewColumns().isEmpty() && (l = (List) lCriteria.getViewColumns().get(logType)) != null) {
            if(lCriteria.isViewColumnsConfigured()) {
                viewFields = l;
            } else {
                if(!highlightFields.isEmpty()) {
                    List<String> indexedFields = LogIndexingAPI.getInstance().getFieldNameMap().get(logType);
                    LinkedHashSet set = new LinkedHashSet(l);
                    if(indexedFields.containsAll(highlightFields)) {
                        set.addAll(highlightFields);
                    } else {
                        Iterator hitr = highlightFields.iterator();
                        while(hitr.hasNext()) {
                            String criteriaField = (String) hitr.next();
                            if(indexedFields.contains(criteriaField)) {
                                set.add(criteriaField);
                            }
                        }
                    }
                    viewFields = new ArrayList(set);
                } else {
                    viewFields = l;
                }
            }
	    
            if(searchTimeLogTypeVsViewFields == null) {
                searchTimeLogTypeVsViewFields = new HashMap<String,List<String>>();
            }
            
            searchTimeLogTypeVsViewFields.put(logType, viewFields);
        }
	
        return viewFields != null ? viewFields :  Collections.EMPTY_LIST;   
    }
    
    /**
     * Counts all hits of the query under the filter with a TotalHitCountCollector; any failure is
     * printed and gives 0.
     */
    private static int getExactCountForSearcher(IndexSearcher searcher, Query booQuery, Filter filter) {
        
        int totalMatchedDocs = 0;
        try {
            TotalHitCountCollector collector = new TotalHitCountCollector();
            searcher.search(booQuery, filter, collector);
            totalMatchedDocs = collector.getTotalHits();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER.log(Level.FINER, "Exact Count got : {0}", totalMatchedDocs);
        return totalMatchedDocs;
    }
    
    /**
     * Walks dirToSearch from its last element to its first.
     */
    private LuceneResult doForwardSearch(String[] dirToSearch, Query booQuery, Filter filter, int prevEndDocNo, SearchCount requiredCountType, List viewFields, ResultFormat resultFormatType, int pageLength) {
        IndexSearcher searcher = null;
        LuceneResult luceneRes = new LuceneResult();
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();

        // docLength counts rows collected for the page so far; totalMatchedDocs adds each folder's
        // absolute match count.
        int docLength = 0;
        long totalMatchedDocs = 0;
        int i = dirToSearch.length - 1;
        Highlighter highlighter = null;
        // Without highlighting the field set stays empty, so no value is sent to the highlighter.
        Set highlightFields = Collections.EMPTY_SET;
        if(lCriteria != null && lCriteria.isHighlightResults()) {
            highlighter = getNewHighlighter(booQuery);
            highlightFields = getHighlightingFieldSet(booQuery);
        }        
       
        for (; i >= 0; i--) {
            String dir = null;
            try {
                dir = dirToSearch[i];

                LOGGER.log(Level.FINE,"Dir to search : {0}", dir);
                if (dir.endsWith(".gz")) {
                    dir = extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dirToSearch[i]);
                    LOGGER.log(Level.FINE,"Dir after unzip : {0}", dir);
                }else if(dir.endsWith(".zip")) {
                   
                    LOGGER.log(Level.FINE,"Have detected a zip instead of a .gz, processing : {0}", dir);
                    File fileObject = new File(dir);
                    String zipIndexName = fileObject.getName();
                    String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4);
                    extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;   
                }

                // The searcher is requested with the previous end doc and the negated ascending
                // flag; a null searcher skips the folder.
                searcher = readerHandler.getMEIndexSearcher(dir, indexType, prevEndDocNo, !lCriteria.isSearchOnDocIdASC());
                if (searcher == null) {
                    continue;
                }
                
                // Once the page is full, an EXACT count goes on counting every remaining folder
                // without collecting rows; other count types stop at this folder, which then
                // counts as not yet searched.
                if(docLength >= pageLength) {
                    if (requiredCountType == SearchCount.EXACT) {
                        int count = getExactCountForSearcher(searcher, booQuery, filter);
                        totalMatchedDocs += count;
                        LOGGER.log(Level.FINER,"{0} Matches in {1}",new Object[]{count, dir});
                        // Closing here and nulling the searcher keeps the finally block from
                        // closing it a second time.
                        readerHandler.closeSearcher(dir);
                        searcher = null;
                        continue;
                    } else {
                        break;
                    }
                }
                
                // The collector asks only for the rows still missing: with a page of 50 and 20
                // already taken, it gets 30.
                MEFastSearchCollector sCol = new MEFastSearchCollector(prevEndDocNo - 1, pageLength - docLength, !lCriteria.isSearchOnDocIdASC());
                searcher.search(booQuery, filter, sCol);
                // Only the first folder walked gets the previous page's end doc; later folders get
                // Integer.MAX_VALUE − 1.
                prevEndDocNo = Integer.MAX_VALUE;

                int hitsLength= sCol.getCurrentlyMatchedDocCount();
                LOGGER.log(Level.FINER,"{0} results got in {1}",new Object[]{hitsLength, dir});
                if (hitsLength == 0) {
                    continue;
                }
                
                // The absolute count covers every match in the folder, not only the rows
                // collected.
                totalMatchedDocs += sCol.getAbsoluteCount();
                LOGGER.log(Level.INFO,"{0} Matches in {1}",new Object[]{sCol.getAbsoluteCount(), dir});
                Object[] docIdArrInAscending = sCol.getDocIdArr();
                // The comparator puts larger ids first and rows are read from the array's end, so
                // they are added in ascending doc id order; without this sort the collector's own
                // order is read back to front.
                if(lCriteria.isSearchOnDocIdASC()) {
                    Arrays.sort(docIdArrInAscending, new Comparator(){
                        @Override
                        public int compare(Object o1, Object o2) {
                            int val1 = ((Integer) o1).intValue();
                            int val2 = ((Integer) o2).intValue();
                            int returnVal = 0;
                            if (val2 < val1) {
                                returnVal = -1;
                            }else if (val2 > val1) {
                                returnVal = 1;
                            }
                            return returnVal;
                        }
                    });
                }
                // These pointers and the folder name are overwritten by each folder that yields
                // hits, so the result describes the last such folder.
                luceneRes.setPrevEndDocNo(sCol.getFirstDocPointer());
                luceneRes.setPrevStartDocNo(sCol.getLastDocPointer());
                luceneRes.setPrevIndexDirName(dir);
                
                docLength += hitsLength;

                Query rewrittenQuery = booQuery;
                // Set when term extraction failed for the query; rewriting against this folder's
                // searcher expands its terms, and the highlight fields are recomputed for each
                // folder.
                if(hasQuerytobeReWriten) {
                    try {
                        rewrittenQuery = searcher.rewrite(booQuery);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    
                    highlightFields = getHighlightingFieldSet(rewrittenQuery);
                } 
                LOGGER.log(Level.INFO, "rewrittenQuery = {0}",rewrittenQuery);
                
                for (int k = hitsLength - 1; k >= 0; k--) {
                    int resultDocId = (Integer)docIdArrInAscending[k];
                    // A result row number n picks one row: k equal to hitsLength − n is the n-th
                    // row in reading order, so with 10 hits and n = 1 only k = 9 is added.
                    // docLength still grows by all hits.
                    if (lCriteria != null && lCriteria.getResultRowNumber() > -1) {
                        if (k == hitsLength - lCriteria.getResultRowNumber()) {
                            addDataToResultObj(luceneRes, viewFields, resultFormatType, searcher.doc(resultDocId), highlighter, rewrittenQuery, highlightFields);
                            if(lCriteria.isIndexDocIdsReq()) {
                                luceneRes.addResultDocIdIntoList(resultDocId);
                            }
                            break;
                        }
                    }else{
                        try {
                            addDataToResultObj(luceneRes, viewFields, resultFormatType, searcher.doc(resultDocId), highlighter, rewrittenQuery, highlightFields);
                            if(lCriteria.isIndexDocIdsReq()) {
                                luceneRes.addResultDocIdIntoList(resultDocId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (searcher != null) {
                        readerHandler.closeSearcher(dir);
                        searcher = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The decrement leaves i on the next folder not searched, so the approximate count
            // covers folders 0 to i; an EXACT walk ends with i at -1.
            if(requiredCountType != SearchCount.EXACT && docLength >= pageLength){
                i--;
                break;
            }
        }
        // Only APPROX adds counts for unsearched folders; the total is attached to the result
        // unless the count type is NO.
        if ((requiredCountType == SearchCount.APPROX) && (i >= 0)) {
            LOGGER.log(Level.INFO, "TotalMatches Before Approx. count :: {0}  & remaining dirs ::{1}",new Object[]{totalMatchedDocs, i+1});
            String[] remainingDirArr = new String[i+1];
            System.arraycopy(dirToSearch, 0, remainingDirArr, 0, remainingDirArr.length);
            try {
                totalMatchedDocs = getApproxMatches(remainingDirArr, booQuery, filter, totalMatchedDocs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requiredCountType != SearchCount.NO) {
            LOGGER.log(Level.INFO, " Total Matching Docs Got :: {0}", totalMatchedDocs);
            luceneRes.setTotalMatches(totalMatchedDocs);
        }
        
        return luceneRes;
    }
    
    /**
     * Set to true once extractTerms fails and never cleared, so every later search on this
     * instance also rewrites its query per folder.
     */
    private boolean hasQuerytobeReWriten = false;
    /**
     * Collects the field names of the query's terms. When the query cannot extract terms, the flag
     * above is set and the set holds whatever terms were added before the exception.
     */
    private HashSet getHighlightingFieldSet(Query booQuery) {
        HashSet highlightFields = new HashSet();
        Set<Term> terms = new HashSet<Term>();
        try{
            booQuery.extractTerms(terms);
        } catch (UnsupportedOperationException ee) {
            hasQuerytobeReWriten = true;
            LOGGER.log(Level.FINER,"Got UnsupportedOperation while doing booleanQuery.extractTerms");
        }
        LOGGER.log(Level.FINER,"terms got from Query.extractTerms : {0}",terms );

        for(Term t : terms) {
            highlightFields.add(t.field());
        }
        terms = null;
        return highlightFields;
    }
    
    /**
     * Maps a log type name to the union of field names seen in its key-value documents; it grows
     * across pages and searches on this instance.
     */
    private HashMap<String, HashSet<String>> allFieldNamesForKVP = null;
    /**
     * Turns one document into a row of the chosen format and adds it to luceneRes. Values are
     * HTML-escaped for "<" and ">" before highlighting, so the escaped text is what the highlight
     * tags wrap.
     */
    private void addDataToResultObj(LuceneResult luceneRes, List viewFields,ResultFormat resultFormatType, Document doc, Highlighter highlighter, Query query, Set<String> highlightFields) {
        LOGGER.log(Level.FINER,"Fields to be highlighted = {0}", highlightFields);
        HashMap<String, List<String>> aliasFieldNameMap = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
        LOGGER.log(Level.FINER,"aliasFieldNameMap = {0}",aliasFieldNameMap);
        
        // When the criteria has no selected fields, they are set to the view fields passed in.
        if(lCriteria.getSelectedFields().isEmpty()) {
           lCriteria.setSelectedFields(viewFields); 
        }
        
        List<String> msgAliasFields = aliasFieldNameMap.get("MESSAGE");
        // LIST_OF_MAP rows map field names to display strings in insertion order.
        if (resultFormatType == ResultFormat.LIST_OF_MAP) {
            boolean noSelectFields = viewFields.isEmpty();
            LinkedHashMap<String, String> fieldValueMap = new LinkedHashMap<String, String>();
            // With no view fields, the log type comes from the first log type field the document
            // holds, lower-cased, and picks the columns configured for that type.
            if (viewFields.isEmpty()) {
                String logType	=	null;
                String[] logTypeFieldNames = (!LogIndexingAPI.getInstance().shdSearchInFWAIndex()) ?
						LogIndexingAPI.getInstance().getLogTypeFieldNames() : 
						SearchData.FWA_LOG_TYPES;
                LOGGER.log(Level.FINER,"logTypeFieldNames --> {0}",logTypeFieldNames);
                for(String typeVal : logTypeFieldNames ) {
                    logType	=	doc.get(typeVal);
                    if(logType	!=	null) {
                        logType	=	logType.toLowerCase();
                        break;
                    }
                }
                
                viewFields = getViewFieldsForLogType(logType, highlightFields);
                LOGGER.log(Level.FINER,"FINAL LOGTYPE GOT : {0} & the View Fields : {1}",new Object[]{logType, viewFields});
            }
            
            Set excludeFields = lCriteria.getExcludeFields();
            String logType = null;
            String message = null;
            
            // No columns for the type either: every stored field is shown except excluded ones,
            // KVPAIR and values that are null or "null". A field stored twice keeps its last value
            // in the position of its first.
            if(viewFields.isEmpty()) {  // if No view columns configured
                boolean isKVPair = false;
                List<IndexableField> fieldObjList = doc.getFields();
                for(IndexableField fld : fieldObjList) {
                    String fieldName = fld.name();
                    if(excludeFields.contains(fieldName)) {
                        continue;
                    }else if("KVPAIR".equals(fieldName)) {
                        isKVPair = true;
                        continue;
                    } else {
                        String val = fld.stringValue();

                        if (("null".equals(val)) || (val == null)) {
                            continue;
                        }

                        val = val.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                        if (!EXCL_HIGHLIGHT_FIELDS.contains(fieldName) && highlightFields.contains(fieldName)) {
                            val = getHighLightedStr(highlighter, query, fieldName, val);
                        }
                        fieldValueMap.put(fieldName, val);
                    }
                }
               
                // For a key-value document, the names shown plus every alias name are merged into
                // the set kept for its type; the type is LOGTYPE unless it is absent or "-", then
                // HOSTTYPE, and no type at all means nothing is kept.
                HashSet kvpFields = null;
                if(isKVPair) {
                    if(allFieldNamesForKVP == null) {
                        allFieldNamesForKVP = new HashMap<String, HashSet<String>>();
                    }
                    kvpFields = new HashSet<String>();
                    kvpFields.addAll(fieldValueMap.keySet());
                }
                // Each alias name is set to "-" and then filled from the first alias present,
                // overwriting any value of the same key put above.
                putAliasFieldDetailsIntoMap(fieldValueMap, doc, highlighter, query, highlightFields);
                if(isKVPair) {
                    kvpFields.addAll(aliasFieldNameMap.keySet());
                    String logTypeName = (fieldValueMap.containsKey("LOGTYPE") && !"-".equals(fieldValueMap.get("LOGTYPE"))) ? fieldValueMap.get("LOGTYPE") : fieldValueMap.get("HOSTTYPE");
                    if(logTypeName != null) {
                        if(allFieldNamesForKVP.containsKey(logTypeName)) {
                            kvpFields.addAll(allFieldNamesForKVP.get(logTypeName));
                        }
                        kvpFields.remove("FORMATID");
                        allFieldNamesForKVP.put(logTypeName, kvpFields);
                    }
                    
                    LOGGER.log(Level.FINER,"KVPAIR FIELDS for FormatName :: {0} is :: {1} & the allFieldNamesForKVP MAP --> {2}",new Object[]{logTypeName,kvpFields,allFieldNamesForKVP});
                }
                // This marker makes the check below keep "Search Type" as "Basic".
                fieldValueMap.put("Search Type","Basic");
            } else {
                // With view fields, alias names are resolved through their aliases and the LOGTYPE
                // and MESSAGE values are kept for formatMsg; a plain field missing from the
                // document shows "-".
                for (int i = 0; i < viewFields.size(); i++) {
                    String fieldName = (String) viewFields.get(i);
                    if(excludeFields.contains(fieldName)) {
                        continue;
                    }
                    if (aliasFieldNameMap.containsKey(fieldName)) {
                        String value = putAliasFieldDetailsIntoMap(fieldValueMap, fieldName, aliasFieldNameMap.get(fieldName), doc, highlighter, query, highlightFields);
                        logType = "LOGTYPE".equals(fieldName) ? value : logType;
                        message = "MESSAGE".equals(fieldName) ?  fieldValueMap.get("MESSAGE") : message;
                    } else {
                        String val = doc.get(fieldName);
                        if (val == null) {
                            val = "-";
                            fieldValueMap.put(fieldName, val);
                        } else {
                            val = val.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                            if (!EXCL_HIGHLIGHT_FIELDS.contains(fieldName) && highlightFields.contains(fieldName)) {
                                val = getHighLightedStr(highlighter, query, fieldName, val);
                            }
                            fieldValueMap.put(fieldName, val);
                        }
                    }
                }
                
               // KVPAIR "1" marks a key-value document, whose field names are recorded even when
               // view fields were given.
               if("1".equals(doc.get("KVPAIR"))) {
                   addKVPairFields(doc, aliasFieldNameMap);
               }
            }
            
            // TIME becomes the display format, severity numbers become names, and Windows messages
            // are flattened onto one line.
            formatTime(fieldValueMap);
            formatSeverity(doc, fieldValueMap, viewFields, highlighter, query);
            formatMsg(fieldValueMap, message, logType);
            
            // "Search Type" is "Basic" when the caller gave no view fields or the marker was set;
            // a batch criteria overrides it with "Batch".
            if(noSelectFields || fieldValueMap.get("Search Type") != null) {
                fieldValueMap.put("Search Type","Basic");
            }
            if(lCriteria.isBatch){
                fieldValueMap.put("Search Type","Batch");
            }
                
            luceneRes.addMapDataToList(fieldValueMap);
            
            // Group-by data gets a value only when the row holds that field.
            if(lCriteria.isGroupBy() && fieldValueMap.containsKey(lCriteria.getGroupByField())) {
                luceneRes.addGroupbyFieldData(fieldValueMap.get(lCriteria.getGroupByField()));
            }
            
            LOGGER.log(Level.FINER, "Final Search Result Map = {0}", fieldValueMap);
            
        } else if (resultFormatType == ResultFormat.LIST_OF_LIST) {
            // LIST_OF_LIST: values follow viewFields order. A missing value falls back to the
            // first alias and then the second, so an alias list must hold two names when the first
            // is absent; anything still missing is "-".
            List<String> valueList = new ArrayList<String>();
            
            // Found in viewFields, so the group-by value is read from the same position of the
            // row.
            int indexOfGroupByField = lCriteria.isGroupBy() ? viewFields.indexOf(lCriteria.getGroupByField()) : -1;
            
            if (viewFields.size() > 0) {
                for (int i = 0; i < viewFields.size(); i++) {
                    String fieldName = (String) viewFields.get(i);
                    String val = doc.get(fieldName);
                    if (val == null && aliasFieldNameMap.containsKey(fieldName)) {
                        List<String> aliasFields = aliasFieldNameMap.get(fieldName);
                        val = doc.get(aliasFields.get(0));
                        if (val == null) {
                            val = doc.get(aliasFields.get(1));
                        }
                    }
                    if (val == null) {
                        val = "-";
                    }
                    valueList.add(val);
                }
            }

            // A MESSAGE cell that is still "-" gets the first message alias present.
            setMessageValue(doc, valueList, msgAliasFields, viewFields);

            formatTime(valueList, viewFields);
            formatSeverity(doc, valueList, viewFields);

            luceneRes.addListDataToList(valueList);
            
            if(indexOfGroupByField != -1) {
                luceneRes.addGroupbyFieldData(valueList.get(indexOfGroupByField));
            }
            
        } else if(resultFormatType == ResultFormat.JSON) {
            // JSON: same lookup as the list form; TIME and SEVERITY are formatted only when they
            // are view fields, and a group-by field missing from the row gives an empty string.
            JSONObject result = new JSONObject();
            if (viewFields.size() > 0) {
                for (int i = 0; i < viewFields.size(); i++) {
                    String fieldName = (String) viewFields.get(i);
                    String val = doc.get(fieldName);
                    if (val == null && aliasFieldNameMap.containsKey(fieldName)) {
                        List<String> aliasFields = aliasFieldNameMap.get(fieldName);
                        val = doc.get(aliasFields.get(0));
                        if (val == null) {
                            val = doc.get(aliasFields.get(1));
                        }
                    }
                    if (val == null) {
                        val = "-";
                    }
                    try {
                        result.put(fieldName, val);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        
            if (viewFields.contains("TIME")) {
                try {
                    String timeValue = timeFormat.get().format(new Date(Long.parseLong(result.getString("TIME"))));
                    result.put("TIME", timeValue);
                } catch (Exception ex) {
                    Logger.getLogger(SearchData.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (viewFields.contains("SEVERITY")) {
                try {
                    String sevValue = getformatedSeverity(doc, result.getString("SEVERITY"), false);
                    result.put("SEVERITY", sevValue);
                } catch (JSONException ex) {
                    Logger.getLogger(SearchData.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            luceneRes.addJSONDataToList(result);
            
            if(lCriteria.isGroupBy()) {
                luceneRes.addGroupbyFieldData(result.optString(lCriteria.getGroupByField()));
            }
        } else {
           // Any other format keeps the raw Document.
           luceneRes.addDocument(doc);
        }
    }
    
    /**
     * Records the field names of one key-value document under its type name: all stored names
     * except excluded ones, plus every alias name, merged with those seen before. The type comes
     * from FORMATID through the criteria's map; a document without a known type records nothing,
     * and a FORMATID that is not a number throws NumberFormatException up to the search loop,
     * where it is printed.
     */
    private void addKVPairFields(Document doc, HashMap<String, List<String>> aliasFieldNameMap) {
        if(allFieldNamesForKVP == null) {
            allFieldNamesForKVP = new HashMap<String, HashSet<String>>();
        }
        HashSet kvpFields = new HashSet<String>();
        List<IndexableField> fieldObjList = doc.getFields();
        for(IndexableField fld : fieldObjList) {
            kvpFields.add(fld.name());
        }
        Set excludeFields = lCriteria.getExcludeFields();
        kvpFields.removeAll(excludeFields);
        kvpFields.addAll(aliasFieldNameMap.keySet());
       
        String logTypeName = (doc.get("FORMATID") != null)  ? lCriteria.getFormatIdVsTypeNameMap().get(Long.parseLong(doc.get("FORMATID"))) : null;
        
        if(logTypeName != null) {
            if(allFieldNamesForKVP.containsKey(logTypeName)) {
                kvpFields.addAll(allFieldNamesForKVP.get(logTypeName));
            }
            kvpFields.remove("FORMATID");
            kvpFields.remove("KVPAIR");
            allFieldNamesForKVP.put(logTypeName, kvpFields);
        }
        LOGGER.log(Level.FINER,"KVPAIR FIELDS for FormatName :: {0} is :: {1} & the allFieldNamesForKVP MAP --> {2}",new Object[]{logTypeName,kvpFields,allFieldNamesForKVP});
    }
    
    /**
     * Fills every alias name of the index API's map into fieldValueMap, each through the
     * single-name form below.
     */
    private void putAliasFieldDetailsIntoMap(HashMap fieldValueMap, Document doc, Highlighter highlighter, Query query, Set highlightFields) {
        HashMap<String, List<String>> aliasFieldNameMap = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
        List<String> keys = new ArrayList(aliasFieldNameMap.keySet());
        for(int i=0; i < keys.size(); i++) {
            String reqFieldName = keys.get(i);
            List aliasFields = aliasFieldNameMap.get(reqFieldName);
            putAliasFieldDetailsIntoMap(fieldValueMap, reqFieldName, aliasFields, doc, highlighter, query, highlightFields);
        }
    }
    /**
     * Sets reqFieldName to "-" first, then takes the first alias present in the document. FORMATID
     * is translated to a type name through the criteria and the loop continues, so a later alias
     * can still replace it; an id that does not parse is stored as it is. Returns the value of the
     * alias used, escaped like those of the other fields, or null when none or only FORMATID
     * matched.
     */
    private String putAliasFieldDetailsIntoMap(HashMap fieldValueMap, String reqFieldName, List<String> aliasFields, Document doc, Highlighter highlighter, Query query, Set highlightFields) {
        Map<Long,String> formatIdVsTypeName = null;
        if(lCriteria != null)
            formatIdVsTypeName = lCriteria.getFormatIdVsTypeNameMap();
        // The placeholder stays when no alias is present, or when the only one found is FORMATID
        // without a known type name.
        fieldValueMap.put(reqFieldName, "-");
        
        for (int i = 0; i < aliasFields.size(); i++) {
            String fieldName = aliasFields.get(i);
            String val = doc.get(fieldName);
            
            if (val != null) {
                if("FORMATID".equals(fieldName) && formatIdVsTypeName != null) {
                    try {
                        String typeName = formatIdVsTypeName.get(Long.parseLong(val));
                        if(typeName != null)
                            fieldValueMap.put(reqFieldName, typeName);
                    } catch(Exception e) {
                        // A FORMATID that is not a number is stored as it is.
                        fieldValueMap.put(reqFieldName, val);
                        e.printStackTrace();
                    }
                }else{ 
                   
                   val = val.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                    
                    if(highlightFields.contains(fieldName)) {
                        fieldValueMap.put(reqFieldName, getHighLightedStr(highlighter, query, fieldName, val));
                    }else {
                        fieldValueMap.put(reqFieldName, val);
                    }
                    return val;
                }
            }
        }
        return null;
    }
    
    /**
     * Acts only when MESSAGE is a view field and its cell holds the placeholder "-"; the first
     * message alias the document holds then replaces it, without highlighting, or "-" again when
     * none is present.
     */
    private void setMessageValue(Document doc, List valueList, List<String> msgAliasFields, List viewFields) {
        int msgIndex = viewFields.indexOf("MESSAGE");
        if(msgIndex > -1) {
            String msg = (String) valueList.get(msgIndex);
            if(viewFields.isEmpty() || viewFields.contains("MESSAGE") && (msg.length() == 1 && msg.charAt(0) == '-')) {
                msg = retrieveMessageFieldFromDoc(doc, msgAliasFields);
                valueList.set(msgIndex, msg);
            }
        }
    }
    
    private String retrieveMessageFieldFromDoc(Document doc, List<String> msgAliasFields) {
       return retrieveMessageFieldFromDoc(doc, msgAliasFields, null, null);
    }
    
    /**
     * Takes the first alias with a stored value, highlighting it only when both a highlighter and
     * a query are given; "-" when no alias has a value.
     */
    private String retrieveMessageFieldFromDoc(Document doc, List<String> msgAliasFields, Highlighter highlighter,Query query) {
        String msg = null;
        for(String msgAlias : msgAliasFields){
            msg    =    doc.get(msgAlias);
            if(msg == null) {
                continue;
            }
            if(highlighter != null && query != null) {
                msg = getHighLightedStr(highlighter, query, msgAlias, msg);
            }
            break;
        }
        return msg == null ? "-" : msg;
    }

    /**
     * Walks dirToSearch from first to last. The page ends once the rows added reach pageLength.
     */
    private LuceneResult doReverseSearch(String[] dirToSearch, Query booQuery, Filter filter, int prevStartDocNo, List viewFields, ResultFormat resultFormatType, int pageLength) {
        IndexSearcher searcher = null;
        LuceneResult luceneRes = new LuceneResult();
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        
        int docLength = 0;
        int totalMatchedDocs = 0;

        Highlighter highlighter = null;
        Set highlightFields = new HashSet();
        if(lCriteria != null && lCriteria.isHighlightResults()) {
            highlighter = getNewHighlighter(booQuery);
            highlightFields = getHighlightingFieldSet(booQuery);
        }
        
        for (int i = 0; i < dirToSearch.length; i++) {

            String dir = null;
            try {
                dir = dirToSearch[i];
                LOGGER.log(Level.FINE,"Dir to search : {0}", dir);
                if (dir.endsWith(".gz")) {
                    dir = extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dirToSearch[i]);
                    LOGGER.log(Level.FINE,"Dir after unzip : {0}", dir);
                } else if(dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE,"Have detected a zip instead of a .gz, processing : {0}", dir);
                    File fileObject = new File(dir);
                    String zipIndexName = fileObject.getName();
                    String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4);
                    extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }

                // The searcher is requested with the previous start doc and the ascending flag as
                // it is, the opposite flag from forward search.
                searcher = readerHandler.getMEIndexSearcher(dir, indexType, prevStartDocNo, lCriteria.isSearchOnDocIdASC());
                if (searcher == null) {
                    LOGGER.log(Level.FINER,"searcher from indexReaderHandler is null, continuing");
                    continue;
                }

                // The first folder's collector gets prevStartDocNo + 1, so -1 becomes 0; the value
                // is then reset to -1, so later folders also get 0.
                MEFastSearchCollector sCol = new MEFastSearchCollector(prevStartDocNo + 1, pageLength - docLength, lCriteria.isSearchOnDocIdASC());
                searcher.search(booQuery, filter, sCol);
                prevStartDocNo = -1;

                int hitsLength = sCol.getCurrentlyMatchedDocCount();
                LOGGER.log(Level.INFO,"{0} Matching in {1}",new Object[]{hitsLength, dir});
                if (hitsLength == 0) {
                    continue;
                }
                totalMatchedDocs += hitsLength;
                Object[] docIdArrInAscending = sCol.getDocIdArr();
                // Same ordering as the forward walk: rows are added in ascending doc id order.
                if(lCriteria.isSearchOnDocIdASC()) {
                    Arrays.sort(docIdArrInAscending, new Comparator(){
                        @Override
                        public int compare(Object o1, Object o2) {
                            int val1 = ((Integer) o1).intValue();
                            int val2 = ((Integer) o2).intValue();
                            int returnVal = 0;
                            if (val2 < val1) {
                                returnVal = -1;
                            }else if (val2 > val1) {
                                returnVal = 1;
                            }
                            return returnVal;
                        }
                    });
                }

                luceneRes.setPrevEndDocNo(sCol.getFirstDocPointer());
                luceneRes.setPrevStartDocNo(sCol.getLastDocPointer());
                luceneRes.setPrevIndexDirName(dir);
                // Rows of this newer directory go before those of the older ones already added.
                int olderRows = luceneRes.getResultSize();
                
                Query rewrittenQuery = booQuery;
                if(hasQuerytobeReWriten) {
                    try {
                        rewrittenQuery = searcher.rewrite(booQuery);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    
                    highlightFields = getHighlightingFieldSet(rewrittenQuery);
                } 
                LOGGER.log(Level.INFO, "rewrittenQuery = {0}",rewrittenQuery);
                
                for (int k = hitsLength - 1; k >= 0; k--) {
                    try {
                        int resultDocId = (Integer)docIdArrInAscending[k];
                        // The single-row pick does not raise docLength, so in that case every
                        // folder is walked.
                        if (lCriteria.getResultRowNumber() > -1) {
                            if (k == hitsLength - lCriteria.getResultRowNumber()) {
                                addDataToResultObj(luceneRes, viewFields, resultFormatType, searcher.doc(resultDocId), highlighter, rewrittenQuery, highlightFields);
                                if(lCriteria.isIndexDocIdsReq()) {
                                    luceneRes.addResultDocIdIntoList(resultDocId);
                                }
                                break;
                            }
                        }else{
                            addDataToResultObj(luceneRes, viewFields, resultFormatType, searcher.doc(resultDocId), highlighter, rewrittenQuery, highlightFields);
                            if(lCriteria.isIndexDocIdsReq()) {
                                luceneRes.addResultDocIdIntoList(resultDocId);
                            }
                            docLength++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Rotating by −olderRows moves this folder's rows to the front: older rows A, B
                // and new rows C, D, E become C, D, E, A, B. The doc id list is rotated by the
                // same count.
                Collections.rotate(luceneRes.getResultList(), -olderRows);
                Collections.rotate(luceneRes.getResultDocIdList(), -olderRows);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (searcher != null) {
                        readerHandler.closeSearcher(dir);
                        searcher = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(docLength >= pageLength){
                return luceneRes;
            }
        }
        return luceneRes;
    }

    /**
     * Adds to totalMatch the exact hit count of each folder in fileArray, walking from last to
     * first and unpacking archives first; a folder without a searcher, or whose count fails, adds
     * nothing.
     */
    private long getApproxMatches(String[] fileArray, Query booQuery, Filter filter, long totalMatch) throws LogSearchException {
        int i = fileArray.length-1;
        int endLimit = Math.min(i, 7);
        int remaining = i - endLimit;
        IndexSearcher searcher = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        for ( ; i >= 0; i--) {
            String dir = null;
            try {
                dir = fileArray[i];
                LOGGER.log(Level.FINE,"Dir to search : {0}", dir);
                if (dir.endsWith(".gz")) {
                    dir = extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexType), dir);
                    LOGGER.log(Level.FINE,"Dir after unzip : {0}", dir);
                } else if(dir.endsWith(".zip")) {
                    LOGGER.log(Level.FINE,"Have detected a zip instead of a .gz, processing : {0}", dir);
                    File fileObject = new File(dir);
                    String zipIndexName = fileObject.getName();
                    String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4);
                    extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexType) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
                searcher = readerHandler.getIndexSearcher(dir, indexType);
                if (searcher == null) {
                    LOGGER.log(Level.FINER,"searcher is null, continuing");
                    continue;
                }
                int count = getExactCountForSearcher(searcher, booQuery, filter);
                totalMatch += count;
                LOGGER.log(Level.FINER,"{0} Exact Matches in {1}",new Object[]{count, dir});
                // Closed here and nulled so the finally block does not close it again.
                readerHandler.closeSearcher(dir);
                searcher = null;
            }catch( Exception e){
                e.printStackTrace();
            } finally { 
                try{
                    if (searcher != null) {
                        readerHandler.closeSearcher(dir);
                        searcher = null;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(remaining>0){
                totalMatch += totalMatch*0L*remaining/endLimit;
            }
        }
        return totalMatch;
    }
    
    /**
     * Reads one line starting at byte offset pos, a decimal string. RandomAccessFile.readLine
     * turns each byte into one char, so multi-byte text is not decoded. An offset at the end of
     * the file gives null, an IO error is printed and gives null, and a pos that is not a number
     * throws NumberFormatException.
     */
    public static String readFromFile(String fileName, String pos) throws LogSearchException {
            String strGot = null;
            File f = new File(fileName);
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                long toFetch = Long.parseLong(pos);
                raf.seek(toFetch);
                strGot = raf.readLine();
            }catch(IOException e){
                    e.printStackTrace();
            }
            
            return strGot;
    }

    /**
     * Starts from now, or when gregoDate is positive from now minus gregoDate days (hours when
     * format is "yyyy-MM-dd HH:mm"), subtracts agoValue units of calenType and formats the result.
     * Example: DAY_OF_MONTH, 3 and gregoDate 0 give the time three days back.
     */
    private static String getDateValueAgo(int calenType, int agoValue, String format, int gregoDate) throws LogSearchException{
            GregorianCalendar gcal = new GregorianCalendar();
            if(gregoDate > 0){
                int calenField = Calendar.DAY_OF_MONTH;
                if("yyyy-MM-dd HH:mm".equals(format)){
                        calenField = Calendar.HOUR;
                }
                Calendar calen = GregorianCalendar.getInstance();
                calen.add(calenField,-gregoDate);
                gcal =(GregorianCalendar)calen;
            }

            return getDateValueAgo(gcal, calenType, agoValue, format);
    }

    private static String getDateValueAgo(GregorianCalendar gcal,int calenType, int agoValue, String format) throws LogSearchException{
            gcal.add(calenType, -agoValue);
            return formatDate(gcal.getTime(),format);
    }

    private static String getNextDateValue(GregorianCalendar gcal,int calenType, int nextValue, String format) throws LogSearchException{
            gcal.add(calenType, nextValue);
            return formatDate(gcal.getTime(),format);
    }
    private static String getCurrentDate(String format){
            GregorianCalendar gcal = new GregorianCalendar();
            return formatDate(gcal.getTime(), format);
    }

    /**
     * A null date gives an empty string; the FieldPosition only satisfies the format call.
     */
    private static String formatDate(Date d, String format){
        if(d != null){
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            FieldPosition pos = new FieldPosition(0);
            StringBuffer buf = new StringBuffer();
            buf = sdf.format(d, buf, pos);
            return buf.toString();
        }
        return "";
    }
    
    /**
     * Turns a query such as "daysago:3" into a start of now minus three days and an end of now,
     * both "yyyy-MM-dd HH:mm:ss". The name before the first colon is matched, ignoring case,
     * against monthsago, daysago, hoursago and minutesago. Text without a colon makes substring
     * throw, and a value that is not an integer throws NumberFormatException.
     */
    public static String[] getStartAndEndTimeVal(String agoQueryStr) throws LogSearchException {
        String[] startandEndTime = new String[2];

        String agoFieldName     = agoQueryStr.substring(0, agoQueryStr.indexOf(":"));
        String agoFieldValue    = agoQueryStr.substring(agoQueryStr.indexOf(":") + 1);

        String timeFormat = "yyyy-MM-dd HH:mm:ss";

        int calendarType = -1;

        if ("monthsago".equalsIgnoreCase(agoFieldName)) {
                calendarType = Calendar.MONTH;
        } else if ("daysago".equalsIgnoreCase(agoFieldName)) {
                calendarType = Calendar.DAY_OF_MONTH;
        } else if ("hoursago".equalsIgnoreCase(agoFieldName)) {
                calendarType = Calendar.HOUR;
        } else if ("minutesago".equalsIgnoreCase(agoFieldName)) {
                calendarType = Calendar.MINUTE;
        }

        String startTimeVal = getDateValueAgo(calendarType, Integer.parseInt(agoFieldValue), timeFormat, 0);
        String endTimeVal = getCurrentDate(timeFormat);

        startandEndTime[0] = startTimeVal;
        startandEndTime[1] = endTimeVal;

        return startandEndTime;
    }


    /**
     * Parses timeStr in the default time zone and returns epoch milliseconds. A string that does
     * not parse is printed, after which ts1.getTime() throws NullPointerException, an unchecked
     * exception rather than LogSearchException.
     */
    private static long getTimeInMillis(String timeStr, String format) throws LogSearchException {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getDefault());

        Timestamp ts1 = null;
        try {
            ts1 = new Timestamp((sdf.parse(timeStr)).getTime());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return ts1.getTime();    
    }
    
    /**
     * Turns a typed time into a TIME query, after dropping quotes and asterisks. A full
     * "yyyy-MM-dd HH:mm:ss" value becomes the exact term "TIME:<millis>". A shorter value is
     * matched by length to a prefix format of 4, 7, 10, 13 or 16 characters and becomes an
     * inclusive range from its start to the start of the next unit: text in "yyyy-MM-dd HH" form
     * spans one hour. A length matching none of these leaves i at 5, past both arrays, and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String handleTimeFieldAndGetqueryStr(String timeStr) throws LogSearchException {        
        timeStr = timeStr.replaceAll("\\*", "").replaceAll("\"", "").trim();
        String format = "yyyy-MM-dd HH:mm:ss";
        
        if (timeStr.length() < format.length()){
            String[] formatArr = {"yyyy", "yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH",
                                                                    "yyyy-MM-dd HH:mm"};
            int[] calenType = {Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
            
            int i = 0;
            for (; i < formatArr.length; i++) {
                if (formatArr[i].length() == timeStr.length()) {
                    break;
                }
            }
            
            String beginTimeVal = String.valueOf(getTimeInMillis(timeStr, formatArr[i]));

            Calendar calen = new GregorianCalendar();
            String endTimeValue = "";
            try {
            calen.setTime(new Date(Long.parseLong(beginTimeVal)));
            // The end is formatted and parsed back with the same prefix format, so it lands
            // exactly on the next unit's start.
            String end = getNextDateValue((GregorianCalendar)calen, calenType[i], 1, formatArr[i]);
            endTimeValue = String.valueOf(getTimeInMillis(end, formatArr[i]));
            }catch(Exception e){
                e.printStackTrace();
            }
            // The bounds are plain millisecond strings, not padded by getFormatedTime, and the
            // query's text form is returned.
            TermRangeQuery query = new TermRangeQuery("TIME", new BytesRef(beginTimeVal.getBytes()), new BytesRef(endTimeValue.getBytes()), true, true);
            return query.toString();
        }

        String queryStr = "TIME" + ":" + String.valueOf(getTimeInMillis(timeStr, format));
        return queryStr;
    }

    /**
     * Formats milliseconds with no grouping and at least 13 digits, so 5000 becomes
     * "0000000005000" and string order on TIME terms matches numeric order for values of up to 13
     * digits.
     */
    public static String getFormatedTime(long time) {
        NumberFormat numFormat = NumberFormat.getNumberInstance();

        numFormat.setGroupingUsed(false);
        numFormat.setMinimumIntegerDigits(13);
        return numFormat.format(time);
    }

    
    /**
     * One format per thread, since a SimpleDateFormat must not be shared between threads.
     */
    private static ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
        }
    };
    
    /**
     * Windows severity names indexed by the stored number, used when HOSTTYPE is windows.
     */
    private static String[] winSeverity = {"error","warning","information","success","failure"};
    /**
     * Syslog-style names for numbers 0 to 7, used for other hosts and for PRI values.
     */
    private static String[] sysSeverity = {"emergency","alert","critical","error","warning","notice","information","debug"};

    /**
     * Example: 1 gives "warning"; 7, past the five names, gives "7".
     */
    public static String getWinSeverityStr(int sevNo) {
        if(sevNo >= 0 && sevNo < winSeverity.length) {
            return winSeverity[sevNo];
        }
        
        return sevNo+"";
    }
    
    /**
     * Example: 3 gives "error"; 9 gives "9".
     */
    public static String getSysSeverityStr(int sevNo) {
        if(sevNo >= 0 && sevNo < sysSeverity.length) {
            return sysSeverity[sevNo];
        }
        
        return sevNo+"";
    }

    /**
     * Replaces the TIME millisecond string with the display format; when STARTTIME and DURATION
     * are both keys, STARTTIME becomes TIME minus DURATION seconds, so TIME 10000 and DURATION 4
     * give the moment 6000 ms. A TIME that is not a number throws NumberFormatException from here;
     * a bad DURATION is printed and STARTTIME keeps its value.
     */
    public static void formatTime(Map map) {
        String time = null;
        if ((time = (String) map.get("TIME")) != null) {
            map.put("TIME", timeFormat.get().format(new Date(Long.parseLong(time))));

            if (map.containsKey("STARTTIME") && map.containsKey("DURATION")) {
                try {
                    map.put("STARTTIME", timeFormat.get().format(new Date(Long.parseLong(time) - Long.parseLong((String) map.get("DURATION")) * 1000)));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * List form of formatTime: cells line up with viewFields, and STARTTIME is computed the same
     * way from the DURATION cell when both are view fields.
     */
    public static void formatTime(List<String> resultList, List viewFields) {
        int timeIndex = viewFields.indexOf("TIME");
        if (timeIndex > -1) {
            String time = resultList.remove(timeIndex);
            try {
                resultList.add(timeIndex, timeFormat.get().format(new Date(Long.parseLong(time))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            int startTimeIndex = viewFields.indexOf("STARTTIME");
            int durationIndex = viewFields.indexOf("DURATION");
            if (startTimeIndex > -1 && durationIndex > -1) {
                try {
                    resultList.set(startTimeIndex, timeFormat.get().format(new Date(Long.parseLong(time) - (Long.parseLong(resultList.get(durationIndex)) * 1000))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }        
    
    /**
     * Finds the first run of digits in a severity value.
     */
    private static Pattern sevPattern = Pattern.compile("(\\d+)");
    public static void formatSeverity(Document doc, HashMap resultMap, List viewFields) {
        formatSeverity(doc, resultMap, viewFields, null, null);
    }
    
    /**
     * Formats SEVERITY when present; otherwise, when the map has a PRI key, maps PRI's number
     * through the syslog names. The value is highlighted only when a highlighter is given, and a
     * map with neither key is left as it is.
     */
    public static void formatSeverity(Document doc, HashMap resultMap, List viewFields, Highlighter highlighter, Query query ) {
        String sevKey = "SEVERITY";
        String sev = (String) resultMap.get(sevKey);
        boolean isPriAvail = false;
        if (sev == null && resultMap.containsKey("PRI")) {
            sevKey = "PRI";
            sev = (String) resultMap.get(sevKey);
            isPriAvail = true;
            String sevValue = getformatedSeverity(doc, sev, isPriAvail);
            sevValue = getHighLightedStr(highlighter, query, sevKey, sevValue);
            resultMap.put(sevKey, sevValue);
            return ;
        }
        if (sev == null) {
            return;
        }
        resultMap.put("SEVERITY", getHighLightedStr(highlighter, query, sevKey, getformatedSeverity(doc, sev, isPriAvail)));
    }

    /**
     * Acts only when TIME is a view field. The SEVERITY column is used, or else the PRI column,
     * whose number is mapped through the syslog names.
     */
    public static void formatSeverity(Document doc, List<String> resultList, List viewFields) {
        if (viewFields.contains("TIME")) {
            boolean isPriAvail = false;
            int sevIndex = viewFields.indexOf("SEVERITY");
            if (sevIndex < 0) {
                sevIndex = viewFields.indexOf("PRI");
                isPriAvail = true;
            }

            if (sevIndex > -1) {
                String sev = resultList.remove(sevIndex);
                resultList.add(sevIndex, getformatedSeverity(doc, sev, isPriAvail));
            }
        }
    } 
    
    /**
     * Only for the windows log type: runs of tab, CR, LF, '|' and '?' become one space, as the
     * character class holds all five, then any whitespace run becomes one space and the ends are
     * trimmed.
     */
    public static void formatMsg(Map map,String msg,String logType){
        if(msg != null && logType != null && "windows".equalsIgnoreCase(logType)){
            msg = msg.replaceAll("[\\t|\\r?\\n]+"," ").replaceAll("\\s+"," ");
            map.put("MESSAGE",msg.trim());
        }
    }

    /**
     * Replaces the first number in sev by its name. A PRI value is replaced whole by the syslog
     * name; otherwise every occurrence of that digit string is replaced, using the Windows or
     * syslog names by HOSTTYPE: "sev 3 (3)" on a non-Windows host becomes "sev error (error)". A
     * value without digits comes back unchanged, and a number past the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String getformatedSeverity(Document doc, String sev, boolean isPriAvail) {
        LOGGER.log(Level.FINER,"Formatting Severity for {0}, whose HostType value is {1}",new Object[]{sev,doc.get("HOSTTYPE")});
        
        Matcher m = sevPattern.matcher(sev);
        boolean numVal = m.find();
        if (!numVal) {
            return sev;
        }
        String sevNumberString = m.group(1);
        int sevNumber = Integer.parseInt(m.group(1));
        
        if (isPriAvail) {
            return sysSeverity[sevNumber];
        }

        if ("windows".equalsIgnoreCase(doc.get("HOSTTYPE"))) {
            return sev.replaceAll(sevNumberString, winSeverity[sevNumber]);
        }else{
            return sev.replaceAll(sevNumberString, sysSeverity[sevNumber]);
        }
    }
    
    /**
     * Tags wrapped around each highlighted term.
     */
    private static String preHighlightTag = "<em class='searchHighLight'>";
    private static String postHighlightTag = "</em>";
    
    /**
     * Highlights the query terms that belong to field within text. The scorer of the passed
     * highlighter is replaced on each call, so the highlighter carries state from call to call.
     * With the NullFragmenter the best fragment is the whole text; no match, or an error, returns
     * text unchanged.
     */
    static String getHighLightedStr(Highlighter highlighter, Query query, String field, String text) {
        if(highlighter == null) {
            LOGGER.log(Level.FINER,"Highlighter obj is null"); 
            return text;
        }
        
        try {
            WeightedTerm[] term = QueryTermExtractor.getTerms(query, false, field);
            QueryTermScorer scorer = new QueryTermScorer(term);
            highlighter.setFragmentScorer(scorer);
            String str = highlighter.getBestFragment(LogIndexingAPI.getInstance().getAnalyzer(), field, text);

            if (str != null && str.length() > 0) {
                return str;
            } else {
                return text;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
    
    /**
     * Builds the highlighter a search uses, scored first on MESSAGE terms; getHighLightedStr
     * replaces that scorer per field. A null query gives null, which turns highlighting off.
     */
    static Highlighter getNewHighlighter(Query query) {
        if(query == null) {
            return null;
        }
        SimpleHTMLFormatter formatter = new SimpleHTMLFormatter(preHighlightTag, postHighlightTag);
        WeightedTerm[] term = QueryTermExtractor.getTerms(query, false, "MESSAGE");
        QueryTermScorer scorer = new QueryTermScorer(term);
        Highlighter highlighter = new Highlighter(formatter, scorer);
        // NullFragmenter keeps each value as one fragment, so the whole value comes back with tags
        // rather than a snippet.
        Fragmenter fragmenter = new NullFragmenter();
        highlighter.setTextFragmenter(fragmenter);
        return highlighter;
    }
    
    
    /**
     * Second pass of a group-by search: finds documents matching the group-by query within the
     * criteria's time range and writes their view fields into the rows of combinedRes. The parser
     * is built here with the default field, AND as default operator and leading wildcards allowed.
     * An empty folder list does nothing.
     */
    public static void doRelativeSearch(CombinedCriteria combCrit, List<String> actualDirToSearch, CombinedResult combinedRes) {
        long searchStartTime = System.currentTimeMillis();
        
        Analyzer analyzer = LogIndexingAPI.getInstance().getAnalyzer();
        MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_41, defFieldNames, analyzer);
        parser.setDefaultOperator(QueryParser.AND_OPERATOR);
        parser.setAllowLeadingWildcard(true);
        
        String queryStr = combCrit.getGroupByQuery();
        if (queryStr == null) {
            queryStr = "";
        }
        String queryLine = queryStr.trim();
        
        long[] timeRangeinMillis = combCrit.getTimeRangeInMillis();
        if(actualDirToSearch.isEmpty()) {
            LOGGER.log(Level.INFO, "Index Directory is not exist for the time range {0} to {1}", timeRangeinMillis);
            return ;
        }
        LOGGER.log(Level.INFO, "DIRS TO SEARCH :: {0}", actualDirToSearch);
        Filter filter = new TermRangeFilter("TIME", new BytesRef(getFormatedTime(timeRangeinMillis[0]).getBytes()), new BytesRef(getFormatedTime(timeRangeinMillis[1]).getBytes()), true,
                true);
        
        BooleanQuery booQuery = getConstructedBooleanQuery(queryLine, timeRangeinMillis, parser);
        
        LOGGER.log(Level.INFO, "Searching for: {0}", booQuery.toString() + " && Time Crit : " + filter.toString());
        
        doSearch(combCrit, actualDirToSearch, booQuery, filter, combinedRes);
        
        LOGGER.log(Level.INFO, "Time taken for Groupby 2nd Query : {0} on Field : {1} is ",new Object[]{queryStr, combCrit.getGroupByField(), ((System.currentTimeMillis() - searchStartTime))});
        
    }
    
    /**
     * For each folder, the collector returns doc ids whose group-by value is in fieldList; each
     * document's value is located in fieldList, and the row at the same position of the result
     * list receives the view fields. Each view field is written "SOURCE AS COLUMN": the source
     * field is read and stored under the column, so an entry without " AS " throws for that
     * folder. Folders are searched with the "basic" index type.
     */
    private static void doSearch(CombinedCriteria combCrit, List<String> dirToSearch,BooleanQuery booQuery, Filter filter, CombinedResult combinedRes) {
        IndexSearcher searcher = null;
        IndexReaderHandler readerHandler = IndexReaderHandler.getInstance();
        List fieldList = combinedRes.getGroupbyFieldData();
        List<String[]> viewFieldValues = new ArrayList<String[]>();
        List<String> viewFields = combCrit.getgroupByViewFields();
        for(String str : viewFields) {
            viewFieldValues.add(str.split(" AS "));
        }
        List<ArrayList> resultList = combinedRes.getSearchResultList();
        String indexTypeVal = "basic";
        ResultFormat resultFormatType = combCrit.getResultFormat();
        String groupByField = combCrit.getGroupByField();
        LuceneCriteria lCrit = combCrit.getLuceneCriteria();
        
        for (String dir : dirToSearch) {
            try{
                LOGGER.log(Level.FINE, "Dir to search : {0}", dir);
                if (dir.endsWith(".gz")) {
                    dir = extractGZFiles(LogIndexingAPI.getInstance().getBaseIndexDirName(indexTypeVal), dir);
                    LOGGER.log(Level.FINE, "Dir after unzip : {0}", dir);
                }else if(dir.endsWith(".zip")) {
                   
                    LOGGER.log(Level.FINE,"Have detected a zip instead of a .gz, processing : {0}", dir);
                    File fileObject = new File(dir);
                    String zipIndexName = fileObject.getName();
                    String dirWithoutExtn = zipIndexName.substring(0, zipIndexName.length() - 4);
                    extractZipFiles(dir, LogIndexingAPI.getInstance().getBaseIndexDirName(indexTypeVal) + File.separator + "warm" + File.separator + dirWithoutExtn);
                    dir = LogIndexingAPI.getInstance().getBaseIndexDirName(indexTypeVal) + File.separator + "warm" + File.separator + dirWithoutExtn;
                }
                searcher = readerHandler.getIndexSearcher(dir, indexTypeVal);
                if (searcher == null) {
                    continue;
                }
                SessionSearchCollector sCol = new SessionSearchCollector(groupByField, fieldList);
                searcher.search(booQuery, filter, sCol);
                List<Integer> docList = sCol.getResultList();
                LOGGER.log(Level.FINER, "docList is  : {0}", docList);
                for(int docId : docList) {
                    Document docum = searcher.doc(docId);
                    String logId = docum.get(groupByField);
                    // A value missing from fieldList gives -1, and resultList.get(-1) throws,
                    // which skips the rest of that folder.
                    int index = fieldList.indexOf(logId);
                    for (String[] val : viewFieldValues) {
                        String docVal = docum.get(val[0]);
                        Object row    = resultList.get(index);
                        
                        resultFormatType.setDataToRow(row,lCrit.getSelectedFields(),val[1],formatSecondQuery(val[0], docVal));
                        
                        // With calculate on, Duration is this field's milliseconds minus the row's
                        // TIME parsed back from the display format, which has no milliseconds:
                        // 1,090,000 against 1,000,000 gives 90,000, shown as "00 days 00 hour 01
                        // min 30 sec".
                        if(lCrit.isCalculate()) {
                            long startTimeinMillis = 0;
                            String timeStr = (String)resultFormatType.getValueFromRow(row,lCrit.getSelectedFields(), "TIME");
                            try{
                             startTimeinMillis = timeFormat.get().parse(timeStr).getTime();
                            }catch(Exception ee){
                                ee.printStackTrace();
                                startTimeinMillis = getTimeInMillis(timeStr, "dd MMM yyyy, HH:mm:ss");
                            }
                            long duration = Long.parseLong(docVal) - startTimeinMillis;
                            resultFormatType.setDataToRow(row,lCrit.getSelectedFields(),"Duration",formatDuration(duration));
                            
                        }
                        
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (searcher != null) {
                        readerHandler.closeSearcher(dir);
                        searcher = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // fieldList is the result object's own list, so clearing it also empties combinedRes's
        // group-by data; it is cleared once every directory has been searched.
        fieldList.clear();
    }
    
    /**
     * TIME millis become the display format; other fields pass through. A null TIME value throws
     * NumberFormatException.
     */
    private static String formatSecondQuery(String field, String fieldvalue){
        if("TIME".equals(field)){
           return timeFormat.get().format(new Date(Long.parseLong(fieldvalue)));
        }
        return fieldvalue;
    }
    /**
     * Splits milliseconds into days, hours, minutes and seconds: 90,061,000 gives "01 days 01 hour
     * 01 min 01 sec". Days are not capped, and a negative duration gives negative parts.
     */
    private static String formatDuration(Long millis){

        long second = (millis / 1000) % 60;
        long minute = (millis / (1000 * 60)) % 60;
        long hour = (millis / (1000 * 60 * 60)) % 24;
        long day = (millis / (1000 * 60 * 60 * 24));
        String time = String.format("%02d days %02d hour %02d min %02d sec", day, hour, minute, second);
        return time;
    }
}
