/*
 * Turns a map of names to AtomicLong counts into a LinkedHashMap ordered by count, up or down, and
 * cuts such a map to its first n entries.
 */
package com.adventnet.logsearch.index.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Orders facet counts by value.
 */
public final class MapUtils {

    private MapUtils() {
    }

    public static Map<String, AtomicLong> sortDescByAtomicLongValues(Map<String, AtomicLong> map) {
        return sortByAtomicLongValues(map, true);
    }

    public static Map<String, AtomicLong> sortAscByAtomicLongValues(Map<String, AtomicLong> map) {
        return sortByAtomicLongValues(map, false);
    }

    /**
     * The first n entries, in the map's own order.
     */
    public static Map<String, AtomicLong> getTop(Map<String, AtomicLong> map, int n) {
        // Insertion order is kept, so after a sort the first n are the n highest or lowest counts;
        // n of zero or less gives an empty map.
        Map<String, AtomicLong> top = new LinkedHashMap<String, AtomicLong>();
        Iterator<Map.Entry<String, AtomicLong>> itr = map.entrySet().iterator();
        while (itr.hasNext() && top.size() < n) {
            Map.Entry<String, AtomicLong> entry = itr.next();
            top.put(entry.getKey(), entry.getValue());
        }
        return top;
    }

    private static Map<String, AtomicLong> sortByAtomicLongValues(Map<String, AtomicLong> map, final boolean descending) {
        List<Map.Entry<String, AtomicLong>> entries = new ArrayList<Map.Entry<String, AtomicLong>>(map.entrySet());
        // Collections.sort is stable, so equal counts keep the input map's iteration order.
        Collections.sort(entries, new Comparator<Map.Entry<String, AtomicLong>>() {
            @Override
            public int compare(Map.Entry<String, AtomicLong> e1, Map.Entry<String, AtomicLong> e2) {
                int order = Long.compare(e1.getValue().get(), e2.getValue().get());
                // Long.compare yields -1, 0 or 1, so negating it cannot overflow.
                return descending ? -order : order;
            }
        });
        Map<String, AtomicLong> sorted = new LinkedHashMap<String, AtomicLong>();
        for (Map.Entry<String, AtomicLong> entry : entries) {
            // The same AtomicLong objects are put in, so a later add to a count shows in both
            // maps.
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
