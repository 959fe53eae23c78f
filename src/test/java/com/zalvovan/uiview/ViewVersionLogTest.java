package com.zalvovan.uiview;

import android.content.Context;

import com.zalvovan.uiview.customersupport.CustomerSupportDataManager;
import com.zalvovan.uiview.notice.NoticeDataManager;
import com.zalvovan.uiview.tos.TosDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The version logs (code 101, sub-code 1) of the notice, customer support and terms of service
 * views: sent when the session is first created (by the first view shown) and the view's version
 * differs from the stored one.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewVersionLogTest {

    private static int versionLogs(String kitName, String version) throws Exception {
        int n = 0;
        for (JSONObject entry : ViewHost.platformLogs(101, 1))
            if (kitName.equals(entry.getString("KitName")) && version.equals(entry.getString("KitVersion"))
                    && "ideathmcbt".equals(entry.getString("GameCode")))
                n++;
        return n;
    }

    @Test
    public void eachViewLogsANewVersionOnce() throws Exception {
        UnityHost host = ViewHost.start();
        // The first view shown starts the session and waits for it (the INGAME notice here).
        List<String> out = host.call("com.zalvovan.UIView.show|1002");
        assertTrue(out.toString(), out.contains("DIALOG com.zalvovan.uiview.notice.NoticeDialog"));
        host.call("!click|nm_notice_view_close");
        assertEquals(1, versionLogs("Notice", "1.0.2.4000"));
        assertEquals(1, versionLogs("CustomerSupport", "1.0.1.4000"));
        assertEquals(1, versionLogs("TermsOfService", "1.0.2.4000"));

        // The stored version now matches: no log. An older stored version: logged again.
        Context context = ViewHost.app();
        Notice.getInstance().onCreatedSession();
        CustomerSupport.getInstance().onCreatedSession();
        TermsOfService.getInstance().onCreatedSession();
        host.call("!show");
        assertEquals(1, versionLogs("Notice", "1.0.2.4000"));
        assertEquals(1, versionLogs("CustomerSupport", "1.0.1.4000"));
        assertEquals(1, versionLogs("TermsOfService", "1.0.2.4000"));

        NoticeDataManager.setVersion(context, "1.0.1.4000");
        CustomerSupportDataManager.setVersion(context, "1.0.0.4000");
        TosDataManager.setVersion(context, "1.0.1.4000");
        Notice.getInstance().onCreatedSession();
        CustomerSupport.getInstance().onCreatedSession();
        TermsOfService.getInstance().onCreatedSession();
        host.call("!show");
        assertEquals(2, versionLogs("Notice", "1.0.2.4000"));
        assertEquals(2, versionLogs("CustomerSupport", "1.0.1.4000"));
        assertEquals(2, versionLogs("TermsOfService", "1.0.2.4000"));
    }
}
