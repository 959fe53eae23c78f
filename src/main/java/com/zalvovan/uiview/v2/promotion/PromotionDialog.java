/*
 * Shows a series of promotion popups in one dialog, one at a time, each either a page in its own
 * WebView or a column of cached images built from a cached HTML file. The constructor keeps only
 * promotions for this location that are not hidden for today and, for image ones, whose files are
 * cached and fit the heap, then sorts them by priority. onCreate builds views into viewList at the
 * same indexes as promotionList and loads every web page at once. close() moves currentIndex to
 * the next promotion, or on the last one cancels the dialog and reports onClosed once. One shared
 * WebViewClient handles special link forms and tracks failed loads in errorWebViews and
 * errorPromotionUrlList, and saves page states that restoreWebViews uses after a configuration
 * change.
 */
package com.zalvovan.uiview.v2.promotion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.uiview.v2.Promotion;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDialog extends ZalvovanDialog {
    private final static String TAG = PromotionDialog.class.getName();
    /**
     * Used to create views, start intents and read resources; context below holds the application
     * context, used for cached files and the do-not-show record.
     */
    private Activity activity;
    private Context context;
    private View mainView;
    /**
     * Chosen in initViews from the session's "useDim" value; it picks which layout is inflated and
     * whether the stroke is a 6dp border or a filled background.
     */
    private boolean useDim;
    private View strokeView;
    private FrameLayout webViewLayout;
    private ScrollView imageViewScrollView;
    private LinearLayout imageViewLayout;
    private Button closeButton;

    /**
     * Second WebView from the layout that shows links tapped inside an image promotion, in place
     * of the image scroll view, while isShowLinkWebView is true.
     */
    private WebView linkWebView;
    /**
     * Written in onPageFinished each time the link WebView finishes a page; restoreWebViews reads
     * it only when the link WebView was showing.
     */
    private Bundle linkWebViewState;
    private ProgressBar progressBar;
    private View errorView;

    private RelativeLayout checkBoxLayout;
    private CheckBox checkBox;
    private TextView doNotShowTodayTextView;
    /**
     * Passed to DialogUtility.showRunOrInstallGame when a "[run]" link is followed.
     */
    private String gameUrl;

    /**
     * One instance is attached to every promotion WebView and to the link WebView; initViews
     * builds a new one each time, before any WebView is created or looked up.
     */
    private WebViewClient webViewClient;
    private UIView.UIViewListener uiViewListener;

    /**
     * Filtered and sorted once in the constructor and not changed afterwards; its indexes match
     * viewList and webViewStates.
     */
    private List<JSONObject> promotionList;
    /**
     * One entry per promotion at the same index: a new WebView for a web promotion, or the single
     * shared imageViewLayout for each image promotion (webViewTypeCd "0"), so several entries can
     * be the same view.
     */
    private List<View> viewList;
    /**
     * Maps a viewList index to the state bundle saved when that WebView last finished a page.
     */
    private Map<Integer, Bundle> webViewStates;
    /**
     * Bitmaps decoded for the image promotion on screen; clearImageViewData recycles them before
     * the next one or a layout rebuild.
     */
    private List<Bitmap> currentBitmap;
    private List<ImageView> currentImageView;
    /**
     * Matches "http" optionally followed by one "s"; checkValidProtocol uses it to spot a scheme
     * at the start of a link.
     */
    private Pattern protocolPattern;
    private String playerID;

    /**
     * Set by checkHeapSize and read as inSampleSize right after in setImageViewData, so the check
     * must run just before each decode.
     */
    private int bitmapSamplingValue;
    /**
     * Only promotions whose "webViewLoc" equals this value are kept; it is also sent with click
     * and close logs.
     */
    private int webViewLocation;

    /**
     * Index into promotionList and viewList of the promotion on screen; only showNextWebView
     * changes it, by one at a time.
     */
    private int currentIndex = 0;
    /**
     * The WebViews whose page failed to load, each until its next URL override or close().
     */
    private List<WebView> errorWebViews = new ArrayList<WebView>();
    /**
     * True while web content is in front (a promotion WebView or the link WebView); onPageFinished
     * shows the error view for a failed page only when it is set.
     */
    private boolean isErrorViewEnable = false;
    /**
     * URLs of pages that finished loading after an error; showCurrentView shows the error view
     * instead of a WebView whose URL is listed here.
     */
    private List<String> errorPromotionUrlList;
    /**
     * Set after the last promotion closes the dialog, so later close() calls return true without
     * logging, cancelling or calling onClosed again.
     */
    private boolean closeCallbackOnceFlag = false;
    /**
     * Whether the link WebView is in front; initLinkWebView and restoreWebViews read it so the
     * link page survives a layout rebuild.
     */
    private boolean isShowLinkWebView = false;

    /**
     * Nothing is drawn here: views are built in onCreate. Filtering reads cached files and decodes
     * image bounds, so it runs on the caller's thread before the dialog shows.
     */
    public PromotionDialog(Activity activity, int webViewLocation, int theme, List<JSONObject> promotionList, String gameUrl, String playerID, UIView.UIViewListener uiViewListener) {
        super(activity, theme);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.uiViewListener = uiViewListener;
        this.gameUrl = gameUrl;
        this.webViewLocation = webViewLocation;
        this.playerID = playerID;
        // "https{0,1}" matches "http" or "https", e.g. the start of "https//host" matches "https".
        this.protocolPattern = Pattern.compile("https{0,1}");
        this.bitmapSamplingValue = 1;
        this.currentBitmap = new ArrayList<Bitmap>();
        this.currentImageView = new ArrayList<ImageView>();
        this.errorPromotionUrlList = new ArrayList<String>();

        this.viewList = new ArrayList<View>();

        this.promotionList = getAvailablePromotionList(webViewLocation, promotionList);
        this.webViewStates = new HashMap<Integer, Bundle>();
        // Sorting after filtering sets the order in which close() walks through the promotions.
        Collections.sort(this.promotionList, new PromotionPriorityCompare());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs first because initPromotionViews adds WebViews to webViewLayout and
        // attaches webViewClient; cookies are set before loadWebViews so the first requests carry
        // them.
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        initViews();
        setCookiesForGingerbread();
        initPromotionViews();
        loadWebViews();
    }

    @Override
    public void onConfigurationChanged() {
        // Inflates the layout again and builds new WebViews, so old bitmaps are recycled and pages
        // come back from saved bundles rather than being loaded from the network again.
        super.onConfigurationChanged();
        initViews();
        clearImageViewData();
        initPromotionViews();
        restoreWebViews();
    }

    @Override
    public void dismiss() {
        // Emptying the root view first detaches the WebViews and image views from the window
        // before the dialog goes; mainView is treated as a ViewGroup here.
        if (this.mainView != null) {
            ViewGroup rootView = (ViewGroup) this.mainView;
            rootView.removeAllViews();
        }

        super.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns a status message and reports the result to the listener: no promotions or failing
     * checks give onFailed, otherwise the dialog shows, onOpened fires and an impression is logged
     * for the first promotion.
     */
    public String open() {
        Log.v(TAG, "open. promotionList size : " + promotionList.size());
        Log.d(TAG, "promotionList: " + promotionList);

        String message;
        if (promotionList.size() > 0) {
            // A non-empty list can still fail here, e.g. a single image promotion whose images
            // would overflow the heap.
            if (!checkPromotionList()) {
                Log.d(TAG, "WebViewPopup failed");
                if (uiViewListener != null) {
                    uiViewListener.onFailed();
                }
                message = "There is no data to show WebView";
            } else {
                this.show();
                Log.d(TAG, "WebViewPopup opened");
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
                PromotionLog.showPopupView();
                // Only the first promotion's impression is sent here; showNextWebView sends one
                // for each later promotion.
                sendAttributionOpenLog(getCurrentPromotion());
                message = "WebView has been opened successfully";
            }
        } else {
            Log.v(TAG, "open. showUrls size is 0");
            Log.d(TAG, "WebViewPopup failed");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            message = "There is no data to show WebView";
        }
        return message;
    }


    @Override
    public void onBackPressed() {
        this.close();
    }

    /**
     * Closes the promotion on screen. If another follows (currentIndex below size - 1) it moves on
     * and returns false, e.g. with three promotions at index 0 it shows index 1. On the last one
     * the first call cancels the dialog and returns true; later calls just return true.
     */
    public boolean close() {
        boolean result = false;
        errorWebViews.clear();
        // The link WebView is hidden on every close, so the next promotion never starts with a
        // tapped link in front.
        if (this.linkWebView != null) {
            this.linkWebView.setVisibility(View.GONE);
            isShowLinkWebView = false;
        }
        // The image scroll view is shared, so it is reset to the top before the next promotion
        // uses it.
        this.imageViewScrollView.smoothScrollTo(0, 0);
        // Bitmaps of the promotion being closed are recycled before another image promotion
        // decodes its own.
        clearImageViewData();

        JSONObject currentPromotion = getCurrentPromotion();
        View currentView = getCurrentView();
        if (currentIndex < promotionList.size() - 1) {
            // Loading a blank page replaces the closed promotion's content; its later
            // onPageFinished sees it is no longer in front and leaves it hidden.
            if (currentView != null && currentView instanceof WebView) {
                ((WebView) currentView).loadUrl("about:blank");
            }
            // The do-not-show choice is saved before showNextWebView resets the checkbox for the
            // next promotion.
            processDoNotShowToday(currentPromotion);
            sendWebViewCloseLog(currentPromotion);
            // Counted as a popup view for the promotion about to be shown.
            PromotionLog.showPopupView();
            showNextWebView();
        } else {
            if (closeCallbackOnceFlag) {
                result = true;
            } else {
                if (currentView != null && currentView instanceof WebView) {
                    ((WebView) currentView).loadUrl("about:blank");
                }
                processDoNotShowToday(currentPromotion);
                sendWebViewCloseLog(currentPromotion);
                // cancel() rather than dismiss(); in either case the dismiss override above
                // empties the root view.
                cancel();
                Log.d(TAG, "WebViewPopup closed");
                if (uiViewListener != null) {
                    uiViewListener.onClosed();
                }
                closeCallbackOnceFlag = true;
                // Clears the shared Promotion flag so another promotion request can be made.
                Promotion.getInstance().setIsCalledPromotion(false);
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns null once currentIndex is past the end; callers that can run then check for null.
     */
    private JSONObject getCurrentPromotion() {
        if (promotionList.size() <= currentIndex) {
            return null;
        }
        return promotionList.get(currentIndex);
    }

    /**
     * Returns null when no view exists at currentIndex, such as before initPromotionViews has run.
     */
    private View getCurrentView() {
        if (viewList.size() <= currentIndex) {
            return null;
        }

        return viewList.get(currentIndex);
    }

    /**
     * Walks promotionList from the end and inserts each view at the front, so viewList keeps the
     * same order: [web, image, web] gives [WebView, imageViewLayout, WebView]. Each web promotion
     * gets a new WebView with JavaScript on, cookies for its domain and a hidden start; then only
     * the current view is made visible, or for an image promotion its cached HTML is turned into
     * images.
     */
    private void initPromotionViews() {
        viewList = new ArrayList<View>();
        for (int i = promotionList.size() - 1; i >= 0; i--) {

            JSONObject promotion = promotionList.get(i);
            if (!promotion.optString("webViewTypeCd").equals("0")) {
                WebView webView = new WebView(activity);
                FrameLayout.LayoutParams viewsLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                webView.setLayoutParams(viewsLayoutParams);
                webView.getSettings().setJavaScriptEnabled(true);

                // setTextZoom is called only above API level 14; 100 keeps page text at its own
                // size whatever the system font scale.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    webView.getSettings().setTextZoom(100);
                }
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.setWebViewClient(this.webViewClient);
                webViewLayout.addView(webView);
                viewList.add(0, webView);

                String url = promotion.optString("fileUrl");

                SessionImpl sessionImpl = SessionImpl.getInstance();
                // Device info from the session plus the game token are set as cookies for the
                // promotion page's domain.
                Map<String, String> values = sessionImpl.getZalvovanSDeviceInfo();
                values.put("NMGameToken", sessionImpl.getGameToken());
                Context context = ActivityManager.getInstance().getApplicationContext();
                String domain = this.getDomain(url);
                Log.v(TAG, "set cookie " + domain);
                CookieHelper.setCookies(context, domain, values);

                // Every WebView starts hidden; only the current one is shown below, others appear
                // when showCurrentView reaches them.
                webView.setVisibility(View.GONE);
            } else {
                viewList.add(0, imageViewLayout);
            }
        }

        View currentView = getCurrentView();
        if (currentView != null) {
            if (currentView instanceof WebView) {

                // Web content is in front, so page errors from it may show the error view.
                isErrorViewEnable = true;
                currentView.setVisibility(View.VISIBLE);
                if (this.webViewLayout.getVisibility() != View.VISIBLE) {
                    this.webViewLayout.setVisibility(View.VISIBLE);
                }
                if (this.imageViewScrollView.getVisibility() != View.GONE) {
                    this.imageViewScrollView.setVisibility(View.GONE);
                }
            } else {

                isErrorViewEnable = false;
                JSONObject currentPromotion = this.getCurrentPromotion();
                // The cached HTML file is named after the last path segment of the promotion's
                // fileUrl.
                String fileData = PromotionDataManager.getFileData(this.activity, this.getFileNameFromUrl(currentPromotion));
                setImageViewData(fileData, imageViewLayout);

                if (this.webViewLayout.getVisibility() != View.GONE) {
                    this.webViewLayout.setVisibility(View.GONE);
                }
                if (this.imageViewScrollView.getVisibility() != View.VISIBLE) {
                    this.imageViewScrollView.setVisibility(View.VISIBLE);
                }
            }
            // Once a view is chosen the spinner is hidden and the popup made visible, even before
            // any page has finished.
            if (this.progressBar.getVisibility() != View.GONE) {
                this.progressBar.setVisibility(View.GONE);
            }
            if (this.mainView.getVisibility() != View.VISIBLE) {
                this.mainView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showNextWebView() {
        // Called by close() only while currentIndex is below size - 1, so after the increment
        // getCurrentPromotion is never null here.
        Log.d(TAG, "WebViewPopup " + currentIndex + "'s popUp closed");

        // Close current WebView.
        closeCurrentView();

        // Show next WebView.
        currentIndex++;
        // Shows the new current view, which for an image promotion may itself call close() and
        // move on again.
        showCurrentView();
        JSONObject currentPromotion = getCurrentPromotion();
        sendAttributionOpenLog(currentPromotion);

        // The checkbox is unchecked so one promotion's do-not-show choice never carries over to
        // the next.
        this.checkBox.setChecked(false);
        // Only "N" hides the checkbox row; any other value, or a missing key, shows it.
        if (currentPromotion.optString("todayEnableFlag").equals("N")) {
            this.checkBoxLayout.setVisibility(View.GONE);
        } else {
            this.checkBoxLayout.setVisibility(View.VISIBLE);
        }
    }

    private void closeCurrentView() {
        // A WebView is only hidden and keeps its page, while the shared image layout is emptied
        // because the next image promotion fills it again.
        View currentView = getCurrentView();
        if (currentView != null) {
            if (currentView instanceof WebView) {
                currentView.setVisibility(View.GONE);
            } else {
                ((ViewGroup) currentView).removeAllViews();
            }
        }
    }

    /**
     * Brings the promotion at currentIndex to the front. For a WebView, a URL listed in
     * errorPromotionUrlList shows the error view in place of webViewLayout; for an image entry the
     * scroll view is shown and setImageLayout fills it.
     */
    private void showCurrentView() {
        View currentView = getCurrentView();
        if (currentView != null) {
            if (currentView instanceof WebView) {
                if (this.imageViewScrollView.getVisibility() != View.GONE) {
                    this.imageViewScrollView.setVisibility(View.GONE);
                }
                // Web content is in front again, so its page errors may show the error view.
                isErrorViewEnable = true;
                // The match is exact: a URL that differs only in case or a trailing slash is not
                // treated as failed.
                String url = ((WebView) currentView).getUrl();
                boolean isError = false;
                for (String errorUrl : errorPromotionUrlList) {
                    if (errorUrl.equals(url)) {
                        isError = true;
                        break;
                    }
                }
                if (isError) {
                    if (this.webViewLayout.getVisibility() != View.GONE) {
                        this.webViewLayout.setVisibility(View.GONE);
                    }
                    if (this.errorView.getVisibility() != View.VISIBLE) {
                        this.errorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (this.webViewLayout.getVisibility() != View.VISIBLE) {
                        this.webViewLayout.setVisibility(View.VISIBLE);
                    }
                    if (this.errorView.getVisibility() != View.GONE) {
                        this.errorView.setVisibility(View.GONE);
                    }
                }

                // The WebView is made visible in both cases; with an error its parent layout is
                // hidden, so the error view is what shows.
                currentView.setVisibility(View.VISIBLE);
            } else {
                if (this.imageViewScrollView.getVisibility() != View.VISIBLE) {
                    this.imageViewScrollView.setVisibility(View.VISIBLE);
                }
                if (this.webViewLayout.getVisibility() != View.GONE) {
                    this.webViewLayout.setVisibility(View.GONE);
                }
                if (this.errorView.getVisibility() != View.GONE) {
                    this.errorView.setVisibility(View.GONE);
                }
                setImageLayout();
            }
        }
    }

    /**
     * Fills the image layout for the current promotion, or calls close() when it is not an image
     * promotion or its cached HTML is empty, which moves on to the next promotion or ends the
     * dialog on the last one.
     */
    private void setImageLayout() {
        JSONObject currentPromotion = getCurrentPromotion();
        if (currentPromotion != null) {
            if (!currentPromotion.optString("webViewTypeCd").equals("0")) {
                this.close();
            } else {
                String fileData = PromotionDataManager.getFileData(activity, getFileNameFromUrl(currentPromotion));
                if (TextUtils.isEmpty(fileData)) {
                    this.close();
                } else {
                    // Images are in front, so page errors must not bring up the error view over
                    // them.
                    isErrorViewEnable = false;
                    setImageViewData(fileData, imageViewLayout);
                }
            }
        }
    }


    /**
     * Inflates the dimmed or plain layout, builds a fresh WebViewClient and then looks up every
     * child view. The client must exist before initLinkWebView attaches it, and initCheckBoxLayout
     * reads the current promotion to decide whether the checkbox row shows.
     */
    private void initViews() {
        useDim = true;
        String useDimString = SessionImpl.getInstance().getUrl("useDim");
        if (!TextUtils.isEmpty(useDimString)) {
            // Only the exact text "false" turns dimming off; an empty value, "true" or any other
            // text keeps it on.
            useDim = useDimString.equals("false") ? false : true;
        }

        if (useDim) {
            setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_promotion_v2_dimmed_view"));
        } else {
            setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_promotion_v2_view"));
        }

        initWebViewClient();

        initMainView();
        initStrokeView();
        initWebViewLayout();
        initImageViewScrollView();
        initImageViewLayout();
        initLinkWebView();
        initErrorView();
        initCloseButton();
        initProgressBar();
        initCheckBoxLayout();
        initCheckBox();
        initDoNotShowTodayTextView();
    }

    /**
     * Each init method below finds its view by resource name; when missing it logs a warning and
     * leaves the field null.
     */
    private void initMainView() {
        mainView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_layout"));
        if (mainView == null) {
            Log.w(TAG, "nm_promotion_v2_layout is not found. nm_promotion_v2_view.xml is modified?");
        }
    }

    /**
     * Colours the stroke view from the session's "strokeColor" value, or "#FFCC00" when empty.
     * Dimmed, the background drawable gets a 6dp border in that colour; otherwise the background
     * is filled with it. A value Color.parseColor can't read is printed and the layout's own look
     * stays.
     */
    private void initStrokeView() {
        strokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_stroke_view"));
        if (strokeView == null) {
            Log.w(TAG, "nm_promotion_v2_stroke_view is not found. nm_promotion_v2_view.xml is modified?");
        } else {
            String strokeColor = SessionImpl.getInstance().getUrl("strokeColor");
            if (TextUtils.isEmpty(strokeColor)) {
                strokeColor = "#FFCC00";
            }
            try {
                int color = Color.parseColor(strokeColor);

                if (useDim) {
                    int px = Utils.dpToPixel(6.0f, getContext());
                    // This cast relies on the dimmed layout giving the stroke view a
                    // GradientDrawable background.
                    GradientDrawable drawable = (GradientDrawable) strokeView.getBackground();
                    drawable.setStroke(px, color);
                } else {
                    strokeView.setBackgroundColor(color);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (useDim) {
                strokeView.setVisibility(View.VISIBLE);
            } else {
                strokeView.setVisibility(View.GONE);
            }
        }
    }

    private void initWebViewLayout() {
        webViewLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_webview_framelayout"));
        if (webViewLayout == null) {
            Log.w(TAG, "nm_promotion_v2_webview_framelayout is not found. nm_promotion_v2_view.xml is modified?");
        }
    }

    private void initImageViewScrollView() {
        imageViewScrollView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_imageview_scrollview"));
        if (imageViewScrollView == null) {
            Log.w(TAG, "nm_promotion_v2_imageview_scrollview is not found. nm_promotion_v2_view.xml is modified?");
        }
    }

    private void initImageViewLayout() {
        imageViewLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_imageview_layout"));
        if (imageViewLayout == null) {
            Log.w(TAG, "nm_promotion_v2_imageview_layout is not found. nm_promotion_v2_view.xml is modified?");
        }
    }

    /**
     * Set up like a promotion WebView and attached to the shared client; its visibility follows
     * isShowLinkWebView, so a link page shown before a rebuild stays in front.
     */
    private void initLinkWebView() {
        linkWebView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_view_link_webview"));
        if (linkWebView == null) {
            Log.w(TAG, "nm_promotion_v2_view_link_webview is not found. nm_promotion_v2_view.xml is modified?");
        } else {
            linkWebView.getSettings().setJavaScriptEnabled(true);
            linkWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            linkWebView.setWebViewClient(this.webViewClient);
            if (isShowLinkWebView) {
                linkWebView.setVisibility(View.VISIBLE);
            } else {
                linkWebView.setVisibility(View.GONE);
            }
        }
    }

    private void initErrorView() {
        errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_view_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_promotion_v2_view_error_layout is not found. nm_promotion_v2_view.xml is modified?");
        }
    }

    private void initCloseButton() {
        closeButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_view_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_promotion_v2_view_close is not found. nm_promotion_v2_view.xml is modified?");
        } else {
            // The close button closes only the current promotion; on the last one it ends the
            // dialog.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
        }
    }

    private void initProgressBar() {
        progressBar = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_view_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_promotion_v2_view_progressbar is not found. nm_promotion_v2_view.xml is modified?");
        }
    }

    private void initCheckBoxLayout() {
        checkBoxLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_checkbox_layout"));
        if (checkBoxLayout == null) {
            Log.w(TAG, "nm_promotion_v2_checkbox_layout is not found. nm_promotion_v2_view.xml is modified?");
        } else {
            JSONObject currentPromotion = getCurrentPromotion();
            if (currentPromotion != null) {
                if (currentPromotion.optString("todayEnableFlag", "Y").equals("N")) {
                    checkBoxLayout.setVisibility(View.GONE);
                } else {
                    checkBoxLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Tapping the checkbox closes the current promotion at once; the box is checked at that
     * moment, so close() saves the do-not-show record for it.
     */
    private void initCheckBox() {
        checkBox = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_checkbox"));
        if (checkBox == null) {
            Log.w(TAG, "nm_promotion_v2_checkbox is not found. nm_promotion_v2_view.xml is modified?");
        } else {
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
        }
    }

    private void initDoNotShowTodayTextView() {
        doNotShowTodayTextView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_textview"));
        if (doNotShowTodayTextView == null) {
            Log.w(TAG, "nm_promotion_v2_textview is not found. nm_promotion_v2_view.xml is modified?");
        } else {
            // Tapping the text checks the box first, so it has the same effect as tapping the
            // checkbox itself.
            doNotShowTodayTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkBox != null) {
                        checkBox.setChecked(true);
                    }
                    close();
                }
            });
        }
    }

    /**
     * Builds the client shared by all WebViews. shouldOverrideUrlLoading picks a branch by URL
     * form: reward, "[run]", "[blankLink]", "[userIdLink]", "[selfLink]", coupon input, or the
     * default. result starts true, so the WebView does not load the URL itself; the userIdLink and
     * selfLink branches set it false, and the default branch takes the base class's answer.
     */
    private void initWebViewClient() {
        this.webViewClient = new WebViewClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "shouldOverrideUrlLoading " + url);
                boolean result = true;
                // Any new navigation clears this WebView's earlier error mark, so the page that
                // follows is judged on its own.
                errorWebViews.remove(view);

                JSONObject currentPromotion = getCurrentPromotion();
                // Cross-promotion clicks (priority 0) are reported for every URL handled here, on
                // top of any branch below.
                if (isCrossPromotionView(currentPromotion)) {
                    sendAppClick();
                }

                if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
                    if (uiViewListener != null) {
                        uiViewListener.onRewarded();
                    }
                    int subStart = url.indexOf("action=");
                    if (subStart > -1) {
                        String action = url.substring(subStart + "action=".length());
                        Log.v(TAG, "reload url : " + action);
                        view.loadUrl(action);
                    }
                } else if (url.toLowerCase().contains("http://[run]".toLowerCase())) {
                    Log.d(TAG, "RUN WINDOW");
                    sendClickLog(currentPromotion);

                    String gameCode = url.substring("http://[run]".length());
                    // After the run-or-install choice the callback closes the current promotion.
                    DialogUtility.showRunOrInstallGame(activity, gameUrl, gameCode, getAdKey(), new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    });
                } else if (url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
                    Log.d(TAG, "NEW WINDOW");
                    sendClickLog(currentPromotion);

                    String requestUrl = url.substring("http://[blankLink]".length());
                    requestUrl = checkValidProtocol(requestUrl);
                    startActivityFromUrl(requestUrl);
                } else if (url.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
                    Log.d(TAG, "USERID WINDOW");
                    sendClickLog(currentPromotion);

                    String requestUrl = url.substring("http://[userIdLink]".length());
                    requestUrl = checkValidProtocol(requestUrl);

                    if(requestUrl.contains("?")){
                        requestUrl = requestUrl + "&userId=" + playerID;
                    }else{
                        requestUrl = requestUrl + "?userId=" + playerID;
                    }

                    // The new URL goes to the current promotion's WebView, not necessarily the
                    // view that raised the event.
                    View currentView = getCurrentView();
                    if (currentView != null && currentView instanceof WebView) {
                        ((WebView) currentView).loadUrl(requestUrl);
                    }

                    result = false;
                } else if (url.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
                    Log.d(TAG, "CURRENT WINDOW");
                    sendClickLog(currentPromotion);

                    String requestUrl = url.substring("http://[selfLink]".length());
                    requestUrl = checkValidProtocol(requestUrl);

                    View currentView = getCurrentView();
                    if (currentView != null && currentView instanceof WebView) {
                        ((WebView) currentView).loadUrl(requestUrl);
                    }

                    result = false;
                } else if (url.contains("couponInput") || url.contains("couponinput")) {
                    // The clipboard text is handed to the page's inputApply function; with an
                    // empty clipboard nothing is called and result stays true.
                    String clipData = Utils.getClipData(activity);
                    Log.v("clipData", clipData);
                    if (!TextUtils.isEmpty(clipData)) {
                        // Escape the clipboard text so it stays a single JavaScript string literal.
                        String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r");
                        view.loadUrl("javascript:inputApply('" + escapedClipData + "')");
                    } else {
                        Log.w(TAG, "clipData is null or empty");
                    }
                } else {
                    // A URL equal to the promotion's own fileUrl (ignoring case) is its own page,
                    // so it is not logged as a click.
                    String curUrl = currentPromotion.optString("fileUrl", "");
                    if (!curUrl.equalsIgnoreCase(url)) {
                        Log.d(TAG, "DEFAULT WINDOW");
                        sendClickLog(currentPromotion);
                    }

                    // Store links open through an intent outside the WebView, with a referral
                    // added when the promotion has an adKey.
                    if (url.contains("market://details?id=")) {
                        startActivityFromUrl(url);
                    } else {
                        result = super.shouldOverrideUrlLoading(view, url);
                    }
                }

                return result;
            }

            // Shows the popup and hides the spinner so a failed page still leaves the dialog
            // visible; the WebView is marked here and onPageFinished decides what to show.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError " + failingUrl);
                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (mainView.getVisibility() != View.VISIBLE) {
                    mainView.setVisibility(View.VISIBLE);
                }
                // Read by onPageFinished for this WebView alone. It is cleared at the WebView's
                // next URL override and in close().
                errorWebViews.add(view);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.v(TAG, "onPageStarted " + url);
                super.onPageStarted(view, url, favicon);
            }

            // Saves the finished page's state, keyed by the WebView's index in viewList or into
            // linkWebViewState, then updates what shows. A marked failure hides the WebView and
            // records its URL; a good page in front makes it visible and hides the error view.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);
                int viewIndex = -1;
                // Finds the index by equality, so a WebView left over from before a rebuild, not
                // in viewList, has no state saved.
                for (int i = 0; i < viewList.size(); i++) {
                    if (view.equals(viewList.get(i))) {
                        viewIndex = i;
                        break;
                    }
                }
                if (viewIndex != -1) {
                    Bundle webViewState = new Bundle();
                    view.saveState(webViewState);
                    webViewStates.put(viewIndex, webViewState);
                }

                if (linkWebView.equals(view)) {
                    linkWebViewState = new Bundle();
                    linkWebView.saveState(linkWebViewState);
                }

                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
                // Only the page in front changes what shows. Another promotion's page, or the
                // blank page of one just closed, leaves its WebView hidden until it is current.
                boolean isInFront = linkWebView.equals(view) ? isShowLinkWebView : view.equals(getCurrentView());
                if (errorWebViews.contains(view)) {
                    Log.v(TAG, "isErrorViewEnable " + isErrorViewEnable);
                    if (isErrorViewEnable && isInFront) {
                        if (errorView.getVisibility() != View.VISIBLE) {
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }

                    // INVISIBLE keeps the failed WebView's space in the layout while the error
                    // view is shown.
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    // Recorded so that showCurrentView shows the error view when this promotion
                    // comes to the front later.
                    errorPromotionUrlList.add(url);
                } else if (isInFront) {
                    if (mainView.getVisibility() != View.VISIBLE) {
                        mainView.setVisibility(View.VISIBLE);
                    }
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (errorView.getVisibility() != View.GONE) {
                        errorView.setVisibility(View.GONE);
                    }
                }
                super.onPageFinished(view, url);
            }
        };
    }

    /**
     * Defers building the images until the next layout pass of imageViewLayout, whose width sets
     * each image's size. Image sources and links are read from the HTML in order, and the i-th
     * image gets the i-th link. Each cached image is sized, checked against the heap, decoded and
     * scaled to the layout width; any failed check calls close() and stops.
     */
    private void setImageViewData(final String data, final View view) {
        imageViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Removed first, so it runs once: later layout passes must not rebuild the image
                // list, nor close again after a failed check has closed this promotion.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imageViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                ((ViewGroup) view).removeAllViews();
                // Empty data, or an image file that no longer exists, closes this promotion
                // without adding anything.
                boolean imageDataCheckResult = false;
                if (!TextUtils.isEmpty(data)) {
                    imageDataCheckResult = checkImageViewData(data);
                }

                if (!imageDataCheckResult) {
                    Log.w(TAG, "CLOSE WEBVIEW, CAUSE : IMAGE NOT FOUND");
                    close();
                } else {
                    final JSONObject currentPromotion = getCurrentPromotion();
                    if (currentPromotion == null) {
                        Log.w(TAG, "CLOSE WEBVIEW, CAUSE : currentPromotion is null");
                        close();
                    } else {
                        List<String> imageResult = new ArrayList<String>();
                        List<String> linkResult = new ArrayList<String>();

                        // The lookbehind matches only the exact text `<img src="`, so `<img
                        // src="a/b/c.png">` gives "a/b/c.png" and the cached file "c.png"; other
                        // spacing or attribute order is not found.
                        Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
                        Matcher imageMatcher = imgTagParseRegex.matcher(data);
                        while (imageMatcher.find()) {
                            imageResult.add(imageMatcher.group());
                        }

                        Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
                        Matcher linkMatcher = linkTagParseRegex.matcher(data);
                        while (linkMatcher.find()) {
                            linkResult.add(linkMatcher.group());
                        }

                        if (imageResult.size() != 0) {
                            // Display size in pixels, used only to work out how far each image
                            // could be scaled down.
                            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                            int displayWidth = display.getWidth();
                            int displayHeight = display.getHeight();

                            for (int i = 0; i < imageResult.size(); i++) {
                                String imageUrl = imageResult.get(i);
                                String checkLink = null;
                                try {
                                    // With fewer links than images, later images get a null link
                                    // and no click listener.
                                    checkLink = linkResult.get(i);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }

                                final String link = checkLink;

                                String[] splitUrl = imageUrl.split("/");
                                String fileName = splitUrl[splitUrl.length - 1];
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                // Decoding bounds only fills outWidth and outHeight without
                                // allocating the bitmap.
                                BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + fileName, options);

                                int photoWidth = options.outWidth;
                                int photoHeight = options.outHeight;

                                // Integer ratio of image to display: 2160x3840 on 1080x1920 gives
                                // min(2, 2) = 2, while any image smaller than the display in
                                // either side gives 0, which checkHeapSize treats as 1.
                                int scaleFactor = Math.min(photoWidth / displayWidth, photoHeight / displayHeight);

                                boolean heapSizeCheckFlag = checkHeapSize(photoWidth, photoHeight, scaleFactor);

                                // A failed heap check closes the promotion and stops adding
                                // images; images already added stay until the layout is emptied.
                                if (true != heapSizeCheckFlag) {
                                    Log.w(TAG, "CLOSE WEBVIEW, CAUSE : LOW MEMORY");
                                    close();
                                    break;
                                } else {
                                    // inSampleSize is the value checkHeapSize just set, e.g. 2
                                    // halves each side of the decoded bitmap.
                                    options.inJustDecodeBounds = false;
                                    options.inSampleSize = bitmapSamplingValue;
                                    options.inPurgeable = true;
                                    options.inDither = false;
                                    Bitmap bitmap = BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + fileName, options);

                                    // An image that can't be decoded makes both the image file and
                                    // the promotion's cached HTML be deleted before this promotion
                                    // is closed.
                                    if (bitmap == null) {
                                        Log.w(TAG, "CLOSE WEBVIEW CAUSE : BITMAP IS NULL");

                                        File file = new File(activity.getFilesDir() + "/" + fileName);
                                        if (true == file.exists()) {
                                            boolean isDelete = file.delete();
                                            Log.v(TAG, "file is deleted : " + isDelete);
                                        }

                                        File htmlFile = new File(context.getFilesDir(), getFileNameFromUrl(currentPromotion));
                                        if (true == htmlFile.exists()) {
                                            boolean isDelete = htmlFile.delete();
                                            Log.v(TAG, "html file is deleted : " + isDelete);
                                        }

                                        close();
                                        return;
                                    }

                                    // Tracked so clearImageViewData can recycle it.
                                    currentBitmap.add(bitmap);

                                    final int imageLayoutWidth = imageViewLayout.getWidth();
                                    // Keeps the image's aspect ratio at the layout width: width
                                    // 1080 and a 720x1280 bitmap give 1080 * 1280 / 720 = 1920.
                                    int height = (imageLayoutWidth * bitmap.getHeight()) / bitmap.getWidth();

                                    final ImageView imageView = new ImageView(activity);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(imageLayoutWidth, height);
                                    imageView.setLayoutParams(imageViewLayoutParams);
                                    imageView.setImageBitmap(bitmap);
                                    currentImageView.add(imageView);

                                    if (!TextUtils.isEmpty(link)) {
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Image taps follow the same link forms as the
                                                // WebViewClient, except that userIdLink, selfLink
                                                // and ordinary links open in the link WebView over
                                                // the images instead of the promotion's WebView.
                                                if (isCrossPromotionView(currentPromotion)) {
                                                    sendAppClick();
                                                }
                                                if (link.toLowerCase().contains("http://[run]".toLowerCase())) {
                                                    Log.d(TAG, "RUN WINDOW");
                                                    sendClickLog(currentPromotion);

                                                    String gameCode = link.substring("http://[run]".length());
                                                    DialogUtility.showRunOrInstallGame(activity, gameUrl, gameCode, getAdKey(), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            close();
                                                        }
                                                    });
                                                } else if (link.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
                                                    Log.d(TAG, "NEW WINDOW");
                                                    sendClickLog(currentPromotion);

                                                    String requestUrl = link.substring("http://[blankLink]".length());
                                                    requestUrl = checkValidProtocol(requestUrl);
                                                    startActivityFromUrl(requestUrl);
                                                } else if (link.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
                                                    Log.d(TAG, "USERID WINDOW");
                                                    sendClickLog(currentPromotion);

                                                    String requestUrl = link.substring("http://[userIdLink]".length());
                                                    requestUrl = checkValidProtocol(requestUrl);

                                                    // The link WebView takes the place of the image
                                                    // scroll view, and its page errors may now show the
                                                    // error view.
                                                    isErrorViewEnable = true;
                                                    imageViewScrollView.setVisibility(View.GONE);
                                                    linkWebView.setVisibility(View.VISIBLE);
                                                    isShowLinkWebView = true;

                                                    if(requestUrl.contains("?")){
                                                        requestUrl = requestUrl + "&userId=" + playerID;
                                                        linkWebView.loadUrl(requestUrl);
                                                    }else{
                                                        requestUrl = requestUrl + "?userId=" + playerID;
                                                        linkWebView.loadUrl(requestUrl);
                                                    }

                                                } else if (link.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
                                                    Log.d(TAG, "CURRENT WINDOW");
                                                    sendClickLog(currentPromotion);

                                                    String requestUrl = link.substring("http://[selfLink]".length());
                                                    requestUrl = checkValidProtocol(requestUrl);

                                                    isErrorViewEnable = true;
                                                    imageViewScrollView.setVisibility(View.GONE);
                                                    linkWebView.setVisibility(View.VISIBLE);
                                                    linkWebView.loadUrl(requestUrl);
                                                    isShowLinkWebView = true;
                                                } else if (link.contains("market://details?id=")) {
                                                    Log.d(TAG, "DEFAULT WINDOW");
                                                    sendClickLog(currentPromotion);

                                                    startActivityFromUrl(link);
                                                } else {
                                                    // Links containing "#" do nothing beyond the
                                                    // cross-promotion report above.
                                                    if (!TextUtils.isEmpty(link) && !link.contains("#")) {
                                                        Log.d(TAG, "DEFAULT WINDOW");
                                                        sendClickLog(currentPromotion);

                                                        isErrorViewEnable = true;
                                                        imageViewScrollView.setVisibility(View.GONE);
                                                        linkWebView.setVisibility(View.VISIBLE);
                                                        linkWebView.loadUrl(link);
                                                        isShowLinkWebView = true;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    ((ViewGroup) view).addView(imageView);
                                }
                            }
                        } else {
                            close();
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps promotions for the given location that are not hidden for today. Image promotions must
     * also have their HTML and every image cached, and each image must pass the heap check. Input
     * order is kept; sorting happens afterwards in the constructor.
     */
    private List<JSONObject> getAvailablePromotionList(int location, List<JSONObject> promotionList) {
        List<JSONObject> results = new ArrayList<JSONObject>();
        for (JSONObject promotion : promotionList) {
            if (isSameLocation(location, promotion) && isAvailableToday(promotion)) {
                if (!isImageViewType(promotion)) {
                    results.add(promotion);
                } else {
                    // isCached may delete the cached HTML and its temp file when an image is
                    // missing.
                    if (isCached(promotion)
                            && isAvailableHeapSize(promotion)) {
                        results.add(promotion);
                    }
                }
            }
        }
        return results;
    }

    private boolean isSameLocation(int location, JSONObject promotion) {
        // A missing "webViewLoc" counts as 0.
        int webViewLoc = promotion.optInt("webViewLoc", 0);
        return location == webViewLoc;
    }

    /**
     * A promotion is hidden only when its saved date for this fileUrl equals today's date
     * formatted as yyyyMMdd; a date from any other day keeps it.
     */
    private boolean isAvailableToday(JSONObject promotion) {
        String fileUrl = promotion.optString("fileUrl");
        String date = PromotionDataManager.loadTransactions(context, fileUrl);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String systemTime = dateFormat.format(new Date());

        return !date.equals(systemTime);
    }

    private boolean isImageViewType(JSONObject promotion) {

        return promotion.optString("webViewTypeCd").equals("0");
    }

    /**
     * True when the cached HTML is not empty and every image it references exists. When HTML
     * exists but an image is missing, the HTML file and its temp file are deleted, e.g. fileUrl
     * ending "notice.html" removes "notice.html" and "notice.htmltemp".
     */
    private boolean isCached(JSONObject promotion) {
        boolean result = false;

        String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotion));

        if (!TextUtils.isEmpty(fileData)) {

            if (checkImageViewData(fileData)) {
                result = true;
            }else{
                File file = new File(context.getFilesDir(), getFileNameFromUrl(promotion));
                file.delete();

                File tempFile = new File(context.getFilesDir(), getTempFileNameFromUrl(promotion));
                tempFile.delete();
            }
        }

        return result;
    }

    /**
     * Checks each referenced image in turn with checkHeapSize and stops at the first that fails.
     * HTML with no image tags, or empty HTML, returns false. Each call also sets
     * bitmapSamplingValue.
     */
    private boolean isAvailableHeapSize(JSONObject promotion) {
        String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotion));

        if (!TextUtils.isEmpty(fileData)) {

            List<String> imageResult = new ArrayList<String>();

            Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
            Matcher imageMatcher = imgTagParseRegex.matcher(fileData);
            while (imageMatcher.find()) {
                imageResult.add(imageMatcher.group());
            }

            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();

            boolean imageDataCheckResult = false;
            for (int i = 0; i < imageResult.size(); i++) {
                String imageUrl = imageResult.get(i);
                String[] splitUrl = imageUrl.split("/");
                String fileName = splitUrl[splitUrl.length - 1];

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(activity.getFilesDir()+"/"+fileName, options);

                int photoWidth = options.outWidth;
                int photoHeight = options.outHeight;

                // Same ratio as in setImageViewData, so this check matches the one made again at
                // display time.
                int scaleFactor = Math.min(photoWidth / displayWidth, photoHeight / displayHeight);

                imageDataCheckResult = checkHeapSize(photoWidth, photoHeight, scaleFactor);

                if(!imageDataCheckResult){
                    break;
                }
            }

            return imageDataCheckResult;
        }else{
            return false;
        }
    }

    /**
     * A single web promotion passes at once; a single image promotion needs its HTML, every image
     * file and checkImageHeapData to pass. An empty list goes through the first branch and returns
     * false.
     */
    private boolean checkPromotionList() {
        boolean result = false;
        // With several promotions, one WebView-type entry or one image entry whose files all exist
        // is enough. Only a single image promotion also gets the heap check.
        if (1 != promotionList.size()) {
            result = false;
            for (JSONObject promotion : promotionList) {
                if (true != promotion.optString("webViewTypeCd", "").equals("0")) {
                    result = true;
                    break;
                } else {
                    String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotion));
                    if (!TextUtils.isEmpty(fileData)) {
                        if (true == checkImageViewData(fileData)) {
                            result = true;
                            break;
                        }
                    }
                }
            }

            if (!result) {
                Log.v(TAG, "fileData is null or imageViewData is null");
            }
        } else {
            JSONObject firstPromotion = promotionList.get(0);
            if (true == firstPromotion.optString("webViewTypeCd", "").equals("0")) {
                String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(firstPromotion));
                if (true == TextUtils.isEmpty(fileData)) {
                    Log.v(TAG, "fileData is null");
                } else {
                    if (!checkImageViewData(fileData)) {
                        Log.v(TAG, "imageViewData is null");
                    } else {
                        if (!checkImageHeapData(fileData)) {
                            Log.v(TAG, "heapSize is overflow");
                        } else {
                            result = true;
                        }
                    }
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Last segment after "/", e.g. "a/b/c.html" gives "c.html". split drops trailing empty
     * segments, so "a/b/" gives "b"; a missing fileUrl gives an empty name.
     */
    private String getFileNameFromUrl(JSONObject promotion) {
        String[] fileNameArray = promotion.optString("fileUrl", "").split("/");
        return fileNameArray[fileNameArray.length - 1];
    }

    /**
     * The name with "temp" appended, e.g. "c.html" gives "c.htmltemp".
     */
    private String getTempFileNameFromUrl(JSONObject promotion) {
        String[] fileNameArray = promotion.optString("fileUrl", "").split("/");
        String fileName = fileNameArray[fileNameArray.length - 1];

        return fileName+"temp";
    }

    /**
     * True when the HTML has no image tags or when every image file named by its last path segment
     * exists; it returns false at the first missing file.
     */
    private boolean checkImageViewData(String htmlData) {
        boolean result = true;
        List<String> imageResult = new ArrayList<String>();
        List<String> linkResult = new ArrayList<String>();

        Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher imageMatcher = imgTagParseRegex.matcher(htmlData);
        while (imageMatcher.find()) {
            imageResult.add(imageMatcher.group());
        }

        Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher linkMatcher = linkTagParseRegex.matcher(htmlData);
        while (linkMatcher.find()) {
            linkResult.add(linkMatcher.group());
        }

        if (imageResult.size() != 0) {
            for (int i = 0; i < imageResult.size(); i++) {
                String imageUrl = imageResult.get(i);

                String[] splitUrl = imageUrl.split("/");
                String fileName = splitUrl[splitUrl.length - 1];

                if (!Utils.isExistFile(activity, fileName)) {
                    return false;
                }
            }
        }

        return result;
    }

    /**
     * Adds up the memory each image would take at 4 bytes per pixel, in whole megabytes rounded
     * down per image, and passes only when reserved heap plus that sum stays below 90% of the
     * maximum heap and every file could be read. For example 1080x1920 gives 8294400 bytes, which
     * counts as 7 MB.
     */
    private boolean checkImageHeapData(String data) {
        List<String> imageResult = new ArrayList<String>();

        List<String> linkResult = new ArrayList<String>();

        Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher imageMatcher = imgTagParseRegex.matcher(data);
        while (imageMatcher.find()) {
            imageResult.add(imageMatcher.group());
        }

        Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher linkMatcher = linkTagParseRegex.matcher(data);
        while (linkMatcher.find()) {
            linkResult.add(linkMatcher.group());
        }

        boolean result;
        // HTML with no image tags needs no memory, so it passes.
        if (imageResult.size() == 0) {
            result = true;
        } else {
            // The same options object is reused for every image, so outWidth and outHeight hold
            // the latest image read.
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            long imageHeapSizeSum = 0;
            String imageUrl;
            boolean exceptionFlag = false;

            for (int i = 0; i < imageResult.size(); i++) {
                imageUrl = imageResult.get(i);
                String[] splitUrl = imageUrl.split("/");
                // Bounds are read by decoding only the header of each image's cached copy (the
                // files checkImageViewData found), so nothing is fetched on the UI thread. A file
                // that can't be read makes the whole check fail.
                try (InputStream imageStream = new FileInputStream(new File(activity.getFilesDir(), splitUrl[splitUrl.length - 1]))) {
                    BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
                    imageHeapSizeSum += ((bitmapOptions.outWidth * bitmapOptions.outHeight * 4) / 1024) / 1024;
                } catch (IOException e) {
                    exceptionFlag = true;
                }
            }

            // totalMemory is the heap the runtime has reserved so far, not the maximum; both are
            // in whole megabytes, and the limit is 90% of maxMemory.
            long currentHeapSize = (Runtime.getRuntime().totalMemory() / 1024) / 1024;
            long maxHeapSize = (long) (((Runtime.getRuntime().maxMemory() / 1024) / 1024) * 0.9f);

            Log.v(TAG, "currentHeapSize : " + currentHeapSize);
            Log.v(TAG, "maxHeapSize : " + maxHeapSize);
            Log.v(TAG, "imageHeapSizeSum : " + imageHeapSizeSum);
            Log.v(TAG, "exceptionFlag : " + exceptionFlag);

            result = (currentHeapSize + imageHeapSizeSum) >= maxHeapSize ? false : (true == exceptionFlag ? false : true);
        }
        return result;
    }

    /**
     * Passes when reserved heap plus the image size at the given scale stays below 90% of the
     * maximum heap, storing the scale in bitmapSamplingValue. With max 256 MB the limit is 230; at
     * 220 MB used, a 2000x3000 image (22 MB) fails at scale 1, is retried at 2 (5 MB, total 225)
     * and passes with sampling 2. Only scale 1 gets that retry.
     */
    private boolean checkHeapSize(int width, int height, int scaleFactor) {
        if(scaleFactor == 0){
            scaleFactor =1;
        }
        long currentHeapSize = (Runtime.getRuntime().totalMemory() / 1024) / 1024;

        long maxHeapSize = (long) (((Runtime.getRuntime().maxMemory() / 1024) / 1024) * 0.9f);

        long imageSize = ((((width / scaleFactor) * (height / scaleFactor) * 4) / 1024) / 1024);

        boolean result;

        // Below Honeycomb, native allocated heap is used as the current size in place of
        // totalMemory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            currentHeapSize = ((Debug.getNativeHeapAllocatedSize() / 1024) / 1024);
        }

        Log.v(TAG, "HEAP SIZE CHECK > Image Size : " + imageSize + " / Current Heap Size : " + currentHeapSize + " / Max Heap Size : " + maxHeapSize);

        if ((currentHeapSize + imageSize) >= maxHeapSize) {
            if (1 == scaleFactor) {
                scaleFactor = 2;
                imageSize = ((((width / scaleFactor) * (height / scaleFactor) * 4) / 1024) / 1024);

                if ((currentHeapSize + imageSize) >= maxHeapSize) {
                    // Every failing path resets sampling to 1.
                    bitmapSamplingValue = 1;
                    result = false;
                } else {
                    bitmapSamplingValue = scaleFactor;
                    result = true;
                }
            } else {
                bitmapSamplingValue = 1;
                result = false;
            }
        } else {
            bitmapSamplingValue = scaleFactor;
            result = true;
        }

        return result;
    }

    /**
     * Orders by ascending "priority", with a missing value as 0; Collections.sort is stable, so
     * equal priorities keep their input order, e.g. priorities 3, 0, 1 become 0, 1, 3.
     */
    private class PromotionPriorityCompare implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            int result = 0;
            int lhsPriority = lhs.optInt("priority", 0);
            int rhsPriority = rhs.optInt("priority", 0);
            if (lhsPriority > rhsPriority) {
                result = 1;
            } else if (lhsPriority < rhsPriority) {
                result = -1;
            }

            return result;
        }
    }

    /**
     * A promotion counts as cross-promotion only when "priority" is exactly 0; a missing value
     * reads as -1 and does not.
     */
    private boolean isCrossPromotionView(JSONObject promotion) {
        boolean result = false;
        if (promotion != null) {
            int priority = promotion.optInt("priority", -1);
            if (priority == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads "adKey" from the current promotion, 0 when there is none or the key is absent; a 0
     * result skips referral URLs and impressions.
     */
    private int getAdKey() {
        int adKey = 0;
        Log.v(TAG, "getAdKey.");
        JSONObject currentPromotion = getCurrentPromotion();
        if (currentPromotion == null) {
            Log.v(TAG, "getAdKey. currentUrl is null.");
        } else {
            adKey = currentPromotion.optInt("adKey", 0);
            Log.v(TAG, "adKey : " + adKey);
        }
        return adKey;
    }

    private String getTargetGameCode() {
        String targetGameCode = null;
        Log.v(TAG, "getTargetGameCode.");
        JSONObject currentPromotion = getCurrentPromotion();
        if (currentPromotion == null) {
            Log.v(TAG, "getTargetGameCode. currentUrl is null.");
        } else {
            targetGameCode = currentPromotion.optString("targetGameCode", null);
            Log.v(TAG, "targetGameCode : " + targetGameCode);
        }
        return targetGameCode;
    }

    /**
     * Sends an app-click attribution once the advertising ID callback fires. The attribution
     * fields are read at that moment, so the adKey and game code come from whichever promotion is
     * current then. The response is only logged.
     */
    private void sendAppClick() {
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                SessionImpl sessionImpl = SessionImpl.getInstance();
                PromotionNetwork.AttributionData attributionData = new PromotionNetwork.AttributionData();
                attributionData.adKey = getAdKey();
                attributionData.deviceKey = Utils.getAndroidID(context);
                attributionData.gameCode = getTargetGameCode();
                attributionData.platformAdId = Utils.getAdvertisingId(context, null);
                attributionData.channelUserId = sessionImpl.getPlayerID();

                HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        Log.d(TAG, "appClick onReceived result : " + result + ", response : " + response);
                    }
                };

                String attributionUrl = sessionImpl.getUrl("attributionUrl");
                PromotionNetwork.appClick(attributionUrl, attributionData, httpAsyncTaskListener);
            }
        });
    }

    /**
     * Logs a click for the location with the promotion's "seq" (0 when absent) and segment IDs,
     * each -1 when "segmentInfo" or the ID is missing.
     */
    private void sendClickLog(JSONObject promotion) {
        if (promotion != null) {
            int seq = promotion.optInt("seq", 0);
            int csId = -1;
            long hId = -1;
            long sId = -1;

            JSONObject segmentInfo = promotion.optJSONObject("segmentInfo");
            if (segmentInfo != null) {
                csId = segmentInfo.optInt("csId", -1);
                hId = segmentInfo.optLong("hId", -1);
                sId = segmentInfo.optLong("sId", -1);
            }

            PromotionLog.clickPopupView(webViewLocation, seq, csId, hId, sId);
        }
    }

    /**
     * Same fields as the click log, sent as a close of this promotion.
     */
    private void sendWebViewCloseLog(JSONObject promotion) {
        if (promotion != null) {
            int seq = promotion.optInt("seq", 0);
            int csId = -1;
            long hId = -1;
            long sId = -1;

            JSONObject segmentInfo = promotion.optJSONObject("segmentInfo");
            if (segmentInfo != null) {
                csId = segmentInfo.optInt("csId", -1);
                hId = segmentInfo.optLong("hId", -1);
                sId = segmentInfo.optLong("sId", -1);
            }

            PromotionLog.closePopupView(webViewLocation, seq, csId, hId, sId);
        }
    }

    /**
     * Sends an impression only when the promotion is not null, the activity exists, adKey is not 0
     * and "targetGameCode" is not empty; adKey and game code are read from the current promotion,
     * not from the argument.
     */
    private void sendAttributionOpenLog(JSONObject promotion) {
        Log.v(TAG, "sendAttributionOpenLog. currentUrl : " + promotion);
        if (promotion != null) {
            if (activity == null) {
                Log.e(TAG, "sendAttributionOpenLog. but activity is null.");
            } else {
                int adKey = getAdKey();
                if (adKey == 0) {
                    Log.v(TAG, "sendAttributionOpenLog. but adKey is 0. means current webView is not CrossPromotionView.");
                } else {
                    String targetGameCode = getTargetGameCode();
                    if (TextUtils.isEmpty(targetGameCode)) {
                        Log.v(TAG, "sendAttributionOpenLog. but targetGameCode is empty. means current webView is not CrossPromotionView.");
                    } else {
                        PromotionLog.impression(activity.getApplicationContext(), adKey, targetGameCode, playerID);
                        Log.v(TAG, "sendAttributionOpenLog sent.");
                    }
                }
            }
        }
    }

    /**
     * Stores today's yyyyMMdd date with the promotion's fileUrl when the checkbox is checked;
     * isAvailableToday reads this record by fileUrl and filters the promotion out for the rest of
     * that day.
     */
    private void processDoNotShowToday(JSONObject promotion) {
        if (promotion != null && true == checkBox.isChecked()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String systemTime = dateFormat.format(new Date());

            JSONObject doNotShowToday = new JSONObject();
            try {
                doNotShowToday.put("date", systemTime);
                doNotShowToday.put("noticeUrl", promotion.optString("fileUrl", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.v(TAG, "User clicked checkbox. save info.\n" + doNotShowToday);
            PromotionDataManager.saveTransaction(activity.getApplicationContext(), doNotShowToday);
        }
    }

    private String checkValidProtocol(String toLoadUrl) {
        if (!TextUtils.isEmpty(toLoadUrl)) {
            Matcher matcher = protocolPattern.matcher(toLoadUrl);
            String protocol = null;
            // Only a scheme at the start is repaired, and only there.
            if (matcher.lookingAt()) {
                protocol = matcher.group();
            }
            if (!TextUtils.isEmpty(protocol)) {
                if (protocol.equals("http") && !toLoadUrl.startsWith("http:")) {
                    toLoadUrl = toLoadUrl.replaceFirst("http", "http:");
                } else if (protocol.equals("https") && !toLoadUrl.startsWith("https:")) {
                    toLoadUrl = toLoadUrl.replaceFirst("https", "https:");
                }
            }
        }
        return toLoadUrl;
    }

    protected String getDomain(String url) {
        String domain = null;
        if (!TextUtils.isEmpty(url)) {
            int startIndex = url.indexOf("://");
            if (-1 != startIndex) {
                startIndex += "://".length();
                domain = url.substring(startIndex);
                int endIndex = domain.indexOf("/");
                if (-1 == endIndex) {
                    endIndex = domain.indexOf("?");
                    if (-1 != endIndex) {
                        domain = domain.substring(0, endIndex);
                    }
                } else {
                    domain = domain.substring(0, endIndex);
                }
            }
        }
        return domain;
    }

    /**
     * Opens the URL with an ACTION_VIEW intent, first adding a referral through ReferralReceiver
     * when the current promotion has an adKey. Any exception, such as no app that can handle the
     * URL, is printed and otherwise ignored.
     */
    private void startActivityFromUrl(String requestUrl) {
        try {
            int adKey = getAdKey();
            String targetUrl;
            if (adKey != 0) {
                targetUrl = ReferralReceiver.makeReferralUrl(requestUrl, adKey);
            } else {
                targetUrl = requestUrl;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycles every tracked bitmap and forgets the image views; the views themselves stay in the
     * layout until it is emptied by closeCurrentView, setImageViewData or dismiss.
     */
    private void clearImageViewData() {        // Clear bitmap
        for (Bitmap bitmap : currentBitmap) {
            bitmap.recycle();
        }
        currentBitmap.clear();

        // Clear imageView
        currentImageView.clear();
    }

    //CHECKSTYLE IGNORE check FOR NEXT 1 LINE
    @SuppressWarnings("deprecation")
    private void setCookiesForGingerbread() {
        // Only below Honeycomb: sets the session's promotion cookies for each non-empty fileUrl,
        // keyed by the full URL rather than its domain.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            for (int i = 0; i < promotionList.size(); i++) {
                String url = promotionList.get(i).optString("fileUrl", "");
                if (!TextUtils.isEmpty(url)) {
                    Map<String, String> cookies = SessionImpl.getInstance().getCookieForPromotionView();
                    CookieHelper.setCookies(activity.getApplicationContext(), url, cookies);
                }
            }
        }
    }

    private void loadWebViews() {
        // Load the promotion URL into every WebView from the current one on.
        for (int i = currentIndex; i < viewList.size(); i++) {
            // promotionList is indexed by viewList's index, which works because initPromotionViews
            // makes one view per promotion in the same order. Image entries are skipped, and
            // hidden later pages load in the background.
            JSONObject promotion = promotionList.get(i);
            View view = viewList.get(i);
            if (promotion != null && view != null && view instanceof WebView) {
                String url = promotion.optString("fileUrl");
                if (!TextUtils.isEmpty(url)) {
                    ((WebView) view).loadUrl(url);
                }
            }
        }
    }

    private void restoreWebViews() {
        // The link page is restored first, and only when it was in front before the rebuild.
        if (isShowLinkWebView) {
            linkWebView.restoreState(linkWebViewState);
        }

        // Restore the saved state of every WebView from the current one on.
        for (int i = currentIndex; i < viewList.size(); i++) {
            // Only WebViews with a saved bundle are restored; a page that never finished loading
            // is not reloaded here.
            View view = viewList.get(i);
            if (view != null && view instanceof WebView) {
                Bundle webViewState = webViewStates.get(i);
                if (webViewState != null) {
                    ((WebView) view).restoreState(webViewState);
                }
            }
        }
    }
}
