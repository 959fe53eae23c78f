package com.zalvovan.core;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps the SDK settings that com.zalvovan.Configuration gets and sets. The values in
 * res/xml/nmconfiguration.xml are read once, on the first getInstance call that finds an
 * application context in ActivityManager, and overwrite the defaults below.
 */
public class ConfigurationImpl {

    private static final String TAG = ConfigurationImpl.class.getName();

    private static class ConfigurationImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    private String gameCode;
    private String zone;
    private String market;
    private boolean useLog;
    private boolean usePush;
    private int httpTimeOutSec;
    private String language;
    private boolean useFixedPlayerID;
    private String gmc2Url;
    private String localizedLevel;

    /**
     * Set before the XML is parsed, so that a Log call made while parsing, which comes back here
     * through Configuration.getUseLog, does not parse it again.
     */
    private boolean isLoadedXml = false;

    /**
     * Loads nmconfiguration.xml when this is the first call with an application context.
     */
    public static ConfigurationImpl getInstance() {
        ConfigurationImpl instance = ConfigurationImplHolder.instance;
        instance.initWithXml();
        return instance;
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

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public boolean getUseLog() {
        return useLog;
    }

    public void setUseLog(boolean useLog) {
        this.useLog = useLog;
    }

    public boolean getUsePush() {
        return usePush;
    }

    public void setUsePush(boolean usePush) {
        this.usePush = usePush;
    }

    public int getHttpTimeOutSec() {
        return httpTimeOutSec;
    }

    public void setHttpTimeOutSec(int httpTimeOutSec) {
        // Zero or negative values are rejected, and the timeout keeps its current value.
        if (httpTimeOutSec <= 0) {
            Log.e(TAG, "httpTimeOutSec >= 0");
            return;
        }

        this.httpTimeOutSec = httpTimeOutSec;
    }

    /**
     * A Configuration.Language value such as "ko-kr", or a custom language string. "" (NONE's
     * value) when none was set.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean getUseFixedPlayerID() {
        return useFixedPlayerID;
    }

    public void setUseFixedPlayerID(boolean useFixedPlayerID) {
        this.useFixedPlayerID = useFixedPlayerID;
    }

    public String getGmc2Url() {
        return gmc2Url;
    }

    public void setGmc2Url(String gmc2Url) {
        this.gmc2Url = gmc2Url;
    }

    public String getLocalizedLevel() {
        return localizedLevel;
    }

    public void setLocalizedLevel(String localizedLevel) {
        this.localizedLevel = localizedLevel;
    }

    /**
     * Applies the locale of the Configuration.Language whose value matches, e.g. "ko-kr" gives
     * ko_KR, to the application's resources. A value that matches no language (NONE, a custom
     * language, null) leaves the resources as they are.
     */
    public void changeApplicationLocale(String language) {
        Locale locale = Configuration.Language.getLanguage(language).getLocale();
        if (locale == null) {
            Log.v(TAG, "changeApplicationLocale. no locale for language : " + language);
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "changeApplicationLocale. context is null");
            return;
        }

        Resources resources = context.getResources();
        android.content.res.Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Log.v(TAG, "changeApplicationLocale : " + locale);
    }

    @Override
    public String toString() {
        return "ConfigurationImpl{" + "GameCode=" + gameCode + ", Zone=" + zone + ", Market=" + market + ", UseLog=" + useLog
                + ", UsePush=" + usePush + ", HttpTimeOutSec=" + httpTimeOutSec + ", Language=" + language
                + ", UseFixedPlayerID=" + useFixedPlayerID + ", GMC2Url=" + gmc2Url + ", LocalizedLevel=" + localizedLevel + "}";
    }

    // data will be overwritten by xml.
    private ConfigurationImpl() {
        // Defaults for every value the XML does not set.
        gameCode = "";
        zone = "";
        market = "";
        useLog = false;
        usePush = false;
        httpTimeOutSec = 10;
        language = Configuration.Language.NONE.getValue();
        useFixedPlayerID = false;
        gmc2Url = "";
        localizedLevel = "";
    }

    /**
     * Does nothing once the XML was read, or while ActivityManager has no application context
     * yet (a later call reads it then).
     */
    private synchronized void initWithXml() {
        if (isLoadedXml) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        isLoadedXml = true;

        // A resId of 0 means res/xml/nmconfiguration.xml is not in the package.
        int resId = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        if (resId == 0) {
            Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
        } else {
            XmlResourceParser parser = context.getResources().getXml(resId);
            loadXml(parser);
        }
    }

    /**
     * tag keeps the name of the last start tag, and each text event is matched against it.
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
                    } else if (tag.equalsIgnoreCase("market")) {
                        market = parser.getText();
                    } else if (tag.equalsIgnoreCase("useLog")) {
                        useLog = Boolean.parseBoolean(parser.getText());
                    } else if (tag.equalsIgnoreCase("usePush")) {
                        usePush = Boolean.parseBoolean(parser.getText());
                    } else if (tag.equalsIgnoreCase("useFixedPlayerID")) {
                        useFixedPlayerID = Boolean.parseBoolean(parser.getText());
                    } else if (tag.equalsIgnoreCase("gmc2Url")) {
                        gmc2Url = parser.getText();
                    } else if (tag.equalsIgnoreCase("httpTimeOutSec")) {
                        String timeoutStr = parser.getText();
                        // isDigitsOnly rejects signs and decimals, so "-5" and "1.5" are both
                        // refused.
                        if (TextUtils.isEmpty(timeoutStr) || !TextUtils.isDigitsOnly(timeoutStr)) {
                            Log.e(TAG, "httpTimeOutSec is null or empty or not digits");
                        } else {
                            int timeout = Integer.parseInt(timeoutStr);
                            if (timeout > 0) {
                                httpTimeOutSec = timeout;
                            } else {
                                Log.e(TAG, "httpTimeOutSec <= 0");
                            }
                        }
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any exception ends parsing, and values already assigned stay in place.
            Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
    }
}
