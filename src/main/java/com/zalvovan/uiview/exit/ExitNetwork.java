package com.zalvovan.uiview.exit;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests of the exit view.
 */
public class ExitNetwork {
    private static final String TAG = ExitNetwork.class.getName();

    /**
     * Asks for the exit view of this game and player: GET url + "/exit" with gameCode, memberNo
     * and market. The answer is JSON {"exitView":{"exitKey":..,"game":{"gameCode":..,"adKey":..,
     * "imgUrl":..}}}.
     *
     * @param context application context
     * @param url marblePopUrl of the session
     * @param memberNo player ID
     * @param listener receives the result and the answer on a network thread
     */
    public static void requestExitViewInfo(Context context, String url, String memberNo,
                                           HttpAsyncTask.HttpAsyncTaskListener listener) {
        url = url + "/exit";

        Map<String, String> params = new HashMap<String, String>();
        params.put("gameCode", Configuration.getGameCode());
        params.put("memberNo", memberNo);
        params.put("market", Configuration.getMarket());

        Log.v(TAG, "requestExitViewInfo : " + url);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, HttpAsyncTask.GET);
        httpAsyncTask.execute(params, listener);
    }
}
