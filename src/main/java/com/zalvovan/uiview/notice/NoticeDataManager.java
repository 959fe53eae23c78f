/*
 * Persists notice settings in one private SharedPreferences file: a single version string and a
 * skip count per player. Every public method opens the file lazily through createPreference. With
 * a null context, each setter does nothing, getVersion returns null and getSkipCount returns 0.
 * Writes use commit, so they complete synchronously before the setter returns.
 */
package com.zalvovan.uiview.notice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class NoticeDataManager {
    static final String TAG = "NoticeDataManager";

    /**
     * Cached after the first createPreference call with a usable context; later contexts never
     * reopen or replace it.
     */
    private static SharedPreferences preferences;
    public static final String SETTING_FILENAME = "ZalvovanS.Notice";
    public static final String KEY_VERSION = "ZalvovanS.NoticeVersion";
    public static final String KEY_SKIP_COUNT = "ZalvovanS.NoticeSkipCount";

    static void createPreference(Context context) {

        if (null == preferences) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (null != context) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();
            // An empty or null version deletes the key, so getVersion goes back to its built-in
            // default.
            if (TextUtils.isEmpty(version)) {
                editor.remove(KEY_VERSION);
            } else {
                editor.putString(KEY_VERSION, version);
            }
            editor.commit();
        }
    }

    public static String getVersion(Context context) {
        String version;
        if (null != context) {
            createPreference(context);
            // With nothing stored, a fixed default string is returned, so callers get a non-null
            // value whenever a context is given.
            version = preferences.getString(KEY_VERSION, "1.0.0.4000");
        } else {
            version = null;
        }

        return version;
    }

    public static void setSkipCount(Context context, String playerId, long skipCount) {
        if (null != context) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();

            // Keys are the skip-count prefix plus "_" plus the player id, so each player has a
            // separate counter. An empty id removes that key instead of writing skipCount.
            if (TextUtils.isEmpty(playerId)) {
                editor.remove(KEY_SKIP_COUNT + "_" + playerId);
            } else {
                editor.putLong(KEY_SKIP_COUNT + "_" + playerId, skipCount);
            }
            editor.commit();
        }
    }

    public static long getSkipCount(Context context, String playerId) {
        long skipCount = 0;
        if (null != context) {
            createPreference(context);
            skipCount = preferences.getLong(KEY_SKIP_COUNT + "_" + playerId, 0);
        }

        return skipCount;
    }
}
