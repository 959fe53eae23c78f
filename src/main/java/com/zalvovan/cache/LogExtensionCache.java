/*
 * Keeps one process-wide map from session id strings to player id strings, reached through
 * getInstance. put, get and remove hand back the previous or stored value when it is a String and
 * null otherwise, and keySet exposes the map's own key view. Access to the HashMap is not
 * synchronized.
 */
package com.zalvovan.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LogExtensionCache {

    private Map<String, Object> cache;

    public Set<String> keySet() {
        // Returns the live key view, so removing a key through it also removes the entry from the
        // cache.
        return cache == null ? null : cache.keySet();
    }

    public String put(String sessionId, String playerId) {
        String returnValue = null;

        if (cache != null) {
            Object itemValue = cache.put(sessionId, playerId);
            if (itemValue != null) {
                if (itemValue instanceof String)
                    returnValue = (String) itemValue;
            }
        }

        return returnValue;
    }

    public String get(String sessionId) {
        String returnValue = null;

        if (cache != null) {
            Object itemValue = cache.get(sessionId);
            if (itemValue != null) {
                if (itemValue instanceof String)
                    returnValue = (String) itemValue;
            }
        }

        return returnValue;
    }

    public String remove(String sessionId) {
        String returnValue = null;

        if (cache != null) {
            Object itemValue = cache.remove(sessionId);
            if (itemValue != null) {
                if (itemValue instanceof String)
                    returnValue = (String) itemValue;
            }
        }

        return returnValue;
    }

    private LogExtensionCache() {
        cache = new HashMap<>();
    }

    public static LogExtensionCache getInstance() {
        return LogExtensionCache.LogExtensionCacheHolder.instance;
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes that creation happen once even across threads.
     */
    private static class LogExtensionCacheHolder {
        static final LogExtensionCache instance = new LogExtensionCache();
    }
}
