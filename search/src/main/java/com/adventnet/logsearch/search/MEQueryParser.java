package com.adventnet.logsearch.search;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

/**
 * Parses a query over several default fields. Numeric search fields are indexed as 13-digit
 * zero-padded text, so a number given for one of them is padded the same way before it is
 * searched: TIME:5 looks for the term 0000000000005, and a range compares by number.
 */
public class MEQueryParser extends MultiFieldQueryParser {

    private final List<String> numericFields;

    public MEQueryParser(Version matchVersion, String[] fields, Analyzer analyzer, List<String> numericFields) {
        super(matchVersion, fields, analyzer);
        this.numericFields = numericFields;
    }

    @Override
    protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
        String padded = getPaddedNumber(field, queryText);
        return (padded != null) ? new TermQuery(new Term(field, padded)) : super.getFieldQuery(field, queryText, quoted);
    }

    @Override
    protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive, boolean endInclusive) throws ParseException {
        String lower = getPaddedNumber(field, part1);
        String upper = getPaddedNumber(field, part2);
        return super.getRangeQuery(field, (lower != null) ? lower : part1, (upper != null) ? upper : part2, startInclusive, endInclusive);
    }

    /**
     * Null unless the field is a numeric search field and the text a whole number.
     */
    private String getPaddedNumber(String field, String text) {
        if (field == null || text == null || !numericFields.contains(field)) {
            return null;
        }
        try {
            return SearchData.getFormatedTime(Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
