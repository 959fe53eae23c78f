/*
 * A static front for the shared settings, in which every getter and setter except the context pair
 * forwards to the ConfigurationImpl instance. The context kept here is read only while that
 * instance is first built, to load the XML settings, so setContext should run before any other
 * call here.
 */
package com.ralralor;

import android.content.Context;

import com.ralralor.Impl.ConfigurationImpl;

public class RalralorConfiguration {

	private static Context context = null;

	public static Context getContext() {
		return context;
	}

	/**
	 * Setting a context after the settings instance exists changes nothing already loaded.
	 */
	public static void setContext(Context context) {
		RalralorConfiguration.context = context;
	}

	public static String getGameCode() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getGameCode();
	}

	public static void setGameCode(String gameCode) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setGameCode(gameCode);
	}

	public static String getZone() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getZone();
	}

	public static void setZone(String zone) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setZone(zone);
	}

	/**
	 * Always false in the "real" zone, whatever was set.
	 */
	public static boolean getUseLog() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getUseLog();
	}

	public static void setUseLog(boolean useLog) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setUseLog(useLog);
	}

	public static int getHttpTimeOutSec() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getHttpTimeOutSec();
	}

	/**
	 * Zero or negative values are ignored after logging, and the current timeout is kept.
	 */
	public static void setHttpTimeOutSec(int timeOutSec) {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		impl.setHttpTimeOutSec(timeOutSec);
	}

	public static String getRalralorServerURL() {
		ConfigurationImpl impl = ConfigurationImpl.getInstance();
		return impl.getRalralorServerURL();
	}

}
