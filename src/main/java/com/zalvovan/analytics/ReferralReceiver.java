package com.zalvovan.analytics;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Install referral for cross promotions: a promotion's ad key travels to the promoted game's
 * store page as the "referrer" parameter.
 */
public class ReferralReceiver {
    private static final String TAG = ReferralReceiver.class.getName();

    /**
     * Adds "referrer=adKey%3D<adKey>" to the url, as a new query or to the existing one.
     * "market://details?id=pkg" becomes "market://details?id=pkg&referrer=adKey%3D7".
     */
    public static String makeReferralUrl(String url, int adKey) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        String referrer = "referrer=" + Uri.encode("adKey=" + adKey);
        if (url.contains("?")) {
            return url + "&" + referrer;
        } else {
            return url + "?" + referrer;
        }
    }
}
