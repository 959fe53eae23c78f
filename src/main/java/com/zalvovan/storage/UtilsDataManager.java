/*
 * Persists an advertising ID string and a limit-ad-tracking flag in one private SharedPreferences
 * file. The file is opened lazily into a static field that all four accessors share. Every
 * accessor does nothing when the context is null, so the getters then fall back to null and false.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Stores advertising settings in the Utils preference file.
 *
 */

public class UtilsDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.Utils";
	public static final String KEY_ADVERTISING_ID = "ZalvovanS.AdvertisingId";
	public static final String KEY_IS_LIMIT_AD_TRACKING_ENABLED = "ZalvovanS.isLimitAdTrackingEnabled";
	
	/**
	 * Opened once by createPreference and reused after that, so a later context passed in does not
	 * change which preferences object is used.
	 */
	private static SharedPreferences preferences;
	
	static void createPreference(Context context){
		if(preferences == null){
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}
	
	static public void setAdvertisingId(Context context, String advertisingId) {
		if(context != null) {
			createPreference(context);
		
			SharedPreferences.Editor editor = preferences.edit();
			// A null or empty ID removes the key, so getAdvertisingId then returns null rather
			// than an empty string.
			if(TextUtils.isEmpty(advertisingId)) {
				editor.remove(KEY_ADVERTISING_ID);
			} else {
				editor.putString(KEY_ADVERTISING_ID, advertisingId);
			}
			// commit writes synchronously, so the value is stored before the setter returns.
			editor.commit();
		}
	}
	
	static public String getAdvertisingId(Context context) {
		String advertisingId = null;
		if(context != null) {			
			createPreference(context);
			if(preferences.contains(KEY_ADVERTISING_ID)) {
				advertisingId = preferences.getString(KEY_ADVERTISING_ID, null);
			}
		}
		return advertisingId;
	}
	
	static public void setIsLimitAdTrackingEnabled(Context context, boolean isLimitAdTrackingEnabled) {
		if(context != null) {
			createPreference(context);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KEY_IS_LIMIT_AD_TRACKING_ENABLED, isLimitAdTrackingEnabled);
			editor.commit();
		}
	}
	
	static public boolean getIsLimitAdTrackingEnabled(Context context) {
		boolean isLimitAdTrackingEnabled = false;
		if(context != null) {
			createPreference(context);
			isLimitAdTrackingEnabled = preferences.getBoolean(KEY_IS_LIMIT_AD_TRACKING_ENABLED, false);
		}
		return isLimitAdTrackingEnabled;
	}
}
