/*
 * Evaluates a tree of JSON criteria against one log record at a time, estimates how many indexed
 * logs a criteria tree would hit, and turns a Lucene query string into such a tree together with a
 * rewritten query string. A leaf node carries "key", "condi", "type" and either "value" or
 * "value1"/"value2"; a group node carries "isArr", "logic" and a "crit" array of child nodes.
 * Every matcher and counter recurses over groups until it reaches leaves. The constructors fix
 * critObj once, and the string constructors also fill batchSearchQuery and highlightFields while
 * walking the parsed query, using batchQuery as scratch space only during that walk. msgVal is
 * per-instance state read only by the column-array matcher, so setMessageVal goes before
 * isCriteriaMatched for a record and resetMessageVal after it.
 */
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TermRangeTermsEnum;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one criteria tree plus mutable per-record state (msgVal) and per-parse state
 * (batchQuery, highlightFields), so concurrent callers sharing an instance would see each other's
 * msgVal.
 */
public class JSONCriteriaHandler {

    /**
     * Logic codes stored under "logic" in group nodes. The matchers short-circuit only on these
     * two exact values, and the count merger treats any value other than AND as OR.
     */
    private static final int AND = 111;
    private static final int OR = 100;

    // criteria condition Codes
    private static final int EQUALS = 1;
    /**
     * Condition codes are stored under "condi". In isCriteriaMatched, PARTIAL_EQUALS and
     * PARTIAL_CONTAINS behave exactly like CONTAINS. calculateApproxCount has no case for
     * PARTIAL_*, LESS_THAN, GREATER_THAN, ENDS or NOT_ENDS, so those leaves estimate 0.
     */
    private static final int NOT_EQUALS = 2;
    private static final int STARTS = 3;
    private static final int CONTAINS = 4;
    private static final int BETWEEN = 5;
    private static final int PARTIAL_EQUALS = 6;
    private static final int PARTIAL_CONTAINS = 7;
    private static final int NOT_STARTS = 8;
    private static final int NOT_CONTAINS = 9;
    private static final int NOT_BETWEEN = 10;
    private static final int LESS_THAN = 11;
    private static final int GREATER_THAN = 12;
    private static final int MATCHES = 13;
    private static final int NOT_MATCHES = 14;
    private static final int ENDS = 15;
    private static final int NOT_ENDS = 16;

    /**
     * INTERNAL DATA TYPE FOR CRITERIA OBJECTS
     */
    private static final int NUM = 101;
    /**
     * Type codes are stored under "type". Only NUM changes a comparison: EQUALS, BETWEEN,
     * GREATER_THAN and LESS_THAN then parse both sides as long, and any other value compares as
     * lowercase text.
     */
    private static final int STR = 102;
    private static final int IP = 103;

    /**
     * Names written into the rewritten batch query and used as index field names when counting;
     * any field not in DEFAULT_INDEX_FIELDS or DEFAULT_MSG_FIELDS is counted under COMMON_FIELD.
     */
    private static final String COMMON_FIELD = "FIELD";
    private static final String MSG_FIELD = "MSGFIELD";

    /**
     * Root criteria node. An empty object, which the string constructors produce when parsing
     * fails, makes the column matcher return true and getApproxCount return batchCount; only a
     * null passed to the JSON constructor makes every isCriteriaMatched return false.
     */
    private JSONObject critObj = null;
    /**
     * Fields kept under their own names in the batch query and in counting. Prohibited clauses
     * survive into the batch query only for these, and their counts are multiplied by batchCount.
     */
    private static final List<String> DEFAULT_INDEX_FIELDS = Arrays.asList("HOSTNAME",
            "HOSTID", "HOSTTYPE", "APPID", "FORMATID");

    /**
     * A MESSAGE key is counted against these in order, and the first positive count wins.
     */
    private static final List<String> DEFAULT_MSG_FIELDS = Arrays.asList(MSG_FIELD, "RAWLOG");

    private static final Logger LOGGER = Logger.getLogger(JSONCriteriaHandler.class.getName());

    /**
     * Set only at the end of a successful string parse; it stays null for the JSON constructor and
     * when parsing fails.
     */
    private String batchSearchQuery = null;

    /**
     * The tree is used as given, so getBatchSearchQuery returns null for instances built this way.
     */
    public JSONCriteriaHandler(JSONObject jsonObj) {
        critObj = jsonObj;
        LOGGER.log(Level.FINER, " critObj is {1} got from constructor parameter", new Object[]{batchSearchQuery, critObj});
    }

    /**
     * Parses with transformation on: MESSAGE terms and prefixes become CONTAINS, and phrases and
     * wildcards become regex MATCHES.
     */
    public JSONCriteriaHandler(String basicSearchQuery) throws IOException {
        critObj = getJSONObjForQueryStr(basicSearchQuery);
        LOGGER.log(Level.INFO, "batchQueryStr is {0} & critObj is {1}", new Object[]{batchSearchQuery, critObj});
    }

    /**
     * With ignoreTransform true, MESSAGE terms stay EQUALS, MESSAGE prefixes stay STARTS, phrases
     * become EQUALS on the space-joined words, and wildcards starting with "*" become CONTAINS or
     * ENDS instead of a regex.
     */
    public JSONCriteriaHandler(String basicSearchQuery, boolean ignoreTransform) throws IOException {
        critObj = getJSONObjForQueryStr(basicSearchQuery, ignoreTransform);
        LOGGER.log(Level.INFO, "batchQueryStr is {0} & critObj is {1}", new Object[]{batchSearchQuery, critObj});
    }

    public String getJSONString() {
        return critObj != null ? critObj.toString() : null;
    }

    public String getBatchSearchQuery() {
        // Strips the parentheses around a lone prohibited clause, so "( -HOSTNAME:web1 )" becomes
        // "-HOSTNAME:web1". The result overwrites the field, so later calls work on the already
        // rewritten text.
        if (batchSearchQuery != null && batchSearchQuery.length() > 0) {
            Pattern p = Pattern.compile("\\(\\s*(-\\w+:.+?)\\s*\\)");
            Matcher m = p.matcher(batchSearchQuery);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String replacement = m.group(1);
                // quoteReplacement keeps "$" or "\" inside the captured clause from being read as
                // group references by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(sb);
            batchSearchQuery = sb.toString();
        }
        return batchSearchQuery;
    }

    /**
     * Original-case field names of every leaf query met while parsing; entries are added across
     * the whole walk and never removed.
     */
    private HashSet<String> highlightFields = new HashSet<String>();

    public HashSet<String> getHighlightingFieldSet() {
        return this.highlightFields;
    }

    /**
     * columnList gives the field name for each position in colValues; matching the criteria keys
     * against it happens in checkMatching.
     */
    public boolean isCriteriaMatched(List columnList, String[] colValues, Document luceneDoc) {
        if (critObj == null) {
            return false;
        }
        return checkMatching(columnList, colValues, critObj, luceneDoc);
    }

