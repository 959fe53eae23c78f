/*
 * Shows a notice web page in a dialog and routes special links from the page to game launch,
 * store, external browser, reward and coupon handling. Opens, clicks and closes are logged through
 * NoticeLog. onCreate builds the views with initViews and then loads noticeUrl. Each finished page
 * saves WebView state into webViewState, which onConfigurationChanged restores after rebuilding
 * the views. The shared isError flag is set by load errors and cleared by navigation, and
 * onPageFinished uses it to choose between the web view and the error view.
 */
package com.zalvovan.uiview.notice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.uiview.Notice;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class NoticeDialog extends ZalvovanDialog {
    private static final String TAG = NoticeDialog.class.getName();
    /**
     * Matched case-insensitively anywhere in a URL to detect a reward link.
     */
    private final String REWARD_STRING = "receiverewardok";
    public static final String RUN_URL = "run://";
    /**
     * In a reward URL, the text after this marker is the next page to load.
     */
    private final String ACTION_STRING = "action=";

    private Activity activity;
    private String noticeUrl;
    private String gameUrl;

    private UIView.UIViewListener uiViewListener;
    private WebView webView;

    private View headerView;
    private Button backButton;
    private Button closeButton;
    private TextView titleTextView;
    private ProgressBar progressBar;
    private View errorView;

    /**
     * Filled by saveState in every onPageFinished and read back by restoreState in
     * onConfigurationChanged.
     */
    private Bundle webViewState;
    /**
     * Set only by onReceivedError and cleared whenever a new navigation starts or the user goes
     * back. The flag is read once the page finishes.
     */
    private boolean isError = false;

    /**
     * Matches "http" or "https"; checkValidProtocol takes it only at the start of the string.
     */
    private Pattern protocolPattern = Pattern.compile("https{0,1}");

    /**
     * Both display modes are recomputed from session settings on every initViews call, so a
     * configuration change picks up new values.
     */
    private boolean useDim;
    private boolean useGNB;
    private View strokeView;

    /**
     * The listener's onOpened fires here in the constructor, before onCreate builds any views or
     * loads the page. The empty Bundle exists from the start so saveState always has a target.
     */
    public NoticeDialog(Activity activity, int themeResId, String noticeUrl, String gameUrl, UIView.UIViewListener viewListener) {
        super(activity, themeResId);
        this.activity = activity;
        this.noticeUrl = noticeUrl;
        this.gameUrl = gameUrl;
        this.uiViewListener = viewListener;
        if (null != this.uiViewListener) {
            this.uiViewListener.onOpened();
        }

        Log.d(TAG, "NoticePopUp opened");
        webViewState = new Bundle();
    }

    /**
     * Takes the text after the last "/" as an integer. For example, "a/b/42" gives 42. An empty
     * link, a missing slash or a trailing slash leaves "0", which gives 0.
     */
    private int getSeqFromUrl(String link) {
        int seq = 0;

        if (true == TextUtils.isEmpty(link)) {
            seq = 0;
        } else {
            String stringSeq = "0";

            int position = link.lastIndexOf("/");
            if (-1 != position) {
                // Guards the case where the slash is the final character, in which case the tail
                // stays "0".
                if (link.length() > position + 1) {
                    stringSeq = link.substring(position + 1);
                }
            }

            // A non-numeric tail such as "list?x=1" throws NumberFormatException; the exception is
            // printed and seq stays 0.
            try {
                seq = Integer.parseInt(stringSeq);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return seq;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces hardware acceleration on this dialog's window, whatever the host activity uses.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Must run before loadUrl because webView is only assigned inside initViews.
        initViews();

        // Cookies are injected by hand only on API levels below Honeycomb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Map<String, String> cookieList = SessionImpl.getInstance().getCookieForPromotionView();

            // 쿠키 추가
            CookieHelper.setCookies(activity.getApplicationContext(), noticeUrl, cookieList);
        }

        webView.loadUrl(noticeUrl);

        // Logged once per onCreate, independent of whether the load later succeeds.
        NoticeLog.showNoticeView();
    }

    /**
     * Rebuilding the content view inflates a new WebView, so the history saved at the last
     * onPageFinished is restored into it. Without restoreState the dialog would show a blank view.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        initViews();

        webView.restoreState(webViewState);
    }

    /**
     * With history, back on the root notice page closes the dialog and back on any other page
     * steps back one page. With no history, back always closes the dialog. Each close loads
     * about:blank, logs the close and clears the notice-called flag before dismissing.
     */
    @Override
    public void onBackPressed() {
        if (true == webView.canGoBack()) {
            if (webView.getUrl().equals(noticeUrl)) {
                Log.d(TAG, "NoticePopUp closed");
                NoticeLog.closeNoticeView();
                // 열었던 페이지 모두 닫기
                webView.loadUrl("about:blank");
                Notice.getInstance().setIsCalledNotice(false);

                super.onBackPressed();
                return;
            } else {
                // 한 페이지 뒤로
                isError = false;
                webView.goBack();
            }
        } else {
            Log.d(TAG, "NoticePopUp closed");
            NoticeLog.closeNoticeView();
            // 열었던 페이지 모두 닫기
            webView.loadUrl("about:blank");
            Notice.getInstance().setIsCalledNotice(false);

            super.onBackPressed();
        }
    }

    /**
     * useDim defaults to true and only the exact setting "false" turns it off. useGNB defaults to
     * false and only "true" turns it on. initWebView must come first because initGNB,
     * initStrokeView, initTitleTextView and initBackButton read webView. initGNB must precede
     * initBackButton, which may touch headerView.
     */
    private void initViews() {
        // use nm_notice_dimmed_view.xml
        useDim = true;
        String settingValue = SessionImpl.getInstance().getUrl("useDim");
        if (!TextUtils.isEmpty(settingValue)) {
            useDim = (settingValue.equals("false") ? false : true);
        }

        // use nm_notice_gnb.xml
        useGNB = false;
        settingValue = SessionImpl.getInstance().getUrl("useGNB");
        if (!TextUtils.isEmpty(settingValue)) {
            useGNB = (settingValue.equals("true") ? true : false);
        }

        if (useDim) {
            // The layout choice decides which view ids exist and, for initStrokeView, what kind of
            // background the stroke view has.
            setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_notice_dimmed_view"));
        } else {
            setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_notice_view"));
        }

        initWebView();
        initGNB();
        initStrokeView();
        initTitleTextView();
        initProgressBar();
        initErrorView();
        initBackButton();
        initCloseButton();
    }

    private void initWebView() {
        webView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_notice_view_webview"));
        // If the id is missing, webView stays null and the later init steps that call its methods
        // will fail.
        if (null == webView) {
            Log.w(TAG, "nm_notice_view_webview is not found. nm_notice_view.xml is modified?");
        } else {
            // JavaScript 허용
            webView.getSettings().setJavaScriptEnabled(true);
            // Plug-in 허용
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            // window.open() 허용
            webView.getSettings().setSupportMultipleWindows(true);
            // TextZoom "100%"
            if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                webView.getSettings().setTextZoom(100);
            }
            // 유지되는 스크롤 스타일. 현재 View 자신 or 부모 View 와 같다
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            // Every navigation passes through this client. Returning true consumes the URL;
            // falling through to super lets the WebView load it.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.v(TAG, "shouldOverrideUrlLoading : " + url);
                    isError = false;
                    // Notice pages load inside the WebView. The root notice URL resets the header
                    // and back button; any other notice page is logged as a click on the number
                    // from its last path segment.
                    if (url.contains("mobileNotice")) {
                        // 빈 공간에 Dim View를 위한 Header 처리 확인 필요
                        // 현재 URL과 동일한 요청이면 uiViewListener.onOpened() 이벤트 발생 확인 필요.
                        if (url.equals(noticeUrl)) {
                            // NoticePopup
                            backButton.setVisibility(View.INVISIBLE);
                            if (useDim) {
                                headerView.setVisibility(View.GONE);
                            } else {
                                if (useGNB) {
                                    headerView.setVisibility(View.VISIBLE);
                                } else {
                                    headerView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            NoticeLog.clickNoticeView(getSeqFromUrl(url));
                        }

                    } else if (url.toLowerCase().contains(REWARD_STRING.toLowerCase())) {
                        Log.d(TAG, "showViewListener. onRewarded");
                        if (null != uiViewListener) {
                            uiViewListener.onRewarded();
                        }
                        int actionIndex = url.indexOf(ACTION_STRING);
                        if (actionIndex > -1) {
                            url = url.substring(actionIndex + ACTION_STRING.length());
                            Log.d("shouldOverrideUrlLoading - substring", url);
                            if (isWebUrl(url)) {
                                view.loadUrl(url);
                            } else {
                                Log.w(TAG, "action url is not http(s) : " + url);
                            }
                            // Without an action marker, control falls through to super and the
                            // reward URL loads normally.
                            return true;
                        }
                    } else {
                        if (url.toLowerCase().contains("http://[run]".toLowerCase())) {

                            Log.d(TAG, "RUN WINDOW");

                            int noticeId = getSeqFromUrl(url);
                            String prefix = "http://[run]";
                            String gameCode = url.substring(prefix.length());
                            DialogUtility.showRunOrInstallGame(activity, gameUrl, gameCode, 0, null);

                            NoticeLog.clickNoticeView(noticeId);
                            return true;
                        } else if (url.contains(RUN_URL)) {
                            Log.d(TAG, "RUN WINDOW");

                            String prefix = "run://";
                            String gameCode = url.split("\\?")[0];
                            gameCode = gameCode.substring(prefix.length());

                            Uri uri = Uri.parse(url);
                            String packageName = null;
                            try {
                                packageName = uri.getQueryParameter("packageName");
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            }

                            Log.v(TAG, "gameCode : " + gameCode);
                            Log.v(TAG, "packageName : " + packageName);
                            // With no package name, the game is looked up by code through the
                            // session's gameInfoUrl. Otherwise the package name alone is used.
                            if (TextUtils.isEmpty(packageName)) {
                                String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                                DialogUtility.showRunOrInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                            } else {
                                DialogUtility.showRunOrInstallGame(activity, packageName, 0);
                            }

                            NoticeLog.clickShortCut(gameCode);
                            return true;
                        } else if (url.toLowerCase().contains("market://details?id=".toLowerCase())) {
                            Log.d(TAG, "INSTALL GAME");
                            String requestUrl;
                            if (url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
                                String prefix = "http://[blankLink]";
                                String data = url.substring(prefix.length());
                                requestUrl = checkValidProtocol(data);
                            } else {
                                requestUrl = url;
                            }

                            int noticeId = getSeqFromUrl(url);
                            NoticeLog.clickNoticeView(noticeId);

                            try {
                                Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                                activity.startActivity(goMarket);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return true;
                        } else if (url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
                            Log.d(TAG, "NEW WINDOW");
                            String prefix = "http://[blankLink]";
                            String stringUrl = url.substring(prefix.length());
                            String parseUrl = checkValidProtocol(stringUrl);

                            int noticeId = getSeqFromUrl(url);
                            NoticeLog.clickNoticeView(noticeId);

                            try {
                                // 새 창메소드를 직접 호출
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parseUrl));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else if (url.contains("couponInput") || url.contains("couponinput")) {
                            String clipData = Utils.getClipData(activity);
                            Log.v("clipData", clipData);
                            if (!TextUtils.isEmpty(clipData)) {
                                // escape so the clipboard text stays inside the JavaScript string literal
                                String escaped = clipData.replace("\\", "\\\\").replace("'", "\\'")
                                        .replace("\n", "\\n").replace("\r", "\\r");
                                view.loadUrl("javascript:inputApply('" + escaped + "')");
                            } else {
                                Log.w(TAG, "clipData is null or empty");
                            }
                            return true;
                        }
                        // Any other link is logged as a click with number 0 and then handed to the
                        // default loading.
                        NoticeLog.clickNoticeView(0);
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.v(TAG, "onReceivedError : " + description);
                    isError = true;

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.v(TAG, "onPageFinished : " + url);
                    setTitle(webView);
                    // Saving after every finished page means a later configuration change restores
                    // the last completed page and its history.
                    webView.saveState(webViewState);

                    // On error, the web view is hidden behind the error layout and the title is
                    // cleared. Otherwise the web page is shown again.
                    if (true == isError) {
                        webView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                        titleTextView.setText("");
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                    }

                    if ( progressBar.getVisibility() == View.VISIBLE ) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // 빈 공간에 Dim View를 위한 Header 처리 확인 필요
                    if (true == url.equals(noticeUrl)) {
                        // NoticePopup
                        backButton.setVisibility(View.INVISIBLE);
                        // On the root notice page the back button is hidden. Dim mode shows only
                        // the stroke, GNB without dim shows header and stroke, and with neither
                        // both are hidden.
                        if (useDim) {
                            headerView.setVisibility(View.GONE);
                            strokeView.setVisibility(View.VISIBLE);
                        } else {
                            if (useGNB) {
                                headerView.setVisibility(View.VISIBLE);
                                strokeView.setVisibility(View.VISIBLE);
                            } else {
                                headerView.setVisibility(View.GONE);
                                strokeView.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        // NoticeDetail

                        if (webView.canGoBack()) {
                            // A detail page with history shows back button, header and stroke
                            // whatever the dim and GNB settings.
                            backButton.setVisibility(View.VISIBLE);
                            headerView.setVisibility(View.VISIBLE);
                            strokeView.setVisibility(View.VISIBLE);
                        } else {
                            // With no history, a detail page follows the same header and stroke
                            // rules as the root notice page.
                            backButton.setVisibility(View.INVISIBLE);
                            if (useDim) {
                                headerView.setVisibility(View.GONE);
                                strokeView.setVisibility(View.VISIBLE);
                            } else {
                                if (useGNB) {
                                    headerView.setVisibility(View.VISIBLE);
                                    strokeView.setVisibility(View.VISIBLE);
                                } else {
                                    headerView.setVisibility(View.GONE);
                                    strokeView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    super.onPageFinished(view, url);
                }
            });
        }
    }

    /**
     * GNB mode without dim always shows the header. In every other case the header is hidden on
     * the root notice page and shown only when there is history. Before any page loads, getUrl is
     * empty and canGoBack is false, so the header starts hidden.
     */
    private void initGNB() {
        headerView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_notice_gnb"));

        if (null == headerView) {
            Log.w(TAG, "nm_notice_gnb is not found. nm_notice_view.xml is modified?");
        } else {
            if (false == useDim && useGNB) {
                headerView.setVisibility(View.VISIBLE);
            } else {
                if (!TextUtils.isEmpty(webView.getUrl()) && webView.getUrl().equals(noticeUrl)) {
                    headerView.setVisibility(View.GONE);
                } else {
                    if (webView.canGoBack()) {
                        headerView.setVisibility(View.VISIBLE);
                    } else {
                        headerView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Colors the stroke view from the session's "strokeColor" setting, or the default when unset,
     * with a 6 dp width. In dim mode the background is cast to GradientDrawable and only its
     * border is set; otherwise the whole background takes the color.
     */
    private void initStrokeView() {
        strokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_notice_stroke_view"));

        if (null == strokeView) {
            Log.w(TAG, "nm_notice_stroke_view is not found. nm_notice_view.xml is modified?");
        } else {

            // 테두리 Color
            final String DEFAULT_STROKE_COLOR = "#FFCC00";
            String colorString = SessionImpl.getInstance().getUrl("strokeColor");
            if (TextUtils.isEmpty(colorString)) {
                // 색상값(HEX값) 설정이 없을때 기본값 세팅
                colorString = DEFAULT_STROKE_COLOR;
            }

            int stroke = Utils.dpToPixel(6.0F, getContext());

            try {
                int strokeColor = Color.parseColor(colorString);
                if ( useDim ) {
                    GradientDrawable drawable = (GradientDrawable)strokeView.getBackground();
                    drawable.setStroke(stroke, strokeColor);
                } else {
                    strokeView.setBackgroundColor(strokeColor);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // The stroke can be hidden only when neither dim nor GNB is used. It is then shown
            // only on a non-root page with history.
            if (false == useDim && false == useGNB) {
                if (!TextUtils.isEmpty(webView.getUrl()) && webView.getUrl().equals(noticeUrl)) {
                    strokeView.setVisibility(View.GONE);
                } else {
                    if (webView.canGoBack()) {
                        strokeView.setVisibility(View.VISIBLE);
                    } else {
                        strokeView.setVisibility(View.GONE);
                    }
                }
            } else {
                strokeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * setTitle tolerates a null view or web view, so a missing id only leaves the title unset.
     */
    private void initTitleTextView() {

        titleTextView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_notice_view_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_notice_view_title is not found. nm_notice_view.xml is modified?");
        }

        setTitle(webView);
    }

    private void initProgressBar() {

        progressBar = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_notice_view_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_notice_view_progressbar is not found. nm_notice_view.xml is modified?");
        }
    }

    private void initErrorView() {

        errorView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_notice_view_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_notice_view_error_layout is not found. nm_notice_view.xml is modified?");
        }
    }

    /**
     * Clicking goes back one page only when history exists, clearing isError so the next finished
     * page is shown rather than the error layout.
     */
    private void initBackButton() {
        backButton = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_notice_view_backpressed"));
        if (backButton == null) {
            Log.w(TAG, "nm_notice_view_backpressed is not found. nm_notice_view.xml is modified?");
        } else {
            if ( !TextUtils.isEmpty(webView.getUrl()) && webView.getUrl().equals(noticeUrl) ) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                if ( webView.canGoBack() ) {
                    headerView.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.INVISIBLE);
                }
            }

            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        isError = false;
                        // 한 페이지 뒤로
                        webView.goBack();
                    }
                }
            });
        }
    }

    /**
     * Clicking loads about:blank and cancels the dialog, then logs the close and clears the
     * notice-called flag, as the back key does when it closes the dialog.
     */
    private void initCloseButton() {
        closeButton = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_notice_view_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_notice_view_close is not found. nm_notice_view.xml is modified?");
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 열었던 페이지 모두 닫기
                    webView.loadUrl("about:blank");
                    // Popup Close
                    cancel();

                    Log.d(TAG, "NoticePopUp closed");
                    NoticeLog.closeNoticeView();
                    Notice.getInstance().setIsCalledNotice(false);
                }
            });
        }
    }

    /**
     * Logs a warning instead of failing when either view is missing, so initTitleTextView can call
     * it with a null webView.
     */
    private void setTitle(WebView webView) {
        if (null == webView) {
            Log.w(TAG, "webView is null");
        } else if (null == titleTextView) {
            Log.w(TAG, "titleTextView is null");
        } else {
            String title = getWebViewTitle(webView);
            titleTextView.setText(title);
        }
    }

    /**
     * A title is blanked when empty, when it contains "://" or when it is longer than 50
     * characters. For example, a 51-character title shows as "".
     */
    private String getWebViewTitle(WebView webView) {
        String title = webView.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = "";
        } else if (title.contains("://") || title.length() > 50) {
            title = "";
        }

        return title;
    }

    private boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private String checkValidProtocol(String toLoadUrl) {
        if (!TextUtils.isEmpty(toLoadUrl)) {
            String protocolString = null;
            Matcher m = protocolPattern.matcher(toLoadUrl);
            // Only a scheme at the start is repaired, and only there.
            if (m.lookingAt()) {
                protocolString = m.group();
            }

            if (!TextUtils.isEmpty(protocolString)) {
                // The greedy pattern prefers "https", so the https branch handles any input
                // starting with "https" and the http branch handles inputs starting with "http"
                // not followed by "s".
                if ( protocolString.equals("http") && !toLoadUrl.startsWith("http:") ) {
                    toLoadUrl = toLoadUrl.replaceFirst("http", "http:");
                } else if ( protocolString.equals("https") && !toLoadUrl.startsWith("https:") ) {
                    toLoadUrl = toLoadUrl.replaceFirst("https", "https:");
                }
            }
        }

        return toLoadUrl;
    }
}
