package com.zalvovan.log;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that report the SDK's own events as platform logs, in the form of ExitLog: the
 * app going to the background and coming back under log code APPLICATION (100), and request
 * latency under NETWORK (103). Every event carries the current GameCode.
 */
public class ZalvovanLog {
    public static final String TAG = "ZalvovanLog";

    // Zalvovan Application LogCode
    public static final int APPLICATION = 100;

    // Zalvovan Network LogCode
    public static final int NETWORK = 103;

    /***********************************************************
     *
     * Application - (state)
     *
     ***********************************************************/
    /**
     * The app came back to the foreground after ActivityManager recorded a background.
     */
    public static void foreGround() {

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(APPLICATION, 1, description);
    }

    /**
     * Another package's activity came on top of the app.
     */
    public static void backGround() {

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(APPLICATION, 2, description);
    }

    /***********************************************************
     *
     * Network - (latency)
     *
     ***********************************************************/
    /**
     * Reports one measured request under the given sub-code, e.g. HttpAsyncTask's 3 for an answer
     * from the latency domain. property holds what was measured (serverIp, clientIp,
     * decimalTimestamp, latency in ms, networkKind, carrier); the caller's map is not changed.
     *
     * @param subCode kind of latency
     * @param property measured values
     */
    public static void sendLatency(int subCode, Map<String, Object> property) {

        Map<String, Object> description = new HashMap<String, Object>(property);
        description.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(NETWORK, subCode, description);
    }
}
