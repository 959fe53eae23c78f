/*
 * Opens the community web page and reports its life cycle through ShowViewListener. Each method
 * first needs the session activity and otherwise reports onFailed(true). It then asks the guild
 * service for a guild id, or checks the given one, and opens the page only when that call
 * succeeds. The listener is stored on RalralorWebView before launching, so the screen can report
 * onClosed when it finishes.
 */
package com.ralralor;

import android.app.Activity;

import com.ralralor.Impl.PopupImpl;
import com.ralralor.Impl.RalralorWebView;
import com.ralralor.Impl.SessionImpl;

public class RalralorUIView {

    public interface ShowViewListener {
        public void onOpened();      // callback
        public void onClosed();     // callback
        public void onFailed(boolean error);     // callback // true = ralralor sdk error , false = server error or no such guild
    }

	/**
	 * Opens the official page: it fetches the official cafe id and opens it as a non-guild page.
	 */
	public static void showRalralorWebView(final ShowViewListener listener) {
		SessionImpl impl = SessionImpl.getInstance();
		final Activity activity = impl.getActivity();

		if (activity == null) {
			if (listener != null) {
				listener.onFailed(true);
			}
			return;
		} else {
			RalralorGuild.officialCafeId(new RalralorGuild.OfficialCafeIdListener() {

				@Override
				public void onReceived(Result result, String guildId) {

					if (result.isSuccess()) {
						PopupImpl impl = PopupImpl.getInstance();
						// Stored before the launch so the screen sees it in onDestroy; a later
						// launch replaces an earlier listener.
						RalralorWebView.showViewListener = listener;
						impl.showWebView(guildId, false);
						if (listener != null) {
							// Reported as soon as the launch is posted, which is before the screen
							// has actually appeared.
							listener.onOpened();
						}
					} else if (listener != null) {
						listener.onFailed(false);
					}

				}
			});
		}
	}

	/**
	 * Opens a guild page, but only after the server confirms that guildId exists; the page is then
	 * opened with isGuild set to true.
	 */
	public static void showRalralorWebView(final String guildId, final ShowViewListener listener) {
		SessionImpl impl = SessionImpl.getInstance();
		final Activity activity = impl.getActivity();

		if (activity == null) {
			if (listener != null) {
				listener.onFailed(true);
			}
			return;
		} else {
			RalralorGuild.checkGuildExistence("check", guildId, new RalralorGuild.CheckGuildExistenceListener() {
				@Override
				public void onReceived(Result result, boolean isGuild) {
					if (result.isSuccess()) {

						if (isGuild) {
							PopupImpl impl = PopupImpl.getInstance();
							RalralorWebView.showViewListener = listener;
							impl.showWebView(guildId, true);
							if (listener != null) {
								listener.onOpened();
							}
						} else {
							// error
							if (listener != null) {
								// A successful call that finds no such guild is reported the same
								// way as a failed call.
								listener.onFailed(false);
							}
						}
					} else {
						// error
						if (listener != null) {
							listener.onFailed(false);
						}
					}
				}
			});
		}

	}

}
