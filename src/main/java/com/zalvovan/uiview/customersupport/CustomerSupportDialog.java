package com.zalvovan.uiview.customersupport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zalvovan.Log;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

/**
 * Dialog hosting the consult page at the URL CustomerSupport built. A file input on the page opens
 * a content chooser through the activity (request code FILE_CHOOSER_REQUEST_CODE); the chosen
 * file comes back through onActivityResult. The close button and the back key on the first page
 * dismiss the dialog, which CustomerSupport's dismiss listener reports as onClosed.
 */
public class CustomerSupportDialog extends ZalvovanDialog {
    private static final String TAG = CustomerSupportDialog.class.getName();

    /**
     * CustomerSupport.onActivityResult forwards only this request code.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 40828;

    private Activity activity;
    private String url;

    private WebView webView;
    private Button closeButton;

    /**
     * Waiting for the chooser's answer; null when no chooser is open.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public CustomerSupportDialog(Activity activity, int theme, String url) {
        super(activity, theme);
        this.activity = activity;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_customersupport_view"));

        initWebView();
        initCloseButton();

        // Must follow initWebView, which is where webView is assigned.
        webView.loadUrl(url);
    }

    /**
     * Goes back one page while the WebView has history; otherwise closes the dialog.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hands the chosen file's URI to the page's file input, or null when nothing was chosen, so
     * the input can be used again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (FILE_CHOOSER_REQUEST_CODE != requestCode || null == filePathCallback) {
            return;
        }

        Uri[] result = null;
        if (Activity.RESULT_OK == resultCode && null != data && null != data.getData()) {
            result = new Uri[]{data.getData()};
        }
        Log.d(TAG, "file chooser result : " + (null == result ? null : result[0]));

        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_view_webview"));
        if (null == webView) {
            Log.w(TAG, "nm_customersupport_view_webview is not found. nm_customersupport_view.xml is modified?");
        } else {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            // Pages linked from the consult page load in this WebView.
            webView.setWebViewClient(new WebViewClient());

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                 FileChooserParams fileChooserParams) {
                    // A chooser still waiting is answered with null before the new one opens.
                    if (null != filePathCallback) {
                        filePathCallback.onReceiveValue(null);
                    }
                    filePathCallback = callback;

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");

                    Log.d(TAG, "onShowFileChooser");
                    activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"),
                            FILE_CHOOSER_REQUEST_CODE);
                    return true;
                }
            });
        }
    }

    private void initCloseButton() {
        closeButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_view_close"));
        if (null == closeButton) {
            Log.w(TAG, "nm_customersupport_view_close is not found. nm_customersupport_view.xml is modified?");
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
