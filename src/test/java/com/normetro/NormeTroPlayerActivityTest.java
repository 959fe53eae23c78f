/*
 * Drives the bridge of NormeTroPlayerActivity through UnityHost text calls and checks what it
 * prints: the RETURN line of a call, and the one SEND payload that reaches the game object's
 * callback. The helpers build expected payloads (s, ok, failed) and set up the session, characters
 * and guilds each test needs; each test then walks one area: session, zone, players, guilds,
 * members, characters, articles, web views and server failures. Tests that flip a CommunityServer
 * switch or the zone put it back in a finally, so the tests that follow see the defaults.
 */
package com.normetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ralralor.Impl.RalralorWebView;
import com.ralralor.Impl.SessionImpl;

import host.CommunityServer;
import host.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The community SDK's jobs as Unity calls them on its bridge, against the community stand-in
 * (host.CommunityServer). Every answer comes back as a SEND line to the game object stored by
 * ralralor_session_createSession; its payload is "handler$code$len$message$...".
 */
@RunWith(RobolectricTestRunner.class)
public class NormeTroPlayerActivityTest {
	/**
	 * A call is this prefix plus the method name, then its arguments split by '|'; an empty
	 * segment passes an empty string.
	 */
	private static final String BRIDGE = "com.normetro.NormeTroPlayerActivity.ralralor_";
	private static final String GO = "CommunityManager";

	private UnityHost host;

	@Before
	public void start() {
		// Each test gets a new host and activity, and so no screen is left over from a previous
		// test.
		host = UnityHost.start(NormeTroPlayerActivity.class);
		// The session lives in a static of the SDK and would outlast this test's activity: start
		// each test as a fresh process does, with no session yet.
		SessionImpl.getInstance().setActivity(null);
	}

	/** A length-prefixed string field, as the bridge writes it. */
	private static String s(String text) {
		// s("ok") gives "2$ok$" and s("") gives "0$$"; the length lets a message hold '$'.
		return text.length() + "$" + text + "$";
	}

	private static String ok(int handler, String message) {
		// ok(7, "player registered") gives "7$0$17$player registered$": the handler is echoed
		// back, then code 0.
		return handler + "$0$" + s(message);
	}

	private static String failed(int handler, int code, String message) {
		return handler + "$" + code + "$" + s(message);
	}

	private void session(String playerId) {
		// The bridge's return value is the second line the call prints.
		assertEquals("RETURN true", host.call(BRIDGE + "session_createSession|" + GO + "|" + playerId).get(1));
	}

	/** Calls the bridge and returns the one payload sent back to the game object. */
	private String reply(String call) {
		// Three methods answer on callbacks with other names, so
		// "guild_checkGuildExistence|check|g|3" is expected on ralralor_guild_isGuild_callback.
		String name = call.substring(0, call.indexOf('|')).replace("checkConnectionAccount", "isLink")
				.replace("checkGuildExistence", "isGuild").replace("showWebView", "webView");
		String prefix = "SEND " + GO + " ralralor_" + name + "_callback ";
		List<String> out = host.call(BRIDGE + call), payloads = new ArrayList<>();
		for (String line : out)
			if (line.startsWith(prefix))
				payloads.add(line.substring(prefix.length()));
		// Exactly one payload must arrive; a missing or doubled answer fails here.
		assertEquals(call + " printed " + out, 1, payloads.size());
		return payloads.get(0);
	}

	private String screen() {
		return String.join("\n", host.call("!show"));
	}

	private void character(String id, String guildId, int handler) {
		// An empty guild id makes a character that belongs to no guild.
		assertEquals(ok(handler, "character created"),
				reply("guild_createGameCharacter|" + id + "|Name " + id + "|https://img.example/" + id + ".png|A|s1|Server 1|lv 1|" + guildId + "|" + handler));
	}

	private void guild(String masterId, String guildId, int handler) {
		// The master id is passed twice, as the master and as the acting character.
		assertEquals(ok(handler, "guild created"),
				reply("guild_createGuild|" + masterId + "|" + guildId + "|Lions|https://img.example/g.png|The lions|info|" + masterId + "|" + handler));
	}

