package com.zalvovan.core;

/**
 * Session events that SessionImpl tells every registered callback.
 */
public interface SessionCallback {
    void onCreatedSession();
    void onInitializedSession();
    void onSignedSession();
    void onUpdatedSession(int state);
}
