package com.zalvovan.uiview.v2.promotion;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that report promotion-popup events as platform logs under log code PROMOTION
 * (102). Every event carries the current GameCode; the popup events also carry the location, the
 * promotion's seq and its segment ids.
 */
public class PromotionLog {
    public static final String TAG = "ZalvovanLog";

    // Zalvovan Promotion LogCode
    public static final int PROMOTION = 102;

    /***********************************************************
     *
     * Promotion - (popup)
     *
     ***********************************************************/
    public static void showPopupView() { // PromotionPopup

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 1, description);
    }

    public static void clickPopupView(int location, int seq, int csId, long hId, long sId) { // PromotionPopup

        Map<String, Object> description = makeDescription(location, seq, csId, hId, sId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 2, description);
    }

    public static void closePopupView(int location, int seq, int csId, long hId, long sId) { // PromotionPopup

        Map<String, Object> description = makeDescription(location, seq, csId, hId, sId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 3, description);
    }

    /**
     * A cross promotion was shown: the ad key, the promoted game and the player. Saved through the
     * given context and sent later with the queued logs. With no context the event is dropped
     * after an error is logged.
     */
    public static void impression(Context context, int adKey, String targetGameCode, String playerId) { // CrossPromotion

        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());
        description.put("AdKey", adKey);
        description.put("TargetGameCode", targetGameCode);
        description.put("PlayerId", playerId);

        if(context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        LogImpl.getInstance().savePlatformLog(context, PROMOTION, 4, description);
    }

    private static Map<String, Object> makeDescription(int location, int seq, int csId, long hId, long sId) {
        Map<String, Object> description = new HashMap<String, Object>();
        description.put("GameCode", Configuration.getGameCode());
        description.put("Location", location);
        description.put("Seq", seq);
        description.put("CsId", csId);
        description.put("HId", hId);
        description.put("SId", sId);
        return description;
    }
}
