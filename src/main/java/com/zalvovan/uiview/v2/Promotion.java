package com.zalvovan.uiview.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.v2.promotion.PromotionDataManager;
import com.zalvovan.uiview.v2.promotion.PromotionDialog;
import com.zalvovan.uiview.v2.promotion.PromotionNetwork;
import com.zalvovan.util.CookieHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion implementation class (IUIView). Every location in its range asks the server for the
 * promotion list of that location, caches what the image-type entries show and opens
 * PromotionDialog with the list.
 */
public class Promotion implements IUIView {

    private static final String VERSION = "2.0.0.4000";
    private static final String TAG = Promotion.class.getName();

    /**
     * Image-type entries show a cached HTML file: webViewTypeCd "0".
     */
    private static final String IMAGE_VIEW_TYPE = "0";

    private PromotionDialog promotionDialog;

    /**
     * True from a show request until its dialog closes or the request fails, so a second show is
     * refused meanwhile. PromotionDialog clears it when its last promotion closes.
     */
    private volatile boolean isCalledPromotion = false;

    /* singletone */
    private static class PromotionHolder {
        static final Promotion instance = new Promotion();
    }

    private Promotion() {
        android.util.Log.i(TAG, "[Plug-in Version] Promotion : " + VERSION);
    }

    /**
     * Get Promotion instance
     * @return Promotion instance
     */
    public static Promotion getInstance() {
        return PromotionHolder.instance;
    }

    /**
     * Sets whether a promotion request is in progress.
     *
     * @param isCalledPromotion true while a promotion request is in progress
     */
    public void setIsCalledPromotion(boolean isCalledPromotion) {
        this.isCalledPromotion = isCalledPromotion;
    }

    /**
     * Every location of the range is a promotion location of its own; the location is passed on
     * unchanged, so there is nothing to keep.
     */
    @Override
    public void setLocation(int lowerLocation, int upperLocation) {
        Log.i(TAG, "Promotion Location: " + lowerLocation + " ~ " + upperLocation);
    }

    @Override
    public void show(int location, UIView.UIViewListener listener) {
        boolean isQueue = false;
        showPromotion(location, listener, isQueue);
    }

    /**
     * Closes the whole dialog at once, whichever promotion is in front.
     */
    @Override
    public void close() {
        if (null != promotionDialog && promotionDialog.isShowing()) {
            promotionDialog.dismiss();
        }
        isCalledPromotion = false;
    }

