package com.zalvovan.uiview.v2;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.UIViewManager;
import com.zalvovan.ideathmcbt.IdeaTHMCBTActivity;
import com.zalvovan.uiview.v2.promotion.PromotionDataManager;

import host.PlatformServer;
import host.PromotionPages;
import host.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The promotion view (locations 1-1000) as Unity shows it, against host.PromotionPages: location 1
 * holds the image cross promotion 102 (priority 0, ad key 7001, shown first) and the web event
 * 101; location 2 the web cross promotion 201 (ad key 7002, no "do not show today"); location 3
 * the single image promotion 301; location 4 the web events 401 and 402; location 5 the image
 * promotion 501, whose image is no image, and the web event 502.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    private static final String PAGE = PlatformServer.BASE + "/marblepop/promotion/page/";
    private static final String FILE = PlatformServer.BASE + "/marblepop/promotion/file/";
    private static final String GAME = "com.zalvovan.marblepop";
    private static final String STORE = "market://details?id=" + GAME;
    /** A link touched in the promotion in front (see link and tap below). */
    private static final String LINK = PromotionTest.class.getName() + ".link|";
    private static final String TAP = PromotionTest.class.getName() + ".tap|";
    /** The n-th promotion's WebView hears its page fail (true) or finish (false). */
    private static final String PAGE_EVENT = PromotionTest.class.getName() + ".page|";

    private UnityHost host;
    /** Every intent the app starts, whole (the host prints them with their data cut short). */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void start() {
        host = UnityHost.start(IdeaTHMCBTActivity.class);
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                started.add(intent);
                return null;
            }
        });
    }

    @After
    public void closeView() {
        Promotion.getInstance().close();
    }

    @Test
    public void imageThenWebPromotionCloseMovesOnAndTheLastCloses() {
        List<String> out = host.call("com.zalvovan.UIView.show|1");
        assertTrue(out.toString(), out.contains("CALLBACK onOpened"));
        // The cross promotion (priority 0) comes first: one image per img tag of its cached HTML.
        assertEquals(7, count(host.call("!show"), "  IMAGE "));
        File files = host.activity().getFilesDir();
        assertTrue(new File(files, "promotion_102.html").isFile());
        assertTrue(new File(files, "promotion_102_7.png").isFile());
        // A second show while one is open is refused.
        assertTrue(host.call("com.zalvovan.UIView.show|1").contains("CALLBACK onFailed"));

        out = host.call("!click|nm_promotion_v2_view_close");
        assertFalse(out.contains("CALLBACK onClosed"));
        String screen = host.call("!show").toString();
        assertTrue(screen, screen.contains("WEBVIEW null " + PAGE + "event_101.html cookies: "));
        assertFalse(screen, screen.contains("IMAGE"));
        SessionImpl session = SessionImpl.getInstance();
        String cookies = CookieManager.getInstance().getCookie(PAGE + "event_101.html");
        assertTrue(cookies, cookies.contains("playerId=" + session.getPlayerID()));
        assertTrue(cookies, cookies.contains("NMGameToken=" + session.getGameToken()));

        out = host.call("!click|nm_promotion_v2_view_close");
        assertTrue(out.toString(), out.contains("CALLBACK onClosed"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Closed without the tick: nothing stored, and the view opens again with both.
        assertEquals("", PromotionDataManager.loadTransactions(context(), FILE + "promotion_102.html"));
        assertTrue(host.call("com.zalvovan.UIView.show|1").contains("CALLBACK onOpened"));
        assertEquals(7, count(host.call("!show"), "  IMAGE "));
    }

    @Test
    public void doNotShowTodayClosesAndTheNextShowSkipsTheEntry() {
        String fileUrl = FILE + "promotion_301.html";
        assertEquals("", PromotionDataManager.loadTransactions(context(), fileUrl));
        assertTrue(host.call("com.zalvovan.UIView.show|3").contains("CALLBACK onOpened"));
        // Closed and shown again, it opens from the files cached the first time: no image is fetched.
        host.call("!click|nm_promotion_v2_view_close");
        int images = PromotionPages.imageRequests();
        assertTrue(host.call("com.zalvovan.UIView.show|3").contains("CALLBACK onOpened"));
        assertEquals(images, PromotionPages.imageRequests());

        List<String> out = host.call("!click|nm_promotion_v2_checkbox");
        assertTrue(out.toString(), out.contains("CALLBACK onClosed"));
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        assertEquals(today, PromotionDataManager.loadTransactions(context(), fileUrl));

        out = host.call("com.zalvovan.UIView.show|3");
        assertTrue(out.toString(), out.contains("CALLBACK onFailed"));
        assertFalse(out.toString(), out.toString().contains("DIALOG"));
    }

    @Test
    public void rewardLinkRewardsThenLoadsTheAction() {
        showEvent101();
        List<String> out = host.call(LINK + "http://receiveRewardOk?action=" + PAGE + "reward_101.html");
        assertTrue(out.toString(), out.contains("CALLBACK onRewarded"));
        assertEquals(PAGE + "reward_101.html", pageInFront());
    }

    @Test
    public void webLinkKindsOfAPlainPromotion() {
        showEvent101();
        int attributions = PlatformServer.attributions().size();

        host.call(LINK + "http://[selfLink]" + PAGE + "detail_101.html");
        assertEquals(PAGE + "detail_101.html", pageInFront());
        host.call(LINK + "http://[userIdLink]" + PAGE + "user.html");
        assertEquals(PAGE + "user.html?userId=" + SessionImpl.getInstance().getPlayerID(), pageInFront());
        host.call("com.zalvovan.ideathmcbt.IdeaTHMCBTActivity.CopyToClipboard|it's");
        host.call(LINK + PAGE + "couponInput_101.html");
        assertEquals("javascript:inputApply('it\\'s')", pageInFront());

        // No ad key: links leave the app as they are.
        host.call(LINK + "http://[blankLink]" + PAGE + "detail_101.html");
        host.call(LINK + STORE);
        assertEquals(PAGE + "detail_101.html", dataOf(0));
        assertEquals(STORE, dataOf(1));

        // [run]: the game isn't installed, so its store page (game info's storeUrl); the view closes.
        List<String> out = host.call(LINK + "http://[run]MARBLEPOP");
        assertTrue(out.toString(), out.contains("CALLBACK onClosed"));
        assertEquals(STORE, dataOf(2));
        assertEquals(Intent.ACTION_VIEW, started.get(2).getAction());
        // Not a cross promotion: no click reaches attribution.
        assertEquals(attributions, PlatformServer.attributions().size());
    }

    @Test
    public void crossPromotionLinksCarryTheAdKeyAndRunTheInstalledGame() {
        int attributions = PlatformServer.attributions().size();
        assertTrue(host.call("com.zalvovan.UIView.show|2").contains("CALLBACK onOpened"));
        assertFalse(host.call("!show").toString().contains("Do not show today"));

        host.call(LINK + STORE);
        assertEquals(STORE + "&referrer=adKey%3D7002", dataOf(0));
        host.call(LINK + "http://[blankLink]" + PAGE + "detail_102.html");
        assertEquals(PAGE + "detail_102.html?referrer=adKey%3D7002", dataOf(1));
        List<Map<String, String>> clicks = PlatformServer.attributions();
        assertEquals(attributions + 2, clicks.size());
        String click = clicks.get(attributions).get("body");
        assertTrue(click, click.contains("\"adKey\":7002"));
        assertTrue(click, click.contains("\"gameCode\":\"MARBLEPOP\""));
        assertTrue(click, click.contains("\"channelUserId\":\"" + SessionImpl.getInstance().getPlayerID() + "\""));

        // [run] with the game installed: its launch intent, and the view closes.
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        List<String> out = host.call(LINK + "http://[run]MARBLEPOP");
        assertTrue(out.toString(), out.contains("CALLBACK onClosed"));
        assertEquals(main, started.get(2).getComponent());
    }

    @Test
    public void imageCrossPromotionLinks() {
        int attributions = PlatformServer.attributions().size();
        assertTrue(host.call("com.zalvovan.UIView.show|1").contains("CALLBACK onOpened"));

        // Image 2 is a [selfLink], image 3 a [userIdLink]: the link page opens over the images.
        host.call(TAP + "1");
        WebView linkPage = (WebView) find("nm_promotion_v2_view_link_webview");
        assertEquals(View.VISIBLE, linkPage.getVisibility());
        assertEquals(PAGE + "detail_102.html", shadowOf(linkPage).getLastLoadedUrl());
        host.call(TAP + "2");
        assertEquals(PAGE + "user.html?userId=" + SessionImpl.getInstance().getPlayerID(),
                shadowOf(linkPage).getLastLoadedUrl());
        String click = PlatformServer.attributions().get(attributions).get("body");
        assertTrue(click, click.contains("\"adKey\":7001"));

        // Image 1 is [run]: the store page with the ad key as referrer, then on to promotion 101.
        List<String> out = host.call(TAP + "0");
        assertEquals(STORE + "&referrer=adKey%3D7001", dataOf(0));
        assertFalse(out.contains("CALLBACK onClosed"));
        assertEquals(View.GONE, linkPage.getVisibility());
        assertTrue(host.call("!show").toString().contains("WEBVIEW null " + PAGE + "event_101.html"));
    }

    @Test
    public void pageErrorsShowOnlyForThePageInFront() {
        // The second page fails in the background while the first loads: the first shows, no error.
        assertTrue(host.call("com.zalvovan.UIView.show|4").contains("CALLBACK onOpened"));
        View error = find("nm_promotion_v2_view_error_layout");
        host.call(PAGE_EVENT + "1|true");
        host.call(PAGE_EVENT + "0|false");
        host.call(PAGE_EVENT + "1|false");
        assertEquals(View.VISIBLE, promotionView(0).getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        // Closed, the first one's blank page finishes and it stays hidden; the second shows its error.
        host.call("!click|nm_promotion_v2_view_close");
        host.call(PAGE_EVENT + "0|false");
        assertEquals("about:blank", shadowOf((WebView) promotionView(0)).getLastLoadedUrl());
        assertEquals(View.GONE, promotionView(0).getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void anImageThatCannotBeDecodedMovesOnToTheNextPromotion() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        List<String> out = host.call("com.zalvovan.UIView.show|5");
        assertTrue(out.toString(), out.contains("CALLBACK onOpened"));
        assertFalse(out.toString(), out.contains("CALLBACK onClosed"));
        assertTrue(host.call("!show").toString().contains("WEBVIEW null " + PAGE + "event_502.html"));
    }

    @Test
    public void locationWithoutPromotionsFails() {
        // 1000 is the promotion view's, but the server lists nothing there.
        assertSame(Promotion.getInstance(), UIViewManager.getInstance().getUIView(1000));
        List<String> out = host.call("com.zalvovan.UIView.show|1000");
        assertTrue(out.toString(), out.contains("CALLBACK onFailed"));
        assertFalse(out.toString(), out.toString().contains("DIALOG"));
        // The failure ends the request: the next show goes through.
        assertTrue(host.call("com.zalvovan.UIView.show|2").contains("CALLBACK onOpened"));
    }

    @Test
    public void rules() {
        assertEquals("", PromotionDataManager.loadTransactions(context(), PAGE + "never_saved.html"));
        assertEquals("market://details?id=a&referrer=adKey%3D7", ReferralReceiver.makeReferralUrl("market://details?id=a", 7));
        assertEquals("http://a.com/p?referrer=adKey%3D7", ReferralReceiver.makeReferralUrl("http://a.com/p", 7));
    }

    /** Location 1 with its image promotion closed: the web event page 101 in front. */
    private void showEvent101() {
        assertTrue(host.call("com.zalvovan.UIView.show|1").contains("CALLBACK onOpened"));
        host.call("!click|nm_promotion_v2_view_close");
    }

    /** Called through host.call: the link as the WebView in front hands it to the dialog's client. */
    public static void link(String url) {
        for (WebView web : views(WebView.class))
            if (web.getVisibility() == View.VISIBLE) {
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
                return;
            }
        throw new AssertionError("no web page in front");
    }

    /** Called through host.call: see PAGE_EVENT. */
    public static void page(int n, boolean failed) {
        WebView web = (WebView) promotionView(n);
        String url = shadowOf(web).getLastLoadedUrl();
        if (failed)
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", url);
        else
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static View promotionView(int n) {
        return ReflectionHelpers.<List<View>>getField(dialog(), "viewList").get(n);
    }

    /** Called through host.call: the n-th image of the image promotion touched. */
    public static void tap(int n) {
        views(ImageView.class).get(n).performClick();
    }

    private String pageInFront() {
        for (WebView web : views(WebView.class))
            if (web.getVisibility() == View.VISIBLE)
                return shadowOf(web).getLastLoadedUrl();
        return null;
    }

    private String dataOf(int index) {
        assertTrue("started: " + started, started.size() > index);
        return started.get(index).getDataString();
    }

    private static View find(String idName) {
        Context c = RuntimeEnvironment.getApplication();
        return dialog().findViewById(c.getResources().getIdentifier(idName, "id", c.getPackageName()));
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, found);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static int count(List<String> lines, String prefix) {
        int n = 0;
        for (String line : lines)
            if (line.startsWith(prefix))
                n++;
        return n;
    }
}
