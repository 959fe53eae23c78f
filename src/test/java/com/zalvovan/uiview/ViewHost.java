package com.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.ideathmcbt.IdeaTHMCBTActivity;
import com.zalvovan.log.QueueFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import host.PlatformServer;
import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the view tests share: the game started under the Unity host, the signed session, the dialog's views. */
final class ViewHost {
    static final String BASE = PlatformServer.BASE;

    /** Platform logs taken off the log queue by platformLogs (the queue is not read twice). */
    private static final List<JSONObject> dequeued = new ArrayList<>();

    private ViewHost() {}

    static UnityHost start() {
        return UnityHost.start(IdeaTHMCBTActivity.class);
    }

    /** Signs the session in (GMC2) unless a view of an earlier test did. */
    static void signIn(UnityHost host) {
        if (SessionImpl.getInstance().getStatus() == SessionStatus.NONE)
            SessionImpl.getInstance().initialize();
        host.call("!show");
        assertEquals(SessionStatus.INITIALIZED, SessionImpl.getInstance().getStatus());
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String player() {
        return SessionImpl.getInstance().getPlayerID();
    }

    /** A view of the dialog shown last, by its id name. */
    static <T extends View> T view(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(app().getResources().getIdentifier(idName, "id", app().getPackageName()));
    }

    static String url(String webViewIdName) {
        return shadowOf((WebView) view(webViewIdName)).getLastLoadedUrl();
    }

    /** The activities started since the last look, whole (requestCode -1 for a plain startActivity). */
    static List<ShadowActivity.IntentForResult> started(UnityHost host) {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next = shadowOf(host.activity()).getNextStartedActivityForResult(); next != null;
             next = shadowOf(host.activity()).getNextStartedActivityForResult())
            started.add(next);
        return started;
    }

    /**
     * Every platform log entry (I_LogDes item) so far with this code and sub-code: those the log
     * endpoint received and those waiting in the log queue for LogManager's timer.
     */
    static List<JSONObject> platformLogs(int logId, int detailId) throws Exception {
        QueueFile queue = QueueFile.getInstance();
        for (int n = queue.size(); n > 0; n--) {
            JSONObject entry = queue.poll(); // takes it off
            if (entry != null)
                dequeued.add(entry);
        }
        List<JSONObject> all = new ArrayList<>(dequeued);
        for (String body : PlatformServer.gameLogs()) {
            JSONArray des = new JSONObject(body).getJSONArray("I_LogDes");
            for (int i = 0; i < des.length(); i++)
                all.add(des.getJSONObject(i));
        }
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject entry : all)
            if (entry.optInt("I_LogId") == logId && entry.optInt("I_LogDetailId") == detailId)
                matching.add(entry);
        return matching;
    }
}
