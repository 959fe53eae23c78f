/*
 * Starts the SDK session and gives access to it once started. createSession checks its inputs,
 * stores the activity, prints the settings, and then initializes the session for the player.
 * Storing the activity first matters: printing the settings may build the settings instance, which
 * looks for that activity to load its XML.
 */
package com.ralralor;

import android.app.Activity;
import android.text.TextUtils;

import com.ralralor.Impl.ConfigurationImpl;
import com.ralralor.Impl.SessionImpl;
import com.ralralor.util.Log;

public class RalralorSession {
	private static final String TAG = RalralorSession.class.getName();

	private static class SessionHolder {
		static final RalralorSession instance = new RalralorSession();
	}

	/**
	 * Returns null until createSession has stored an activity, so callers must check the result.
	 */
	public static RalralorSession getInstance() {
		SessionImpl impl = SessionImpl.getInstance();
		Activity activity = impl.getActivity();

		if (activity == null) {
			return null;
		} else {
			return SessionHolder.instance;
		}
	}

	/**
	 * Returns false, after logging, for a null activity or a null or empty playerId; any other
	 * input returns true.
	 */
	public static boolean createSession(Activity activity, String playerId) {
		if (activity == null) {
			Log.e(TAG, "activity is null");
		} else if (TextUtils.isEmpty(playerId)) {
			Log.e(TAG, "playerId is null");
		} else {
			SessionImpl impl = SessionImpl.getInstance();
			impl.setActivity(activity);

			ConfigurationImpl config = ConfigurationImpl.getInstance();
			config.print();

			impl.initialize(playerId);

			return true;
		}

		return false;
	}

}
