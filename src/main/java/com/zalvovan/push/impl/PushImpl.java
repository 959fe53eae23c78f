package com.zalvovan.push.impl;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.plugin.IRequest;

/**
 * The core push request module. ClassLoader registers it for the lifecycle and the session; in
 * this program it has nothing to do at any of them.
 */
public class PushImpl implements IRequest {

    private static class PushImplHolder {
        static final PushImpl instance = new PushImpl();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreatedSession() {
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onUpdatedSession(int state) {
    }

    private PushImpl() {}

    public static PushImpl getInstance() {
        return PushImplHolder.instance;
    }
}
