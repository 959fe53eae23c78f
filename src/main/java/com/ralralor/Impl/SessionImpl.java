/*
 * Keeps one process-wide session: the player id, API token, channel and current activity. It turns
 * that session into request cookies, either as a single Cookie header string or as a name-to-value
 * map. The instance is created lazily through a holder class. initialize must run before either
 * cookie method, because it is what sets the token to empty and the channel to NONE; until then
 * both fields are null, and getPlayerID().concat also needs a non-null player id.
 */
package com.ralralor.Impl;

import android.app.Activity;
import android.content.Context;

import com.ralralor.RalralorChannel;
import com.ralralor.RalralorConfiguration;
import com.ralralor.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SessionImpl {

    private static final String TAG = SessionImpl.class.getName();
    /**
     * volatile, so an activity set on one thread is seen by readers on other threads; the other
     * fields have no such guarantee.
     */
    private volatile Activity activity;
    private String playerID;
    private String apiToken;
    private RalralorChannel channel;


    public static SessionImpl getInstance(){
        return SessionImplHolder.instance;
    }

    public Activity getActivity(){
        return this.activity;
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }


    public String getPlayerID() {
        return this.playerID;
    }

    public void setApiToken(String inputToken) {
        apiToken = inputToken;
    }


    /**
     * Uses the current activity's application context and falls back to the one held by
     * RalralorConfiguration when no activity has been set.
     */
    public Context getApplicationContext() {
        if (this.activity != null) {
            return this.activity.getApplicationContext();
        } else {
            return RalralorConfiguration.getContext();
        }
    }


    /**
     * Any token set earlier is reset to empty here, so setApiToken has to be called after
     * initialize to take effect.
     */
    public void initialize(String playerId) {
        this.playerID = playerId;
        this.apiToken = "";
        this.channel = RalralorChannel.NONE;
        Log.d(TAG, "playerId : " + playerId +
                "apiToken : " + playerId +
                "channel : " + channel.getStringValue());
    }

    /**
     * Each pair ends with "; ", e.g. "gameCode=g; playerId=p; language=en_US; channelCode=c; ".
     * The apiToken pair is placed before channelCode only when the token is non-empty.
     */
    public String getCookieString() {
        StringBuilder cookieStr = new StringBuilder();
        cookieStr.append("gameCode=" + RalralorConfiguration.getGameCode().concat("; "));
        cookieStr.append("playerId=" + getPlayerID().concat("; "));
        cookieStr.append("language=" + Locale.getDefault().toString().concat("; "));
        if (!apiToken.isEmpty())
            cookieStr.append("apiToken=" + apiToken.concat("; "));
        cookieStr.append("channelCode=" + channel.getChannelCode().concat("; "));

        Log.d(TAG, "generate cookie : " + cookieStr.toString());
        return cookieStr.toString();

    }

    /**
     * Same keys and values as getCookieString, without separators; an empty token leaves the
     * apiToken key out of the map.
     */
    public Map<String, String> getCookie() {

        Map<String, String> values = new HashMap<String, String>();

        values.put("gameCode", RalralorConfiguration.getGameCode());
        values.put("playerId", getPlayerID());
        values.put("language", Locale.getDefault().toString());

        if (!apiToken.isEmpty())
            values.put("apiToken", apiToken);
        values.put("channelCode", channel.getChannelCode());

        return values;

    }


    /**
     * Holder idiom: the JVM initializes this nested class on the first getInstance call, so the
     * instance is built once and lazily, without explicit locking.
     */
    private static class SessionImplHolder{
        static final SessionImpl instance = new SessionImpl();
    }
}
