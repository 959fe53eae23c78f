/*
 * Holds the process-wide SDK settings (game code, zone, log flag, HTTP timeout) in one lazily
 * built instance that every caller shares. Building it sets the defaults of no logging and a
 * 15-second timeout, then overrides them from an XML resource. The resource is found through the
 * session activity, or through the context set on RalralorConfiguration when that is present. The
 * zone string then picks the server and web-view base URLs, and it forces logging off for "real".
 */
package com.ralralor.Impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.ralralor.RalralorConfiguration;

import org.xmlpull.v1.XmlPullParser;

public class ConfigurationImpl {

	public static final String TAG = ConfigurationImpl.class.getCanonicalName();

	public static int latencyChance = 0;

	/**
	 * Holder idiom: the instance is built, and the XML read, on the first getInstance call only,
	 * so a context must be available by then; later calls never reload the file.
	 */
	private static class ConfigurationImplHolder {
		static final ConfigurationImpl instance = new ConfigurationImpl();
	}

	private String gameCode;

	private String zone;

	private int httpTimeOutSec;

	private boolean useLog;

	private Context context;

	public static ConfigurationImpl getInstance() {
		return ConfigurationImplHolder.instance;
	}

	public String getGameCode() {
		return gameCode;
	}

	public void setGameCode(String gameCode) {
		this.gameCode = gameCode;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	/**
	 * The "real" zone, in any case, overrides the stored flag, so setUseLog(true) has no effect
	 * there.
	 */
	public boolean getUseLog() {
		if ("real".equalsIgnoreCase(zone)) {
			return false;
		}
		return useLog;
	}

	public void setUseLog(boolean useLog) {
		this.useLog = useLog;
	}

	public int getHttpTimeOutSec() {
		return httpTimeOutSec;
	}

	/**
	 * Zero or negative values are logged and dropped, which leaves the previous timeout (15 by
	 * default) in place.
	 */
	public void setHttpTimeOutSec(int httpTimeOutSec) {
		if (httpTimeOutSec <= 0) {
			com.ralralor.util.Log.e(TAG, "httpTimeOutSec >= 0");
			return;
		}

		this.httpTimeOutSec = httpTimeOutSec;
	}

	/**
	 * Host choice ignores case: "real" and "dev" have their own hosts, and anything else,
	 * including a null zone, falls to the alpha host; e.g. "DEV" gives the demo URL.
	 */
	public String getRalralorServerURL() {
		return "real".equalsIgnoreCase(zone) ? "https://api.community.example" : "dev".equalsIgnoreCase(zone) ? "https://demo-api.community.example"
				: "https://alpha-api.community.example";
	}

	public String getRalralorWebViewURL() {
		return "real".equalsIgnoreCase(zone) ? "https://www.community.example" : "dev".equalsIgnoreCase(zone) ? "https://demo.community.example"
				: "https://alpha.community.example";
	}

	// called init.
	// data will be overwritten by xml.
	private ConfigurationImpl() {
		useLog = false;
		httpTimeOutSec = 15;
		initWithXml();
	}

	@Override
	public String toString() {
		return "ConfigurationImpl{" + "GameCode=" + gameCode + ", Zone=" + zone + ", UseLog=" + useLog + ", HttpTimeOutSec=" + httpTimeOutSec + "}";
	}

	/**
	 * Lists only game code, zone and the raw useLog field, not the zone-adjusted getUseLog result.
	 */
	public void print() {
		StringBuffer sb = new StringBuffer();
		sb.append("<<< Configuration Start >>>\n");
		sb.append("    GameCode : ").append(this.gameCode).append("\n");
		sb.append("    Zone : ").append(this.zone).append("\n");
		sb.append("    UseLog : ").append(this.useLog).append("\n");
		sb.append("<<< Configuration End >>>\n");
		Log.i("Ralralor", sb.toString());
	}

	/**
	 * The session activity is taken first, and the context from RalralorConfiguration replaces it
	 * when that is set.
	 */
	private void initWithXml() {

		SessionImpl impl = SessionImpl.getInstance();
		Activity activity = impl.getActivity();
		if (activity != null) {
			this.context = activity;
		}

		// Checked after the activity, so a context set on RalralorConfiguration wins when both
		// exist.
		if (RalralorConfiguration.getContext() != null) {
			this.context = RalralorConfiguration.getContext();
		} 

		if (this.context == null) {
			Log.e(TAG, "context is null");
			return;
		}

		// Looks the resource up by name; getIdentifier returns 0 when no such res/xml file is
		// packaged, and the defaults then stay.
		int resId = context.getResources().getIdentifier("mobirumconfiguration", "xml", context.getPackageName());
		if (resId == 0) {
			com.ralralor.util.Log.e(TAG, "res/xml/mobirumconfiguration.xml file is not found.");
		} else {
			XmlResourceParser parser = context.getResources().getXml(resId);
			loadXml(parser);
			parser.close();
		}
	}

	/**
	 * Walks the pull events, remembering the most recent start-tag name, and assigns each text
	 * event to the setting that tag names, matching without regard to case; text under any other
	 * tag is skipped.
	 */
	private void loadXml(XmlPullParser parser) {
		try {
			String tag = null;
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if (tag.equalsIgnoreCase("gameCode")) {
						gameCode = parser.getText();
					} else if (tag.equalsIgnoreCase("zone")) {
						zone = parser.getText();
					} else if (tag.equalsIgnoreCase("useLog")) {
						// parseBoolean yields true only for "true" in any case; any other text
						// sets false.
						useLog = Boolean.parseBoolean(parser.getText());
					} else if (tag.equalsIgnoreCase("httpTimeOutSec")) {
						String timeoutStr = parser.getText();
						// isDigitsOnly rejects signs, so "-5" stops here, while "0" passes on to
						// the range check below. A digit string past the int range, e.g.
						// "99999999999", makes parseInt throw, and the outer catch then ends
						// parsing of any later tags.
						if (TextUtils.isEmpty(timeoutStr) || !TextUtils.isDigitsOnly(timeoutStr)) {
							com.ralralor.util.Log.e(TAG, "httpTimeOutSec is null or empty or not digits");
						} else {
							int timeout = Integer.parseInt(timeoutStr);
							if (timeout > 0) {
								httpTimeOutSec = timeout;
							} else {
								com.ralralor.util.Log.e(TAG, "httpTimeOutSec <= 0");
							}
						}
					}
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			com.ralralor.util.Log.w(TAG, "nmconfiguration.xml file parsing fail.");
			e.printStackTrace();
		}
	}

}
