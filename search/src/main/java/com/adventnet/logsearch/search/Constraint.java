package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.queryparser.classic.QueryParser;

/**
 * One search criterion. It is either a single key/value/condition leaf or a group of constraints
 * joined by AND/OR. Each yields leafStr (values only, no field names) and keyValQueryStr
 * (key:value form), and a leaf can also be matched directly against raw column values.
 */
public class Constraint {

    protected String key = null; // name of the type - like MID,Category,HOSTIP, e.g MID>33000
    protected String value = null; // e.g MID=33000
    protected int condition = 1;
    private int searchCondition = -1; // to hold the search condition (AND/OR)
    private Constraint[] constraintArr = null;//to hold array of search constraints
    protected String keyValQueryStr = ""; 

    protected List columnList = null;
    private static final Logger LOGGER = Logger.getLogger(Constraint.class.getName());
    protected String leafStr = "";//static search String
    private boolean isArrayOfConstraints = false;
    
    public Constraint() {
    }
    
    public Constraint(String key, String value, int condition, List columnList) throws IOException {
        this.key = key;
        // value must not be null. It is lowercased and trimmed so it matches the lowercased column
        // values that match() compares against.
        this.value = value.toLowerCase().trim();
        this.condition = condition;
        this.columnList = columnList;
        // Runs last because it reads key, value and condition through the getters.
        handleConstraint();
    }

    /**
     * 
     * @param advCrit
     * @param condition -- this is conditional operator(AND/OR) to be used with in this constraint array 
     */
    public Constraint(Constraint[] advCrit,int condition) {
    
        // A group with only one member is not flagged as an array, so a parent does not
        // parenthesise it again.
        searchCondition = condition;
        constraintArr = advCrit;
        isArrayOfConstraints = advCrit.length > 1;
        StringBuilder buff = new StringBuilder();
        StringBuilder keyValBuff = new StringBuilder();
        for (int i = 0; i < advCrit.length; i++) {
            String str = advCrit[i].getLeafSearchStr();           
            // Conditions 2 and 7 leave leafStr empty, so an operator is written only between two
            // leaves that are written; this keeps a dangling AND/OR out of the leaf string.
            if (str.length() > 0 && buff.length() > 0) {
                buff.append(" ").append(getConditionalStr(condition)).append(" ");

            }
            boolean notCondition = advCrit[i].getCondition()
                    == 2;
            // With the AND group condition (1), a NOT member is written without an operator in
            // front of it.
            if(i > 0 && !(notCondition && condition == 1)) {
                    keyValBuff.append(" ").append(getConditionalStr(condition)).append(" ");
            }
            if (notCondition) {
                // A purely negative Lucene clause matches nothing on its own. The *:* base makes
                // the clause mean "all documents except these".
                keyValBuff.append(" (*:* ").append(advCrit[i].getKeyValQueryStr()).append(") ");
            }
            else {
                keyValBuff.append(" ").append(advCrit[i].getKeyValQueryStr());
            }            
            if (str.length() > 0) {               
                // Example of a two-leaf OR group with values a and b and condition 1: leafStr
                // becomes ((\"a\") OR (\"b\")).
                if(advCrit[i].isArrayOfConstraints) {                    
                    buff.append("(").append(str).append(")");
                }
                else{
                    buff.append(str);
                }
            }
        }
        // All members contributed nothing, so both strings stay empty.
        if("".equals(keyValBuff.toString().trim())) {
            setLeafStr("");
            setKeyValQueryStr("");
        }
        else {
            String buffStr = buff.toString();
            // Only key:value parts exist (for example, every member is a NOT), so leafStr stays
            // empty and the key:value string is not wrapped.
            if(buffStr.isEmpty()) {
                setLeafStr("");
                setKeyValQueryStr(keyValBuff.toString());
            }
            else {
                setLeafStr("(" + buffStr + ")");
                setKeyValQueryStr("(" + keyValBuff.toString() + ")");
            }
        }
    }

