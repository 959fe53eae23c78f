/*
 * Singleton that receives the host activity's lifecycle calls and forwards most of them to
 * registered ApplicationCallback objects in the order they were added. Around that forwarding it
 * does its own work: resume and configuration change reapply the configured locale, pause asks
 * SessionNetwork to refresh the game token, and stop checks whether another app's activity is on
 * top so the next resume can report a return to foreground through ZalvovanLog. It also keeps the
 * current activity and application context for other classes. Callbacks come in through the
 * package-private addApplicationCallback and live in an unsynchronized ArrayList.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {

    private final static String TAG = ActivityManager.class.getName();

    private static class ActivityManagerHolder {
        static final ActivityManager instance = new ActivityManager();
    }

    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null)
            setApplicationContext(activity.getApplicationContext());
    }

    /**
     * Set either directly or through setActivity; setActivity(null) clears the activity but keeps
     * this context.
     */
    private Context applicationContext;

    public void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public Context getApplicationContext() {
        return this.applicationContext == null ? activity == null ? null : activity.getApplicationContext()
                                          : this.applicationContext;
    }

    /**
     * Set by onStop when the top task belongs to another package and cleared by onResume, so
     * foreGround is logged only after a matching backGround.
     */
    private volatile boolean isBackGround = false;

    private List<ApplicationCallback> applicationCallbacks;

    public void onResume() {
        String localeString = ConfigurationImpl.getInstance().getLanguage();
        ConfigurationImpl.getInstance().changeApplicationLocale(localeString);

        if (isBackGround) {
            ZalvovanLog.foreGround();
            isBackGround = false;
        }

        for (ApplicationCallback ac : applicationCallbacks)
            ac.onResume();
    }

    public void onPause() {
        for (ApplicationCallback ac : applicationCallbacks)
            ac.onPause();

        // Callbacks are notified before the refresh starts. The refresh is sent only when both the
        // game token and the authUrl entry are non-empty; otherwise pause does nothing more.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (!TextUtils.isEmpty(gameToken)) {
            String urlString = SessionImpl.getInstance().getUrl("authUrl");
            if(!TextUtils.isEmpty(urlString)) {
                String deviceKey = SessionImpl.getInstance().getDeviceKey();
                String gameCode = Configuration.getGameCode();
                String playerId = SessionImpl.getInstance().getPlayerID();
                HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        // Only success is logged; a failed refresh is otherwise ignored.
                        if(result.isSuccess())
                            Log.d(TAG, "refresh gameToken is succeed");
                    }
                };

                SessionNetwork.refresh(urlString, deviceKey, playerId, gameCode, gameToken, listener);
            }
        }
    }

    public void onStop() {
        for (ApplicationCallback ac : applicationCallbacks)
            ac.onStop();

        // Needs an application context: with none set, getApplicationContext returns null and this
        // line throws NullPointerException.
        android.app.ActivityManager am = (android.app.ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for just one task, the one at the top of the stack.
        List<android.app.ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if (taskInfo != null && taskInfo.size() != 0) {
            ComponentName componentName = taskInfo.get(0).topActivity;
            String packageName = componentName.getPackageName();
            Log.d(TAG, "onStop. packageName : " + packageName);

            // If the top activity belongs to another package, for example after the user switches
            // apps, the app is treated as backgrounded; its own package leaves the flag unchanged.
            if(packageName.equals(getApplicationContext().getPackageName()) == false) {
                isBackGround = true;
                ZalvovanLog.backGround();
            }
        } else {
            Log.d(TAG, "onStop. taskInfo is null or empty");
        }
    }

    public void onDestroy() {
        for (ApplicationCallback ac : applicationCallbacks) {
            ac.onDestroy();
        }
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        String localeString = ConfigurationImpl.getInstance().getLanguage();
        ConfigurationImpl.getInstance().changeApplicationLocale(localeString);

        for(ApplicationCallback ac : applicationCallbacks)
            ac.onConfigurationChanged(newConfig);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for(ApplicationCallback ac : applicationCallbacks)
            ac.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);
        for (ApplicationCallback ac : applicationCallbacks) {
            ac.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Intents go only to DeepLinkDispatcher, not to the registered callbacks.
     */
    public void onNewIntent(Intent intent) {
        DeepLinkDispatcher.getInstance().onNewIntent(intent);
    }

    /**
     * Reads the configuration from the current activity, so an activity must be set; unlike the
     * overload taking a Configuration, it does not reapply the locale.
     */
    public void onConfigurationChanged() {
        android.content.res.Configuration newConfig = activity.getResources().getConfiguration();

        for(ApplicationCallback ac : applicationCallbacks)
            ac.onConfigurationChanged(newConfig);
    }

    /**
     * Callbacks are notified in insertion order, and adding the same object twice makes it receive
     * each event twice. Adding from inside a callback during a forwarding loop makes the ArrayList
     * iterator throw ConcurrentModificationException.
     */
    void addApplicationCallback(ApplicationCallback applicationCallback) {
        this.applicationCallbacks.add(applicationCallback);
    }

    private ActivityManager() {
        applicationCallbacks = new ArrayList<>();
    }

    public static ActivityManager getInstance() {
        return ActivityManagerHolder.instance;
    }
}
