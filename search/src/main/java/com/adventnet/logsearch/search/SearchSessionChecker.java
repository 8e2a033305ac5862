package com.adventnet.logsearch.search;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flags of the searches running now. A long search adds its flag and polls isAlive between
 * folders; removing the flag from another thread cancels it.
 */
public class SearchSessionChecker {

    private static SearchSessionChecker checker = null;
    private final Set<String> flags = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private SearchSessionChecker() {
    }

    public static synchronized SearchSessionChecker getInstance() {
        if (checker == null) {
            checker = new SearchSessionChecker();
        }
        return checker;
    }

    public void addFlag(String flagId) {
        flags.add(flagId);
    }

    public void removeFlag(String flagId) {
        flags.remove(flagId);
    }

    public boolean isAlive(String flagId) {
        return flags.contains(flagId);
    }
}
