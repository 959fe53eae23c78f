package com.zalvovan.network;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests of the session.
 */
public class SessionNetwork {
    private static final String TAG = SessionNetwork.class.getName();

    /**
     * Refreshes the player's game token: one POST to url (the session's authUrl) with the form
     * fields deviceKey, playerId, gameCode and gameToken.
     *
     * @param url authUrl of the session
     * @param deviceKey device key of the session
     * @param playerId player ID
     * @param gameCode game code
     * @param gameToken game token to refresh
     * @param listener receives the result and the answer on a network thread
     */
    public static void refresh(String url, String deviceKey, String playerId, String gameCode, String gameToken,
                               HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceKey", deviceKey);
        params.put("playerId", playerId);
        params.put("gameCode", gameCode);
        params.put("gameToken", gameToken);

        Log.v(TAG, "refresh : " + url);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, HttpAsyncTask.POST);
        httpAsyncTask.execute(params, listener);
    }
}
