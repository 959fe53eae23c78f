package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the ID the player is connected with on each sign-in channel, in the Channel preference
 * file, under KEY_CONNECTED_CHANNEL_ID + "_" + the channel's name.
 */
public class ChannelDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.Channel";
	public static final String KEY_CONNECTED_CHANNEL_ID = "ZalvovanS.ConnectedChannelID";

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
	 * Null when the context is null or no ID is stored for the channel.
	 */
	static public String getConnectedChannelID(Context context, String key) {
		String channelID = null;
		if(context != null) {
			createPreference(context);
			channelID = preferences.getString(KEY_CONNECTED_CHANNEL_ID + "_" + key, null);
		}
		return channelID;
	}
}
