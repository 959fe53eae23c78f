package com.zalvovan.uiview;

import android.content.Intent;
import android.os.Process;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;

import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The exit view (location 1003): the promoted game fetched at sign-in, the exit button with and
 * without the caller's listener, and the ExitLog records.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    private static final String EXIT = "com.zalvovan.UIView.show|1003";
    private static final String DIALOG = "DIALOG com.zalvovan.uiview.exit.ExitDialog";

    /** The exit log entries (code 102) with this sub-code so far. */
    private static int exitLogs(int detailId, int exitKey) throws Exception {
        int n = 0;
        for (JSONObject entry : ViewHost.platformLogs(102, detailId))
            if (entry.getInt("ExitKey") == exitKey && "ideathmcbt".equals(entry.getString("GameCode")))
                n++;
        return n;
    }

    @Test
    public void exitViewShowsThePromotedGameOnceSignedIn() throws Exception {
        UnityHost host = ViewHost.start();
        // Before any sign-in there is no exit view info: the question and the buttons only.
        assertEquals(Arrays.asList("CALL " + EXIT, DIALOG), host.call(EXIT));
        assertFalse(host.call("!show").contains("  IMAGE nm_exit_view_image"));
        int exits = exitLogs(18, 0);
        assertEquals(Arrays.asList("CALL !click|nm_exit_view_exit", "CALLBACK onClosed"), host.call("!click|nm_exit_view_exit"));
        assertEquals(exits + 1, exitLogs(18, 0));

        // Signed in, the view fetched its game and cached its image.
        ViewHost.signIn(host);
        assertTrue(host.call(EXIT).contains(DIALOG));
        assertTrue(host.call("!show").contains("  IMAGE nm_exit_view_image"));
        List<JSONObject> shown = ViewHost.platformLogs(102, 17);
        assertEquals(1, shown.size());
        int exitKey = shown.get(0).getInt("ExitKey");
        assertTrue(String.valueOf(exitKey), exitKey == 501 || exitKey == 502);
        String game = exitKey == 501 ? "marblepop" : "stoneage";

        // A click on the game opens its store page with the promotion's ad key, and closes the view.
        int clicks = exitLogs(18, exitKey);
        ViewHost.started(host);
        assertFalse(host.call("!click|nm_exit_view_image").toString().contains("CALLBACK"));
        List<ShadowActivity.IntentForResult> started = ViewHost.started(host);
        assertEquals(1, started.size());
        assertEquals("market://details?id=com.zalvovan." + game + "&referrer=adKey%3D" + (exitKey == 501 ? 3101 : 3102),
                started.get(0).intent.getDataString());
        assertFalse(host.call("!show").toString().contains("ExitDialog"));
        assertEquals(clicks + 1, exitLogs(18, exitKey));

        // Cancel closes without telling the caller.
        assertTrue(host.call(EXIT).contains(DIALOG));
        assertEquals(Arrays.asList("CALL !click|nm_exit_view_cancel"), host.call("!click|nm_exit_view_cancel"));
        assertFalse(host.call("!show").toString().contains("ExitDialog"));
    }

    @Test
    public void exitWithoutListenerEndsTheApp() {
        UnityHost host = ViewHost.start();
        // Unity's UIView.show always passes a listener, so the game's own Java side calls the view.
        Exit.getInstance().show(Exit.EXIT, null);
        assertTrue(host.call("!show").toString().contains("ExitDialog"));
        ViewHost.started(host);
        ShadowProcess.clearKilledProcesses();
        host.call("!click|nm_exit_view_exit");
        List<ShadowActivity.IntentForResult> started = ViewHost.started(host);
        assertEquals(1, started.size());
        assertEquals(Intent.ACTION_MAIN, started.get(0).intent.getAction());
        assertTrue(started.get(0).intent.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Without the process kill it only finishes the activity.
        Exit.isExitViewProcessKill = false;
        try {
            Exit.getInstance().show(Exit.EXIT, null);
            host.call("!click|nm_exit_view_exit");
            assertTrue(host.activity().isFinishing());
        } finally {
            Exit.isExitViewProcessKill = true;
        }
    }
}
