package com.zalvovan.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform session. initialize asks the GMC2 URL once for the URL constants and the
 * session's own fields (player, game token, device key, location), keeps them, and tells every
 * SessionCallback on the main thread. Until an answer is kept the getters return null.
 */
public class SessionImpl {

    private static final String TAG = SessionImpl.class.getName();

    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    private volatile SessionStatus status = SessionStatus.NONE;

    /**
     * Runnables waiting for the end of initialising. Views add to it from any thread.
     */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

    private final List<SessionCallback> sessionCallbacks = new ArrayList<>();

    /**
     * Set by the first initialize, so onCreatedSession is told once.
     */
    private boolean isCreatedSession = false;

    /**
     * The "constants" object of the GMC2 answer, replaced whole when an answer is kept.
     */
    private volatile Map<String, String> constants = Collections.emptyMap();

    private volatile String playerId;
    private volatile String gameToken;
    private volatile String deviceKey;
    private volatile String countryCode;
    private volatile String region;
    private volatile String city;
    private volatile String world;
    private volatile String trackingId;
    private volatile String joinedCountryCode;
    private volatile String clientIp;

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    public SessionStatus getStatus() {
        return status;
    }

    public Queue<Runnable> getQueue() {
        return queue;
    }

    /**
     * Registered in order; each session event reaches the callbacks in that order.
     */
    public void addSessionCallback(SessionCallback sessionCallback) {
        sessionCallbacks.add(sessionCallback);
    }

    /**
     * Starts the session when it is NONE: status INITIALIZING and one GET to the GMC2 URL with
     * gameCode, deviceKey and playerId (the kept player, else ""). The answer is handled on the
     * main thread: resultCode 0 keeps it and sets INITIALIZED, anything else sets NONE again.
     * Either way the queued runnables run afterwards. Called in any other status it does nothing.
     */
    public void initialize() {
        boolean isFirst;
        synchronized (this) {
            if (SessionStatus.NONE != status) {
                Log.w(TAG, "initialize. session is already " + status);
                return;
            }
            status = SessionStatus.INITIALIZING;

            isFirst = !isCreatedSession;
            isCreatedSession = true;
        }

        if (isFirst) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (SessionCallback sc : sessionCallbacks)
                        sc.onCreatedSession();
                }
            });
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        String currentDeviceKey = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(deviceKey))
            deviceKey = currentDeviceKey;

        Map<String, String> params = new HashMap<>();
        params.put("gameCode", Configuration.getGameCode());
        params.put("deviceKey", nonNull(currentDeviceKey));
        params.put("playerId", playerId == null ? "" : playerId);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(Configuration.getGMC2Url(), HttpAsyncTask.GET);
        httpAsyncTask.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, final String response) {
                // HttpAsyncTask answers on an OkHttp thread, and the callbacks touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onReceiveSession(result, response);
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread with the GMC2 answer.
     */
    private void onReceiveSession(Result result, String response) {
        JSONObject json = null;

        if (result.isSuccess()) {
            try {
                json = new JSONObject(response);
                int resultCode = json.optInt("resultCode", -1);
                if (resultCode != 0) {
                    Log.e(TAG, "initialize failure. resultCode : " + resultCode + ", resultMessage : " + json.optString("resultMessage"));
                    json = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "initialize failure. wrong answer : " + response);
                json = null;
            }
        } else {
            Log.e(TAG, "initialize failure. " + result);
        }

        if (json == null) {
            status = SessionStatus.NONE;
        } else {
            keepSession(json);
            status = SessionStatus.INITIALIZED;
            Log.d(TAG, "session initialized. playerId : " + playerId);

            for (SessionCallback sc : sessionCallbacks)
                sc.onInitializedSession();

            if (!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(gameToken)) {
                for (SessionCallback sc : sessionCallbacks)
                    sc.onSignedSession();
            }
        }

        // Only the runnables queued so far run; one queued while they run waits for the next end.
        int count = queue.size();
        for (int i = 0; i < count; ++i) {
            Runnable r = queue.poll();
            if (r == null)
                break;
            r.run();
        }
    }

    /**
     * Keeps the constants and the session fields of a successful GMC2 answer. A field missing
     * from the answer becomes null; the device key keeps its value then.
     */
    private void keepSession(JSONObject json) {
        Map<String, String> newConstants = new HashMap<>();
        JSONObject constantsJson = json.optJSONObject("constants");
        if (constantsJson != null) {
            Iterator<String> keys = constantsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                newConstants.put(key, constantsJson.optString(key));
            }
        }
        constants = newConstants;

        playerId = getString(json, "playerId");
        gameToken = getString(json, "gameToken");
        String answerDeviceKey = getString(json, "deviceKey");
        if (!TextUtils.isEmpty(answerDeviceKey))
            deviceKey = answerDeviceKey;
        countryCode = getString(json, "countryCode");
        region = getString(json, "region");
        city = getString(json, "city");
        world = getString(json, "world");
        trackingId = getString(json, "trackingId");
        joinedCountryCode = getString(json, "joinedCountryCode");
        clientIp = getString(json, "clientIp");
    }

    private static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * The value of key in the "constants" of the kept answer (noticeUrl, logUrl, skipCount ...),
     * or null when there is none.
     */
    public String getUrl(String key) {
        return constants.get(key);
    }

    public String getPlayerID() {
        return playerId;
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getWorld() {
        return world;
    }

    public String getTrackingID() {
        return trackingId;
    }

    public String getJoinedCountryCode() {
        return joinedCountryCode;
    }

    public String getClientIP() {
        return clientIp;
    }

    /**
     * Device and game values sent as headers on every request and as cookies of the promotion
     * pages. A new map on each call, so the caller may add to it. Unknown values are "".
     */
    public Map<String, String> getZalvovanSDeviceInfo() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        Map<String, String> values = new HashMap<>();
        values.put("NMGameCode", nonNull(Configuration.getGameCode()));
        values.put("NMMarket", nonNull(Configuration.getMarket()));
        values.put("NMSDKVersion", Configuration.getSDKVersion());
        values.put("NMPlayerID", nonNull(playerId));
        values.put("NMDeviceKey", nonNull(Utils.getAndroidID(context)));
        values.put("NMDeviceModel", nonNull(Utils.getDeviceModelName()));
        values.put("NMOSVersion", nonNull(Build.VERSION.RELEASE));
        values.put("NMAppVersion", nonNull(Utils.getAppVersion(context)));
        return values;
    }

    /**
     * Cookies every SDK web page gets: game, SDK version, market, country, and the language and
     * region under the names HttpAsyncTask uses for its own cookies.
     */
    public Map<String, String> getCommonCookies() {
        Map<String, String> cookies = new HashMap<>();
        cookies.put("gameCode", nonNull(Configuration.getGameCode()));
        cookies.put("sdkVersion", Configuration.getSDKVersion());
        cookies.put("market", nonNull(Configuration.getMarket()));
        cookies.put("countryCode", nonNull(countryCode));
        cookies.put("NS_Lang", Locale.getDefault().toString());
        cookies.put("NS_Region", nonNull(region));
        return cookies;
    }

    /**
     * The player's own cookies for the promotion and notice pages: who is signed in and with
     * which token, from which device.
     */
    public Map<String, String> getCookieForPromotionView() {
        Map<String, String> cookies = new HashMap<>();
        cookies.put("playerId", nonNull(playerId));
        cookies.put("gameToken", nonNull(gameToken));
        cookies.put("deviceKey", nonNull(deviceKey));
        return cookies;
    }

    private SessionImpl() {
    }
}
