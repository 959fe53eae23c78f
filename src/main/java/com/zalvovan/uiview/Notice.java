/*
 * Shows a web-based notice dialog for the game at a given screen location, after first deciding
 * whether it should appear at all. A request starts in show and goes through the private
 * showNotice overload. That overload checks the session state, queues a retry while the session is
 * not yet initialized, and applies the per-player intro skip counter and the server's notice
 * count. It ends in the overload that builds and opens NoticeDialog on the UI thread. Session
 * callbacks keep shared state: onInitializedSession clears the cached count, onSignedSession
 * refills it, and both onSignedSession and onUpdatedSession move the skip counter, while
 * isCalledNotice keeps one request running at a time.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.notice.NoticeDataManager;
import com.zalvovan.uiview.notice.NoticeDialog;
import com.zalvovan.uiview.notice.NoticeLog;
import com.zalvovan.uiview.notice.NoticeNetwork;
import com.zalvovan.util.CookieHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notice implementation class (IUIView)
 */
public class Notice implements IUIView {
    /**
     * Location values compared against the location passed to show; both are assigned only by
     * setLocation, offset from its introLoc.
     */
    public static int INTRO;
    public static int INGAME;

    private static final String VERSION = "1.0.2.4000";

    private static final int LOC_NOTICE_INTRO = 0;
    private static final int LOC_NOTICE_INGAME = 1;

    private NoticeDialog noticeDialog;

    //인게임에서 중복허용 여부
    private volatile boolean isCalledNotice = false;

    private static String TAG = Notice.class.getName();

    /**
     * Cached result of the notice-count request made at sign-in; isInit turns true only after that
     * response parses, and showNotice then uses totalCount and rtnCode instead of asking the
     * server again.
     */
    boolean isInit = false;
    int totalCount;
    int rtnCode;

    /**
     * Private so the only instance is the one NoticeHolder creates; the plug-in version is logged
     * once at that point.
     */
    private Notice() {
        Log.i(TAG, "[Plug-in Version] Notice : " + VERSION);
    }

    @Override
    public void setLocation(int introLoc, int nextLoc) {
        // Intro takes introLoc itself and in-game the next value, e.g. introLoc 10 gives INTRO 10
        // and INGAME 11.
        INTRO = LOC_NOTICE_INTRO + introLoc;
        INGAME = LOC_NOTICE_INGAME + introLoc;

        com.zalvovan.Log.i(TAG, "Notice Intro: " + INTRO);
        com.zalvovan.Log.i(TAG, "Notice InGame: " + INGAME);
    }

    @Override
    public void show(int location, UIView.UIViewListener listener) {
        // A direct call, so showNotice applies the in-progress check; only queued retries pass
        // true.
        boolean isQueue = false;
        showNotice(location, listener, isQueue);
    }