    public boolean isCriteriaMatched(String[] colValues, String logType, Document luceneDoc){

        if (critObj == null) {
            return false;
        }

            // The column list comes from the field-name map keyed by log type. A null logType or
            // an unmapped one leaves it null, and checkMatching then returns false.
            List columnList = null;

                if(logType != null){

                    Map allFieldMap = LogIndexingAPI.getInstance().getFieldNameMap();

                    columnList = (List) (allFieldMap.get(logType));
                }

        return checkMatching(columnList, colValues, critObj, luceneDoc);

    }

    /**
     * When non-null, a MESSAGE criterion in the column matcher compares against this text instead
     * of the RAWLOG column.
     */
    private String msgVal = null;

    public void setMessageVal(String msg) {
        msgVal = msg;
    }

    public void resetMessageVal() {
        msgVal = null;
    }

    public boolean isCriteriaMatched(Map data) {

        // Unlike the column matcher, an empty critObj here still yields true: with no "isArr" and
        // no "key", getString throws, the exception is caught, and isMatched keeps its initial
        // true.
        if (critObj == null || data == null) {
            return false;
        }

        return checkMatching(data, critObj);
    }

    private boolean checkMatching(Map data, JSONObject inputCritObj) {

        boolean isMatched = true;

        // A node with "matchAll" true accepts every record without looking at its keys.
        if (inputCritObj.optBoolean("matchAll")) {
            return isMatched;
        }

        JSONObject innerObj = null;
        JSONArray innerCrit = null;
        int logicOperator = -1;

        try {
            boolean hasCritArr = inputCritObj.optBoolean("isArr");
            // Children are evaluated in order. OR returns at the first true child, AND at the
            // first false one, and otherwise the last child's result is returned; an empty "crit"
            // gives true. Example: AND over results true, false, true returns false at index 1.
            if (hasCritArr) {
                logicOperator = inputCritObj.getInt("logic");
                innerCrit = inputCritObj.getJSONArray("crit");
                for (int i = 0; i < innerCrit.length(); i++) {
                    innerObj = innerCrit.getJSONObject(i);
                    isMatched = checkMatching(data, innerObj);
                    if ((isMatched && logicOperator == OR) || (!isMatched && logicOperator == AND)) {
                        return isMatched;
                    }
                }
            } else {
                String key = inputCritObj.getString("key");

                // LOGTYPE and TYPE are not read from a single key but from the first present key
                // of their MULTIKEYS list.
                if("LOGTYPE".equals(key)){
                    return handleMultiKeyBasedConstraint(inputCritObj, data, MULTIKEYS_FOR_LOGTYPE);
                }
                else if("TYPE".equals(key))
                    return handleMultiKeyBasedConstraint(inputCritObj, data, MULTIKEYS_FOR_TYPE);

                Object mapValue = data.get(key);

                // A missing value is compared as the literal text "null", so a NOT_EQUALS
                // criterion on an absent key normally matches. MESSAGE falls back to RAWLOG before
                // that.
                if(mapValue == null) {
                    if("MESSAGE".equals(key)) {
                        mapValue = data.get("RAWLOG");
                    }
                    mapValue = (mapValue == null) ? "null" : mapValue;
                }

                // Host type only selects the severity name table in isCriteriaMatched: "windows"
                // uses WIN_SEVERITY, and anything else, including the default "application", uses
                // SYS_SEVERITY.
                String hostTypeStr = (String)data.get("HOSTTYPE");
                if(hostTypeStr == null) {
                    hostTypeStr = "application";
                }

                isMatched = isCriteriaMatched(inputCritObj, mapValue.toString(), hostTypeStr.toLowerCase());
                LOGGER.log(Level.FINER, "In JSONCritHanler, key = {0} && isMatched = {1}, logs value = {2}", new Object[]{key, isMatched, mapValue});
            }
        } catch (Exception e) {
            // Any failure, such as a missing "key" or "logic", leaves isMatched as last assigned:
            // true if no child or leaf had been evaluated yet.
            LOGGER.log(Level.WARNING, "Got Exception during checkMatching for JSONCritObj{0}", inputCritObj);
            e.printStackTrace();
        }
        return isMatched;
    }

