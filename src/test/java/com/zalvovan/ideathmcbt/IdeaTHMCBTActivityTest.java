/*
 * Starts IdeaTHMCBTActivity through UnityHost as Unity would, then drives it with pause, resume,
 * back and static methods called by name as A plus the method, with "|"-separated arguments. The
 * calls return output lines tagged RETURN, TOAST, SEND, DIALOG, START, CALLBACK or THROWN. Checks
 * cover the first-run flag, microphone-permission toasts, immersive-mode flags, the UIView
 * locations registered at start, the log task, UUIDs, clipboard, connectivity, the Nmss HMAC, and
 * Play Games achievements and leaderboards. Robolectric shadows control permissions, installed
 * packages, the active network and started activities. installPlayServices must run before the
 * calls that need Google Play services to succeed.
 */
package com.zalvovan.ideathmcbt;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.zalvovan.core.UIViewManager;
import com.zalvovan.log.LogManager;
import com.zalvovan.uiview.CustomerSupport;
import com.zalvovan.uiview.Exit;
import com.zalvovan.uiview.Notice;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.v2.Promotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's activity as Unity starts it, and the static calls Unity makes on it.
 */
@RunWith(RobolectricTestRunner.class)
public class IdeaTHMCBTActivityTest {
    /**
     * Prefix of the activity's static methods as Unity names them; host.call takes "name|arg|arg".
     */
    private static final String A = "com.zalvovan.ideathmcbt.IdeaTHMCBTActivity.";
    /**
     * The three flags immersive mode sets. Tests mask the visibility with them, so other flags
     * such as LAYOUT_FULLSCREEN do not affect the comparison.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registering the Play services package in the shadow package manager turns the availability
     * check from RETURN 1 into RETURN 0.
     */
    private static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void startSetsFirstRunAsksForTheMicrophoneAndStartsTheSdk() throws Exception {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        // The first start shows this toast and records a first run that GetFirstRun reports as
        // true.
        assertEquals("啟動錄音就可以進行更精彩的遊戲。", ShadowToast.getTextOfLatestToast());
        assertTrue(host.call(A + "GetFirstRun").contains("RETURN true"));
        // The start's own resume counts as the first, so this first explicit pause adds no toast.
        assertTrue(host.call("!pause").stream().noneMatch(l -> l.startsWith("TOAST")));
        // The resume with RECORD_AUDIO still denied shows the settings hint, and the next resume
        // shows none.
        assertTrue(host.call("!resume").contains("TOAST 要允許應用程式權限請至「設定>應用>權限」將錄音權限開啟。"));
        host.call("!pause");
        assertTrue(host.call("!resume").stream().noneMatch(l -> l.startsWith("TOAST")));
        // After start all three immersive flags are set on the decor view.
        assertEquals(HIDDEN, host.activity().getWindow().getDecorView().getSystemUiVisibility() & HIDDEN);

        // The core view, then nmplugin.xml's views by their locations.
        UIViewManager views = UIViewManager.getInstance();
        // Location 1 and 1000 both fall in the core Promotion range. The plug-in views fill 1001
        // to 1009, and 1010 is left free.
        assertTrue(views.getUIView(1) instanceof Promotion && views.getUIView(1000) instanceof Promotion);
        assertTrue(views.getUIView(1001) instanceof Notice && views.getUIView(1002) instanceof Notice);
        assertTrue(views.getUIView(1003) instanceof Exit);
        assertTrue(views.getUIView(1004) instanceof CustomerSupport && views.getUIView(1008) instanceof CustomerSupport);
        assertTrue(views.getUIView(1009) instanceof TermsOfService);
        assertNull(views.getUIView(1010));
        // The private task field is read by reflection, and a non-null value shows that starting
        // the SDK created the log task.
        Field task = LogManager.class.getDeclaredField("task");
        task.setAccessible(true);
        assertNotNull(task.get(LogManager.getInstance()));

        // A later start of the game is not its first run.
        UnityHost again = UnityHost.start(IdeaTHMCBTActivity.class);
        assertTrue(again.call(A + "GetFirstRun").contains("RETURN false"));
    }

    @Test
    public void secondResumeSaysAudioIsAllowedOnceGranted() {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        assertTrue(host.call(A + "isMicPermission").contains("RETURN false"));
        // The permission is granted through the shadow application only after the first check
        // returns false.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.call("!pause");
        // Once granted, the next resume shows a different toast in place of the settings hint.
        assertTrue(host.call("!resume").contains("TOAST 可以使用語音對話。"));
        assertTrue(host.call(A + "isMicPermission").contains("RETURN true"));
    }

