/*
 * Opens the web-view screen from the session activity, posting the launch to the UI thread.
 */
package com.ralralor.Impl;

import android.app.Activity;
import android.content.Intent;

public class PopupImpl {

	private static class PopupImplHolder {
		static final PopupImpl instance = new PopupImpl();
	}

	public static PopupImpl getInstance() {
		return PopupImplHolder.instance;
	}

	/**
	 * Needs a non-null session activity; guildId and isGuild travel as extras that
	 * RalralorWebView.onCreate reads back.
	 */
	public void showWebView(final String guildId, final boolean isGuild) {
		SessionImpl impl = SessionImpl.getInstance();
		final Activity activity = impl.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity.getApplicationContext(), RalralorWebView.class);
				intent.putExtra("guildId", guildId);
				intent.putExtra("isGuild", isGuild);
				activity.startActivity(intent);
			}
		});
	}

}
