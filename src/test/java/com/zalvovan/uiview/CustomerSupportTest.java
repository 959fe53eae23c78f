/*
 * Tests the customer support UIView through ViewHost, which starts the activity and signs a player
 * in, and through UnityHost's show, click and back calls. They check the consult URL loaded into
 * the view's WebView and the Unity callbacks onOpened, onClosed and onFailed. consultUrl rebuilds
 * the expected query from the device build, the SDK configuration and the player, and adds
 * mobileNumber only when one is given. The file-chooser test opens the WebView's chooser and
 * catches the started intent. It then feeds results back through the activity so the chosen URIs
 * reach the page's ValueCallback.
 */
package com.zalvovan.uiview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.zalvovan.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.UnityHost;

import static com.zalvovan.uiview.ViewHost.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customer support view (locations 1004-1008): the consult page each location opens, the
 * INTERNET permission it needs, and file choosing through the activity's results (request 40828).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {
    private static final String SHOW = "com.zalvovan.UIView.show|";

    /** The consult URL getConsultUrl builds for a page, on this device, with no channel signed in. */
    private static String consultUrl(String page, String mobileNumber) {
        // The signed-in player fills all four id parameters, channelUserId stays empty, and
        // mobileNumber goes just before store.
        String player = ViewHost.player();
        return BASE + "/consult?urlparam=" + page + "&gameCode=ideathmcbt&consultType=SDTY0003"
                + "&consultUserPinId=" + player + "&pinId=" + player + "&nickName=" + player + "&userId=" + player
                + "&partnerCode=zalvovan&osType=DVTY0001&osVersion=" + Build.VERSION.RELEASE + "&gameVersion=1.0"
                + "&lcCountry=US&lcLocale=en&device=" + Build.MODEL + "&channelUserId=&nickNameOpenFlag=1"
                + (mobileNumber == null ? "" : "&mobileNumber=" + mobileNumber)
                + "&store=google&sdkVer=" + Configuration.getSDKVersion() + "&nmlocalizedlevel=" + Configuration.getLocalizedLevel();
    }

    /**
     * Passes only if the dialog is shown, onOpened reaches Unity, and the named WebView loaded
     * exactly the expected URL.
     */
    private static void assertConsultShown(UnityHost host, int location, String url) {
        List<String> out = host.call(SHOW + location);
        assertTrue(out.toString(), out.contains("DIALOG com.zalvovan.uiview.customersupport.CustomerSupportDialog"));
        assertTrue(out.toString(), out.contains("CALLBACK onOpened"));
        assertEquals(url, ViewHost.url("nm_customersupport_view_webview"));
    }

    @Test
    public void eachLocationOpensItsConsultPage() {
        UnityHost host = ViewHost.start();
        ViewHost.signIn(host);
        Context app = ViewHost.app();

        // Without the INTERNET permission the view fails and opens nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        // The output is exactly the CALL echo and onFailed, so no dialog is shown and no page
        // loads.
        assertEquals(Arrays.asList("CALL " + SHOW + 1004, "CALLBACK onFailed"), host.call(SHOW + 1004));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Locations 1004 to 1008 map in order to these pages. Each dialog is closed by its close
        // button, which reports onClosed, before the next is shown.
        String[] pages = {"home", "faq", "consult", "guide", "myList"};
        for (int i = 0; i < pages.length; i++) {
            assertConsultShown(host, 1004 + i, consultUrl(pages[i], null));
            assertEquals(Arrays.asList("CALL !click|nm_customersupport_view_close", "CALLBACK onClosed"),
                    host.call("!click|nm_customersupport_view_close"));
        }

        // With READ_PHONE_STATE the device's number goes along in international form.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The stored number 821012345678 is sent with a leading "+", URL-encoded as %2B.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("821012345678");
        assertConsultShown(host, 1005, consultUrl("faq", "%2B821012345678"));
        assertEquals(Arrays.asList("CALL !back", "CALLBACK onClosed"), host.call("!back"));
        // After back, a later !show output names no CustomerSupportDialog.
        assertFalse(host.call("!show").toString().contains("CustomerSupportDialog"));
    }

    @Test
    public void fileChoosingGoesThroughTheActivityResult() {
        UnityHost host = ViewHost.start();
        ViewHost.signIn(host);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertConsultShown(host, 1006, consultUrl("consult", null));
        WebView webView = ViewHost.view("nm_customersupport_view_webview");
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        // The list returned here is discarded, and the next call must then list exactly one
        // started activity, the chooser.
        ViewHost.started(host);

        // The page's file input opens a chooser for result 40828; the chosen file comes back to the page.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        List<ShadowActivity.IntentForResult> started = ViewHost.started(host);
        assertEquals(1, started.size());
        assertEquals(40828, started.get(0).requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.get(0).intent.getAction());
        Uri file = Uri.parse("content://media/external/images/1");
        // receiveResult answers under the request code the chooser was started with, and the
        // chosen URI reaches the callback as a one-element array.
        shadowOf(host.activity()).receiveResult(started.get(0).intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        assertEquals(Arrays.asList(file), Arrays.asList(chosen.get(0)));

        // Another request code isn't the chooser's; a cancelled chooser answers null.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        // started now holds the second chooser's intent, used below to cancel it.
        started = ViewHost.started(host);
        // A result under 40829 reaches the activity but not the chooser, so the count stays at 1.
        shadowOf(host.activity()).callOnActivityResult(40829, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        shadowOf(host.activity()).receiveResult(started.get(0).intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, chosen.size());
        assertNull(chosen.get(1));
        // Closes the dialog left open by this test.
        host.call("!click|nm_customersupport_view_close");
    }
}
