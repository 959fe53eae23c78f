/*
 * A full-window activity that shows the community web page for one guild id. onCreate reads the
 * launch extras, builds the page URL from the configured zone and game code, loads it with
 * JavaScript on, and installs the session cookies for that URL. The close button finishes the
 * screen, and onDestroy then reports the closing to the static listener set by RalralorUIView. The
 * page title replaces the header text each time a page finishes loading.
 */
package com.ralralor.Impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.ralralor.RalralorUIView;
import com.ralralor.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class RalralorWebView extends Activity {

	/**
	 * The listener given to RalralorUIView for the screen it opens next; it hears onClosed once,
	 * when that screen finishes (close button or back key).
	 */
	public static RalralorUIView.ShowViewListener showViewListener;

	/**
	 * The session activity, not this screen; it is used only for name-based resource-id lookups
	 * and the window-service constant.
	 */
	private Activity activity;

	private WebView webView;

	private Button ralralor_coupon_view_close;
	private Button ralralor_view_backpressed;

	private TextView ralralor_coupon_view_title;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SessionImpl impl = SessionImpl.getInstance();
		activity = impl.getActivity();

		Intent intent = getIntent();
		String guildId = intent.getStringExtra("guildId");
		boolean isGuild = intent.getBooleanExtra("isGuild", false);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(Utils.getLayoutId(activity, "webview_layout"));

		Display display = ((WindowManager) getSystemService(activity.WINDOW_SERVICE)).getDefaultDisplay();
		getWindow().getAttributes().width = display.getWidth(); 
		getWindow().getAttributes().height = display.getHeight();
		// layout params 설정.

		webView = findViewById(Utils.getResourceId(activity, "id", "ralralor_webview"));
		webView.setWebViewClient(new WebViewClient() {
			// Loading the URL here and returning true keeps every link inside this view rather
			// than handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				webView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Flushes cookies the page has set to persistent storage.
				CookieSyncManager.getInstance().sync();

				String title = view.getTitle();
				// This callback runs on the UI thread after onCreate has returned, so initView has
				// already set the title view; an empty title leaves the previous text.
				if (title.isEmpty() == false) {
					ralralor_coupon_view_title.setText(title);
				}
			}

		});

		String ralralorUrl = ConfigurationImpl.getInstance().getRalralorWebViewURL();
		if (isGuild == true) {
			ralralorUrl += "/" + ConfigurationImpl.getInstance().getGameCode() + "_" + guildId;
		} else {
			ralralorUrl += "/" + guildId;
		}

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);

		webView.loadUrl(ralralorUrl);

		// CookieSyncManager must be created before its getInstance or startSync is called, so
		// createInstance comes first.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		CookieSyncManager.getInstance().startSync();

		Map<String, String> cookieValue = SessionImpl.getInstance().getCookie();
		Set<String> keyset = cookieValue.keySet();
		for (String key : keyset) {
			String value = cookieValue.get(key);

			// Null or empty values become an empty string, so the cookie is still written as
			// "key=".
			if (TextUtils.isEmpty(value)) {
				value = new String();
			}

			try {
				value = URLEncoder.encode(value, "UTF-8");
				// Each cookie is scoped to the page URL with path=/, so it applies to every path
				// on that host.
				String info = String.format("%s=%s; path=/; sessionOnly=TRUE;", key, value);
				cookieManager.setCookie(ralralorUrl, info);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		initView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the screen is only recreated, e.g. on rotation.
		if (isFinishing() && showViewListener != null) {
			showViewListener.onClosed();
			showViewListener = null;
		}
	}

	private void initView() {

		// The header text view, written from onPageFinished.
		ralralor_coupon_view_title = findViewById(Utils.getResourceId(activity, "id", "ralralor_coupon_view_title"));

		ralralor_coupon_view_close = findViewById(Utils.getResourceId(activity, "id", "ralralor_coupon_view_close"));
		ralralor_coupon_view_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ralralor_view_backpressed = findViewById(Utils.getResourceId(activity, "id", "ralralor_view_backpressed"));
		ralralor_view_backpressed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back only when the page history has an earlier entry; otherwise the button
				// does nothing.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
	}
}