    /**
    * Builds the leaf search string and the key:value query string
    * according to the condition of this constraint.
    */
    private void handleConstraint() throws IOException {
        // Conditions map as follows: 2 = NOT, 8 = quoted phrase, 3/4/9 = analysed tokens with a
        // trailing wildcard, 7 = negated. Anything else becomes a quoted equality, or a bare *
        // wildcard. Query syntax in a value written as it is gets escaped, so it stays part of the
        // value.
        String value = (String) getValue();
        String escapedValue = QueryParser.escape(value);
        int condition = getCondition();
        //leafStr will be used to prepare search string except for the search field as
        //we can hold the static search string for future search using all searchable fields.
        //Also we can use for highlighting searched data
        //keyValQueryStr used to construct query object using key:value for searching log record
        if (condition == 2) {
            // leafStr stays empty, so a negation never enters the value-only search string.
            keyValQueryStr = "NOT " + getKey() + ":\"" + escapedValue + "\"";
        } else if (condition == 8) {
            leafStr = "(\"" + escapedValue + "\")";
            keyValQueryStr = "(" + getKey() + ":\"" + escapedValue + "\")";
        } else if (condition == 3
                || condition == 4
                || condition == 9) {
            formTokenBasedSearchStr(value);
        } else if (condition == 7) {
            leafStr = "";
            if(LogIndexingAPI.getInstance().getAnalyzer().equals(LuceneConstants.CJK_ANALYZER)) {
                keyValQueryStr = " -" + getKey() + ":\"" + escapedValue + "\"";
            }
            else {
                String str = JSONCriteriaHandler.formTokenBasedWildCardSearchStr(getKey(),value); 
                keyValQueryStr = " -" + str;
            }
        }
        else {
            // A lone "*" stays unquoted so it remains a wildcard instead of a literal star.
            value = "*".equals(value) ? value : "(\"" + escapedValue + "\")";
            leafStr = value;
            keyValQueryStr = "(" + getKey() + ":" + value + ")";
        }
    }
    /**
     * This method will take last analysed token from the analysed tokens.
     * @param value which needs to be analysed for the token based search
     * @return last token from the analysed tokens
     */
    private String getLastAnalyzedToken(String value) throws IOException{
        // Returns the last token produced. Falls back to the input when the analyzer yields none,
        // and keeps the last token seen if tokenizing fails midway.
        Analyzer analyzer = LogIndexingAPI.getInstance().getAnalyzer();
        TokenStream ts = analyzer.tokenStream("text",new StringReader(value));
        CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
        String returnValue = value;
        try {
            ts.reset();
            while (ts.incrementToken()) {
                 returnValue = charTermAttribute.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(ts != null){
               try {
                    ts.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return returnValue;
    }
    /**
     * This method will form the valid search string for the searching of tokenized leaf.
     * @param value which needs to be analysed for the token based search
     */
    private void formTokenBasedSearchStr(String value) {
        // A blank value leaves both strings unchanged.
        if(value.trim().length() == 0){
            return;
        }
        Analyzer analyzer = LogIndexingAPI.getInstance().getAnalyzer();
        TokenStream ts = null;
        try {
            ts = analyzer.tokenStream("text", new StringReader(value));
            CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
            // Example with key MSG and tokens foo, bar: leafStr " ( foo bar*)" and keyValQueryStr
            // " ( MSG:foo MSG:bar*)". Only the last token gets the prefix wildcard.
            StringBuilder leafSbf = new StringBuilder(" (");
            StringBuilder kvSbf = new StringBuilder(" (");
            // iterate the tokens
            ts.reset();  // Resets this stream to the beginning. (Required)
            while (ts.incrementToken()) {
                String tokenText = QueryParser.escape(charTermAttribute.toString());
                leafSbf.append(" ").append(tokenText);
                kvSbf.append(" ").append(getKey()+":").append(tokenText); //NO I18N
            }
            // No token came, so the value itself is searched.
            if (leafSbf.length() <= " (".length()) {
                leafSbf.append(QueryParser.escape(value));
                kvSbf.append(getKey()+":").append(QueryParser.escape(value)); //NO I18N
            }
            // append * for prefix search on the last token
            leafStr = leafStr + leafSbf.append("*)").toString();
            keyValQueryStr = keyValQueryStr + kvSbf.append("*)").toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(ts != null){
                try {
                    ts.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    private void setLeafStr(String str) {
        leafStr = str;
    }

    public String getSearchQueryStr() {
        return getLeafSearchStr();
    }

    protected String getLeafSearchStr() {
        return leafStr;
    }

    private void setKeyValQueryStr(String str) {
        keyValQueryStr = str;
    }

    public String getKeyValQueryStr() {
        return keyValQueryStr;
    }    
    /**
     * @return the conditional operator (AND/OR) used within the constraint array
     */
    public int getSearchCondition() {
        return searchCondition;
    }
    
    public Constraint[] getSearchConstraintArr() {
        return constraintArr;
    }

    public static String getConditionalStr(int condition) {
        // Only 0 means OR; every other value gives AND.
        String str = "AND";
        if (condition == 0) {
            str = "OR";
        }
        return str;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int getCondition() {
        return condition;
    }
    public boolean match(String[] cols,String logType) {
        int index = -1;
        // The column list looked up for the first logType is stored on the instance, so later
        // calls reuse it.
        if(columnList == null){
            columnList=(List) LogIndexingAPI.getInstance().getFieldNameMap().get(logType);
            if (columnList == null) {
                return false;
            }
        }
        // && binds tighter than ||: this reads as (HOSTTYPE with value fim) or key "*". Either
        // case always matches.
        if ("HOSTTYPE".equalsIgnoreCase(key) && "fim".equalsIgnoreCase((String)getValue()) || "*".equals(key)) {
               return true;
        }
        index = columnList.indexOf(key);
        if(index < 0){
            LOGGER.log(Level.WARNING, "Indexed Column List - {0} - don't have the field - {1}", new Object[]{columnList, key});
            return false;
        }
        String logValue = null;
        // A row shorter than the column list is compared as the literal string "null".
        if ( index >= cols.length){
            logValue = "null";
        } else {
            logValue = cols[index].toLowerCase().trim();
        }
        return isMatched(logValue);
    }
    
    /**
     * The value is compared as given. It is not lowercased or trimmed here, while the stored value
     * is lowercase.
     */
    public  boolean matchMsgString(String logValue) {
            return isMatched(logValue);
    }
    private boolean isMatched(String logValue){
        // Conditions 4, 8 and 9 all mean "contains", and 7 means "does not contain". Any other
        // code is a prefix match that never succeeds for an empty value.
        switch (condition) {
            case 1: //EQ:
                return logValue.equals(value);
            case 2: //NOTEQ:
                return !logValue.equals(value);
            case 4: //CONTAINS:
                return logValue.indexOf(value) >= 0;
            case 7:
                return logValue.indexOf(value) < 0;
            case 8:
                return logValue.indexOf(value) >= 0;
            case 9:
                return logValue.indexOf(value) >= 0;
            default:
                return logValue.startsWith(value) && value.length() > 0;
        }
    }
    public boolean isArrayOfConstraints() {
        return isArrayOfConstraints;
    }        
             
    /**
     * The value is stored as given and the query strings are not rebuilt.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
