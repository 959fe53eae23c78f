package com.zalvovan.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ClassLoader;
import com.zalvovan.log.LogManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The SDK's Unity activity. onCreate starts the SDK for this activity (current activity, plug-in
 * modules, game-log timer), and every lifecycle call is handed on to ActivityManager after the
 * activity's own handling.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {

    private final static String TAG = NMGUnityPlayerActivity.class.getName();

    /** The SDK's modules are registered once a process; a new activity only becomes the current one. */
    private static boolean isPluginLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        ActivityManager.getInstance().setActivity(this);
        if (!isPluginLoaded) {
            ClassLoader.getInstance().loadPlugin(this);
            isPluginLoaded = true;
        }
        LogManager.getInstance().makeLogTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManager.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityManager.getInstance().onStop();
    }

    /**
     * The SDK lets go of this activity only if it is still the current one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().onDestroy();

        if (ActivityManager.getInstance().getActivity() == this)
            ActivityManager.getInstance().setActivity(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActivityManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityManager.getInstance().onNewIntent(intent);
    }
}
