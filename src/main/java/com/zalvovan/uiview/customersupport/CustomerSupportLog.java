package com.zalvovan.uiview.customersupport;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that report customer support events as platform logs, in the form of ExitLog:
 * the plug-in version under KIT (101), the consult view under PROMOTION (102) with its own
 * sub-code. Every event carries the GameCode.
 */
public class CustomerSupportLog {
    public static final String TAG = "ZalvovanLog";

    // Zalvovan Kit Version LogCode
    public static final int KIT = 101;

    // Zalvovan CustomerSupport KeyResult LogCode
    public static final int PROMOTION = 102;

    /***********************************************************
     *
     * Kit - (version)
     *
     ***********************************************************/
    /**
     * Reports that the plug-in runs with a version other than the one stored before.
     *
     * @param kitName plug-in name, "CustomerSupport"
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

    /***********************************************************
     *
     * CustomerSupport - (target)
     *
     ***********************************************************/
    public static void showConsultView() { // ConsultView

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 21, description);
    }
}