    private boolean checkMatching(List columnList, String[] colValues, JSONObject inputCritObj, Document luceneDoc) {

        if (columnList == null || columnList.isEmpty()) {
            return false;
        }

        boolean isMatched = true;

        JSONObject innerObj = null;
        JSONArray innerCrit = null;
        int logicOperator = -1;

        try {

            // An empty criteria object matches every record here. Because getBoolean is used, a
            // non-empty node without "isArr" throws, and the catch below then returns true.
            if (inputCritObj.length() == 0) {
                return true;
            }

            boolean hasCritArr = inputCritObj.getBoolean("isArr");
            if (hasCritArr) {
                logicOperator = inputCritObj.getInt("logic");
                innerCrit = inputCritObj.getJSONArray("crit");
                for (int i = 0; i < innerCrit.length(); i++) {
                    innerObj = innerCrit.getJSONObject(i);
                    isMatched = checkMatching(columnList, colValues, innerObj, luceneDoc);
                    if ((isMatched && logicOperator == OR) || (!isMatched && logicOperator == AND)) {
                        return isMatched;
                    }
                }
            } else {
                String key = inputCritObj.getString("key");
                String mapValue = "";
                // Value lookup order: the column at the key's position; if the key has no column,
                // MESSAGE uses msgVal, then the RAWLOG column, then "null", while other keys read
                // the stored field of luceneDoc; if the row is shorter than the column list, only
                // MESSAGE gets those fallbacks. Every value is lowercased.
                int index = columnList.indexOf(key);
                if (index < 0) {
                    if ("MESSAGE".equals(key)) {
                        if (msgVal != null) {
                            mapValue = msgVal.toLowerCase();
                        } else {
                            index = columnList.indexOf("RAWLOG");
                            if (index > -1) {
                                mapValue = colValues[index].toLowerCase();
                            } else {
                                mapValue = "null";
                            }
                        }
                    } else {
                        mapValue = (luceneDoc != null && luceneDoc.get(key) != null) ? luceneDoc.get(key).toLowerCase() : "null";
                    }
                } else if(index >= colValues.length){
                    if ("MESSAGE".equals(key)) {
                        if (msgVal != null) {
                            mapValue = msgVal.toLowerCase();
                        } else {
                            index = columnList.indexOf("RAWLOG");
                            if (index > -1) {
                                mapValue = colValues[index].toLowerCase();
                            } else {
                                mapValue = "null";
                            }
                        }
                    }else{
                        mapValue = "null";
                    }
                }
                else {
                    mapValue = colValues[index].toLowerCase();
                }

                // No host type is passed here, so severity names in the criteria are compared as
                // written rather than mapped to numbers.
                isMatched = isCriteriaMatched(inputCritObj, mapValue);
                LOGGER.log(Level.FINER, "In JSONCritHanler, key = {0} && isMatched = {1}, Log's Value = {2}", new Object[]{key, isMatched, mapValue});
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Got Exception during checkMatching for JSONCritObj {0}", inputCritObj);
            e.printStackTrace();
        }
        return isMatched;
    }

    /**
     * First key present in the record wins. For LOGTYPE, HOSTTYPE is consulted only when FORMATID
     * is absent, and for TYPE, FACILITY only when TYPE is absent.
     */
    private static final String[] MULTIKEYS_FOR_LOGTYPE = {"FORMATID","HOSTTYPE"};
    private static final String[] MULTIKEYS_FOR_TYPE = {"TYPE","FACILITY"};

    private boolean handleMultiKeyBasedConstraint(JSONObject inputCritObj,Map data, String[] multiKeys){

        boolean status = false;
        try{
            // The criteria value is a lowercase comma list, and "any" accepts everything. Entries
            // are not trimmed, so "5, 7" holds "5" and " 7".
            String value = inputCritObj.getString("value").toLowerCase();
            if("any".equals(value)){
                return true;
            }
            List criteriaArr = Arrays.asList(value.split(","));

            Object logVal = null;

            for(String key : multiKeys) {
                logVal = data.get(key);
                if(logVal != null) {
                    break;
                }
            }

            // Exact membership of the lowercased record value: criteria "5,7" with FORMATID 7
            // gives true. A record with none of the keys, or any exception, gives false.
            if(logVal != null) {
                status = criteriaArr.contains((logVal+"").toLowerCase());
            }

            LOGGER.log(Level.FINER, "In handleLogTypeConstraint, given logtype criteria = {0} and log data = {1} and matching status = {2}",
                    new Object[]{criteriaArr, data, status});
        }catch(Exception ee){
            ee.printStackTrace();
        }
        return status;
    }

    private boolean isCriteriaMatched(JSONObject inputCritObj, String mapValue) {
        // No host type means no severity-name mapping.
        return isCriteriaMatched(inputCritObj, mapValue, null);
    }

    private boolean isCriteriaMatched(JSONObject inputCritObj, String mapValue, String hostType) {
        // Both the record value and the criteria values are lowercased first, so every comparison,
        // including regex patterns, is case-insensitive only through lowercasing.
        mapValue = mapValue.toLowerCase();
        boolean isMatched = false;
        try {
            int condition = inputCritObj.getInt("condi");
            String value = null;
            String value2 = null;
            // Range conditions read "value1" and "value2"; all others read a single "value" that
            // may hold several comma-separated alternatives.
            if (condition == BETWEEN || condition == NOT_BETWEEN) {
                value = inputCritObj.getString("value1").toLowerCase();
                value2 = inputCritObj.getString("value2").toLowerCase();
            } else {
                value = inputCritObj.getString("value").toLowerCase();
            }
            int type = inputCritObj.getInt("type");

            LOGGER.log(Level.FINER, "In JSONCritHanler, condition value = {0} && condition = {1} && type = {2} && input value = {3}", new Object[]{value, condition, type, mapValue});

            String keyInLower = inputCritObj.getString("key").toLowerCase();

            List multiValueKeys = Arrays.asList("severity","type","logtype");
            // For these multi-value keys the word "any" matches every record before any
            // comparison.
            if("any".equals(value) && multiValueKeys.contains(keyInLower)){
                return true;
            }

            // The whole value is trimmed but the parts are not; EQUALS and STARTS trim each part,
            // while CONTAINS, NOT_CONTAINS, MATCHES and ENDS use parts as split. Splitting never
            // yields an empty list, since "" splits to one empty string.
            List<String> valueArr = Arrays.asList(value.trim().split(","));

            // Each severity name becomes its position in the matching table, so it compares
            // against numeric severities in the record. Example: on a Windows host "warning"
            // becomes "1"; elsewhere "error" becomes "3". Unknown names are kept as written.
            if ("severity".equals(keyInLower) && hostType != null) {
                List sevCritVal = new ArrayList();
                for (String sev : valueArr) {
                    int sevIndex = -1;
                    if ("windows".equals(hostType)) {
                        sevIndex = WIN_SEVERITY.indexOf(sev.trim());
                    } else {
                        sevIndex = SYS_SEVERITY.indexOf(sev.trim());
                    }
                    if (sevIndex < 0) {
                        sevCritVal.add(sev);
                    } else {
                        sevCritVal.add(sevIndex + "");
                    }
                }
                valueArr = sevCritVal;
                LOGGER.log(Level.FINER, "Given Severity Criteria Values : {0}", valueArr);
            }

            try {
                switch (condition) {
                    case EQUALS:
                    case NOT_EQUALS:
                        for (String v : valueArr) {
                            // With a non-STR type, "007" equals "7" through long comparison. A
                            // value that does not parse falls back to text equality.
                            if (type == STR) {
                                isMatched = mapValue.equals(v.trim());
                            }else{
                                try{
                                    isMatched = Long.parseLong(mapValue) == Long.parseLong(v.trim());
                                }catch (Exception e){
                                    isMatched = mapValue.equals(v.trim());
                                }
                            }
                            // Positive conditions succeed on the first matching alternative;
                            // NOT_EQUALS, NOT_STARTS and NOT_ENDS succeed only if no alternative
                            // matches, stopping with false at the first hit.
                            if (condition == NOT_EQUALS) {
                                isMatched = !isMatched;
                                if (!isMatched) {
                                    break;
                                }
                            } else if (isMatched) {
                                break;
                            }
                        }
                        break;
                    case CONTAINS:
                    case PARTIAL_EQUALS:
                    case PARTIAL_CONTAINS:
                        for (String v : valueArr) {
                            // Plain substring test per alternative; the first alternative found
                            // anywhere in the value decides true.
                            isMatched = mapValue.indexOf(v) > -1;
                            if (isMatched) {
                                break;
                            }
                        }
                        break;
                    case NOT_CONTAINS:
                        // Starts true because the list is never empty, then turns false at the
                        // first alternative found in the value.
                        isMatched = valueArr.size() > 0;

                        for (String v : valueArr) {
                            boolean tempMatch = mapValue.indexOf(v) > -1;
                            if (tempMatch) {
                                isMatched = false;
                                break;
                            }
                        }
                        break;
                    case STARTS:
                    case NOT_STARTS:
                        for (String v : valueArr) {
                            isMatched = mapValue.startsWith(v.trim());
                            if (condition == NOT_STARTS) {
                                isMatched = !isMatched;
                                if (!isMatched) {
                                    break;
                                }
                            } else if (isMatched) {
                                break;
                            }
                        }
                        break;
                    case BETWEEN:
                    case NOT_BETWEEN:
                        String[] values = {value, value2};
                        // Inclusive at both ends. Type NUM matters for mixed lengths: "150"
                        // between "20" and "1000" is true as longs but false as text, since "150"
                        // sorts before "20". If parsing fails, the text comparison is used.
                        if (type == NUM) {
                            if (values.length == 2) {
                                try{
                                    long mapValNum = Long.parseLong(mapValue);
                                    isMatched = (mapValNum >= Long.parseLong(values[0]) && mapValNum <= Long.parseLong(values[1]));
                                }catch (Exception ee){
                                    isMatched = (mapValue.compareTo(values[0]) >= 0 && mapValue.compareTo(values[1]) <= 0);
                                }
                            }
                        } else {
                            isMatched = (mapValue.compareTo(values[0]) >= 0 && mapValue.compareTo(values[1]) <= 0);
                        }

                        if (condition == NOT_BETWEEN) {
                            isMatched = !isMatched;
                        }
                        break;
                    case MATCHES:
                    case NOT_MATCHES:
                        String fieldName = inputCritObj.getString("key");
                        for (String v : valueArr) {
                            // MESSAGE patterns may match anywhere through find(); other keys must
                            // match the whole value. NOT_MATCHES negates each alternative and
                            // stops at the first true, so with several patterns it holds when any
                            // one of them fails to match.
                            if ("MESSAGE".equals(fieldName)) {
                                Pattern p = Pattern.compile(v);
                                isMatched = p.matcher(mapValue).find();
                            } else {
                                isMatched = mapValue.matches(v);
                            }
                            if (condition == NOT_MATCHES) {
                                isMatched = !isMatched;
                            }
                            if (isMatched) {
                                break;
                            }
                        }
                        break;
                    case GREATER_THAN:
                        // Only numeric criteria compare; a non-NUM type or an unparsable side
                        // gives false. LESS_THAN below follows the same rule.
                        if (type == NUM) {
                            try {
                                isMatched = Long.parseLong(mapValue) > Long.parseLong(value);
                            } catch (Exception ex) {
                                isMatched = false;
                            }
                        } else {
                            isMatched = false;
                        }
                        break;
                    case LESS_THAN:
                        if (type == NUM) {
                            try {
                                isMatched = Long.parseLong(mapValue) < Long.parseLong(value);
                            } catch (Exception ex) {
                                isMatched = false;
                            }
                        } else {
                            isMatched = false;
                        }
                        break;
                    case ENDS:
                    case NOT_ENDS:
                        for (String v : valueArr) {
                            isMatched = mapValue.endsWith(v);
                            if (condition == NOT_ENDS) {
                                isMatched = !isMatched;
                                if (!isMatched) {
                                    break;
                                }
                            } else if (isMatched) {
                                break;
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return isMatched;
    }

    /**
     * Returns the approximate number of logs matching the criteria.
     */
    public int getApproxCount(IndexReader reader, int docNo, int batchCount) {
        // docNo selects the scope: -1 estimates over the whole index, and any other value
        // estimates for that one document. Estimates generally stay within batchCount per
        // document.
        int approxCount = getApproxCountFromJSONObj(critObj, reader, docNo, batchCount);
        LOGGER.log(Level.FINER, " Final approxCount = {0} for critObj = {1} & Doc : {3}", new Object[]{approxCount, critObj, docNo});
        return approxCount;
    }

    private int getApproxCountFromJSONObj(JSONObject inputCritObj, IndexReader reader, int docNo, int batchCount) {
        // With no criteria, everything in the batch counts.
        if (inputCritObj == null || inputCritObj.length() == 0) {
            return batchCount;
        }
        int approxCount = 0;
        try {
            boolean hasCritArr = inputCritObj.getBoolean("isArr");
            if (hasCritArr) {
                int logicOperator = inputCritObj.getInt("logic");

                JSONArray innerCrit = inputCritObj.getJSONArray("crit");
                for (int i = 0; i < innerCrit.length(); i++) {
                    JSONObject innerObj = innerCrit.getJSONObject(i);
                    int count = getApproxCountFromJSONObj(innerObj, reader, docNo, batchCount);
                    if (i == 0) {
                        approxCount = count;
                    } else if (logicOperator == AND) {
                        approxCount = Math.min(count, approxCount);
                    }  else {
                         approxCount = approxCount+count < batchCount ? approxCount+count : batchCount;
                    }
                    if (logicOperator == AND && approxCount == 0) {
                        return approxCount;
                    }
                }
            } else {
                String key = inputCritObj.getString("key");
                int condition = inputCritObj.getInt("condi");
                String value1 = null;
                String value2 = null;
                if (condition == BETWEEN || condition == NOT_BETWEEN) {
                    value1 = inputCritObj.getString("value1").toLowerCase();
                    value2 = inputCritObj.getString("value2").toLowerCase();
                } else {
                    // For wildcard criteria "value" holds the derived regex, so the original
                    // wildcard text saved in "origvalue" is counted instead when it is present.
                    if (condition == MATCHES || condition == NOT_MATCHES) {
                        value1 = inputCritObj.optString("origvalue", "").toLowerCase();
                        if (value1.length() == 0) {
                            value1 = inputCritObj.optString("value", "").toLowerCase();
                        }
                    } else {
                        value1 = inputCritObj.getString("value").toLowerCase();
                    }
                }
                approxCount = calculateApproxCount(reader, key, value1, value2, condition, docNo, batchCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A negative count is returned as its absolute value.
        return approxCount < 0 ? approxCount * -1 : approxCount;
    }

    private int calculateApproxCount(IndexReader reader, String fieldName, String fieldValue, String fieldValue2, int condition, int docNo, int batchCount) {

        int approxCount = 0;

        // MESSAGE is counted against MSGFIELD, then RAWLOG, and the first positive count is
        // returned, or 0 if both give 0.
        if("MESSAGE".equals(fieldName)){

            for(String msgField : DEFAULT_MSG_FIELDS){
                approxCount = calculateApproxCount(reader, msgField, fieldValue, fieldValue2, condition, docNo, batchCount);
                if(approxCount > 0){
                    return approxCount;
                }
            }

            return approxCount;
        }

        // Field names outside the two default lists are counted under COMMON_FIELD, matching how
        // the batch query rewrites them.
        fieldName = !DEFAULT_INDEX_FIELDS.contains(fieldName) && !DEFAULT_MSG_FIELDS.contains(fieldName) ? COMMON_FIELD : fieldName;

        try {
            try {
                switch (condition) {
                    case NOT_EQUALS:
                    case EQUALS:
                        // Equality is estimated from the analyzed tokens of the value as a group,
                        // using whatever frequency BatchSearch reports.
                        String[] analyzedVals = BatchSearch.getAnalyzedStrArr(fieldName, fieldValue);
                        approxCount = BatchSearch.getFreqofSearchStr(fieldName, analyzedVals, docNo, reader);
                        break;
                    case CONTAINS:
                    case NOT_CONTAINS:
                    case STARTS:
                    case NOT_STARTS:
                    case MATCHES:
                    case NOT_MATCHES:
                        // mask wildcard chars so that the analyzer keeps them inside the tokens
                        fieldValue = fieldValue.replaceAll("\\*", "z9x8q7y").replaceAll("\\?", "w9u8s7v");
                        String[] analyzedCritVals = BatchSearch.getAnalyzedStrArr(fieldName, fieldValue);
                        // Tokens still holding a masked wildcard are counted as wildcard terms,
                        // and the rest as plain terms. Positive counts are combined by minimum and
                        // zeros are skipped: counts 30, 0, 12 give 30, then 30, then 12.
                        for (int i = 0; i < analyzedCritVals.length; i++) {
                            int tokenFreq = 0;
                            if (analyzedCritVals[i].contains("z9x8q7y") || analyzedCritVals[i].contains("w9u8s7v")) {
                                String aVal = analyzedCritVals[i].replaceAll("z9x8q7y", "*").replaceAll("w9u8s7v", "?");
                                tokenFreq = BatchSearch.getWildCardTermFreq(fieldName, reader, aVal,docNo);
                            } else {
                                tokenFreq = BatchSearch.getFreqofSearchStr(fieldName, new String[]{analyzedCritVals[i]}, docNo, reader);
                            }
                            approxCount = tokenFreq > 0 && approxCount > 0 ? Math.min(tokenFreq, approxCount) : Math.max(tokenFreq, approxCount);
                        }
                        break;
                    case BETWEEN:
                    case NOT_BETWEEN:
                        String frmValue = fieldValue;
                        String toValue = fieldValue2;
                        String[] values = {frmValue, toValue};
                        // Without an upper bound no range scan is made and the estimate stays 0.
                        if (values[1] == null) {
                            LOGGER.log(Level.WARNING, "upper range is null for the Condition BETWEEN/NOT_BETWEEN");
                        } else {
                            approxCount = getTermFreqForRange(reader, fieldName, values, docNo, batchCount);
                        }
                        break;
                }

                // Default index fields are scaled by batchCount: a count of 2 with batchCount 50
                // becomes 100.
                if (DEFAULT_INDEX_FIELDS.contains(fieldName)) {
                    approxCount = approxCount * batchCount;
                }

                // Negated conditions are estimated as the rest of the total. For one document the
                // total is batchCount, so a count of 30 with batchCount 100 gives 70; a count at
                // or above the total gives 0.
                if (condition == NOT_CONTAINS || condition == NOT_STARTS || condition == NOT_EQUALS || condition == NOT_BETWEEN
                        || condition == NOT_MATCHES) {
                    int tot = docNo > -1 ? batchCount : reader.maxDoc() * batchCount; // it should be only either docCount or totalDocs in index
                    approxCount = tot > approxCount ? (tot - approxCount) : 0;
                    //Calculate the remaining number of logs as we construct not contains query
                }
            } catch (Exception e) {
                // A failure in any step skips both the scaling and the complement, so the count
                // keeps whatever value it had when the failure happened.
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return approxCount;
    }

    //approximate count for BETWEEN & NOT_BETWEEN
    private int getTermFreqForRange(IndexReader reader, String fieldName, String[] terms, int docNo, int batchCount) throws Exception {

        // Counts documents whose term for fieldName lies in the inclusive range [terms[0],
        // terms[1]] compared as raw bytes. If the field has no terms, fieldTerms is null, the next
        // call throws, and calculateApproxCount catches it and returns 0.
        int termFreq = 0;

        Terms fieldTerms = MultiFields.getTerms(reader, fieldName);

        TermsEnum termsEnum = fieldTerms.iterator(null);

        // getBytes() uses the platform default charset, so the range bounds are built from that
        // encoding of the lowercased criteria values.
        TermRangeTermsEnum termRangeTermsEnum = new TermRangeTermsEnum(termsEnum, new BytesRef(terms[0].getBytes()), new BytesRef(terms[1].getBytes()), true, true);

        if (docNo == -1) {
            // Whole-index scope adds up docFreq of every term in the range, so a document holding
            // two such terms is counted twice before the batchCount cap.
            while (termRangeTermsEnum.next() != null) {
                termFreq += termRangeTermsEnum.docFreq();
            }
        } else {
            // Single-document scope stops at the first term whose postings contain docNo, so the
            // result is 0 or 1 before the cap.
            while (termFreq == 0 && termRangeTermsEnum.next() != null) {
                DocsEnum docsEnum = termRangeTermsEnum.docs(null, null);
                // advance returns the first document at or after docNo, so equality means this
                // term occurs in that document.
                if (docNo == docsEnum.advance(docNo)) {
                    termFreq += 1;//adding 1 to recalculate Apporxcount value
                }
            }
        }

        return Math.min(batchCount, termFreq);
    }

    //************** BEG: Query Str based Criteria RELATED CODE *****************
    private StringBuilder batchQuery = null;

    private JSONObject getJSONObjForQueryStr(String queryStr, boolean ignoreTransformation) throws IOException {
        batchQuery = new StringBuilder();
        LogIndexingAPI.getInstance().getAnalyzer();

        QueryParser parser = LogSearchAPI.getQueryParserInstance(LogSearchAPI.defaultSearchFields);

        Query query = null;
        try {
            long time = System.currentTimeMillis();
            // Both bounds of the time range get the same current time; the parsed result is
            // expected to be a BooleanQuery whose first clause carries the user query.
            query = SearchData.getConstructedBooleanQuery(queryStr, new long[]{time, time}, parser);
            LOGGER.log(Level.INFO, "QUERY is {0}", query);
            // getConstructedBooleanQuery catches a parse failure itself and adds a null clause.
            if (((BooleanQuery) query).getClauses()[0].getQuery() == null) {
                // On either early return batchSearchQuery stays null and the caller gets an empty
                // criteria object.
                return new JSONObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }

        // The walk starts unprohibited, and negation is passed down from prohibited clauses.
        JSONObject result = constructJSONObjForQueryStr(query, false, ignoreTransformation);
        this.batchSearchQuery = batchQuery.toString();
        batchQuery = null;
        return result;
    }

    private JSONObject getJSONObjForQueryStr(String queryStr) throws IOException {
        return getJSONObjForQueryStr(queryStr, false);
    }

    /**
     * Holds Character objects, so contains(c) on a char boxes it and finds '*' and '?'.
     */
    private static List wildcards = new ArrayList();

    static {
        wildcards.add('*');
        wildcards.add('?');
    }

    private final List msgAliasNames = Arrays.asList("MESSAGE", MSG_FIELD, "RAWLOG");

    private JSONObject constructJSONObjForQueryStr(Query query, boolean isProhibited, boolean ignoreTransformation) throws IOException {
        JSONObject result = new JSONObject();

        if (query instanceof BooleanQuery) {
            BooleanClause[] innerArr = ((BooleanQuery) query).getClauses();

            // A nested BooleanQuery becomes a parenthesised group in the batch query and an array
            // node, or a single node, in the JSON.
            batchQuery.append("(");
            result = constructJSONObjForQueryStr(innerArr, isProhibited, ignoreTransformation);
            batchQuery.append(")");

            // A group that wrote nothing leaves "()". StringBuilder.delete clamps its end to the
            // length, so when "()" is at the end only those two characters are removed.
            int emptyBraceIndex = batchQuery.indexOf("()");
            if (emptyBraceIndex > -1) {
                batchQuery.delete(emptyBraceIndex, emptyBraceIndex + 3);
            }

        } else if (query instanceof TermQuery) {
            Term term = ((TermQuery) query).getTerm();
            LOGGER.log(Level.FINER, " TERM QUERY Field is {0} & Val is {1} & TermQuery = {2}", new Object[]{term.field(), term.text(), query});
            // The JSON keeps the original-case field name, and the upper-case copy is used only
            // for the MESSAGE and default-field checks.
            String fieldName = term.field().toUpperCase();

            highlightFields.add(term.field());

            // Numeric-looking text gets type NUM, so "HOSTID:42" compares as a long while
            // "HOSTID:web" compares as text.
            result = prepareJSONObject(term.field(), term.text(), isProhibited ? NOT_EQUALS : ((!ignoreTransformation && "MESSAGE".equals(fieldName)) ? CONTAINS : EQUALS), getCriteriaType(term.text())); // MessageQuery search value should be contains

            // Default fields keep their name and their negation, so prohibited "HOSTNAME:web1"
            // writes " -HOSTNAME:web1". Other fields become MSGFIELD or FIELD and are left out of
            // the batch query when prohibited, although their JSON node is still returned.
            if (DEFAULT_INDEX_FIELDS.contains(fieldName)) {
                String fName = isProhibited ? ("-" + fieldName) : fieldName;
                batchQuery.append(" ").append(fName).append(":").append(term.text());
            } else if (!isProhibited) {
                batchQuery.append(" ").append("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD).append(":").append(term.text());
            }
        } else if (query instanceof PhraseQuery) {
            Term[] terms = ((PhraseQuery) query).getTerms();
            String fieldName = terms[0].field();
            highlightFields.add(fieldName);
            StringBuilder val = null;
            // Phrase words are joined with single spaces. By default each space becomes ".*", so
            // "disk full" turns into MATCHES "disk.*full", which find() locates anywhere in a
            // MESSAGE value.
            for (Term t : terms) {
                val = (val == null) ? new StringBuilder(t.text()) : val.append(" ").append(t.text());
            }
            String fieldValue = val.toString();
            if (ignoreTransformation) {
                result = prepareJSONObject(fieldName, fieldValue, isProhibited ? NOT_EQUALS : EQUALS, STR);
            } else {
                result = prepareJSONObject(fieldName, fieldValue.replaceAll(" ", ".*"), isProhibited ? NOT_MATCHES : MATCHES, STR);
            }

            if (DEFAULT_INDEX_FIELDS.contains(fieldName.toUpperCase())) {
                batchQuery.append(isProhibited ? " -" : " ").append(fieldName).append(":").append("\"").append(fieldValue).append("\"");
            } else if (!isProhibited) {
                batchQuery.append(" ").append("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD).append(":").append("\"").append(fieldValue).append("\"");
            }
            LOGGER.log(Level.FINER, "PhraseQuery = {0}", query);
        } else if (query instanceof TermRangeQuery) {
            TermRangeQuery rangeQuery = ((TermRangeQuery) query);
            // Ranges built from a query string always carry type STR, so BETWEEN compares them as
            // lowercase text.
            int type = STR; // render object to criteria decide the type
            LOGGER.log(Level.FINER, "RANGE QUERY Field is {0} & Val is {1} TO {2} & INCL LOWER is {3} && INCL UP is {4}",
                    new Object[]{rangeQuery.getField(), rangeQuery.getLowerTerm().toString(), rangeQuery.getLowerTerm().toString(), rangeQuery.includesLower(), rangeQuery.includesUpper()});
            String fieldName = rangeQuery.getField().toUpperCase();
            highlightFields.add(rangeQuery.getField());

            // The JSON bounds are trimmed, while the batch query below copies the bounds
            // untrimmed.
            String lower = rangeQuery.getLowerTerm().utf8ToString().trim();
            String upper = rangeQuery.getUpperTerm().utf8ToString().trim();

            if (type == NUM && lower.length() != upper.length()) {
                if (lower.length() > upper.length()) {
                    result = prepareJSONObject(rangeQuery.getField(), lower, getFormattedNumber(upper, lower.length()) + "", isProhibited ? NOT_BETWEEN : BETWEEN, type);
                } else {
                    result = prepareJSONObject(rangeQuery.getField(), getFormattedNumber(lower, upper.length()) + "", upper, isProhibited ? NOT_BETWEEN : BETWEEN, type);
                }
            } else {
                result = prepareJSONObject(rangeQuery.getField(), lower, upper, isProhibited ? NOT_BETWEEN : BETWEEN, type);
            }
            if (DEFAULT_INDEX_FIELDS.contains(fieldName)) {
                batchQuery.append(isProhibited ? " -" : " ").append(fieldName).append(":").append("[").append(rangeQuery.getLowerTerm().utf8ToString()).append(" TO ").append(rangeQuery.getUpperTerm().utf8ToString()).append("]");
            } else if (!isProhibited) {
                batchQuery.append(" ").append("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD).append(":").append("[").append(rangeQuery.getLowerTerm().utf8ToString()).append(" TO ").append(rangeQuery.getUpperTerm().utf8ToString()).append("]");
            }
        } else if (query instanceof PrefixQuery) {
            PrefixQuery pQuery = ((PrefixQuery) query);
            Term term = pQuery.getPrefix();
            LOGGER.log(Level.FINER, "PREFIX Query Field is {0} & Val is {1}", new Object[]{term.field(), term.text()});
            String fieldName = term.field().toUpperCase();

            highlightFields.add(term.field());

            // MESSAGE prefixes become CONTAINS or NOT_CONTAINS unless transformation is ignored,
            // and other fields become STARTS or NOT_STARTS.
            result = prepareJSONObject(term.field(), term.text(), !isProhibited ? ((!ignoreTransformation && "MESSAGE".equals(fieldName)) ? CONTAINS : STARTS) : ((!ignoreTransformation && "MESSAGE".equals(fieldName)) ? NOT_CONTAINS : NOT_STARTS), getCriteriaType(term.text())); // MessageQuery search value should be contains
            if (DEFAULT_INDEX_FIELDS.contains(fieldName) || !isProhibited) {
                // The prefix is analyzed into tokens that are joined with AND, and only the last
                // token gets "*". Example: MESSAGE prefix "disk err" with tokens disk and err
                // writes " (MSGFIELD:disk AND MSGFIELD:err*)".
                String[] analyzedTokens = BatchSearch.getAnalyzedStrArr(fieldName, term.text());
                String critFieldName = DEFAULT_INDEX_FIELDS.contains(fieldName) ? fieldName : ("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD);
                batchQuery.append(isProhibited ? " -(" : " (");
                for (String tokenStr : analyzedTokens) {
                    batchQuery.append(critFieldName).append(":").append(tokenStr).append(" AND ");
                }
                // Removes the final " AND ", which is five characters, before closing the group.
                batchQuery.delete(batchQuery.length() - 5, batchQuery.length());
                batchQuery.append("*)");
            }
        } else if (query instanceof WildcardQuery) {
            WildcardQuery wQuery = ((WildcardQuery) query);
            Term term = wQuery.getTerm();
            // Wildcards become regex: "?" to "." and "*" to ".*", so "err*" turns into "err.*".
            String replacedVal = term.text().replaceAll("\\?", ".").replaceAll("\\*", ".*");
            LOGGER.log(Level.FINER, "WildCard Query Field is {0} & Val is {1}", new Object[]{term.field(), term.text()});
            String fieldName = term.field().toUpperCase();

            highlightFields.add(term.field());

            // With ignoreTransformation and a leading "*", "*abc*" becomes CONTAINS "abc" and
            // "*abc" becomes ENDS "abc", a lone "*" ENDS "". Any other wildcard becomes a regex
            // MATCHES.
            if (ignoreTransformation && term.text().indexOf("*") == 0) {
                if (term.text().length() > 1 && term.text().endsWith("*")) {
                    result = prepareJSONObject(term.field(), term.text().substring(1, term.text().length() - 1), isProhibited ? NOT_CONTAINS : CONTAINS, STR);
                } else {
                    result = prepareJSONObject(term.field(), term.text().substring(1), isProhibited ? NOT_ENDS : ENDS, STR);
                }
            } else {
                result = prepareJSONObject(term.field(), replacedVal, isProhibited ? NOT_MATCHES : MATCHES, STR);
                try {
                    // The raw wildcard text is kept so getApproxCountFromJSONObj can count with
                    // wildcard terms instead of the regex.
                    result.put("origvalue", term.text());
                } catch (JSONException ex) {
                    Logger.getLogger(JSONCriteriaHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Default fields and unprohibited clauses are expanded token by token so the batch
            // query matches what the analyzer indexed.
            if (DEFAULT_INDEX_FIELDS.contains(fieldName) || !isProhibited) {
                String critFieldName = DEFAULT_INDEX_FIELDS.contains(fieldName) ? fieldName : ("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD);
                batchQuery.append(isProhibited ? " -" : " ");
                String expandedQueryStr = formTokenBasedWildCardSearchStr(critFieldName, term.text());
                batchQuery.append(expandedQueryStr);
            }
        } else {
            LOGGER.log(Level.WARNING, "UNHANDLED CLASS FOR QUERY is {0}", query.getClass());
        }
        return result;
    }

    /**
     * Rebuilds a wildcard value as per-token clauses on fieldName. Wildcard characters found
     * between two tokens are copied in place and glue the tokens into one term without a new field
     * prefix, and those before the first token follow its field prefix, while a run of other
     * separators adds one " AND " and a fresh field prefix, as in
     * "(FIELD:disk AND FIELD:err*)" for "disk err*". For example, if the
     * analyzer yields "disk" and "err" from "disk*err?", the result is "(FIELD:disk*err?)" when
     * fieldName is FIELD.
     */
    public static String formTokenBasedWildCardSearchStr(String fieldName, String value)throws IOException{
        int curIndex = 0;
        boolean appendFieldName = true;

        // The analyzer splits the value into tokens, and the text between tokens is scanned for
        // wildcard characters.
        TokenStream ts = LogIndexingAPI.getInstance().getAnalyzer().tokenStream(fieldName, new StringReader(value));
        OffsetAttribute offsetAttribute = ts.addAttribute(OffsetAttribute.class);
        CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
        StringBuilder sbf = new StringBuilder("(");
        try {
            // Lucene requires reset before the first incrementToken; the stream is closed in the
            // finally block even when tokenizing fails.
            ts.reset();
            while (ts.incrementToken()) {
                String tokenStr = charTermAttribute.toString();

                // Each token is located by searching the raw value from the end of the previous
                // token, so the copied gaps are exactly the characters the analyzer dropped.
                int nextTokenStart = value.indexOf(tokenStr,curIndex);

                if(curIndex > 0){
                    // Inside a gap, every wildcard is copied and glues the next token into the
                    // same term, while the first other separator adds " AND " and asks for a new
                    // field prefix. For "disk err*" the space gives "(FIELD:disk AND FIELD:err*)".
                    int limit = nextTokenStart-curIndex;
                    for(int i=0;i<limit;i++){
                        char c = value.charAt(curIndex+i);
                        if(wildcards.contains(c)){
                            sbf.append(c);
                            appendFieldName = false;
                        }else if(!sbf.toString().endsWith(" AND ")){
                            sbf.append(" AND ");
                            appendFieldName = true;
                        }
                    }
                }

                // Once a wildcard has cleared appendFieldName, it stays cleared until a separator
                // in a later gap sets it again.
                if(appendFieldName)
                    sbf.append(fieldName).append(":");

                // Wildcard characters before the first token follow the field prefix.
                for(int i = 0; curIndex == 0 && i < nextTokenStart; i++){
                    if(wildcards.contains(value.charAt(i)))
                        sbf.append(value.charAt(i));
                }

                sbf.append(tokenStr);
                curIndex = nextTokenStart + tokenStr.length();
            }

            // Trailing wildcards are kept: "err*" gives "(FIELD:err*)". Other leftover characters
            // are dropped.
            if(curIndex < value.length()){
                // all remaining string should be wilcard chars
                int limit = value.length()-curIndex;
                for(int i=0;i<limit;i++){
                   char c = value.charAt(curIndex+i);
                   if(wildcards.contains(c)){
                       sbf.append(c);
                   }
                }
            }

            sbf.append(")");

        }catch(Exception e){
            // On failure the partly built text is still returned, without its closing parenthesis
            // if the failure came before it.
            e.printStackTrace();
        }finally{
            if(ts != null){
                try{ts.close();}catch(Exception ee){ee.printStackTrace();}
            }
        }
        return sbf.toString();
    }

    private String getFormattedNumber(String num, int digits) {
        // Left-pads a long with zeros and no grouping separators: ("7", 3) gives "007". A
        // non-numeric num throws NumberFormatException.
        NumberFormat f = NumberFormat.getNumberInstance();
        f.setGroupingUsed(false);
        f.setMinimumIntegerDigits(digits);
        return f.format(Long.parseLong(num));
    }

    /**
     * Turns the clauses of one BooleanQuery into a criteria node. With more than one clause it
     * builds an array node whose logic comes only from the last clause's flags: AND (111) if it is
     * required or prohibited, OR (100) otherwise. Each time that differs from the previous
     * clause, a nested array node with the new clause's logic is appended to the current array,
     * and later results go into that nested array.
     */
    private JSONObject constructJSONObjForQueryStr(BooleanClause[] clauseArr, boolean inputProhibited, boolean ignoreTransformation) throws IOException {

        // A single clause produces no array; the child's result is returned directly.
        JSONObject inputJsonObj = new JSONObject();
        JSONArray inputJsonArr = null;
        JSONArray finalJsonArr = null;
        if (clauseArr.length > 1) {
            try {
                inputJsonArr = new JSONArray();
                finalJsonArr = inputJsonArr;
                inputJsonObj.put("isArr", true);
                inputJsonObj.put("logic", (clauseArr[clauseArr.length - 1].isRequired() || clauseArr[clauseArr.length - 1].isProhibited()) ? AND : OR);
                inputJsonObj.put("crit", inputJsonArr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONArray arr = null;
        JSONObject result = null;

        // Both operator strings are five characters long, so the trailing-operator removal below
        // cuts the same length either way.
        String prevUsedCondition = "";
        boolean prevConditionisAND = false;// this variable is used for batch condition
        for (int i = 0; i < clauseArr.length; i++) {
            BooleanClause booleanClause = clauseArr[i];

            boolean isProhibited = booleanClause.isProhibited();
            // A prohibited clause is AND NOT, so it counts as required for the group's logic.
            boolean isRequired = booleanClause.isRequired() || isProhibited;
            Query innerQuery = booleanClause.getQuery();
            int batchQueryLen = batchQuery.length();
            // Negation is inherited, so every leaf inside a prohibited group becomes a NOT_
            // condition.
            result = constructJSONObjForQueryStr(innerQuery, inputProhibited || isProhibited, ignoreTransformation);

            // A clause that wrote nothing gets no operator. A prohibited clause has no operator of
            // its own, so the one before it joins it to the next clause too.
            if (batchQuery.length() > batchQueryLen) {
                if (!isProhibited) {
                    // Only unprohibited clauses choose the operator; a prohibited clause appends
                    // whatever the previous clause chose, or nothing if it is first.
                    prevUsedCondition = booleanClause.isRequired() ? " AND " : " OR  ";
                }
                batchQuery.append(prevUsedCondition);
            }

            boolean operatorChanged = false;
            // Example for "+a +b c": a and b are required and go into the root array; c is
            // optional, so a new OR array is appended to the root and c goes there. The root logic
            // comes from c, giving OR[a, b, OR[c]].
            if (i == 0) {
                prevConditionisAND = isRequired;
            } else if (prevConditionisAND != isRequired) {
                prevConditionisAND = isRequired;
                operatorChanged = true;
            }

            // Empty results, such as an unhandled query type, add nothing to the JSON but still
            // take part in the operator tracking above.
            if (result != null && result.length() > 0) {
                if (inputJsonArr != null) {
                    if (operatorChanged) {
                        inputJsonArr = new JSONArray();

                        JSONObject tmpJsonObj = new JSONObject();

                        try {
                            tmpJsonObj.put("isArr", true);
                            tmpJsonObj.put("logic", isRequired ? AND : OR);
                            tmpJsonObj.put("crit", inputJsonArr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        finalJsonArr.put(tmpJsonObj);
                        finalJsonArr = inputJsonArr;
                    }

                    if (result.optBoolean("isArr")) {
                        try {
                            // Marks array nodes that came from a nested BooleanQuery when they are
                            // placed inside this group's array.
                            result.put("sameGroup", true);
                        } catch (JSONException ex) {
                            Logger.getLogger(JSONCriteriaHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    inputJsonArr.put(result);
                } else {
                    // With one clause there is no array, and the child's node becomes this group's
                    // node.
                    inputJsonObj = result;
                }
            }
        }
        arr = inputJsonObj.optJSONArray("crit");
        // An array left with one child, for example when only one clause produced a node, is
        // replaced by that child, which drops the group's logic code.
        if (arr != null && arr.length() == 1) {
            try {
                inputJsonObj = arr.getJSONObject(0);
            } catch (JSONException ex) {
                Logger.getLogger(JSONCriteriaHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Cuts the last operator written while batchQuery still ends with it.
        if (prevUsedCondition.length() > 0 && batchQuery.toString().endsWith(prevUsedCondition)) // remove the trailing operator
        {
            batchQuery.replace(batchQuery.length() - prevUsedCondition.length(), batchQuery.length(), "");
        }

        return inputJsonObj;
    }

    /**
     * Builds a single-value leaf; "isArr" false is set so that getBoolean("isArr") in the matchers
     * finds it.
     */
    private JSONObject prepareJSONObject(String key, String val, int condition, int critType) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("isArr", false);
            obj.put("key", key).put("value", val).put("condi", condition).put("type", critType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Builds a range leaf read by the BETWEEN and NOT_BETWEEN branches through "value1" and
     * "value2".
     */
    private JSONObject prepareJSONObject(String key, String firstVal, String lastVal, int condition, int critType) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("isArr", false);
            obj.put("key", key).put("value1", firstVal).put("value2", lastVal).put("condi", condition).put("type", critType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    private int getCriteriaType(String val) {
        // "42" and "-7" give NUM, while "4.2" and values beyond the long range give STR.
        try {
            Long.parseLong(val);
            return NUM;
        } catch (NumberFormatException nfe) {
            return STR;
        }
    }
    //************** END: Query Str based Criteria RELATED CODE *****************

    @Override
    public String toString() {
        // Debug text only; batchSearchQuery shows as null for instances built from JSON.
        return "Criteria JSON = " + critObj + " & batchSearchQuery = " + batchSearchQuery;
    }

    /**
     * A severity name's position in these lists is the number it is compared as: "information" is
     * 2 on Windows hosts and 6 elsewhere, and "debug" is 7.
     */
    private static final List WIN_SEVERITY = Arrays.asList("error", "warning", "information", "success", "failure");
    private static final List SYS_SEVERITY = Arrays.asList("emergency", "alert", "critical", "error", "warning", "notice", "information", "debug");
}