    @Override
    public void onResume() {
        if (null != promotionDialog && promotionDialog.isShowing()) {
            promotionDialog.onResume();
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
        if (null != promotionDialog) {
            promotionDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (null != promotionDialog && promotionDialog.isShowing()) {
            promotionDialog.onConfigurationChanged();
        }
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
    public void onUpdatedSession(int actionCode) {

    }

    /**
     * Waits for the session as Notice does: NONE starts initialising, INITIALIZING only waits, and
     * the queued retry (isQueue true) fails when the session still has no constants.
     */
    private void showPromotion(final int location, final UIView.UIViewListener listener, boolean isQueue) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        SessionStatus status = sessionImpl.getStatus();

        if (true == isQueue && status.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants");
            isCalledPromotion = false;
            notifyFailed(listener);
            return;
        }

        if (!isQueue && isCalledPromotion) {
            Log.e(TAG, "Already API called : showPromotion");
            isCalledPromotion = false;
            notifyFailed(listener);
            return;
        }

        isCalledPromotion = true;

        if (SessionStatus.NONE == status) {
            Log.d(TAG, "session not initialized. waiting...");
            sessionImpl.getQueue().add(new Runnable() {
                @Override
                public void run() {
                    showPromotion(location, listener, true);
                }
            });
            sessionImpl.initialize();
        } else if (SessionStatus.INITIALIZING == status) {
            Log.d(TAG, "session initialing.. waiting...");
            sessionImpl.getQueue().add(new Runnable() {
                @Override
                public void run() {
                    showPromotion(location, listener, true);
                }
            });
        } else {
            requestPromotionList(location, listener);
        }
    }

    /**
     * Asks "marblePopUrl/promotion" for the location's list. The answer is
     * {"resultCode":0, "promotionList":[...]}; a failed request, a non-zero resultCode or an empty
     * list reports onFailed.
     */
    private void requestPromotionList(final int location, final UIView.UIViewListener listener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String url = sessionImpl.getUrl("marblePopUrl");
        String gameCode = com.zalvovan.Configuration.getGameCode();
        String playerId = sessionImpl.getPlayerID();

        PromotionNetwork.requestPromotionList(url, gameCode, playerId, location, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                List<JSONObject> promotionList = new ArrayList<JSONObject>();
                if (true == result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (0 == json.optInt("resultCode", -1)) {
                            JSONArray array = json.optJSONArray("promotionList");
                            if (null != array) {
                                for (int i = 0; i < array.length(); i++) {
                                    promotionList.add(array.getJSONObject(i));
                                }
                            }
                        } else {
                            Log.w(TAG, "promotion list failure : " + json.optString("resultMessage"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG, "Fail to get promotion list : " + result.getMessage());
                }

                if (promotionList.isEmpty()) {
                    isCalledPromotion = false;
                    notifyFailed(listener);
                } else {
                    // Still on the network thread: the image-type files are downloaded before the
                    // dialog looks for them.
                    for (JSONObject promotion : promotionList) {
                        if (IMAGE_VIEW_TYPE.equals(promotion.optString("webViewTypeCd"))) {
                            cachePromotionFiles(promotion.optString("fileUrl"));
                        }
                    }
                    openPromotionDialog(location, promotionList, listener);
                }
            }
        });
    }

    private void openPromotionDialog(final int location, final List<JSONObject> promotionList, final UIView.UIViewListener listener) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = ActivityManager.getInstance().getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
                String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl");

                // 회원관리 쿠키 설정
                Map<String, String> cookieMap = sessionImpl.getCookieForPromotionView();
                CookieHelper.setZalvovanCookies(activity, cookieMap);

                Map<String, String> defaultCookieMap = sessionImpl.getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, defaultCookieMap);

                promotionDialog = new PromotionDialog(activity, location, theme, promotionList,
                        gameInfoUrl, sessionImpl.getPlayerID(), listener);
                String message = promotionDialog.open();
                Log.d(TAG, "open : " + message);

                // open() has already reported onFailed when nothing was left to show.
                if (!promotionDialog.isShowing()) {
                    isCalledPromotion = false;
                }
            }
        });
    }

    private void notifyFailed(final UIView.UIViewListener listener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onFailed();
                }
            }
        });
    }

    /**
     * Caches an image-type promotion: its HTML under the last segment of fileUrl, then every
     * image its img tags name under the last segment of the image url. These are the names
     * PromotionDialog reads from the files directory.
     */
    private void cachePromotionFiles(String fileUrl) {
        if (!saveFileFromUrl(fileUrl)) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        String fileData = PromotionDataManager.getFileData(context, getFileName(fileUrl));

        Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher imageMatcher = imgTagParseRegex.matcher(fileData);
        while (imageMatcher.find()) {
            saveFileFromUrl(imageMatcher.group());
        }
    }

    /**
     * For example ".../file/promotion_2.html" gives "promotion_2.html".
     */
    private String getFileName(String url) {
        String[] fileSplit = url.split("/");
        return fileSplit[fileSplit.length - 1];
    }

    /**
     * Saves the url's content under its file name. An existing file counts as cached and is not
     * downloaded again; the download goes to the "temp" file first and is renamed afterwards, so a
     * partial download never appears under the final name.
     *
     * @return true when the file is there afterwards.
     */
    private boolean saveFileFromUrl(String fileUrl) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String fileName = getFileName(fileUrl);

        File file = new File(context.getFilesDir(), fileName);
        File tempFile = new File(context.getFilesDir(), fileName + "temp");

        if (file.exists()) {
            Log.v(TAG, "promotion file is already cached : " + fileName);
            return true;
        }

        boolean resultFlag = false;
        try {
            // Both streams are closed when the copy ends, also when it fails.
            try (InputStream input = new URL(fileUrl).openStream();
                 OutputStream output = new FileOutputStream(tempFile)) {
                byte[] buf = new byte[2048];
                int readSize;
                while ((readSize = input.read(buf)) != -1) {
                    output.write(buf, 0, readSize);
                }
            }

            resultFlag = tempFile.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!resultFlag) {
            tempFile.delete();
        }
        Log.v(TAG, "promotion file cache " + fileName + " : " + resultFlag);

        return resultFlag;
    }
}