    @Override
    public void close() {
        // Dismissing fires the dismiss listener set in showNotice(listener), which clears
        // isCalledNotice and reports onClosed.
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // Forwarded only while visible, so a dismissed dialog still held in noticeDialog is left
        // alone.
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.onResume();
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
        // Unlike close, dismiss is called whether or not the dialog is showing.
        if (null != noticeDialog) {
            noticeDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        //NON_PROCESSING
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //NON_PROCESSING
    }

    @Override
    public void onCreatedSession() {
        // Reports the version only on the first session creation after VERSION changes, because
        // isNewVersion stores the new value as it answers true.
        if (true == isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            NoticeLog.sendNewVersion("Notice", VERSION,
                    ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onInitializedSession() {
        // Clearing isInit makes the next intro show ask the server for the count until
        // onSignedSession fills the cache again; -99 matches the default optInt uses when rtnCode
        // is absent.
        isInit = false;
        totalCount = 0;
        rtnCode = -99;
    }

    @Override
    public void onSignedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Each sign-in adds one to the stored per-player count, e.g. 2 becomes 3; an intro notice
        // is skipped while that count is at most skipCount.
        long currentTodaySkipCount = NoticeDataManager.getSkipCount(context,
                SessionImpl.getInstance().getPlayerID());
        NoticeDataManager.setSkipCount(context,
                SessionImpl.getInstance().getPlayerID(), ++currentTodaySkipCount);

        // Fills the cache asynchronously; on a failed request or unparsable JSON isInit stays
        // false, so showNotice falls back to its own request. A missing totalCount reads as 0.
        requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultJson) {
                if (true == result.isSuccess()) {
                    JSONObject json;
                    try {
                        json = new JSONObject(resultJson);
                        totalCount = json.optInt("totalCount");
                        rtnCode = json.optInt("rtnCode", -99);
                        isInit = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onUpdatedSession(int state) {
        // Only states 3 and 4 adjust the stored counter.
        if (state == 4 || state == 3) {
            String skipCountString =
                    SessionImpl.getInstance().getUrl("skipCount");

            // skipCount comes from the session's skipCount value and falls back to 3 when it is
            // empty, not a number or negative, e.g. "abc" and "-2" both give 3 while "5" gives 5.
            int skipCount = 3;
            if (!TextUtils.isEmpty(skipCountString)) {

                try {
                    skipCount = Integer.parseInt(skipCountString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (skipCount < 0) {
                    skipCount = 3;
                }
            }

            Context context = ActivityManager.getInstance().getApplicationContext();
            long currentTodaySkipCount = NoticeDataManager.getSkipCount(context,
                    SessionImpl.getInstance().getPlayerID());
            // Stores a value above skipCount: with skipCount 3, a stored 2 becomes 4 and a stored
            // 5 becomes 6, so the next intro show passes the skip check while skipCount stays the
            // same.
            NoticeDataManager.setSkipCount(context,
                    SessionImpl.getInstance().getPlayerID(),
                    currentTodaySkipCount <= skipCount ? ++skipCount
                            : ++currentTodaySkipCount);
        }
    }

    /**
     * Get Notice instance
     * @return Notice instance
     */
    public static Notice getInstance() {
        // The holder class loads on the first call, so the JVM creates the single instance lazily
        // and only once.
        return NoticeHolder.instance;
    }

    private static class NoticeHolder {
        static final Notice instance = new Notice();
    }

    /**
     * Sets whether a notice request is in progress.
     *
     * @param isCalledNotice true while a notice request is in progress
     */
    public void setIsCalledNotice(boolean isCalledNotice) {
        // Sets the same flag showNotice uses to reject overlapping direct calls.
        this.isCalledNotice = isCalledNotice;
    }

    /**
     * Stores the current version when it differs from the saved one.
     *
     * @param context Context
     * @return true : isNewVersion, false : Not isNewVersion
     */
    boolean isNewVersion(Context context) {
        boolean newVersion = false;

        // Writes only when the stored value differs, so it returns true once per change of VERSION
        // and false on later calls.
        String preVersion = NoticeDataManager.getVersion(context);
        String currentVersion = VERSION;

        if (!preVersion.equals(currentVersion)) {
            NoticeDataManager.setVersion(context, currentVersion);
            newVersion = true;
        }

        return newVersion;
    }

    /**
     * Decides the outcome of one show request. Rejections post the listener call to the UI thread,
     * while the skip and cached-count paths call it on the current thread. Every path that ends
     * the request without opening the dialog clears isCalledNotice, except the direct-call
     * rejection, which leaves the running request's flag alone.
     */
    private void showNotice(final int location, final UIView.UIViewListener listener, boolean isQueue) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();

        SessionStatus status = sessionImpl.getStatus();

        final Activity activity = ActivityManager.getInstance().getActivity();


        // A queued retry that still finds the session below INITIALIZED gives up with onFailed and
        // frees the flag for the next call.
        if (true == isQueue && status.compare(SessionStatus.INITIALIZED) < 0) {
            com.zalvovan.Log.e(TAG, "Fail to get zalvovanS constants");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != listener) {
                        listener.onFailed();
                    }
                }
            });
            isCalledNotice = false;
            return;
        }

        // Only direct calls are rejected while a request is in progress; queued retries pass
        // isQueue true and get through. The request in progress keeps the flag.
        if (!isQueue && isCalledNotice) {
            com.zalvovan.Log.e(TAG, "Already API called : showNotice");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != listener) {
                        listener.onFailed();
                    }
                }
            });

            return;
        }

        // Set before queuing, so while the session initializes further direct calls are rejected
        // and only the queued retry continues.
        isCalledNotice = true;

