package com.zalvovan.core;

import android.content.Intent;

import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;

/**
 * The core deep link for host "app.event.manager": records the app event an intent brings.
 */
public class AppEventManager implements IDeepLink {

    private final static String TAG = AppEventManager.class.getName();

    private static class AppEventManagerHolder {
        static final AppEventManager instance = new AppEventManager();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "app event : " + intent.getData());
    }

    private AppEventManager() {}

    public static AppEventManager getInstance() {
        return AppEventManagerHolder.instance;
    }
}
