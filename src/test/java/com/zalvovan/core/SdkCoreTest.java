/*
 * Runs the SDK under IdeaTHMCBTActivity in Robolectric through UnityHost. host.call takes
 * lifecycle steps such as "!pause", "!stop" or "!intent|uri", or a class prefix and method name
 * followed by "|" and an argument. startWithSession initializes SessionImpl only while it is still
 * NONE. sentLogs rebuilds every log entry from the request bodies PlatformServer kept, and
 * runLogTimer runs LogManager's private timer task by reflection so queued logs go out without
 * waiting. Because QueueFile and Configuration are shared, log tests empty the queue first and
 * settings tests restore the start-up values in finally blocks.
 */
package com.zalvovan.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Configuration;
import com.zalvovan.Configuration.Language;
import com.zalvovan.ideathmcbt.IdeaTHMCBTActivity;
import com.zalvovan.log.LogManager;
import com.zalvovan.log.QueueFile;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.PlatformServer;
import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK under the game's activity: its settings, the lifecycle calls ActivityManager fans out,
 * and the game logs that reach the platform server stand-in's log endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    /**
     * Prefix of the class whose exit-log methods the tests call through host.call; the method
     * name, "|" and an exit key follow it.
     */
    private static final String EXIT_LOG = "com.zalvovan.uiview.exit.ExitLog.";

    /** The game started and its session initialized against the platform server stand-in. */
    static UnityHost startWithSession() {
        // Later tests reuse the session of whichever test initialized it first. After initialize,
        // "!show" is called before the status is checked.
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        if (SessionImpl.getInstance().getStatus() == SessionStatus.NONE) {
            SessionImpl.getInstance().initialize();
            host.call("!show");
        }
        assertEquals(SessionStatus.INITIALIZED, SessionImpl.getInstance().getStatus());
        return host;
    }

    /** Every log entry the log endpoint got, each with the request's root fields under "root". */
    private static List<JSONObject> sentLogs() throws Exception {
        // Each body is a JSON object whose I_LogDes array holds the entries. The whole body is
        // attached to every entry under root, so tests can check fields at both levels. The bodies
        // are re-read on each call, so counts taken before and after an action can be compared.
        List<JSONObject> entries = new ArrayList<>();
        for (String body : PlatformServer.gameLogs()) {
            JSONObject root = new JSONObject(body);
            JSONArray des = root.getJSONArray("I_LogDes");
            for (int i = 0; i < des.length(); i++)
                entries.add(des.getJSONObject(i).put("root", root));
        }
        return entries;
    }

    private static JSONObject sentLog(String key, Object value) throws Exception {
        // Returns the first entry whose field, read as a string, equals the string form of value,
        // or null. For example, 7001 matches an ExitKey sent either as a number or as text.
        return sentLogs().stream().filter(e -> String.valueOf(value).equals(e.optString(key))).findFirst().orElse(null);
    }

    private static long count(int logId, int detailId) throws Exception {
        // optInt gives 0 for a missing field, so entries lacking these ids never match the nonzero
        // ids the tests use.
        return sentLogs().stream().filter(e -> e.optInt("I_LogId") == logId && e.optInt("I_LogDetailId") == detailId).count();
    }

    /** One tick of LogManager's timer (its period is a minute), then the send. */
    static void runLogTimer(UnityHost host) throws Exception {
        // task is a private field of the LogManager singleton. Running it directly does one tick
        // synchronously on the test thread, and "!show" is then called before any log is read.
        Field task = LogManager.class.getDeclaredField("task");
        task.setAccessible(true);
        ((Runnable) task.get(LogManager.getInstance())).run();
        host.call("!show");
    }

    static void clearLogQueue() {
        // Polls until empty, so a test can assert exact queue sizes such as 1 and 0.
        while (QueueFile.getInstance().size() > 0)
            QueueFile.getInstance().poll();
    }

    @Test
    public void configurationIsLoadedFromTheXmlAndSet() {
        // Starting the host loads the configuration. The first assertions are the start-up values,
        // including SDK 4.0.3 with major version 4.0.
        UnityHost.start(IdeaTHMCBTActivity.class);
        assertEquals("ideathmcbt", Configuration.getGameCode());
        assertEquals("alpha", Configuration.getZone());
        assertEquals("google", Configuration.getMarket());
        assertTrue(Configuration.getUseLog());
        assertFalse(Configuration.getUsePush());
        assertEquals(10, Configuration.getHttpTimeOutSec());
        assertFalse(Configuration.getUseFixedPlayerID());
        assertEquals(PlatformServer.BASE + "/gmc2", Configuration.getGMC2Url());
        assertEquals(Language.NONE, Configuration.getLanguage());
        assertEquals("", Configuration.getCustomLanguage());
        assertEquals("", Configuration.getLocalizedLevel());
        assertEquals("4.0.3", Configuration.getSDKVersion());
        assertEquals("4.0", Configuration.getMajorVersion());

        // Every setter is checked. The finally block restores the start-up values because
        // Configuration is static and later tests rely on them, such as the game code in log
        // entries.
        try {
            Configuration.setGameCode("other");
            Configuration.setZone("real");
            Configuration.setMarket("onestore");
            Configuration.setUseLog(false);
            Configuration.setUsePush(true);
            Configuration.setUseFixedPlayerID(true);
            Configuration.setGMC2Url("http://example.invalid/gmc2");
            Configuration.setLocalizedLevel("Lv.3");
            Configuration.setHttpTimeOutSec(25);
            // A timeout of 0 is ignored, so the 25 set just before stays.
            Configuration.setHttpTimeOutSec(0);
            assertEquals("other", Configuration.getGameCode());
            assertEquals("real", Configuration.getZone());
            assertEquals("onestore", Configuration.getMarket());
            assertFalse(Configuration.getUseLog());
            assertTrue(Configuration.getUsePush());
            assertTrue(Configuration.getUseFixedPlayerID());
            assertEquals("http://example.invalid/gmc2", Configuration.getGMC2Url());
            assertEquals("Lv.3", Configuration.getLocalizedLevel());
            assertEquals("0 is refused", 25, Configuration.getHttpTimeOutSec());

            // Setting a Language fills the custom language with its code (KOREAN gives ko-kr).
            // Setting a custom language resets the Language to NONE, and a null Language clears
            // the custom language to "".
            Configuration.setLanguage(Language.KOREAN);
            assertEquals(Language.KOREAN, Configuration.getLanguage());
            assertEquals("ko-kr", Configuration.getCustomLanguage());
            Configuration.setCustomLanguage("pt-br");
            assertEquals(Language.NONE, Configuration.getLanguage());
            assertEquals("pt-br", Configuration.getCustomLanguage());
            Configuration.setLanguage(null);
            assertEquals("", Configuration.getCustomLanguage());
        } finally {
            Configuration.setGameCode("ideathmcbt");
            Configuration.setZone("alpha");
            Configuration.setMarket("google");
            Configuration.setGMC2Url(PlatformServer.BASE + "/gmc2");
            Configuration.setUseLog(true);
            Configuration.setUsePush(false);
            Configuration.setUseFixedPlayerID(false);
            Configuration.setHttpTimeOutSec(10);
            Configuration.setLanguage(Language.NONE);
        }
    }

    @Test
    public void resumeAppliesTheLanguagesLocale() {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        Configuration.setLanguage(Language.KOREAN);
        try {
            // After a pause and a resume, the first locale of the application's resources follows
            // the configured language: KOREAN gives ko_KR.
            host.call("!pause");
            host.call("!resume");
            assertEquals(new Locale("ko", "KR"),
                    RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
        } finally {
            Configuration.setLanguage(Language.NONE);
        }
    }

    @Test
    public void backgroundAndForegroundAreLogged() throws Exception {
        UnityHost host = startWithSession();
        // Entries 100/2 and 100/1 are counted first because earlier tests in the run may already
        // have logged some.
        long background = count(100, 2), foreground = count(100, 1);
        // "!stop" followed by "!resume" adds one 100/2 and then one 100/1 entry. A later pause and
        // resume with no stop adds nothing.
        host.call("!stop");
        assertEquals(background + 1, count(100, 2));
        host.call("!resume");
        assertEquals(foreground + 1, count(100, 1));
        host.call("!pause");
        host.call("!resume");
        assertEquals("a resume within the app logs nothing", foreground + 1, count(100, 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pauseRefreshesTheGameToken() throws Exception {
        UnityHost host = startWithSession();
        SessionImpl session = SessionImpl.getInstance();
        // The stand-in keeps each player's latest token; it has no accessor, so it is read here.
        Field players = PlatformServer.class.getDeclaredField("playersById");
        players.setAccessible(true);
        // playersById is static, so get(null) reads it; the entry for the session's player holds
        // that player's gameToken.
        Object player = ((Map<String, Object>) players.get(null)).get(session.getPlayerID());
        Field token = player.getClass().getDeclaredField("gameToken");
        token.setAccessible(true);
        String before = (String) token.get(player);
        // The token the server holds for this player must differ after the pause.
        host.call("!pause");
        assertNotEquals(before, token.get(player));
    }

    @Test
    public void lifecycleCallsReachEveryCallbackInOrder() {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        List<String> heard = new ArrayList<>();
        // A and B are registered in that order. The expected list requires each event to reach A
        // and then B before the next event starts.
        ActivityManager.getInstance().addApplicationCallback(new Recorder("A", heard));
        ActivityManager.getInstance().addApplicationCallback(new Recorder("B", heard));
        Activity activity = host.activity();

        host.call("!pause");
        host.call("!resume");
        // A copy of the current configuration is passed so its orientation is known for the
        // expected strings.
        android.content.res.Configuration config = new android.content.res.Configuration(activity.getResources().getConfiguration());
        activity.onConfigurationChanged(config);
        // -1 is PackageManager.PERMISSION_DENIED. RESULT_CANCELED is 0, and the recorder prints
        // the action "done" of the result Intent.
        activity.onRequestPermissionsResult(30, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        shadowOf(activity).callOnActivityResult(5555, Activity.RESULT_CANCELED, new Intent("done"));
        assertEquals(Arrays.asList("A pause", "B pause", "A resume", "B resume",
                "A config " + config.orientation, "B config " + config.orientation,
                "A permission 30 [android.permission.RECORD_AUDIO] [-1]", "B permission 30 [android.permission.RECORD_AUDIO] [-1]",
                "A result 5555 0 done", "B result 5555 0 done"), heard);
    }

    @Test
    public void newIntentReachesTheDeepLinkOfItsHost() {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        List<Uri> a = new ArrayList<>(), b = new ArrayList<>();
        // Handlers are keyed by URI host. event.b reaches only the b handler, an unknown host
        // reaches neither, and the app.event.manager host must not throw.
        DeepLinkDispatcher.getInstance().addDeepLink("event.a", intent -> a.add(intent.getData()));
        DeepLinkDispatcher.getInstance().addDeepLink("event.b", intent -> b.add(intent.getData()));
        host.call("!intent|zalvovan://event.b/open?id=7");
        host.call("!intent|zalvovan://nobody.here/x");
        // host.call returns the lines it produced; none starting with THROWN shows that the intent
        // ran without an exception.
        assertTrue(host.call("!intent|zalvovan://app.event.manager/reward?id=1").stream().noneMatch(l -> l.startsWith("THROWN")));
        assertTrue(a.isEmpty());
        assertEquals(Arrays.asList(Uri.parse("zalvovan://event.b/open?id=7")), b);
    }

    @Test
    public void exitAndLatencyLogsReachTheLogEndpointWithTheCommonFields() throws Exception {
        UnityHost host = startWithSession();
        SessionImpl session = SessionImpl.getInstance();
        clearLogQueue();
        // showExitView and clickExitView send at once as log 102 with details 17 and 18. exitGame
        // only saves its entry, which leaves one item in the queue.
        host.call(EXIT_LOG + "showExitView|7001");
        host.call(EXIT_LOG + "clickExitView|7002");
        host.call(EXIT_LOG + "exitGame|7003");
        JSONObject show = sentLog("ExitKey", 7001), click = sentLog("ExitKey", 7002);
        assertEquals(102, show.getInt("I_LogId"));
        assertEquals(17, show.getInt("I_LogDetailId"));
        assertEquals("ideathmcbt", show.getString("GameCode"));
        assertEquals(18, click.getInt("I_LogDetailId"));
        assertNull("exitGame only saves", sentLog("ExitKey", 7003));
        assertEquals(1, QueueFile.getInstance().size());

        // The timer tick sends the saved exit entry, also with detail 18, and empties the queue.
        runLogTimer(host);
        JSONObject exit = sentLog("ExitKey", 7003);
        assertEquals(18, exit.getInt("I_LogDetailId"));
        assertEquals(0, QueueFile.getInstance().size());
        // An entry sent at once and one sent from the queue carry the same common fields. These
        // are the session's player and tracking ids, the loopback IP, SDK 4.0.3, OS 1, channel
        // 100, game version 1.0, a 32-digit upper-case hex key and a timestamp with milliseconds.
        // The root carries its own I_GameCode and player id.
        for (JSONObject entry : new JSONObject[]{show, exit}) {
            assertEquals(session.getPlayerID(), entry.getString("I_PID"));
            assertEquals(session.getTrackingID(), entry.getString("I_TID"));
            assertEquals("127.0.0.1", entry.getString("I_ConnectIP"));
            assertEquals("4.0.3", entry.getString("I_SDKVersion"));
            assertEquals("1", entry.getString("I_OS"));
            assertEquals("100", entry.getString("I_ChannelType"));
            assertEquals("1.0", entry.getString("I_GameVersion"));
            assertTrue(entry.getString("I_LogKey").matches("[0-9A-F]{32}"));
            assertTrue(entry.getString("I_Now").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));
            assertEquals("netmarbles", entry.getJSONObject("root").getString("I_GameCode"));
            assertEquals(session.getPlayerID(), entry.getJSONObject("root").getString("I_PID"));
        }

        // Any answer from the latency URL's host is measured and logged (ZalvovanLog.sendLatency).
        int latencies = PlatformServer.latencies().size();
        // After "!show" the server must hold one more latency record, and an entry 103/3 is logged
        // with loopback server and client IPs and a latency of zero or more.
        List<String> answers = new ArrayList<>();
        new HttpAsyncTask(PlatformServer.LATENCY_URL, HttpAsyncTask.GET).execute((r, s) -> answers.add(s));
        host.call("!show");
        assertEquals(latencies + 1, PlatformServer.latencies().size());
        assertTrue("the latency answer is used up, not handed on", answers.isEmpty());
        JSONObject latency = sentLog("I_LogId", 103);
        assertEquals(3, latency.getInt("I_LogDetailId"));
        assertEquals("127.0.0.1", latency.getString("serverIp"));
        assertEquals("127.0.0.1", latency.getString("clientIp"));
        assertTrue(latency.getLong("latency") >= 0);
    }

    @Test
    public void aLogThatFailsIsQueuedWithRetryFieldsAndSentByTheTimer() throws Exception {
        UnityHost host = startWithSession();
        clearLogQueue();
        // With PlatformServer stopped the click log cannot be sent, so it goes to the queue. The
        // server is restarted in finally so that later tests still reach it.
        PlatformServer.stop();
        try {
            host.call(EXIT_LOG + "clickExitView|7101");
        } finally {
            PlatformServer.start();
        }
        assertNull(sentLog("ExitKey", 7101));
        assertEquals(1, QueueFile.getInstance().size());

        // The timer tick resends the entry with I_RetryCount 1 and I_RetryReason
        // unavailableNetwork, and the queue empties.
        runLogTimer(host);
        JSONObject sent = sentLog("ExitKey", 7101);
        assertEquals(1, sent.getInt("I_RetryCount"));
        assertEquals("unavailableNetwork", sent.getString("I_RetryReason"));
        assertEquals(0, QueueFile.getInstance().size());
    }

    /**
     * Writes each ApplicationCallback event into the shared list as its name, the event and the
     * arguments, so the order across several recorders shows in one list.
     */
    private static class Recorder implements ApplicationCallback {
        private final String name;
        private final List<String> heard;

        Recorder(String name, List<String> heard) {
            this.name = name;
            this.heard = heard;
        }

        @Override public void onResume() { heard.add(name + " resume"); }
        @Override public void onPause() { heard.add(name + " pause"); }
        @Override public void onStop() { heard.add(name + " stop"); }
        @Override public void onDestroy() { heard.add(name + " destroy"); }
        @Override public void onConfigurationChanged(android.content.res.Configuration c) { heard.add(name + " config " + c.orientation); }
        @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
            heard.add(name + " permission " + code + " " + Arrays.toString(permissions) + " " + Arrays.toString(results));
        }
        @Override public void onActivityResult(int code, int result, Intent data) {
            heard.add(name + " result " + code + " " + result + " " + data.getAction());
        }
    }
}
