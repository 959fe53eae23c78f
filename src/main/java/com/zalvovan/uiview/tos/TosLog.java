package com.zalvovan.uiview.tos;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that report terms of service events as platform logs, in the form of ExitLog:
 * the plug-in version goes under KIT (101). Every event carries the GameCode.
 */
public class TosLog {
    public static final String TAG = "ZalvovanLog";

    // Zalvovan Kit Version LogCode
    public static final int KIT = 101;

    /***********************************************************
     *
     * Kit - (version)
     *
     ***********************************************************/
    /**
     * Reports that the plug-in runs with a version other than the one stored before.
     *
     * @param kitName plug-in name, "TermsOfService"
     * @param version plug-in version
     * @param gameCode game code
     */
    public static void sendNewVersion(String kitName, String version, String gameCode) {

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", gameCode);
        description.put("KitName", kitName);
        description.put("KitVersion", version);

        LogImpl.getInstance().sendPlatformLog(KIT, 1, description);
    }
}
