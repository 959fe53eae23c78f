/*
 * Gathers the host of each session page URL, without repeats and in key order, and writes the
 * given name=value cookies to each through the WebView CookieManager. clearZalvovanCookie reads
 * back what the store holds for one domain and rewrites every name with an empty value and a past
 * expiry. Every write ends in flush, which uses CookieManager.flush on Lollipop and later and
 * CookieSyncManager before that.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes the SDK's cookies into the WebView cookie store, so the pages its views load receive
 * them.
 */
public class CookieHelper {

    private final static String TAG = CookieHelper.class.getName();

    /**
     * The session URLs whose pages the SDK's web views load.
     */
    private static final String[] ZALVOVAN_URL_KEYS = {
            "noticeUrl", "webviewUrl", "marblePopUrl", "consultUrl", "termsOfServiceURL", "privacyPolicyURL"
    };

    private static final String EXPIRED = "Expires=Thu, 01 Jan 1970 00:00:00 GMT";

    /**
     * Sets the cookies on every domain of the session's page URLs.
     */
    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        // A LinkedHashSet drops a host that several keys share, so two page URLs on one host lead
        // to a single setCookies call for it.
        Set<String> domains = new LinkedHashSet<>();
        for (String key : ZALVOVAN_URL_KEYS) {
            // A URL the session doesn't hold gives null from getDomain and is skipped by the empty
            // check below.
            String domain = getDomain(SessionImpl.getInstance().getUrl(key));
            if (!TextUtils.isEmpty(domain))
                domains.add(domain);
        }

        for (String domain : domains)
            setCookies(context, domain, cookies);
    }

    /**
     * Sets each "key=value" cookie for the URL or domain (a domain is taken as http://domain).
     * A null value sets an empty one.
     */
    public static void setCookies(Context context, String urlOrDomain, Map<String, String> cookies) {
        // Only a null map stops here; an empty map still turns cookie acceptance on and flushes.
        if (TextUtils.isEmpty(urlOrDomain) || cookies == null) {
            Log.w(TAG, "setCookies. url or cookies is empty : " + urlOrDomain);
            return;
        }

        String url = toUrl(urlOrDomain);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            // A cookie with no name can't be written as "name=value", so it is passed over.
            if (TextUtils.isEmpty(entry.getKey()))
                continue;
            String value = entry.getValue() == null ? "" : entry.getValue();
            cookieManager.setCookie(url, entry.getKey() + "=" + value);
        }
        Log.v(TAG, "setCookies " + url + " : " + cookieManager.getCookie(url));
        flush(context);
    }

    /**
     * Expires every cookie the store holds for the domain.
     */
    public static void clearZalvovanCookie(Context context, String domain) {
        if (TextUtils.isEmpty(domain))
            return;

        String url = toUrl(domain);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        if (TextUtils.isEmpty(cookies))
            return;

        // The store answers in the form "a=1; b=2", so splitting on ';' and trimming gives the
        // names "a" and "b", and each is rewritten as "a=; Expires=..." with a date in the past,
        // which makes the store drop it.
        for (String cookie : cookies.split(";")) {
            int index = cookie.indexOf('=');
            // A piece with no '=' is taken whole as the name.
            String name = (index == -1 ? cookie : cookie.substring(0, index)).trim();
            if (!name.isEmpty())
                cookieManager.setCookie(url, name + "=; " + EXPIRED);
        }
        Log.v(TAG, "clearZalvovanCookie " + url);
        flush(context);
    }

    private static String toUrl(String urlOrDomain) {
        return urlOrDomain.contains("://") ? urlOrDomain : "http://" + urlOrDomain;
    }

    /**
     * "host[:port]" of a URL, or null.
     */
    private static String getDomain(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        int start = url.indexOf("://");
        String domain = start == -1 ? url : url.substring(start + 3);
        for (char end : new char[]{'/', '?', '#'}) {
            int index = domain.indexOf(end);
            if (index != -1)
                domain = domain.substring(0, index);
        }
        return domain;
    }

    @SuppressWarnings("deprecation")
    private static void flush(Context context) {
        // Before Lollipop the sync manager needs a context, so without one nothing is flushed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else if (context != null) {
            CookieSyncManager.createInstance(context).sync();
        }
    }
}
