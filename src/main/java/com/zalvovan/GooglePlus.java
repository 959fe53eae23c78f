package com.zalvovan;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zalvovan.core.ActivityManager;
import com.unity3d.player.UnityPlayer;

/**
 * The Google Play Games client of the current activity (the SDK's, else Unity's).
 */
public class GooglePlus {

    private final static String TAG = GooglePlus.class.getName();

    private static GoogleApiClient googleApiClient;
    private static Activity clientActivity;

    /**
     * Built and connected once per activity. Null when there is no activity or Google Play
     * services are not available; a client that could not connect stays unconnected.
     */
    public static synchronized GoogleApiClient getGoogleAPIClient() {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null)
            activity = UnityPlayer.currentActivity;

        if (activity == null) {
            Log.w(TAG, "getGoogleAPIClient. activity is null");
            return null;
        }

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            Log.w(TAG, "getGoogleAPIClient. Google Play services are not available : " + status);
            return null;
        }

        if (googleApiClient == null || clientActivity != activity) {
            googleApiClient = new GoogleApiClient.Builder(activity).build();
            clientActivity = activity;
            googleApiClient.connect();
            Log.d(TAG, "getGoogleAPIClient. connected : " + googleApiClient.isConnected());
        }

        return googleApiClient;
    }
}