	@Test
	public void callsBeforeTheSessionAnswerActivityIsNull() {
		// An empty player id makes no session (the game object is stored all the same).
		assertEquals("RETURN false", host.call(BRIDGE + "session_createSession|" + GO + "|").get(1));

		// Each answer is the handler, code 196610 with "Activity is null", then the method's own
		// result fields at their empty values, e.g. 0 and false for isNews and -1, -1 for
		// createGuildArticle.
		String noSession = "196610$" + s("Activity is null");
		assertEquals("1$" + noSession + "0$false$", reply("guild_isNews|guild|c|1"));
		assertEquals("2$" + noSession + "-1$-1$", reply("guild_createGuildArticle|g|notice|n|||t|c|2"));
		assertEquals("3$" + noSession + "false$", reply("guild_checkGuildExistence|check|g|3"));
		// No player comes with the failure: an unlinked player's fields follow.
		assertEquals("3$" + noSession + "false$-1$-1$" + s("").repeat(7) + "-1$" + s("").repeat(4), reply("guild_checkConnectionAccount|3"));
		// These methods have no result fields, so only the handler and the failure come back.
		for (String call : new String[] { "guild_createGamePlayer|n|u|[]|A|i|4", "guild_updateGamePlayer|n|u|i|A|4",
				"guild_createGuildMember|c|g|4", "guild_updateGuildMember|g|c|S|4", "guild_withdrawGuildMember|g|c|4",
				"guild_createGuild|c|g|n|u|d|i|c|4", "guild_updateGuild|g|n|u|d|i|c||4", "guild_closeGuild|g|c|4",
				"guild_createGameCharacter|c|n|u|A|s|sn|i||4", "guild_updateGameCharacter|c|n|u|A|s|sn|i||4",
				"guild_deleteGameCharacter|c|4" })
			assertEquals(call, "4$" + noSession, reply(call));
		// The web view reports an SDK failure (status 2) and opens nothing.
		assertEquals("5$2$", reply("showWebView|g|5"));
		assertEquals("6$2$", reply("showWebView|6"));

		// A session made after the failed one works at once.
		session("latecomer");
		assertEquals(ok(7, "player registered"), reply("guild_createGamePlayer|Late|u|[]|A|i|7"));
		// A second createSession keeps the session and answers true.
		session("someone-else");
		assertEquals(failed(8, 196615, "player latecomer is already registered"), reply("guild_createGamePlayer|Late|u|[]|A|i|8"));
	}

	@Test
	public void zoneIsReadAndSetAndPicksTheHosts() {
		session("zoner");
		// alpha is the zone a test starts in; the official page's host depends on it.
		assertEquals("RETURN alpha", host.call(BRIDGE + "configuration_getZone").get(1));
		try {
			// dev sends the page to the demo host and real to the www host; the finally puts alpha
			// back, since other tests expect alpha URLs.
			host.call(BRIDGE + "configuration_setZone|dev");
			assertEquals("RETURN dev", host.call(BRIDGE + "configuration_getZone").get(1));
			assertEquals("1$0$", reply("showWebView|1"));
			assertTrue(screen().contains("WEBVIEW ralralor_webview https://demo.community.example/1000 "));
			host.call("!back");
			host.call(BRIDGE + "configuration_setZone|real");
			assertEquals("2$0$", reply("showWebView|2"));
			assertTrue(screen().contains("WEBVIEW ralralor_webview https://www.community.example/1000 "));
			host.call("!back");
		} finally {
			host.call(BRIDGE + "configuration_setZone|alpha");
		}
	}

	@Test
	public void gamePlayerIsCreatedUpdatedAndLinked() {
		session("hero");
		String empty = s("");
		// An unlinked player still gets every field: false, -1, -1, seven empty strings, -1, four
		// empty strings.
		assertEquals("1$0$" + s("player is not linked") + "false$-1$-1$" + empty.repeat(7) + "-1$" + empty.repeat(4),
				reply("guild_checkConnectionAccount|1"));

		assertEquals(ok(2, "player registered"), reply("guild_createGamePlayer|Hero|https://img.example/h.png|[]|A|lv 1|2"));
		assertEquals(failed(3, 196615, "player hero is already registered"), reply("guild_createGamePlayer|Hero|u|[]|A|i|3"));
		assertEquals(ok(4, "player updated"), reply("guild_updateGamePlayer|Hero II|https://img.example/h2.png|lv 2|B|4"));

		// The two numbers after "true" change from run to run, so the regex swaps them for U and
		// P, and the rest is compared exactly.
		String linked = reply("guild_checkConnectionAccount|5").replaceFirst("^(5\\$0\\$\\d+\\$[^$]*\\$true\\$)\\d+\\$\\d+\\$", "$1U\\$P\\$");
		assertEquals("5$0$" + s("player is linked") + "true$U$P$" + s("ideathmcbt") + s("hero") + s("Hero II") + empty
				+ s(Locale.getDefault().toString()) + s("B") + s("lv 2") + "0$" + s("https://img.example/h2.png") + empty.repeat(3), linked);
	}

