package com.zalvovan.uiview.v2.promotion;

import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion requests: the promotion list of a location (marblePopUrl) and the cross-promotion
 * click report (attributionUrl).
 */
public class PromotionNetwork {
    private static final String TAG = PromotionNetwork.class.getName();

    /**
     * What a cross-promotion click reports: the promotion's ad key and promoted game, this
     * device's key and advertising id, and the player.
     */
    public static class AttributionData {
        public int adKey;
        public String deviceKey;
        public String gameCode;
        public String platformAdId;
        public String channelUserId;
    }

    /**
     * GET "url/promotion?gameCode=..&playerId=..&location=..".
     */
    public static void requestPromotionList(String url, String gameCode, String playerId, int location,
                                            HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("gameCode", gameCode);
        param.put("playerId", playerId);
        param.put("location", String.valueOf(location));

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url + "/promotion", HttpAsyncTask.GET);
        httpAsyncTask.execute(param, listener);
    }

    /**
     * POST "url/appClick" with the attribution data as a JSON body. A null field is left out.
     */
    public static void appClick(String url, AttributionData attributionData,
                                HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("adKey", attributionData.adKey);
            param.put("deviceKey", attributionData.deviceKey);
            param.put("gameCode", attributionData.gameCode);
            param.put("platformAdId", attributionData.platformAdId);
            param.put("channelUserId", attributionData.channelUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url + "/appClick", HttpAsyncTask.POST);
        httpAsyncTask.execute(param, listener);
    }
}
