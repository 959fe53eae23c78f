package com.zalvovan.uiview.customersupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the customer support plug-in version in the private preferences file SETTING_FILENAME.
 * With a null context setVersion does nothing and getVersion returns "".
 */
public class CustomerSupportDataManager {
    static final String TAG = "CustomerSupportDataManager";

    private static SharedPreferences preferences;
    public static final String SETTING_FILENAME = "ZalvovanS.CustomerSupport";
    public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";

    /**
     * Opens the file only once; later calls reuse the cached instance whatever context they pass.
     */
    static void createPreference(Context context) {

        if (null == preferences) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (null != context) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();
            // A null or empty version removes the key, so getVersion falls back to "".
            if (TextUtils.isEmpty(version)) {
                editor.remove(KEY_VERSION);
            } else {
                editor.putString(KEY_VERSION, version);
            }
            editor.commit();
        }
    }

    /**
     * Never null: "" when nothing is stored or the context is null.
     */
    public static String getVersion(Context context) {
        String version = "";
        if (null != context) {
            createPreference(context);
            version = preferences.getString(KEY_VERSION, "");
        }

        return version;
    }
}