	@Test
	public void guildIsCreatedUpdatedAndClosed() {
		session("founder");
		character("gm", "", 1);
		guild("gm", "lions", 2);
		assertEquals(failed(3, 196615, "guild lions already exists"), reply("guild_createGuild|gm|lions|n|u|d|i|gm|3"));
		assertEquals(ok(4, "guild checked") + "true$", reply("guild_checkGuildExistence|check|lions|4"));
		assertEquals(ok(5, "guild updated"), reply("guild_updateGuild|lions|Tigers|u|d|i|gm||5"));
		// Only the master may close a guild; after closing, it reads as absent and updating it
		// fails.
		assertEquals(failed(6, 196615, "only the master of guild lions may close it"), reply("guild_closeGuild|lions|nobody|6"));
		assertEquals(ok(7, "guild closed"), reply("guild_closeGuild|lions|gm|7"));
		assertEquals(ok(8, "guild checked") + "false$", reply("guild_checkGuildExistence|check|lions|8"));
		assertEquals(failed(9, 196615, "no such guild: lions"), reply("guild_updateGuild|lions|Tigers|u|d|i|gm||9"));
	}

	@Test
	public void membersJoinChangeLevelAndWithdraw() {
		session("members");
		character("m1", "", 1);
		character("m2", "", 2);
		guild("m1", "wolves", 3);
		assertEquals(failed(4, 196615, "no such guild: nowhere"), reply("guild_createGuildMember|m2|nowhere|4"));
		assertEquals(ok(5, "member joined"), reply("guild_createGuildMember|m2|wolves|5"));
		// A normal member may not update the guild; staff may.
		assertEquals(failed(6, 196615, "only the master or staff of guild wolves may update it"), reply("guild_updateGuild|wolves|n|u|d|i|m2||6"));
		// Level "S" lets m2 update the guild, and level "n" takes that right away again, as the
		// failure at handler 10 shows.
		assertEquals(ok(7, "member level changed"), reply("guild_updateGuildMember|wolves|m2|S|7"));
		assertEquals(ok(8, "guild updated"), reply("guild_updateGuild|wolves|n|u|d|i|m2|m1|8"));
		assertEquals(ok(9, "member level changed"), reply("guild_updateGuildMember|wolves|m2|n|9"));
		assertEquals(failed(10, 196615, "only the master or staff of guild wolves may update it"), reply("guild_updateGuild|wolves|n|u|d|i|m2||10"));
		assertEquals(ok(11, "member withdrawn"), reply("guild_withdrawGuildMember|wolves|m2|11"));
		// After withdrawing, m2 is no member, so changing its level fails.
		assertEquals(failed(12, 196615, "character m2 is not in guild wolves"), reply("guild_updateGuildMember|wolves|m2|S|12"));
	}

	@Test
	public void gameCharactersAreCreatedUpdatedAndDeleted() {
		session("chars");
		character("k1", "", 1);
		assertEquals(failed(2, 196615, "character k1 already exists"), reply("guild_createGameCharacter|k1|n|u|A|s|sn|i||2"));
		character("k2", "", 3);
		guild("k2", "bears", 4);
		// Updating a character with a guild id moves it into that guild, "" takes it out.
		assertEquals(ok(5, "character updated"), reply("guild_updateGameCharacter|k1|Knight|u|A|s1|Server 1|lv 2|bears|5"));
		assertEquals(ok(6, "member level changed"), reply("guild_updateGuildMember|bears|k1|S|6"));
		assertEquals(ok(7, "character updated"), reply("guild_updateGameCharacter|k1|Knight|u|A|s1|Server 1|lv 2||7"));
		// Updating with an empty guild id took k1 out, so it can't be given a level there.
		assertEquals(failed(8, 196615, "character k1 is not in guild bears"), reply("guild_updateGuildMember|bears|k1|N|8"));
		assertEquals(ok(9, "character deleted"), reply("guild_deleteGameCharacter|k1|9"));
		// Deleting a second time fails, since the player no longer has that character.
		assertEquals(failed(10, 196615, "the player has no character k1"), reply("guild_deleteGameCharacter|k1|10"));
	}

