package com.zalvovan.core;

import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each intent that ActivityManager.onNewIntent gets to the deep link registered for the
 * host of its data URI.
 */
public class DeepLinkDispatcher {

    private final static String TAG = DeepLinkDispatcher.class.getName();

    private static class DeepLinkDispatcherHolder {
        static final DeepLinkDispatcher instance = new DeepLinkDispatcher();
    }

    private final Map<String, IDeepLink> deepLinks = new HashMap<>();

    /**
     * A later link for the same host replaces the earlier one.
     */
    public void addDeepLink(String host, IDeepLink deepLink) {
        deepLinks.put(host, deepLink);
    }

    /**
     * Does nothing for an intent without data or for a host no link was registered for.
     */
    public void onNewIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            Log.v(TAG, "onNewIntent. no data");
            return;
        }

        IDeepLink deepLink = deepLinks.get(data.getHost());
        if (deepLink == null) {
            Log.v(TAG, "onNewIntent. no deep link for host : " + data.getHost());
            return;
        }

        deepLink.onNewIntent(intent);
    }

    private DeepLinkDispatcher() {}

    public static DeepLinkDispatcher getInstance() {
        return DeepLinkDispatcherHolder.instance;
    }
}
