package com.zalvovan.uiview;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.zalvovan.Configuration;
import com.zalvovan.uiview.notice.NoticeDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.UnityHost;

import static com.zalvovan.uiview.ViewHost.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notice view (locations 1001 INTRO and 1002 INGAME of nmplugin.xml): the skip count and the
 * notice count that decide an INTRO notice, the dialog's back and close, and the links it handles.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private static final String INTRO = "com.zalvovan.UIView.show|1001";
    private static final String INGAME = "com.zalvovan.UIView.show|1002";
    private static final String LIST_URL = BASE + "/notice/ideathmcbt/list";

    private static List<String> closed(String call) {
        return Arrays.asList("CALL " + call, "CALLBACK onClosed");
    }

    private static void assertDialogShown(List<String> out) {
        assertTrue(out.toString(), out.contains("CALLBACK onOpened"));
        assertTrue(out.toString(), out.contains("DIALOG com.zalvovan.uiview.notice.NoticeDialog"));
        assertEquals(LIST_URL, ViewHost.url("nm_notice_view_webview"));
    }

    @Test
    public void introNoticeWaitsUntilTheSkipCountPassesTheLimit() {
        UnityHost host = ViewHost.start();
        ViewHost.signIn(host);
        Notice notice = Notice.getInstance();
        notice.setIsCalledNotice(false);
        Context context = ViewHost.app();
        String player = ViewHost.player();

        // Each sign-in raises the player's count; up to skipCount (3) the INTRO notice is skipped.
        NoticeDataManager.setSkipCount(context, player, 0);
        notice.onSignedSession(); // as SessionImpl does at each sign-in
        host.call("!show");
        assertEquals(1, NoticeDataManager.getSkipCount(context, player));
        assertEquals(closed(INTRO), host.call(INTRO));
        NoticeDataManager.setSkipCount(context, player, 3);
        assertEquals(closed(INTRO), host.call(INTRO));

        NoticeDataManager.setSkipCount(context, player, 4);
        assertDialogShown(host.call(INTRO));
        assertEquals(closed("!click|nm_notice_view_close"), host.call("!click|nm_notice_view_close"));
    }

    @Test
    public void noticeCountCodesDecideTheIntroNotice() {
        UnityHost host = ViewHost.start();
        ViewHost.signIn(host);
        Notice notice = Notice.getInstance();
        notice.setIsCalledNotice(false);
        NoticeDataManager.setSkipCount(ViewHost.app(), ViewHost.player(), 10);

        // The count kept from sign-in: rtnCode 0 or -1 with notices opens, none closes, others fail.
        notice.isInit = true;
        notice.rtnCode = -1;
        notice.totalCount = 0;
        assertEquals(closed(INTRO), host.call(INTRO));
        notice.rtnCode = 0;
        assertEquals(closed(INTRO), host.call(INTRO));
        notice.rtnCode = -2;
        assertEquals(Arrays.asList("CALL " + INTRO, "CALLBACK onFailed"), host.call(INTRO));
        notice.rtnCode = 0;
        notice.totalCount = 2;
        assertDialogShown(host.call(INTRO));
        host.call("!click|nm_notice_view_close");

        // Without a kept count the view asks the server: notices for the game, or -2 without a game code.
        notice.isInit = false;
        assertDialogShown(host.call(INTRO));
        host.call("!click|nm_notice_view_close");
        Configuration.setGameCode("");
        try {
            assertEquals(Arrays.asList("CALL " + INTRO, "CALLBACK onFailed"), host.call(INTRO));
        } finally {
            Configuration.setGameCode("ideathmcbt");
        }
    }

    @Test
    public void ingameNoticeGoesBackAndCloses() {
        UnityHost host = ViewHost.start();
        Notice.getInstance().setIsCalledNotice(false);
        assertDialogShown(host.call(INGAME));
        assertTrue(host.call("!show").toString().contains("playerId=" + ViewHost.player())); // the player's cookies
        // While it is open, every further show is refused.
        for (int i = 0; i < 2; i++)
            assertEquals(Arrays.asList("CALL " + INGAME, "CALLBACK onFailed"), host.call(INGAME));

        // A notice page opened from the list: back returns to the list, back again closes.
        String detail = BASE + "/webview/mobileNotice/ideathmcbt/1";
        assertEquals("RETURN false", host.call("com.zalvovan.uiview.NoticeTest.follow|" + detail).get(1));
        WebView webView = ViewHost.view("nm_notice_view_webview");
        shadowOf(webView).pushEntryToHistory(LIST_URL); // the WebView follows it
        shadowOf(webView).pushEntryToHistory(detail);
        assertEquals(Arrays.asList("CALL !click|nm_notice_view_backpressed"), host.call("!click|nm_notice_view_backpressed"));
        assertEquals(LIST_URL, webView.getUrl());
        assertEquals(closed("!back"), host.call("!back"));
        assertFalse(host.call("!show").toString().contains("NoticeDialog"));

        assertDialogShown(host.call(INGAME));
        assertEquals(closed("!click|nm_notice_view_close"), host.call("!click|nm_notice_view_close"));
        assertFalse(host.call("!show").toString().contains("NoticeDialog"));
    }

    /** The user follows a link in the notice dialog: the dialog's WebViewClient decides. */
    public static boolean follow(String url) {
        WebView webView = ViewHost.view("nm_notice_view_webview");
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The anchors of a stand-in notice page, by id. */
    private static Map<String, String> links(int seq) throws IOException {
        String html;
        try (InputStream in = new URL(BASE + "/webview/mobileNotice/ideathmcbt/" + seq).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> links = new HashMap<>();
        Matcher m = Pattern.compile("<a id=\"(\\w+)\" href=\"([^\"]+)\"").matcher(html);
        while (m.find())
            links.put(m.group(1), m.group(2).replace("&amp;", "&"));
        return links;
    }

    /** Follows a link and gives the one activity it started. */
    private static Intent startedBy(UnityHost host, String url) {
        ViewHost.started(host);
        assertEquals("RETURN true", host.call("com.zalvovan.uiview.NoticeTest.follow|" + url).get(1));
        List<ShadowActivity.IntentForResult> started = ViewHost.started(host);
        assertEquals(url, 1, started.size());
        assertEquals(Intent.ACTION_VIEW, started.get(0).intent.getAction());
        return started.get(0).intent;
    }

    @Test
    public void noticeLinksRewardRunMarketBlankAndCoupon() throws Exception {
        UnityHost host = ViewHost.start();
        Notice.getInstance().setIsCalledNotice(false);
        assertDialogShown(host.call(INGAME));
        String follow = "com.zalvovan.uiview.NoticeTest.follow|";

        // Reward: onRewarded, then the action page loads; without an action the link itself loads.
        Map<String, String> event = links(1);
        assertEquals(Arrays.asList("CALL " + follow + event.get("reward"), "CALLBACK onRewarded", "RETURN true"),
                host.call(follow + event.get("reward")));
        assertEquals(BASE + "/webview/reward/ideathmcbt/1", ViewHost.url("nm_notice_view_webview"));
        assertEquals(Arrays.asList("CALL " + follow + event.get("reward_stay"), "CALLBACK onRewarded", "RETURN false"),
                host.call(follow + event.get("reward_stay")));

        // Coupon input: the clipboard text goes to the page's inputApply, quoted for JavaScript.
        host.call("com.zalvovan.ideathmcbt.IdeaTHMCBTActivity.CopyToClipboard|it's");
        assertEquals("RETURN true", host.call(follow + event.get("coupon")).get(1));
        assertEquals("javascript:inputApply('it\\'s')", ViewHost.url("nm_notice_view_webview"));

        // Run and market links open the promoted game's store page (it isn't installed).
        Map<String, String> game = links(2);
        String store = "market://details?id=com.zalvovan.marblepop";
        for (String id : new String[]{"run", "shortcut", "shortcut_package", "market", "market_blank"})
            assertEquals(id, store, startedBy(host, game.get(id)).getDataString());
        // A blank link opens its page outside the dialog, its scheme's lost colon put back there alone.
        assertEquals(BASE + "/webview/event/ideathmcbt/2", startedBy(host, game.get("blank")).getDataString());
        assertEquals("https://a.example/p?from=http", startedBy(host, "http://[blankLink]https//a.example/p?from=http").getDataString());

        // None of these links closed the dialog.
        assertTrue(host.call("!show").toString().contains("NoticeDialog"));
        assertEquals(closed("!click|nm_notice_view_close"), host.call("!click|nm_notice_view_close"));
    }
}
