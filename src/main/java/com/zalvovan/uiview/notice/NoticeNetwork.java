package com.zalvovan.uiview.notice;

import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests of the notice view.
 */
public class NoticeNetwork {
    private static final String TAG = NoticeNetwork.class.getName();

    /**
     * Asks how many notices the game has for its market: GET url + "/notice/count" with gameCode
     * and market. The answer is JSON with "rtnCode" (0 or -1 when the request worked) and
     * "totalCount".
     *
     * @param url webviewUrl of the session
     * @param gameCode game code
     * @param market market the game is packaged for
     * @param listener receives the result and the answer on a network thread
     */
    public static void getNoticeCount(String url, String gameCode, String market,
                                      HttpAsyncTask.HttpAsyncTaskListener listener) {
        url = url + "/notice/count";

        Map<String, String> params = new HashMap<String, String>();
        params.put("gameCode", gameCode);
        params.put("market", market);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, HttpAsyncTask.GET);
        httpAsyncTask.execute(params, listener);
    }
}