        // The retry calls back into this method with isQueue true when the session runs its queue;
        // from NONE initialization is also started, from INITIALIZING the retry is only queued.
        if (SessionStatus.NONE == status) {
            com.zalvovan.Log.d(TAG, "session not initialized. waiting...");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    showNotice(location, listener, true);
                }
            };

            sessionImpl.getQueue().add(r);
            sessionImpl.initialize();
        } else if (SessionStatus.INITIALIZING == status) {
            com.zalvovan.Log.d(TAG, "session initialing.. waiting...");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    showNotice(location, listener, true);
                }
            };

            sessionImpl.getQueue().add(r);
        } else {
            // Only the intro location goes through the skip counter and the notice count; any
            // other location opens the dialog directly.
            if (INTRO == location) {
                String skipCountString =
                        SessionImpl.getInstance().getUrl("skipCount");

                // Same skipCount parsing as in onUpdatedSession, default 3.
                int skipCount = 3;
                if (!TextUtils.isEmpty(skipCountString)) {

                    try {
                        skipCount = Integer.parseInt(skipCountString);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (skipCount < 0) {
                        skipCount = 3;
                    }
                }

                Context context = ActivityManager.getInstance().getApplicationContext();

                long currentTodaySkipCount = NoticeDataManager.getSkipCount(context,
                        SessionImpl.getInstance().getPlayerID());

                // Skipped while the stored count is at most skipCount, e.g. stored 3 with
                // skipCount 3 is skipped and reported as onClosed, stored 4 is not.
                if (currentTodaySkipCount <= skipCount) {
                    com.zalvovan.Log.i(TAG, "skipped Notice. (" + currentTodaySkipCount + ")");
                    if (null != listener) {
                        listener.onClosed();
                    }
                    isCalledNotice = false;
                } else {
                    if (true == isInit) {

                        // rtnCode 0 and -1 are accepted and anything else fails, including the -99
                        // default. Among accepted codes a totalCount of 0 closes without a dialog,
                        // e.g. rtnCode -1 with totalCount 0 gives onClosed, rtnCode 0 with
                        // totalCount 2 opens the dialog.
                        if (0 != rtnCode && -1 != rtnCode) {
                            if (null != listener) {
                                listener.onFailed();
                            }
                            isCalledNotice = false;
                        } else if (0 == totalCount) {
                            if (null != listener) {
                                listener.onClosed();
                            }
                            isCalledNotice = false;
                        } else {
                            showNotice(listener);
                        }

                    } else {
                        // With no cached count the server is asked now; the response goes into
                        // locals and not into the cached fields, so isInit stays false.
                        requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
                            @Override
                            public void onReceive(Result result, String resultJson) {
                                if (true == result.isSuccess()) {
                                    JSONObject json;
                                    try {
                                        json = new JSONObject(resultJson);
                                        int totalCount = json.optInt("totalCount");
                                        int rtnCode = json.optInt("rtnCode", -99);

                                        if (0 != rtnCode && -1 != rtnCode) {
                                            if (null != listener) {
                                                listener.onFailed();
                                            }
                                            isCalledNotice = false;
                                        } else if (0 == totalCount) {
                                            if (null != listener) {
                                                listener.onClosed();
                                            }
                                            isCalledNotice = false;
                                        } else {
                                            showNotice(listener);
                                        }
                                    } catch (JSONException e) {
                                        // Unparsable JSON ends the request with onFailed and
                                        // clears the flag rather than leaving it set.
                                        e.printStackTrace();
                                        if (null != listener) {
                                            listener.onFailed();
                                        }
                                        isCalledNotice = false;
                                    }
                                } else {
                                    com.zalvovan.Log.w(TAG, "Fail to get notice count : " +
                                            result.getMessage());
                                    if (null != listener) {
                                        listener.onFailed();
                                    }
                                    isCalledNotice = false;
                                }
                            }
                        });
                    }
                }
            } else {
                showNotice(listener);
            }
        }
    }

    /**
     * Builds the list URL from the session's noticeUrl and the game code, e.g. noticeUrl U and
     * game code G give U/G/list, then creates and shows the dialog on the UI thread.
     * isCalledNotice stays set until that dialog is dismissed.
     */
    private void showNotice(final UIView.UIViewListener listener) {

        final SessionImpl sessionImpl = SessionImpl.getInstance();

        final Activity activity = ActivityManager.getInstance().getActivity();
        String url = sessionImpl.getUrl("noticeUrl");
        String gameCode = com.zalvovan.Configuration.getGameCode();

        final String noticeURL = url + "/" + gameCode + "/list";

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Translucent full-screen platform theme with no title bar.
                int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

                String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl");
                // noticeDialog is replaced on each show, so close and the lifecycle forwards act
                // on the latest dialog.
                noticeDialog = new NoticeDialog(activity,
                        theme, noticeURL, gameInfoUrl, listener);

                // 회원관리 쿠키 설정
                Map<String, String> cookieMap = SessionImpl.getInstance().getCookieForPromotionView();
                CookieHelper.setZalvovanCookies(activity, cookieMap);

                // Both cookie maps are applied to the activity before the dialog is shown.
                Map<String, String> defaultCookieMap = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, defaultCookieMap);

                // Every dismissal reports onClosed and ends the request, whether it comes from
                // the user, close() or onDestroy.
                noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isCalledNotice = false;
                        if (null != listener) {
                            listener.onClosed();
                        }
                    }
                });

                noticeDialog.show();
            }
        });
    }

    private void requestNoticeCount(
            HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        // The count request uses the session's webviewUrl value, the game code and the market; the
        // listener receives the Result and the raw JSON body.
        String webViewURL = SessionImpl.getInstance().getUrl("webviewUrl");
        String gameCode = com.zalvovan.Configuration.getGameCode();
        String marketCode = com.zalvovan.Configuration.getMarket();

        NoticeNetwork.getNoticeCount(webViewURL, gameCode, marketCode, httpAsyncTaskListener);
    }
}
