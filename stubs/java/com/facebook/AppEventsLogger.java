package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's app events logger: it records which application ids are active
 * (between activateApp and deactivateApp) and prints each change.
 */
public class AppEventsLogger {
    private static final Set<String> activeApplicationIds = new HashSet<String>();

    public static void activateApp(Context context, String applicationId) {
        synchronized (activeApplicationIds) {
            activeApplicationIds.add(applicationId);
        }
        System.out.println("AppEventsLogger activateApp " + applicationId + " (" + context.getPackageName() + ")");
    }

    public static void deactivateApp(Context context, String applicationId) {
        synchronized (activeApplicationIds) {
            activeApplicationIds.remove(applicationId);
        }
        System.out.println("AppEventsLogger deactivateApp " + applicationId + " (" + context.getPackageName() + ")");
    }

    /** For tests: whether the application id was activated and not deactivated since. */
    public static boolean isActivated(String applicationId) {
        synchronized (activeApplicationIds) {
            return activeApplicationIds.contains(applicationId);
        }
    }
}