	@Test
	public void articlesOfEachTypeMakeNewsOnTheirBoard() {
		session("reader");
		character("r1", "", 1);
		guild("r1", "owls", 2);
		// A new guild's board starts with no news.
		assertEquals(ok(3, "0 new articles") + "0$false$", reply("guild_isNews|guild|r1|3"));

		// "article created" is 15 characters; the two groups are the new article's id and its
		// board's id.
		Pattern created = Pattern.compile("4\\$0\\$15\\$article created\\$(\\d+)\\$(\\d+)\\$");
		long lastArticle = 0, board = -1;
		for (String type : new String[] { "join", "notice", "level", "CUSTOM" }) {
			Matcher m = created.matcher(reply("guild_createGuildArticle|owls|" + type + "|Nick|Lv1|Lv2|Title|Body|4"));
			assertTrue(type, m.matches());
			// Each type must give a larger article id than the last and the same board id as the
			// others.
			assertTrue(type, Long.parseLong(m.group(1)) > lastArticle);
			assertTrue(type, board == -1 || board == Long.parseLong(m.group(2)));
			lastArticle = Long.parseLong(m.group(1));
			board = Long.parseLong(m.group(2));
		}
		// "GUILD" reads the same board as "guild", and all four articles count as new.
		assertEquals(ok(5, "4 new articles") + "4$true$", reply("guild_isNews|GUILD|r1|5"));

		// The official board (the official cafe's id) counts apart from the guild's.
		assertEquals(ok(6, "0 new articles") + "0$false$", reply("guild_isNews|official|r1|6"));
		// Posting to guild id "1000" puts the article on the official board, which the next isNews
		// then counts.
		assertTrue(reply("guild_createGuildArticle|1000|notice|Nick|||Title|Body|7").startsWith("7$0$"));
		assertEquals(ok(8, "1 new articles") + "1$true$", reply("guild_isNews|official|r1|8"));

		// An empty guild id fails with 196610 and still brings the -1, -1 fields.
		assertEquals(failed(9, 196610, "guildId is null or empty") + "-1$-1$", reply("guild_createGuildArticle||notice|Nick|||Title|Body|9"));
	}

	@Test
	public void guildWebViewOpensWithTheSessionCookiesAndItsButtonsWork() {
		session("viewer");
		character("v1", "", 1);
		guild("v1", "foxes", 2);
		assertEquals("3$0$", reply("showWebView|foxes|3"));
		String shown = screen();
		assertTrue(shown, shown.contains("SCREEN " + RalralorWebView.class.getName()));
		Matcher web = Pattern.compile("WEBVIEW ralralor_webview (\\S+) cookies: (.*)").matcher(shown);
		assertTrue(shown, web.find());
		// The guild page's URL is the zone's host followed by the game code, '_' and the guild id.
		assertEquals("https://alpha.community.example/ideathmcbt_foxes", web.group(1));
		for (String cookie : new String[] { "gameCode=ideathmcbt", "playerId=viewer", "language=" + Locale.getDefault(), "channelCode=0" })
			assertTrue(cookie, web.group(2).contains(cookie));
		// apiToken must be 36 characters of hex digits and dashes.
		assertTrue(web.group(2), web.group(2).matches(".*apiToken=[0-9a-f-]{36}.*"));

		// Back goes back in the page's history when it has one, and never closes the screen.
		ShadowWebView page = shadowOf((WebView) host.activity().findViewById(
				host.activity().getResources().getIdentifier("ralralor_webview", "id", host.activity().getPackageName())));
		host.call("!click|ralralor_view_backpressed");
		// With no history, back calls goBack zero times.
		assertEquals(0, page.getGoBackInvocations());
		page.setCanGoBack(true);
		assertTrue(host.call("!click|ralralor_view_backpressed").stream().noneMatch(l -> l.startsWith("SEND") || l.startsWith("FINISH")));
		// With history, one press calls goBack once and neither sends a callback nor finishes the
		// screen.
		assertEquals(1, page.getGoBackInvocations());

		List<String> closed = host.call("!click|ralralor_coupon_view_close");
		assertTrue(closed.toString(), closed.contains("FINISH " + RalralorWebView.class.getName()));
		// The close button finishes the screen and answers handler 3 with status 1.
		assertTrue(closed.toString(), closed.contains("SEND " + GO + " ralralor_webView_callback 3$1$"));

		// A guild that doesn't exist opens nothing: a server-side failure (status 3).
		List<String> out = host.call(BRIDGE + "showWebView|nowhere|4");
		assertTrue(out.toString(), out.contains("SEND " + GO + " ralralor_webView_callback 4$3$"));
		// No START line means no screen was opened.
		assertFalse(out.toString(), out.stream().anyMatch(l -> l.startsWith("START")));
	}

