/*
 * Records exit-popup events as platform log entries. Each static method packs the game code and
 * the caller's exit key into a new map. It then hands the map to LogImpl under the PROMOTION
 * category, with a sub-code for each event.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class ExitLog {
    public static final String TAG = "ZalvovanLog";

    // Zalvovan Exit KeyResult LogCode
    public static final int PROMOTION = 102;

    /***********************************************************
     *
     * Promotion - (target)
     *
     ***********************************************************/
    public static void showExitView(int exitKey) { // ExitPopup

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());
        description.put("ExitKey", exitKey);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 17, description);
    }

    public static void exitGame(int exitKey) {  // Platform Exit Game

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());
        description.put("ExitKey", exitKey);

        // Unlike the other two methods, exitGame stores the entry through the application context
        // rather than sending it. With no context, only an error is logged and nothing is
        // recorded.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if(context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        LogImpl.getInstance().savePlatformLog(context, PROMOTION, 18, description);
    }

    public static void clickExitView(int exitKey) {  // ExitPopup

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());
        description.put("ExitKey", exitKey);

        // This is the same sub-code, 18, that exitGame saves, so only the send or save path
        // separates these two events.
        LogImpl.getInstance().sendPlatformLog(PROMOTION, 18, description);
    }

}
