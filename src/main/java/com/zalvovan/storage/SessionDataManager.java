package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps per-player session settings in the Session preference file: whether the player agreed
 * to the terms of service, under KEY_AGREE_TERMS_OF_SERVICE + "_" + playerId.
 */
public class SessionDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.Session";
	public static final String KEY_AGREE_TERMS_OF_SERVICE = "ZalvovanS.AgreeTermsOfService";

	private static SharedPreferences preferences;

	/**
	 * Opens the preference file only once. Later calls reuse the cached instance, whatever context
	 * they pass.
	 */
	static void createPreference(Context context){
		if(preferences == null){
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	/**
	 * Does nothing when the context is null.
	 */
	static public void setAgreeTermsOfService(Context context, String playerId, boolean isAgree) {
		if(context != null) {
			createPreference(context);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KEY_AGREE_TERMS_OF_SERVICE + "_" + playerId, isAgree);
			// commit writes synchronously; its success flag is not checked.
			editor.commit();
		}
	}

	static public boolean getAgreeTermsOfService(Context context, String playerId) {
		// Defaults to false when nothing was stored for the player or the context is null.
		boolean isAgree = false;
		if(context != null) {
			createPreference(context);
			isAgree = preferences.getBoolean(KEY_AGREE_TERMS_OF_SERVICE + "_" + playerId, false);
		}
		return isAgree;
	}
}
