/*
 * Checks, under Robolectric, the community SDK's configuration rules, its session cookie, the
 * bridge payload format and the result codes HttpAsyncTask reports. The @Before hook gives
 * RalralorConfiguration the Robolectric application before each test. bare() clears that context
 * only while it builds a ConfigurationImpl through its non-public constructor, so the instance
 * starts from defaults. load() then feeds that instance an XML fragment through the private
 * loadXml method, reached by reflection. The network tests aim HttpAsyncTask at a closed loopback
 * port, a socket that never replies and a small com.sun HttpServer. They wait on a CountDownLatch
 * wherever the listener runs on another thread.
 */
package com.ralralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normetro.NormeTroPlayerActivity;
import com.ralralor.Impl.ConfigurationImpl;
import com.ralralor.Impl.SessionImpl;
import com.ralralor.core.HttpAsyncTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules the community jobs rest on: the configuration file and its defaults, the session
 * cookie, the bridge's payload encoding, and the result codes of requests that fail before any
 * answer is read.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityRulesTest {

	/**
	 * Runs before every test so configuration getters read the shipped file through the
	 * application context, whatever an earlier test did to the context.
	 */
	@Before
	public void context() {
		RalralorConfiguration.setContext(RuntimeEnvironment.getApplication());
	}

	/** A configuration built as the SDK builds its own, but with no context: nothing read yet. */
	private static ConfigurationImpl bare() throws Exception {
		// The context is cleared so the new instance starts from defaults. The test below asserts
		// what those are: a null game code and zone, useLog false and a 15-second timeout.
		RalralorConfiguration.setContext(null);
		try {
			// The constructor is not public, so reflection opens it. The finally block puts the
			// application context back even if construction throws.
			Constructor<ConfigurationImpl> constructor = ConfigurationImpl.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} finally {
			RalralorConfiguration.setContext(RuntimeEnvironment.getApplication());
		}
	}

	/**
	 * Wraps the given elements in a configuration root and runs the private loadXml on a fresh
	 * default instance. Each assertion therefore sees only what that fragment changes over the
	 * defaults.
	 */
	private static ConfigurationImpl load(String elements) throws Exception {
		ConfigurationImpl impl = bare();
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader("<configuration>" + elements + "</configuration>"));
		Method loadXml = ConfigurationImpl.class.getDeclaredMethod("loadXml", XmlPullParser.class);
		loadXml.setAccessible(true);
		loadXml.invoke(impl, parser);
		return impl;
	}

	@Test
	public void configurationFileIsReadOverTheDefaults() throws Exception {
		// res/xml/mobirumconfiguration.xml as shipped.
		assertEquals("ideathmcbt", RalralorConfiguration.getGameCode());
		assertEquals("alpha", RalralorConfiguration.getZone());
		assertTrue(RalralorConfiguration.getUseLog());
		assertEquals(15, RalralorConfiguration.getHttpTimeOutSec());

		// A bare instance shows the defaults the shipped file overrides; only the 15-second
		// timeout is the same in both.
		ConfigurationImpl defaults = bare();
		assertNull(defaults.getGameCode());
		assertNull(defaults.getZone());
		assertFalse(defaults.getUseLog());
		assertEquals(15, defaults.getHttpTimeOutSec());

		// TRUE is taken as true here, while yes (checked below) is not. The four values are joined
		// so one assertion checks them all.
		ConfigurationImpl read = load("<gameCode>g2</gameCode><zone>dev</zone><useLog>TRUE</useLog><httpTimeOutSec>30</httpTimeOutSec>");
		assertEquals("g2 dev true 30", read.getGameCode() + " " + read.getZone() + " " + read.getUseLog() + " " + read.getHttpTimeOutSec());
		// The timeout must be digits above 0; anything else keeps the default.
		for (String refused : new String[] { "0", "-5", "1.5", "ten" })
			assertEquals(refused, 15, load("<httpTimeOutSec>" + refused + "</httpTimeOutSec>").getHttpTimeOutSec());
		// A number too large for an int ends the reading: what came before stays, what follows is lost.
		ConfigurationImpl cut = load("<gameCode>g3</gameCode><httpTimeOutSec>99999999999</httpTimeOutSec><zone>dev</zone>");
		// 99999999999 exceeds Integer.MAX_VALUE (2147483647), so reading stops there: the gameCode
		// before it survives and the zone after it stays null.
		assertEquals("g3", cut.getGameCode());
		assertNull(cut.getZone());
		// Only a true value turns logging on; yes leaves the default false.
		assertFalse(load("<useLog>yes</useLog>").getUseLog());
	}

	@Test
	public void settingsRulesAndHostsPerZone() throws Exception {
		// Both 0 and -1 are ignored by the setter, so the default 15 survives; 20 is then
		// accepted.
		ConfigurationImpl impl = bare();
		impl.setHttpTimeOutSec(0);
		impl.setHttpTimeOutSec(-1);
		assertEquals(15, impl.getHttpTimeOutSec());
		impl.setHttpTimeOutSec(20);
		assertEquals(20, impl.getHttpTimeOutSec());

		impl.setUseLog(true);
		// Zone names match without regard to case. Real picks the api/www hosts and makes
		// getUseLog false even after setUseLog(true). DEV picks the demo hosts and lets the stored
		// true show again.
		impl.setZone("Real");
		assertFalse("the real zone never logs", impl.getUseLog());
		assertEquals("https://api.community.example https://www.community.example", impl.getRalralorServerURL() + " " + impl.getRalralorWebViewURL());
		impl.setZone("DEV");
		assertTrue(impl.getUseLog());
		assertEquals("https://demo-api.community.example https://demo.community.example", impl.getRalralorServerURL() + " " + impl.getRalralorWebViewURL());
		// alpha, beta and a null zone all give the alpha hosts; the zone itself serves as the
		// assertion message.
		for (String other : new String[] { "alpha", "beta", null }) {
			impl.setZone(other);
			assertEquals(other, "https://alpha-api.community.example https://alpha.community.example",
					impl.getRalralorServerURL() + " " + impl.getRalralorWebViewURL());
		}
	}

	@Test
	public void sessionCookieLeavesOutAnEmptyToken() {
		// Initializing with a player id builds the cookie from the configured game code, that id,
		// the default locale and channel 0.
		SessionImpl session = SessionImpl.getInstance();
		session.initialize("p1");
		String language = Locale.getDefault().toString();
		// Each pair ends with "; ", the last one included. With no token set, apiToken is absent
		// from both the string and the map.
		assertEquals("gameCode=ideathmcbt; playerId=p1; language=" + language + "; channelCode=0; ", session.getCookieString());
		assertFalse(session.getCookie().containsKey("apiToken"));

		// Once set, apiToken sits between language and channelCode, and the map grows to five
		// entries.
		session.setApiToken("t-1");
		assertEquals("gameCode=ideathmcbt; playerId=p1; language=" + language + "; apiToken=t-1; channelCode=0; ", session.getCookieString());
		assertEquals("t-1", session.getCookie().get("apiToken"));
		assertEquals(5, session.getCookie().size());
	}

	@Test
	public void bridgePayloadEncoding() {
		// Each value is followed by "$", and strings are written as length$text$. Tracing the
		// expected string: 5$; a null result gives 65537$7$Unknown$; Result(7, null) gives 7$0$$;
		// a null string gives 0$$; a$b gives 3$a$b$, where the length keeps the inner $ from
		// splitting it. Then come true$, false$, -1$, 1.0$, 2.5$ and 3$.
		StringBuilder b = new StringBuilder();
		NormeTroPlayerActivity.addIntValue(b, 5);
		NormeTroPlayerActivity.addResultValue(b, null);
		NormeTroPlayerActivity.addResultValue(b, new Result(7, null));
		NormeTroPlayerActivity.addStringValue(b, null);
		NormeTroPlayerActivity.addStringValue(b, "a$b");
		NormeTroPlayerActivity.addBooleanValue(b, true);
		NormeTroPlayerActivity.addBooleanValue(b, false);
		NormeTroPlayerActivity.addLongValue(b, -1L);
		NormeTroPlayerActivity.addFloatVallue(b, 1.0f);
		NormeTroPlayerActivity.addDoubleValue(b, 2.5);
		NormeTroPlayerActivity.addByteValue(b, (byte) 3);
		assertEquals("5$65537$7$Unknown$7$0$$0$$3$a$b$true$false$-1$1.0$2.5$3$", b.toString());
	}

	@Test
	public void requestsRefusedBeforeSendingAnswer65538() throws Exception {
		// All four requests fail before any connection, and their listeners run before execute
		// returns, so the list is read at once without waiting. An empty or null URL gives "url is
		// null or empty", and PATCH and HEAD give "wrong method :  " with two spaces. Only the
		// first listener also prints its second argument, which is null.
		List<String> got = new ArrayList<>();
		new HttpAsyncTask("", "GET").execute((r, m) -> got.add(r.getCode() + " " + r.getMessage() + " " + m));
		new HttpAsyncTask("https://alpha-api.community.example/token", "PATCH").execute((r, m) -> got.add(r.getCode() + " " + r.getMessage()));
		new HttpAsyncTask(null, "POST").execute(new JSONObject("{}"), (r, m) -> got.add(r.getCode() + " " + r.getMessage()));
		new HttpAsyncTask("https://alpha-api.community.example/token", "HEAD").executeBitmap((r, bitmap) -> got.add(r.getCode() + " " + r.getMessage()));
		assertEquals("[65538 url is null or empty null, 65538 wrong method :  PATCH, 65538 url is null or empty, 65538 wrong method :  HEAD]",
				got.toString());
	}

	/** Runs a GET to the url and returns the code it ends with (the listener runs on OkHttp's thread). */
	private static int codeOf(String url) throws Exception {
		// The one-element array lets the lambda hand the code back. If the listener never runs,
		// the await assertion fails, so -1 is never returned.
		CountDownLatch done = new CountDownLatch(1);
		int[] code = { -1 };
		new HttpAsyncTask(url, "GET").execute((r, m) -> {
			code[0] = r.getCode();
			done.countDown();
		});
		assertTrue("no answer from " + url, done.await(30, TimeUnit.SECONDS));
		return code[0];
	}

	@Test
	public void transportFailuresAnswer65539Or65540() throws Exception {
		int closedPort;
		// Port 0 lets the system pick a free loopback port. Closing the socket when the try ends
		// leaves nothing listening there, so the connection is refused and the task ends with
		// 65539.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		assertEquals(65539, codeOf("http://127.0.0.1:" + closedPort + "/"));

		// A server that takes the connection and never answers: the read times out after the
		// configured seconds.
		RalralorConfiguration.setHttpTimeOutSec(1);
		// With a backlog of 5 the system completes the connection though accept is never called,
		// so no reply ever comes. The 1-second timeout then ends the task with 65540, and the
		// finally block restores 15 for later tests.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			assertEquals(65540, codeOf("http://127.0.0.1:" + silent.getLocalPort() + "/"));
		} finally {
			RalralorConfiguration.setHttpTimeOutSec(15);
		}
	}

	@Test
	public void requestsKeepTheirMethodCookiesAndFile() throws Exception {
		// Synchronized because the server's handler threads add to the list while the test thread
		// reads it afterwards.
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// For each request the handler records the method, raw query and Cookie header, plus
		// "file" when the multipart body holds an octet-stream part. It then answers 200 with no
		// body.
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			got.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + ex.getRequestHeaders().getFirst("Cookie")
					+ (body.contains("Content-Type: application/octet-stream") ? " file" : ""));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			CountDownLatch done = new CountDownLatch(2);
			// A POST with no params is still a POST.
			new HttpAsyncTask(url).execute((r, m) -> done.countDown());
			// An upload carries the task's cookies, and a file of no known type goes as octet-stream.
			File file = File.createTempFile("upload", ".unknown");
			// The map given to the constructor is sent as the Cookie header, sid=s1; the .unknown
			// suffix gives the file no known type.
			new HttpAsyncTask(url, "POST", Collections.singletonMap("sid", "s1"))
					.executeUpload(file.getPath(), new HashMap<>(), (r, code, body) -> done.countDown());
			// Waits for both listeners; the server is stopped in finally even if the wait fails.
			assertTrue(done.await(30, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
		// The two requests can finish in either order, so the records are sorted before comparing.
		// Neither has a query, and the plain POST sends no Cookie header.
		Collections.sort(got);
		assertEquals("[POST null null, POST null sid=s1; file]", got.toString());
	}
}
