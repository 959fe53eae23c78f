/*
 * Checks the SDK's rules from a started activity: settings read from XML by a reflective call to
 * the private loadXml, language-to-locale mapping, UIView plug-in location ranges, SessionStatus
 * ordering, the game-log QueueFile's file order, batching and retry fields, and HttpAsyncTask's
 * cookies, log timeout and uploads. Most tests first start the activity with UnityHost.start or
 * SdkCoreTest.startWithSession. They then call host.call("!show"), or pause and resume, before
 * reading what the callbacks collected into local lists. Tests that stop PlatformServer start it
 * again in a finally block, so later tests find it running.
 */
package com.zalvovan.core;

import android.util.Xml;

import com.zalvovan.Configuration;
import com.zalvovan.Configuration.Language;
import com.zalvovan.Result;
import com.zalvovan.ideathmcbt.IdeaTHMCBTActivity;
import com.zalvovan.log.QueueFile;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.Exit;
import com.zalvovan.uiview.v2.Promotion;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.PlatformServer;
import host.UnityHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the SDK's jobs rest on: its settings file, languages, plug-in locations, session
 * steps, the game-log queue with its retries, and the headers, cookies, uploads and log timeout
 * of its HTTP requests.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /** Calls a private loadXml(XmlPullParser) of the SDK: the files it reads are fixed resources. */
    private static void loadXml(Object target, String xml) throws Exception {
        // getDeclaredMethod finds only a loadXml declared on the target's own class, not an
        // inherited one, so the target passed in must be the declaring class.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        Method load = target.getClass().getDeclaredMethod("loadXml", XmlPullParser.class);
        load.setAccessible(true);
        // An exception thrown inside loadXml reaches the caller wrapped in an
        // InvocationTargetException.
        load.invoke(target, parser);
    }

    @Test
    public void configurationXmlTagsAndTimeout() throws Exception {
        UnityHost.start(IdeaTHMCBTActivity.class);
        Constructor<ConfigurationImpl> create = ConfigurationImpl.class.getDeclaredConstructor();
        create.setAccessible(true);
        // newInstance builds a fresh object through the constructor made accessible above, so
        // nothing set here touches another configuration instance.
        ConfigurationImpl config = create.newInstance();
        // Tag case differs from the getters (GAMECODE, Market), and the unknown <other> tag must
        // be passed over without error.
        loadXml(config, "<configuration><GAMECODE>g1</GAMECODE><Market>m1</Market><useLog>yes</useLog>"
                + "<usePush>TRUE</usePush><httpTimeOutSec>25</httpTimeOutSec><other>x</other></configuration>");
        assertEquals("tags match in any case", "g1", config.getGameCode());
        assertEquals("m1", config.getMarket());
        // useLog "yes" reads false while usePush "TRUE" reads true, so text other than a
        // case-insensitive "true" gives false.
        assertFalse(config.getUseLog());
        assertTrue(config.getUsePush());
        assertEquals(25, config.getHttpTimeOutSec());
        assertEquals("not set: default", "", config.getZone());
        // Each refused value (negative, zero, fractional, non-numeric) is loaded into the same
        // object, and the timeout must keep the 25 set before rather than change or reset.
        for (String refused : new String[]{"-5", "0", "1.5", "ten"}) {
            loadXml(config, "<c><httpTimeOutSec>" + refused + "</httpTimeOutSec></c>");
            assertEquals(refused, 25, config.getHttpTimeOutSec());
        }
    }

    @Test
    public void languagesMapToTheirLocales() {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        // Every Language round-trips through getLanguage(getValue()), so no two languages share a
        // value string.
        for (Language language : Language.values())
            assertSame(language, Language.getLanguage(language.getValue()));
        assertSame(Language.NONE, Language.getLanguage("KO-KR"));
        assertSame(Language.NONE, Language.getLanguage(null));
        assertNull(Language.NONE.getLocale());
        assertEquals(new Locale("zh", "TW"), Language.TRADITIONAL_CHINESE.getLocale());

        // A custom language has no locale: the resources keep theirs.
        Locale before = RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0);
        // The custom language is set through a static method, and the pause and resume then run
        // the activity's resume path under it. The first resource locale must still be the one
        // read before.
        Configuration.setCustomLanguage("pt-br");
        try {
            host.call("!pause");
            host.call("!resume");
            assertEquals(before, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
        } finally {
            // Resetting to NONE in finally keeps the custom language from leaking into later tests
            // in the same process.
            Configuration.setLanguage(Language.NONE);
        }
    }

    @Test
    public void pluginLocationsGiveRanges() throws Exception {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        String exit = "className=\"com.zalvovan.uiview.Exit\"";
        // ClassLoader here is the package's own class, which shadows java.lang.ClassLoader. A
        // location is dot-separated: one part holds that value, two parts a closed range
        // (2010.2020 holds 2010, 2015 and 2020, not 2009 or 2021), and "2200." holds only 2200.
        loadXml(ClassLoader.getInstance(), "<nmplugin>"
                + "<UIView " + exit + " location=\"2007\"/>"
                + "<UIView " + exit + " location=\"2010.2020\"/>"
                + "<UIView " + exit + " location=\"2101.2105.2109\"/>"
                + "<UIView " + exit + " location=\"2200.\"/>"
                + "<UIView " + exit + " location=\"500\"/>"
                + "<UIView " + exit + "/>"
                + "<UIView className=\"java.lang.Object\" location=\"2300\"/>"
                + "<UIView className=\"com.zalvovan.NoSuchView\" location=\"2400\"/>"
                + "</nmplugin>");
        UIViewManager views = UIViewManager.getInstance();
        // 2101 and 2109 are held while 2100 and 2110 are free, so the three-part location spans at
        // least its first to its last value.
        int[] held = {2007, 2010, 2015, 2020, 2101, 2109, 2200};
        // 2300 and 2400 stay free because their class is not a view or does not exist. The entry
        // with no location claims none of the listed numbers.
        int[] free = {2006, 2008, 2009, 2021, 2100, 2110, 2201, 2300, 2400};
        for (int location : held)
            assertTrue(String.valueOf(location), views.getUIView(location) instanceof Exit);
        for (int location : free)
            assertNull(String.valueOf(location), views.getUIView(location));
        // Location 500 already belongs to the core Promotion range, and the later Exit entry for
        // it is ignored.
        assertTrue("the first range added wins", views.getUIView(500) instanceof Promotion);
        // Showing a free location reports onFailed to Unity rather than throwing.
        assertTrue(host.call("com.zalvovan.UIView.show|2201").contains("CALLBACK onFailed"));
    }

    @Test
    public void sessionStepsCompareInOrder() {
        // compare orders the steps NONE, INITIALIZING, INITIALIZED by sign, and returns 0 for a
        // step against itself.
        assertTrue(SessionStatus.NONE.compare(SessionStatus.INITIALIZING) < 0);
        assertTrue(SessionStatus.INITIALIZING.compare(SessionStatus.INITIALIZED) < 0);
        assertTrue(SessionStatus.INITIALIZED.compare(SessionStatus.NONE) > 0);
        assertEquals(0, SessionStatus.INITIALIZING.compare(SessionStatus.INITIALIZING));
    }

    @Test
    public void logQueueKeepsOrderInItsFileAndSendsFiveATick() throws Exception {
        // startWithSession gives an initialized session, and clearLogQueue then empties the queue
        // so the seven exits below are its only entries.
        UnityHost host = SdkCoreTest.startWithSession();
        QueueFile queue = QueueFile.getInstance();
        SdkCoreTest.clearLogQueue();
        // Each exitGame call queues one log whose ExitKey is the number passed, 8001 to 8007.
        for (int key = 8001; key <= 8007; key++)
            host.call("com.zalvovan.uiview.exit.ExitLog.exitGame|" + key);
        // The files directory of the first test method that used the queue: Robolectric gives each
        // method a new one, a device's process keeps one.
        Field queueFile = QueueFile.class.getDeclaredField("file");
        queueFile.setAccessible(true);
        File file = (File) queueFile.get(queue);
        assertEquals(QueueFile.FILE_NAME, file.getName());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(7, lines.size());
        assertEquals(8001, new JSONObject(lines.get(0)).getInt("ExitKey"));
        assertEquals(8007, new JSONObject(lines.get(6)).getInt("ExitKey"));

        // bodies counts the log posts already received, so only the post from this tick is
        // examined.
        int bodies = PlatformServer.gameLogs().size();
        // One timer tick sends a single POST whose I_LogDes array holds the oldest five entries,
        // 8001 to 8005. The two left, 8006 and 8007, stay both in memory and in the file.
        SdkCoreTest.runLogTimer(host);
        List<String> sent = PlatformServer.gameLogs();
        assertEquals(bodies + 1, sent.size());
        JSONArray batch = new JSONObject(sent.get(bodies)).getJSONArray("I_LogDes");
        assertEquals(5, batch.length());
        for (int i = 0; i < 5; i++)
            assertEquals(8001 + i, batch.getJSONObject(i).getInt("ExitKey"));
        assertEquals(2, queue.size());
        assertEquals(2, Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size());

        // Two failed sends: the retry count grows with each.
        PlatformServer.stop();
        try {
            // Each tick while the server is down is one failed send, and neither drops an entry.
            SdkCoreTest.runLogTimer(host);
            SdkCoreTest.runLogTimer(host);
        } finally {
            // Restarted in finally, so a failing tick cannot leave the server down for later
            // tests.
            PlatformServer.start();
        }
        assertEquals(2, queue.size());
        // With the server back, the third tick sends both remaining entries. Each carries
        // I_RetryCount 2, one per failed tick, and I_RetryReason unavailableNetwork.
        SdkCoreTest.runLogTimer(host);
        assertEquals(0, queue.size());
        sent = PlatformServer.gameLogs();
        batch = new JSONObject(sent.get(sent.size() - 1)).getJSONArray("I_LogDes");
        assertEquals(2, batch.length());
        for (int i = 0; i < 2; i++) {
            assertEquals(8006 + i, batch.getJSONObject(i).getInt("ExitKey"));
            assertEquals(2, batch.getJSONObject(i).getInt("I_RetryCount"));
            assertEquals("unavailableNetwork", batch.getJSONObject(i).getString("I_RetryReason"));
        }
    }

    @Test
    public void requestsCarryTheLanguageAndRegionCookiesFirst() throws Exception {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        // Before a session has a region, NS_Region is sent with an empty value.
        String region = SessionImpl.getInstance().getRegion() == null ? "" : SessionImpl.getInstance().getRegion();
        // A LinkedHashMap keeps insertion order, which the expected header repeats after the SDK's
        // NS_Lang and NS_Region.
        Map<String, String> cookies = new LinkedHashMap<>();
        cookies.put("gameCode", "ideathmcbt");
        // The caller's ns_lang is absent from the header, and only the SDK's NS_Lang goes out, in
        // Locale.toString form such as en_US.
        cookies.put("ns_lang", "xx");
        // A null value is written as an empty value, giving "empty=;".
        cookies.put("empty", null);
        assertEquals("Cookie: NS_Lang=" + Locale.getDefault() + "; NS_Region=" + region + "; gameCode=ideathmcbt; empty=;",
                consultCookie(host, cookies));

        // One non-ASCII value empties the whole header, the SDK's NS_Lang and NS_Region included.
        cookies.put("nick", "홍길동");
        assertEquals("a value that is not ASCII drops the Cookie header", "Cookie: ", consultCookie(host, cookies));
    }

    /** The Cookie header as the platform stand-in's consult page echoes it. */
    private static String consultCookie(UnityHost host, Map<String, String> cookies) {
        List<String> answers = new ArrayList<>();
        // execute's callback receives the result and the response body. The consult page echoes
        // the request headers in its HTML.
        new HttpAsyncTask(PlatformServer.BASE + "/consult?urlparam=home", HttpAsyncTask.GET, cookies)
                .execute((result, response) -> answers.add(response));
        host.call("!show");
        // answers.get(0) fails if !show did not deliver the response. The text returned runs from
        // "Cookie: " up to the next </p>.
        String page = answers.get(0);
        int start = page.indexOf("Cookie: ");
        return page.substring(start, page.indexOf("</p>", start));
    }

    @Test
    public void logTimeoutDoublesOnTimeoutAndFallsBackOnSuccess() throws Exception {
        UnityHost host = SdkCoreTest.startWithSession();
        // logUrl is http://127.0.0.1:18089/log; a host:port that it contains counts as the log domain.
        try (ServerSocket silent = new ServerSocket(1808, 5, InetAddress.getByName("127.0.0.1"))) {
            HttpAsyncTask.logTimeoutMilliseconds = 300;
            new HttpAsyncTask("http://127.0.0.1:1808/log", HttpAsyncTask.POST).execute(new byte[]{1}, (r, s) -> { });
            host.call("!show");
            assertEquals(600, HttpAsyncTask.logTimeoutMilliseconds);
        }
        // A value far above the default shows that a success resets the timeout from the default
        // rather than halving or keeping 500000.
        HttpAsyncTask.logTimeoutMilliseconds = 500000;
        List<Result> results = new ArrayList<>();
        new HttpAsyncTask(PlatformServer.LOG_URL, HttpAsyncTask.POST).execute(new byte[]{1}, (r, s) -> results.add(r));
        host.call("!show");
        assertTrue(results.get(0).isSuccess());
        assertEquals("twice the 10 s default", 20000, HttpAsyncTask.logTimeoutMilliseconds);
    }

    @Test
    public void uploadCarriesTheCookiesAndAFileOfNoKnownTypeAsOctetStream() throws Exception {
        UnityHost host = UnityHost.start(IdeaTHMCBTActivity.class);
        List<String> got = new ArrayList<>();
        // Port 0 lets the system choose a free port, read back through getAddress. The handler
        // records the Cookie header and whether the multipart body declares
        // application/octet-stream, then answers 200 with no body (-1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            got.add(ex.getRequestHeaders().getFirst("Cookie") + " " + body.contains("Content-Type: application/octet-stream"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            new HttpAsyncTask("http://127.0.0.1:" + server.getAddress().getPort() + "/", HttpAsyncTask.POST)
                    .executeUpload(File.createTempFile("upload", ".unknown").getPath(), new HashMap<>(), (r, code, body) -> got.add(code));
            host.call("!show");
        } finally {
            server.stop(0);
        }
        // got must hold exactly the handler's line and then 200. The upload's cookies are only
        // NS_Lang and NS_Region, with any region text.
        assertTrue(got.toString(), got.toString().matches("\\[NS_Lang=" + Locale.getDefault() + "; NS_Region=[^;]*; true, 200\\]"));
    }
}