	@Test
	public void officialWebViewOpensOnTheCafeIdAndBackClosesIt() {
		session("visitor");
		assertEquals("1$0$", reply("showWebView|1"));
		assertTrue(screen().matches("(?s).*WEBVIEW ralralor_webview https://alpha.community.example/1000 cookies: .*playerId=visitor.*"));
		List<String> back = host.call("!back");
		// On the official page, back closes the screen and answers status 1.
		assertTrue(back.toString(), back.contains("SEND " + GO + " ralralor_webView_callback 1$1$"));

		CommunityServer.officialCafeId(null);
		try {
			// With no official cafe id the official page fails with status 3.
			assertEquals("2$3$", reply("showWebView|2"));
		} finally {
			CommunityServer.officialCafeId("1000");
		}
	}

	@Test
	public void refusedTokenAnswersInvalidToken() {
		session("refused");
		CommunityServer.refuseTokens(true);
		try {
			// A refused token fails every kind of call with 131074, with the method's empty fields
			// after it, and the web view with status 3.
			assertEquals(failed(1, 131074, "invalid token"), reply("guild_createGamePlayer|n|u|[]|A|i|1"));
			assertEquals(failed(2, 131074, "invalid token") + "0$false$", reply("guild_isNews|guild|c|2"));
			assertEquals("3$3$", reply("showWebView|3"));
		} finally {
			CommunityServer.refuseTokens(false);
		}
		// A token answer with no token in it is refused the same way.
		CommunityServer.withholdTokens(true);
		try {
			assertEquals(failed(5, 131074, "invalid token"), reply("guild_createGamePlayer|n|u|[]|A|i|5"));
		} finally {
			CommunityServer.withholdTokens(false);
		}
		// Once the switches are off the same call succeeds; handlers are only echoed back, so
		// their order doesn't matter.
		assertEquals(ok(4, "player registered"), reply("guild_createGamePlayer|n|u|[]|A|i|4"));
	}

	@Test
	public void unreachableServerAnswersNetworkUnavailable() {
		session("offline");
		// Stopping the server makes every request fail until start is called in the finally.
		CommunityServer.stop();
		try {
			assertEquals(failed(1, 65539, "network unavaliable"), reply("guild_createGuild|c|g|n|u|d|i|c|1"));
			assertEquals(failed(2, 65539, "network unavaliable") + "-1$-1$", reply("guild_createGuildArticle|g|notice|n|||t|c|2"));
			assertEquals("3$3$", reply("showWebView|g|3"));
		} finally {
			CommunityServer.start();
		}
		// A call made after the restart succeeds.
		assertEquals(ok(4, "player registered"), reply("guild_createGamePlayer|n|u|[]|A|i|4"));
	}

	@Test
	public void unreadableAnswerGivesTheParseFailureCode() {
		session("garbled");
		// "%zz" goes into the request path as it is; the server's HTTP layer refuses the request
		// line with an HTML page, which is no JSON.
		assertTrue(reply("guild_deleteGameCharacter|%zz|1").startsWith("1$196613$"));
	}
}
