/*
 * Shows the terms-of-service and privacy-policy dialog once per player and reports through the
 * listener whether both were accepted. show forwards to the private show overload. That overload
 * returns onClosed for a player who has already agreed and queues a retry while the session is not
 * initialized. Once the session is ready, it builds TermsOfServiceDialog on the UI thread from the
 * session's terms and privacy URLs. isAddedTermsOfServiceView marks a show waiting in the session
 * queue and is cleared on the queued-failure, missing-URL and dismissal paths. onCreatedSession
 * logs a version change.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosLog;

/**
 * Terms of service implementation class(IUIView)
 *
 */
public class TermsOfService implements IUIView {

    /**
     * Location value assigned by setLocation from introLoc.
     */
    public static int TERMS_OF_SERVICE;

    private static final String VERSION = "1.0.2.4000";

    private static final String TAG = TermsOfService.class.getName();

    /**
     * True while a show waits in the session queue; direct calls fail while it is set.
     */
    private boolean isAddedTermsOfServiceView = false;
    private TermsOfServiceDialog termsOfServiceDialog = null;


    @Override
    public void setLocation(int introLoc, int nextLoc) {
        TERMS_OF_SERVICE = introLoc;
    }

    @Override
    public void show(int location, UIView.UIViewListener listener) {
        // A direct call; the location argument is not passed on.
        boolean isQueue = false;
        show(listener, isQueue);
    }

    @Override
    public void close() {
        // Unlike onResume, no isShowing check is made before dismiss.
        if (null != termsOfServiceDialog) {
            termsOfServiceDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        if (null != termsOfServiceDialog && termsOfServiceDialog.isShowing()) {
            termsOfServiceDialog.onResume();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        if (null != termsOfServiceDialog) {
            termsOfServiceDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (null != termsOfServiceDialog && termsOfServiceDialog.isShowing()) {
            termsOfServiceDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //nothing to do
    }

    @Override
    public void onCreatedSession() {
        if (true == isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            TosLog.sendNewVersion("TermsOfService", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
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

    /**
     * Checks run in order: activity, prior agreement, queued-retry status, in-progress flag, then
     * session state. The activity and agreement checks come before any session check, so an agreed
     * player gets onClosed even with no session; these two paths call the listener on the current
     * thread.
     */
    private void show(final UIView.UIViewListener listener, boolean isQueue) {

        Activity activity = ActivityManager.getInstance().getActivity();

        if (null == activity) {
            Log.e(TAG, "Activity is null");
            if (null != listener) {
                listener.onFailed();
            }
            return;
        }

        // Agreement is stored per player ID, so the result follows whichever player the session
        // currently holds.
        boolean isTermsOfService =
                SessionDataManager.getAgreeTermsOfService(activity, SessionImpl.getInstance().getPlayerID());

        if (true == isTermsOfService) {
            Log.e(TAG, "TermsOfService View is show only once.");
            if (null != listener) {
                listener.onClosed();
            }
            return;

        }

        final SessionImpl sessionImpl = SessionImpl.getInstance();

        SessionStatus status = sessionImpl.getStatus();

        // A queued retry that still finds the session below INITIALIZED fails on the UI thread and
        // clears the flag so a later direct call is accepted.
        if (true == isQueue && status.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != listener) {
                        listener.onFailed();
                    }
                }
            });
            isAddedTermsOfServiceView = false;
            return;
        }

        // The flag is set only when a show is queued, and while it is set a direct call fails
        // and leaves it to the queued show. Queued retries pass isQueue true and skip this check.
        if (!isQueue && true == isAddedTermsOfServiceView) {
            Log.e(TAG, "Terms of service is progress.");
            if (null != listener) {
                listener.onFailed();
            }
            return;
        }

        if (SessionStatus.NONE == status) {
            Log.d(TAG, "session not initialized. waiting...");

            // Set before queuing so direct calls made while waiting are rejected.
            isAddedTermsOfServiceView = true;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    show(listener, true);
                }
            };

            sessionImpl.getQueue().add(r);
            // Initialization is started only from NONE; from INITIALIZING the retry is just
            // queued.
            sessionImpl.initialize();
        } else if (SessionStatus.INITIALIZING == status) {
            Log.d(TAG, "session initialing.. waiting...");

            isAddedTermsOfServiceView = true;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    show(listener, true);
                }
            };

            sessionImpl.getQueue().add(r);
        } else {
            // With the session initialized the dialog is built on the UI thread, and the flag is
            // not set on this path.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    SessionImpl sessionImpl = SessionImpl.getInstance();
                    String tosURL = sessionImpl.getUrl("termsOfServiceURL");
                    String ppURL = sessionImpl.getUrl("privacyPolicyURL");

                    // Both URLs must be empty to skip; with only one present the dialog is still
                    // built, with the other empty.
                    if (TextUtils.isEmpty(tosURL) && TextUtils.isEmpty(ppURL)) {
                        Log.e(TAG, "termsOfServiceURL is null or privacyPolicyURL is null");
                        if (null != listener) {
                            listener.onClosed();
                        }
                        isAddedTermsOfServiceView = false;
                        return;
                    }

                    // termsOfServiceDialog is replaced on each show, so close and the lifecycle
                    // forwards act on the latest one.
                    termsOfServiceDialog =
                            new TermsOfServiceDialog(activity, tosURL, ppURL);

                    // The listener gets onClosed only when both the terms and the personal option
                    // were selected in the dialog it was shown with. Any other dismissal,
                    // including one from close(), reports onFailed.
                    termsOfServiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (null != listener) {
                                if (true == ((TermsOfServiceDialog) dialog).isSelectedTermsOfService &&
                                        true == ((TermsOfServiceDialog) dialog).isSelectedPersonal) {
                                    listener.onClosed();
                                } else {
                                    listener.onFailed();
                                }
                            }
                            isAddedTermsOfServiceView = false;
                        }
                    });

                    termsOfServiceDialog.show();

                    // onOpened follows show(), after the dismiss listener is already in place.
                    if (null != listener) {
                        listener.onOpened();
                    }
                }
            });
        }
    }

    boolean isNewVersion(Context context) {

        boolean newVersion = false;

        String preVersion = TosDataManager.getVersion(context);
        String currentVersion = VERSION;

        // Writes only on change, so it returns true once per VERSION change and false afterwards.
        if (!preVersion.equals(currentVersion)) {
            TosDataManager.setVersion(context, currentVersion);
            newVersion = true;
        }

        return newVersion;
    }

    /**
     * Private; the only instance comes from TermsOfServiceHolder on the first getInstance call,
     * which is when the version is logged.
     */
    private TermsOfService() {
        android.util.Log.i(TAG, "[Plug-in Version] Terms of Service : " + VERSION);
    }

    public static TermsOfService getInstance() {
        return TermsOfService.TermsOfServiceHolder.instance;
    }

    private static class TermsOfServiceHolder {
        static final TermsOfService instance = new TermsOfService();
    }
}