    @Test
    public void immersiveModeIsTurnedOffAndOnByUnity() {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        View decor = host.activity().getWindow().getDecorView();
        // Deactivate clears the three hidden flags but keeps LAYOUT_FULLSCREEN set.
        host.call(A + "DeactivateImmersiveMode");
        assertEquals(0, decor.getSystemUiVisibility() & HIDDEN);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        host.call("!pause");
        host.call("!resume");
        // A pause and resume must not hide the bars again. Only ActivateImmersiveMode restores the
        // flags.
        assertEquals("a resume keeps the bars shown after Deactivate", 0, decor.getSystemUiVisibility() & HIDDEN);
        host.call(A + "ActivateImmersiveMode");
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
    }

    @Test
    public void uuidClipboardAndNetwork() {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        // Index 0 of the output is the CALL echo, as the CustomerSupport test's exact lists show,
        // so index 1 holds the RETURN line.
        String first = host.call(A + "GetUUID").get(1);
        String second = host.call(A + "GetUUID").get(1);
        assertTrue(first, first.matches("RETURN [0-9a-f]{32}"));
        // Two calls give different values: GetUUID yields a new 32-character lowercase hex id each
        // time.
        assertNotEquals(first, second);

        host.call(A + "CopyToClipboard|invite code 42");
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(host.call(A + "isNetworkConnected").contains("RETURN true"));
        // With no active network info, isNetworkConnected returns false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(host.call(A + "isNetworkConnected").contains("RETURN false"));
    }

    @Test
    public void nmssCertifiesWithTheFirstUserKeyOnly() throws Exception {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        // Nmsscv answers by sending to PlatformManager's Nmsssd, not by a RETURN line.
        assertTrue("null before NmssInit is sent as \"\"", host.call(A + "Nmsscv|score=10").contains("SEND PlatformManager Nmsssd "));
        host.call(A + "NmssInit|user-1");
        // The second NmssInit is ignored. The digest below is keyed with user-1, in the lowercase
        // hex that hmac computes.
        host.call(A + "NmssInit|user-2");
        assertTrue(host.call(A + "Nmsscv|score=10").contains("SEND PlatformManager Nmsssd " + hmac("user-1", "score=10")));
        // Nmssf must complete without a THROWN line.
        assertTrue(host.call(A + "Nmssf").stream().noneMatch(l -> l.startsWith("THROWN")));
    }

    @Test
    public void playServicesMissingShowsTheErrorDialog() {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        // Without the package the check returns 1 and shows an AlertDialog, which !back then
        // dismisses.
        List<String> out = host.call(A + "IsGooglePlayServicesAvailable");
        assertTrue(out.toString(), out.contains("RETURN 1") && out.contains("DIALOG android.app.AlertDialog"));
        host.call("!back");
        // Without Play services, UnlockAchievement records nothing and ShowLeaderboard starts no
        // activity.
        host.call(A + "UnlockAchievement|before-install");
        assertTrue(host.call(A + "ShowLeaderboard").stream().noneMatch(l -> l.startsWith("START")));
        assertFalse(Games.Achievements.unlocked().contains("before-install"));

        installPlayServices();
        out = host.call(A + "IsGooglePlayServicesAvailable");
        assertTrue(out.toString(), out.contains("RETURN 0") && out.stream().noneMatch(l -> l.startsWith("DIALOG")));
    }

    @Test
    public void achievementsAndLeaderboardsReachPlayGames() {
        installPlayServices();
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        host.call(A + "UnlockAchievement|first-win");
        host.call(A + "IncrementAchievement|ten-games|3");
        // Increments add up, 3 + 4 = 7 steps. After scores 1200 and then 900, the leaderboard
        // holds 1200.
        host.call(A + "IncrementAchievement|ten-games|4");
        host.call(A + "ReportLeaderboardScore|weekly|1200");
        host.call(A + "ReportLeaderboardScore|weekly|900");
        assertTrue(Games.Achievements.unlocked().contains("first-win"));
        assertEquals(7, Games.Achievements.steps("ten-games"));
        assertEquals(Long.valueOf(1200), Games.Leaderboards.score("weekly"));

        String shown = String.join("\n", host.call(A + "ShowAchievementView"));
        // Each view is started for a result, with request code 5555 for achievements and 6666 for
        // leaderboards.
        assertTrue(shown, shown.contains("START Intent { act=com.google.android.gms.games.VIEW_ACHIEVEMENTS pkg=com.google.android.gms"));
        assertEquals(5555, shadowOf(host.activity()).getNextStartedActivityForResult().requestCode);
        shown = String.join("\n", host.call(A + "ShowLeaderboard"));
        assertTrue(shown, shown.contains("START Intent { act=com.google.android.gms.games.VIEW_LEADERBOARDS pkg=com.google.android.gms"));
        assertEquals(6666, shadowOf(host.activity()).getNextStartedActivityForResult().requestCode);
    }

    /**
     * HMAC-SHA256 of value under key, each byte as two lowercase hex digits, to compare with what
     * Nmsscv sends.
     */
    private static String hmac(String key, String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
