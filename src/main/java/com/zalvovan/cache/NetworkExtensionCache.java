/*
 * Keeps one process-wide map from domain strings to cookie strings, reached through getInstance,
 * with the same null-on-miss put, get and remove contract as the session cache. Only remove has a
 * side effect: when an entry for the domain existed, it also clears the stored cookie for that
 * domain through CookieHelper, using the application context held by ActivityManager.
 */
package com.zalvovan.cache;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.CookieHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NetworkExtensionCache {

    private Map<String, Object> cache;

    public Set<String> keySet() {
        return cache == null ? null : cache.keySet();
    }

    public String put(String domain, String cookie) {
        String returnValue = null;

        if (cache != null) {
            Object itemValue = cache.put(domain, cookie);
            if (itemValue != null) {
                if (itemValue instanceof String)
                    returnValue = (String) itemValue;
            }
        }

        return returnValue;
    }

    public String get(String domain) {
        String returnValue = null;

        if (cache != null) {
            Object itemValue = cache.get(domain);
            if (itemValue != null) {
                if (itemValue instanceof String)
                    returnValue = (String) itemValue;
            }
        }

        return returnValue;
    }

    public String remove(String domain) {
        String returnValue = null;

        if (cache != null) {
            Object itemValue = cache.remove(domain);
            if (itemValue != null) {
                // A domain with no entry returns null without touching any stored cookie.
                if (itemValue instanceof String) {
                    returnValue = (String) itemValue;

                    // ActivityManager returns its stored context or the current activity's
                    // application context, and null if neither has been set.
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    CookieHelper.clearZalvovanCookie(context, domain);
                }
            }
        }

        return returnValue;
    }

    private NetworkExtensionCache() {
        cache = new HashMap<>();
    }

    public static NetworkExtensionCache getInstance() {
        return NetworkExtensionCacheHolder.instance;
    }

    private static class NetworkExtensionCacheHolder {
        static final NetworkExtensionCache instance = new NetworkExtensionCache();
    }
}
