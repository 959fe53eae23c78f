package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Stand-in for Google Play services' API client: built for a context, it connects only when
 * Play services are available on the device. Connecting is immediate here.
 */
public class GoogleApiClient {
    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        System.out.println("GoogleApiClient connect: " + (connected ? "connected" : "Play services unavailable"));
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
