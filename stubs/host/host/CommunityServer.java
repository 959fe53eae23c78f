// The certificate (stubs/community.jks, store and key password "changeit") was made with:
// keytool -genkeypair -alias community -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 36500
//   -dname "CN=*.community.example"
//   -ext "SAN=dns:*.community.example,dns:api.community.example,dns:demo-api.community.example,dns:alpha-api.community.example,dns:www.community.example,dns:demo.community.example,dns:alpha.community.example"
//   -keystore stubs/community.jks -storetype JKS -storepass changeit -keypass changeit
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the community server that com.ralralor reaches at fixed host names: the API
 * (https://api, demo-api, alpha-api .community.example) that TokenNetwork and GuildNetwork call,
 * and the cafe pages (https://www, demo, alpha .community.example) that RalralorWebView opens.
 * HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/community.jks; the JVM finds
 * it through -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/community.jks.
 *
 * Players, characters, guilds, members and articles are kept in memory, per game code (the
 * gameCode cookie). /token issues a fresh token for the cookie's player; every other API call must
 * carry the last token issued to that player as its apiToken cookie. Answers are JSON with
 * resultCode "SUCCESS" or another code and a resultMessage saying why.
 */
public class CommunityServer {

	private static final String[] ARTICLE_TYPES = { "join", "notice", "level", "custom" };

	private static CommunityServer running;
	private static volatile boolean refuseTokens;
	private static volatile boolean withholdTokens;
	private static volatile String officialCafeId = "1000";

	private final HttpsServer server;

	/** Keys are gameCode + "/" + id; the player key uses the player id. */
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Long> userSeqs = new HashMap<>();
	private final Map<String, GameCharacter> characters = new LinkedHashMap<>();
	private final Map<String, Guild> guilds = new LinkedHashMap<>();
	/** Board of a guild (its id) or of the official cafe (the cafe id). */
	private final Map<String, List<Map<String, String>>> boards = new HashMap<>();
	private final Map<String, Long> bbsIds = new HashMap<>();
	private long userSeq, playerSeq, memberSeq, articleSeq, bbsSeq;

	static class Player {
		long userSeq, playerSeq;
		final Map<String, String> info = new LinkedHashMap<>();
	}

	static class GameCharacter {
		String id, owner, guildId = "";
		final Map<String, String> info = new HashMap<>();
		/** Board id to the newest article id the character has seen on that board's page. */
		final Map<String, Long> lastRead = new HashMap<>();
	}

	static class Guild {
		String id, gameCode, masterCharId;
		final Map<String, String> info = new HashMap<>();
		/** GameCharacter id to { level code ("M" master, "S" staff, "N" normal), member seq }. */
		final Map<String, String[]> members = new LinkedHashMap<>();
	}

	/** One request: method, decoded path segments, query, form body and cookies. */
	static class Call {
		String method;
		String[] seg;
		Map<String, String> query, form, cookies;

		String cookie(String name) {
			return cookies.getOrDefault(name, "");
		}

		/** The store key of an id in this call's game. */
		String key(String id) {
			return cookie("gameCode") + "/" + id;
		}

		String form(String name) {
			return form.getOrDefault(name, "");
		}
	}

	/**
	 * Starts the server once and returns it; later calls return the running one.
	 */
	public static synchronized CommunityServer start() {
		if (running == null) {
			try {
				running = new CommunityServer();
			} catch (Exception e) {
				throw new IllegalStateException("community server stand-in did not start", e);
			}
		}
		return running;
	}

	/**
	 * Stops the server (its store goes with it), so calls fail as with an unreachable server.
	 */
	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	/**
	 * While true, /token answers a failure instead of a token.
	 */
	public static void refuseTokens(boolean refuse) {
		refuseTokens = refuse;
	}

	/**
	 * While true, /token answers SUCCESS with no token in it.
	 */
	public static void withholdTokens(boolean withhold) {
		withholdTokens = withhold;
	}

	/**
	 * The id /cafe/officialCafeId answers ("1000" at first); null makes it answer a failure.
	 */
	public static void officialCafeId(String cafeId) {
		officialCafeId = cafeId;
	}

	private CommunityServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/community.jks"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Call c = new Call();
			c.method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			c.seg = path.replaceFirst("^/", "").split("/");
			c.query = parse(ex.getRequestURI().getRawQuery(), "&");
			c.form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
			c.cookies = parse(ex.getRequestHeaders().getFirst("Cookie"), ";");
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");

			String body;
			synchronized (this) {
				body = host.endsWith("api.community.example") ? api(c) : page(c, path.substring(1));
			}
			if (body == null) {
				Http.send(ex, 404, "application/json", answer("NOT_FOUND", "no such path: " + c.method + " " + path));
			} else {
				Http.send(ex, 200, body.startsWith("{") ? "application/json" : "text/html; charset=utf-8", body);
			}
		} catch (RuntimeException e) {
			Http.send(ex, 500, "application/json", answer("SERVER_ERROR", String.valueOf(e)));
		}
	}

	/** Splits "a=1&b=2" (or a Cookie header on ";") into decoded pairs. */
	private static Map<String, String> parse(String text, String separator) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null) {
			return map;
		}
		for (String pair : text.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(Http.decode(pair.substring(0, eq).trim()), Http.decode(pair.substring(eq + 1).trim()));
			}
		}
		return map;
	}

	// ---- the API ----

	private String api(Call c) {
		String m = c.method, s0 = c.seg[0], s1 = c.seg.length > 1 ? c.seg[1] : "", s2 = c.seg.length > 2 ? c.seg[2] : "";
		int n = c.seg.length;
		if (n == 1 && s0.equals("token") && m.equals("GET")) {
			return token(c);
		}
		String token = tokens.get(c.key(c.cookie("playerId")));
		if (token == null || !token.equals(c.cookie("apiToken"))) {
			return answer("INVALID_TOKEN", "apiToken is missing or is not the last token issued to this player");
		}
		switch (s0 + "/" + n + "/" + m) {
		case "character/3/GET":
			return s2.equals("news") ? isNews(c, s1) : null;
		case "character/1/POST":
			return createCharacter(c);
		case "character/2/PUT":
			return updateCharacter(c, s1);
		case "character/2/DELETE":
			return deleteCharacter(c, s1);
		case "guild/1/POST":
			return createGuild(c);
		case "guild/2/GET":
			return answer("SUCCESS", "guild checked", "isGuild", guilds.containsKey(c.key(s1)));
		case "guild/2/PUT":
			return updateGuild(c, s1);
		case "guild/2/DELETE":
			return closeGuild(c, s1);
		case "guild/3/POST":
			return s2.equals("article") ? createArticle(c, s1) : s2.equals("member") ? joinGuild(c, s1) : null;
		case "guild/4/PUT":
			return s2.equals("member") ? updateMember(c, s1, c.seg[3]) : null;
		case "guild/4/DELETE":
			return s2.equals("member") ? withdrawMember(c, s1, c.seg[3]) : null;
		case "player/3/GET":
			return s1.equals("link") ? isLink(c, s2) : null;
		case "player/3/POST":
		case "player/3/PUT":
			return s1.equals("info") ? savePlayer(c, s2) : null;
		case "cafe/2/GET":
			if (!s1.equals("officialCafeId")) {
				return null;
			}
			return officialCafeId == null ? answer("NO_CAFE", "this game has no official cafe")
					: answer("SUCCESS", "official cafe found", "cafeId", officialCafeId);
		default:
			return null;
		}
	}

	private String token(Call c) {
		if (refuseTokens) {
			return answer("TOKEN_REFUSED", "the server issues no tokens now");
		}
		if (withholdTokens) {
			return answer("SUCCESS", "token issued");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(c.key(c.cookie("playerId")), token);
		return answer("SUCCESS", "token issued", "token", token);
	}

	/** New articles on the character's guild board or the official cafe since it last saw them. */
	private String isNews(Call c, String charId) {
		GameCharacter ch = characters.get(c.key(charId));
		String type = c.query.getOrDefault("type", "");
		if (ch == null) {
			return answer("NO_CHARACTER", "no such character: " + charId);
		}
		String board = type.equals("guild") ? ch.guildId : type.equals("official") ? officialCafeId : null;
		if (board == null || board.isEmpty()) {
			return answer("NO_BOARD", "no " + type + " board for character " + charId);
		}
		long lastRead = ch.lastRead.getOrDefault(board, 0L);
		int count = 0;
		for (Map<String, String> article : board(c, board)) {
			if (Long.parseLong(article.get("articleId")) > lastRead) {
				count++;
			}
		}
		return answer("SUCCESS", count + " new articles", "isNews", count > 0, "count", count);
	}

	private String createArticle(Call c, String boardId) {
		String type = c.query.getOrDefault("type", "");
		if (!Arrays.asList(ARTICLE_TYPES).contains(type)) {
			return answer("BAD_PARAMETER", "type must be one of " + Arrays.toString(ARTICLE_TYPES));
		} else if (!guilds.containsKey(c.key(boardId)) && !boardId.equals(officialCafeId)) {
			return answer("NO_GUILD", "no such guild: " + boardId);
		}
		Map<String, String> article = new LinkedHashMap<>(c.form);
		article.put("articleId", String.valueOf(++articleSeq));
		article.put("type", type);
		board(c, boardId).add(article);
		return answer("SUCCESS", "article created", "articleId", articleSeq, "bbsId", bbsId(c, boardId));
	}

	private List<Map<String, String>> board(Call c, String boardId) {
		return boards.computeIfAbsent(c.key(boardId), k -> new ArrayList<>());
	}

	private long bbsId(Call c, String boardId) {
		return bbsIds.computeIfAbsent(c.key(boardId), k -> ++bbsSeq);
	}

	/** The player, with the guild part taken from its first character that is in a guild. */
	private String isLink(Call c, String playerId) {
		Player p = players.get(c.key(playerId));
		if (p == null) {
			return answer("SUCCESS", "player is not linked", "isLinked", false, "player", null);
		}
		Map<String, Object> player = new LinkedHashMap<>(p.info);
		player.put("userSeq", p.userSeq);
		player.put("playerSeq", p.playerSeq);
		for (GameCharacter ch : characters.values()) {
			if (ch.owner.equals(c.key(playerId)) && !ch.guildId.isEmpty()) {
				String[] member = guilds.get(c.key(ch.guildId)).members.get(ch.id);
				player.put("guildId", ch.guildId);
				player.put("memberSeq", Long.parseLong(member[1]));
				player.put("memberLevelCd", member[0]);
				player.put("serverId", ch.info.get("serverId"));
				player.put("serverName", ch.info.get("serverName"));
				break;
			}
		}
		return answer("SUCCESS", "player is linked", "isLinked", true, "player", player);
	}

	/** POST registers the player, PUT updates a registered one. */
	private String savePlayer(Call c, String playerId) {
		Player p = players.get(c.key(playerId));
		if (c.method.equals("POST")) {
			if (p != null) {
				return answer("PLAYER_EXISTS", "player " + playerId + " is already registered");
			}
			p = new Player();
			p.userSeq = userSeqs.computeIfAbsent(playerId, k -> ++userSeq);
			p.playerSeq = ++playerSeq;
			players.put(c.key(playerId), p);
		} else if (p == null) {
			return answer("NO_PLAYER", "no such player: " + playerId);
		}
		p.info.putAll(c.form);
		p.info.put("playerId", playerId);
		return answer("SUCCESS", c.method.equals("POST") ? "player registered" : "player updated");
	}

	private String createCharacter(Call c) {
		String id = c.form("charId"), guildId = c.form("guildId");
		if (id.isEmpty()) {
			return answer("BAD_PARAMETER", "charId is empty");
		} else if (characters.containsKey(c.key(id))) {
			return answer("CHARACTER_EXISTS", "character " + id + " already exists");
		} else if (!guildId.isEmpty() && !guilds.containsKey(c.key(guildId))) {
			return answer("NO_GUILD", "no such guild: " + guildId);
		}
		GameCharacter ch = new GameCharacter();
		ch.id = id;
		ch.owner = c.key(c.cookie("playerId"));
		ch.info.putAll(c.form);
		characters.put(c.key(id), ch);
		if (!guildId.isEmpty()) {
			join(guilds.get(c.key(guildId)), ch, "N");
		}
		return answer("SUCCESS", "character created");
	}

	/** The character, if it belongs to the calling player; else null. */
	private GameCharacter own(Call c, String charId) {
		GameCharacter ch = characters.get(c.key(charId));
		return ch != null && ch.owner.equals(c.key(c.cookie("playerId"))) ? ch : null;
	}

	/** A guildId other than the character's current one moves it there ("" leaves its guild). */
	private String updateCharacter(Call c, String charId) {
		GameCharacter ch = own(c, charId);
		String guildId = c.form("guildId");
		if (ch == null) {
			return answer("NO_CHARACTER", "the player has no character " + charId);
		} else if (!guildId.isEmpty() && !guilds.containsKey(c.key(guildId))) {
			return answer("NO_GUILD", "no such guild: " + guildId);
		} else if (!guildId.equals(ch.guildId)) {
			String refused = leave(c, ch);
			if (refused != null) {
				return answer("GUILD_MASTER", refused);
			} else if (!guildId.isEmpty()) {
				join(guilds.get(c.key(guildId)), ch, "N");
			}
		}
		ch.info.putAll(c.form);
		return answer("SUCCESS", "character updated");
	}

	private String deleteCharacter(Call c, String charId) {
		GameCharacter ch = own(c, charId);
		if (ch == null) {
			return answer("NO_CHARACTER", "the player has no character " + charId);
		}
		String refused = leave(c, ch);
		if (refused != null) {
			return answer("GUILD_MASTER", refused);
		}
		characters.remove(c.key(charId));
		return answer("SUCCESS", "character deleted");
	}

	private void join(Guild g, GameCharacter ch, String level) {
		g.members.put(ch.id, new String[] { level, String.valueOf(++memberSeq) });
		ch.guildId = g.id;
	}

	/** Takes the character out of its guild; the master can't leave, and the reason is returned. */
	private String leave(Call c, GameCharacter ch) {
		if (ch.guildId.isEmpty()) {
			return null;
		}
		Guild g = guilds.get(c.key(ch.guildId));
		if (ch.id.equals(g.masterCharId)) {
			return "character " + ch.id + " is the master of guild " + g.id + "; close the guild instead";
		}
		g.members.remove(ch.id);
		ch.guildId = "";
		return null;
	}

	/** The creating character (charId) must exist and be in no guild; it becomes the master. */
	private String createGuild(Call c) {
		String id = c.form("guildId");
		GameCharacter ch = characters.get(c.key(c.form("charId")));
		if (id.isEmpty()) {
			return answer("BAD_PARAMETER", "guildId is empty");
		} else if (guilds.containsKey(c.key(id))) {
			return answer("GUILD_EXISTS", "guild " + id + " already exists");
		} else if (ch == null) {
			return answer("NO_CHARACTER", "no such character: " + c.form("charId"));
		} else if (!ch.guildId.isEmpty()) {
			return answer("IN_GUILD", "character " + ch.id + " is already in guild " + ch.guildId);
		}
		Guild g = new Guild();
		g.id = id;
		g.gameCode = c.cookie("gameCode");
		g.masterCharId = ch.id;
		g.info.putAll(c.form);
		guilds.put(c.key(id), g);
		join(g, ch, "M");
		bbsId(c, id);
		return answer("SUCCESS", "guild created");
	}

	/** Only the master or staff (charId) may update; a manager (managerCharId) must be a member. */
	private String updateGuild(Call c, String guildId) {
		Guild g = guilds.get(c.key(guildId));
		if (g == null) {
			return answer("NO_GUILD", "no such guild: " + guildId);
		}
		String[] member = g.members.get(c.form("charId"));
		if (member == null || member[0].equals("N")) {
			return answer("NOT_ALLOWED", "only the master or staff of guild " + guildId + " may update it");
		} else if (!c.form("managerCharId").isEmpty() && !g.members.containsKey(c.form("managerCharId"))) {
			return answer("NOT_MEMBER", "character " + c.form("managerCharId") + " is not in guild " + guildId);
		}
		for (String k : new String[] { "guildName", "guildMarkImgUrl", "guildDescription", "guildInfo", "managerCharId" }) {
			if (c.form.containsKey(k)) {
				g.info.put(k, c.form(k));
			}
		}
		return answer("SUCCESS", "guild updated");
	}

	/** Only the master (charId) closes a guild; its members and board go with it. */
	private String closeGuild(Call c, String guildId) {
		Guild g = guilds.get(c.key(guildId));
		if (g == null) {
			return answer("NO_GUILD", "no such guild: " + guildId);
		} else if (!g.masterCharId.equals(c.form("charId"))) {
			return answer("NOT_ALLOWED", "only the master of guild " + guildId + " may close it");
		}
		for (String charId : g.members.keySet()) {
			characters.get(c.key(charId)).guildId = "";
		}
		guilds.remove(c.key(guildId));
		boards.remove(c.key(guildId));
		bbsIds.remove(c.key(guildId));
		return answer("SUCCESS", "guild closed");
	}

	private String joinGuild(Call c, String guildId) {
		Guild g = guilds.get(c.key(guildId));
		GameCharacter ch = characters.get(c.key(c.form("charId")));
		if (g == null) {
			return answer("NO_GUILD", "no such guild: " + guildId);
		} else if (ch == null) {
			return answer("NO_CHARACTER", "no such character: " + c.form("charId"));
		} else if (!ch.guildId.isEmpty()) {
			return answer("IN_GUILD", "character " + ch.id + " is already in guild " + ch.guildId);
		}
		join(g, ch, "N");
		return answer("SUCCESS", "member joined");
	}

	private String updateMember(Call c, String guildId, String charId) {
		Guild g = guilds.get(c.key(guildId));
		String level = c.form("cafeMemberLevelCd");
		if (g == null || !g.members.containsKey(charId)) {
			return answer("NOT_MEMBER", "character " + charId + " is not in guild " + guildId);
		} else if (!level.equals("S") && !level.equals("N")) {
			return answer("BAD_PARAMETER", "cafeMemberLevelCd must be S or N");
		} else if (charId.equals(g.masterCharId)) {
			return answer("GUILD_MASTER", "the master's level does not change");
		}
		g.members.get(charId)[0] = level;
		return answer("SUCCESS", "member level changed");
	}

	private String withdrawMember(Call c, String guildId, String charId) {
		Guild g = guilds.get(c.key(guildId));
		if (g == null || !g.members.containsKey(charId)) {
			return answer("NOT_MEMBER", "character " + charId + " is not in guild " + guildId);
		}
		String refused = leave(c, characters.get(c.key(charId)));
		return refused != null ? answer("GUILD_MASTER", refused) : answer("SUCCESS", "member withdrawn");
	}

	// ---- the cafe pages ----

	/**
	 * /{officialCafeId} or /{gameCode}_{guildId}: the board's articles and the cookies the page got.
	 * Showing a board marks its articles read for the player's characters that belong to it.
	 */
	private String page(Call c, String id) {
		String title = null, boardId = null, gameCode = c.cookie("gameCode");
		if (id.equals(officialCafeId)) {
			title = "Official cafe";
			boardId = id;
		}
		for (Guild g : guilds.values()) {
			if ((g.gameCode + "_" + g.id).equals(id)) {
				title = g.info.get("guildName") + " - guild cafe";
				boardId = g.id;
				gameCode = g.gameCode;
			}
		}
		StringBuilder html = new StringBuilder("<html><head><title>").append(Http.escape(title == null ? "No such cafe" : title))
				.append("</title></head><body><h1>").append(Http.escape(title == null ? "No such cafe: " + id : title)).append("</h1><ul>");
		if (boardId != null) {
			long newest = 0;
			for (Map<String, String> article : boards.getOrDefault(gameCode + "/" + boardId, new ArrayList<>())) {
				newest = Long.parseLong(article.get("articleId"));
				html.append("<li>[").append(Http.escape(article.get("type"))).append("] ").append(Http.escape(article.get("title"))).append(" - ")
						.append(Http.escape(article.get("nickname"))).append(": ").append(Http.escape(article.get("content"))).append("</li>");
			}
			for (GameCharacter ch : characters.values()) {
				if (ch.owner.equals(gameCode + "/" + c.cookie("playerId")) && (id.equals(officialCafeId) || ch.guildId.equals(boardId))) {
					ch.lastRead.put(boardId, newest);
				}
			}
		}
		html.append("</ul><h2>Cookies</h2><ul>");
		for (Map.Entry<String, String> e : c.cookies.entrySet()) {
			html.append("<li>").append(Http.escape(e.getKey())).append(" = ").append(Http.escape(e.getValue())).append("</li>");
		}
		return html.append("</ul></body></html>").toString();
	}

	// ---- JSON ----

	/** {"resultCode":code,"resultMessage":message, then the further key/value pairs}. */
	private static String answer(String code, String message, Object... more) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("resultCode", code);
		map.put("resultMessage", message);
		for (int i = 0; i + 1 < more.length; i += 2) {
			map.put((String) more[i], more[i + 1]);
		}
		return json(map);
	}

	private static String json(Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		} else if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		return Http.quote(value.toString());
	}
}
