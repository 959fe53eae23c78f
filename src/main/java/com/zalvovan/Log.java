/*
 * Routes SDK messages to android.util.Log and reads the use-log flag on every call, so a change to
 * it applies at once. The three Http helpers write a request's start, success or failure through d
 * under the tag HTTP, so they follow that flag too.
 */
package com.zalvovan;

import java.util.Map;

/**
 * The SDK's log: errors are always written, the other levels only when Configuration.getUseLog().
 */
public class Log {
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (Configuration.getUseLog())
            android.util.Log.w(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (Configuration.getUseLog())
            android.util.Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (Configuration.getUseLog())
            android.util.Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (Configuration.getUseLog())
            android.util.Log.v(tag, msg);
    }

    /**
     * The same id on the start and end lines pairs them for one request; headers and body are
     * joined by string concatenation, so a null one prints as null.
     */
    public static void HttpStart(int id, String method, String url, Map<String, String> headers, Object body) {
        d("HTTP", "[" + id + "] start " + method + " " + url + " headers : " + headers + " body : " + body);
    }

    public static void HttpEndSuccess(int id, String method, String url, String response) {
        d("HTTP", "[" + id + "] success " + method + " " + url + " response : " + response);
    }

    public static void HttpEndFail(int id, String method, String url, String message) {
        d("HTTP", "[" + id + "] fail " + method + " " + url + " message : " + message);
    }
}
