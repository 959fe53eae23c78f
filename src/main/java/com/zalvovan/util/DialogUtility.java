package com.zalvovan.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs another game from a view's link: the game itself when it is installed, otherwise its store
 * page (with the promotion's ad key as referrer when there is one).
 */
public class DialogUtility {

    private final static String TAG = DialogUtility.class.getName();

    /**
     * Asks gameInfoUrl for the game's package name and store URL, runs or installs the game, and
     * then runs the runnable (may be null), on the UI thread. When the game info can't be had,
     * nothing is started and the runnable doesn't run.
     */
    public static void showRunOrInstallGame(final Activity activity, String gameInfoUrl, final String gameCode, final int adKey, final Runnable runnable) {
        Map<String, String> param = new HashMap<>();
        param.put("gameCode", gameCode);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(gameInfoUrl, HttpAsyncTask.GET);
        httpAsyncTask.execute(param, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (!result.isSuccess()) {
                    Log.w(TAG, "showRunOrInstallGame. game info failed : " + result);
                    return;
                }

                final String packageName;
                final String storeUrl;
                try {
                    JSONObject gameInfo = new JSONObject(response);
                    if (gameInfo.optInt("resultCode", -1) != 0) {
                        Log.w(TAG, "showRunOrInstallGame. game info failed : " + response);
                        return;
                    }
                    packageName = gameInfo.getString("packageName");
                    storeUrl = gameInfo.optString("storeUrl");
                } catch (JSONException e) {
                    Log.w(TAG, "showRunOrInstallGame. wrong game info : " + response);
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "showRunOrInstallGame. gameCode : " + gameCode + ", packageName : " + packageName);
                        runOrInstallGame(activity, packageName, storeUrl, adKey);
                        if (runnable != null)
                            runnable.run();
                    }
                });
            }
        });
    }

    /**
     * Runs the installed game, or opens its store page (market://details?id=packageName).
     */
    public static void showRunOrInstallGame(Activity activity, String packageName, int adKey) {
        runOrInstallGame(activity, packageName, null, adKey);
    }

    private static void runOrInstallGame(Activity activity, String packageName, String storeUrl, int adKey) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            String url = TextUtils.isEmpty(storeUrl) ? "market://details?id=" + packageName : storeUrl;
            // A zero ad key means no cross promotion, so no referral.
            if (adKey != 0)
                url = ReferralReceiver.makeReferralUrl(url, adKey);
            Log.d(TAG, "install game : " + url);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            Log.d(TAG, "run game : " + packageName);
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent);
        }
    }
}
