package com.adventnet.logsearch.index.api;

import java.io.IOException;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.sorter.NumericDocValuesSorter;

/**
 * Sorts a segment by the numeric doc values of a field, such as TIME_SORT. A segment without that
 * field keeps its order and gets no doc map.
 */
public class ExtendedNumericDocValuesSorter extends NumericDocValuesSorter {

    private final String fieldName;

    public ExtendedNumericDocValuesSorter(String fieldName) {
        super(fieldName);
        this.fieldName = fieldName;
    }

    @Override
    public DocMap sort(AtomicReader reader) throws IOException {
        return (reader.getNumericDocValues(fieldName) == null) ? null : super.sort(reader);
    }
}
