package com.adventnet.logsearch.facet;

import java.util.HashMap;
import java.util.Map;

/**
 * The counts a FacetingType gathers from one segment: value to AtomicLong count, or for stacked
 * time faceting, time bucket to such a map.
 */
public class MEFacetResult {

    private final Map resultMap = new HashMap();

    public Map getResultMap() {
        return resultMap;
    }
}
