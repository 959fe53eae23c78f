package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

/**
 * Dialog showing the terms of service page and the privacy policy page, each with a checkbox, and
 * an agree button that is enabled only while both are ticked. Agreeing sets both public flags,
 * records the agreement for the current player through SessionDataManager and dismisses. Any
 * other dismissal (back key, TermsOfService.close()) leaves the flags false.
 */
public class TermsOfServiceDialog extends ZalvovanDialog {
    private static final String TAG = TermsOfServiceDialog.class.getName();

    /**
     * Set only when the agree button is pressed; TermsOfService reads them in its dismiss listener.
     */
    public boolean isSelectedTermsOfService = false;
    public boolean isSelectedPersonal = false;

    private Activity activity;
    private String tosUrl;
    private String ppUrl;

    private CheckBox termsCheckBox;
    private CheckBox privacyCheckBox;
    private Button agreeButton;

    public TermsOfServiceDialog(Activity activity, String tosUrl, String ppUrl) {
        super(activity, Configuration.UIVIEW_DEFAULT_THEME);
        this.activity = activity;
        this.tosUrl = tosUrl;
        this.ppUrl = ppUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos_view"));

        initWebView("nm_tos_view_terms_webview", tosUrl);
        initWebView("nm_tos_view_privacy_webview", ppUrl);
        initAgreeButton();
        termsCheckBox = initCheckBox("nm_tos_view_terms_checkbox");
        privacyCheckBox = initCheckBox("nm_tos_view_privacy_checkbox");
    }

    /**
     * An empty URL leaves its WebView blank; its checkbox is still shown.
     */
    private void initWebView(String name, String url) {
        WebView webView = findViewById(Utils.getViewId(activity.getApplicationContext(), name));
        if (null == webView) {
            Log.w(TAG, name + " is not found. nm_tos_view.xml is modified?");
        } else {
            webView.setWebViewClient(new WebViewClient());
            if (TextUtils.isEmpty(url)) {
                Log.w(TAG, name + " has no url");
            } else {
                webView.loadUrl(url);
            }
        }
    }

    private CheckBox initCheckBox(String name) {
        CheckBox checkBox = findViewById(Utils.getViewId(activity.getApplicationContext(), name));
        if (null == checkBox) {
            Log.w(TAG, name + " is not found. nm_tos_view.xml is modified?");
        } else {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateAgreeButton();
                }
            });
        }
        return checkBox;
    }

    private void initAgreeButton() {
        agreeButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_view_agree"));
        if (null == agreeButton) {
            Log.w(TAG, "nm_tos_view_agree is not found. nm_tos_view.xml is modified?");
        } else {
            agreeButton.setEnabled(false);
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agree();
                }
            });
        }
    }

    /**
     * The agree button is enabled only while both checkboxes are ticked.
     */
    private void updateAgreeButton() {
        if (null != agreeButton) {
            agreeButton.setEnabled(isChecked(termsCheckBox) && isChecked(privacyCheckBox));
        }
    }

    private boolean isChecked(CheckBox checkBox) {
        return null != checkBox && checkBox.isChecked();
    }

    /**
     * Takes both flags from the checkboxes; with both set the agreement is stored under the
     * current player ID. Dismissing then reaches TermsOfService's dismiss listener.
     */
    private void agree() {
        isSelectedTermsOfService = isChecked(termsCheckBox);
        isSelectedPersonal = isChecked(privacyCheckBox);

        if (isSelectedTermsOfService && isSelectedPersonal) {
            String playerId = SessionImpl.getInstance().getPlayerID();
            Log.d(TAG, "agreed to terms of service. playerId : " + playerId);
            SessionDataManager.setAgreeTermsOfService(activity.getApplicationContext(), playerId, true);
        }

        dismiss();
    }
}
