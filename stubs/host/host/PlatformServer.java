package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the zalvovan platform server, plain HTTP on 127.0.0.1:18088 (its game-log endpoint on
 * 18089), in this process.
 * /gmc2 starts a session: it makes a player for a new device (kept by its device key) and gives
 * the same player back on later starts, with a new game token each time and the URL constants
 * that point the SDK back here. /auth refreshes a game token, /gameinfo names a game's package
 * and store page, and /attribution, /latency and /log keep what they are sent (readable through
 * the static accessors below). The views' pages are registered by PromotionPages, NoticeExitPages
 * and TermsConsultPages. Players and what was sent outlive stop(); start() again serves them.
 */
public class PlatformServer {
    public static final int PORT = 18088;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /**
     * The latency URL's host differs from the other URLs' on purpose: HttpAsyncTask takes every
     * answer from the latency URL's host:port for a latency answer.
     */
    public static final String LATENCY_URL = "http://localhost:" + PORT + "/latency";
    /**
     * The game-log endpoint listens on a port of its own, for the same reason: HttpAsyncTask takes
     * every request to the log URL's host:port for a game-log request.
     */
    public static final int LOG_PORT = 18089;
    public static final String LOG_URL = "http://127.0.0.1:" + LOG_PORT + "/log";

    private static final int ERROR_PARAMETER = 1001;
    private static final int ERROR_UNKNOWN_PLAYER = 1002;
    private static final int ERROR_TOKEN = 1003;
    private static final int ERROR_SESSION = 9999;

    private static PlatformServer running;
    private static volatile boolean sessionFails;

    private static final Map<String, Player> playersById = new HashMap<>();
    private static final Map<String, Player> playersByDeviceKey = new HashMap<>();
    private static final List<String> gameLogs = new ArrayList<>();
    private static final List<Map<String, String>> attributions = new ArrayList<>();
    private static final List<Map<String, String>> latencies = new ArrayList<>();

    private final HttpServer server;
    private final HttpServer logServer;

    private static class Player {
        String playerId;
        String deviceKey;
        String joinedCountryCode;
        String world = "1";
        String gameToken;
        final Set<String> issuedTokens = new HashSet<>();

        String newToken() {
            gameToken = hex();
            issuedTokens.add(gameToken);
            return gameToken;
        }
    }

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "PlatformServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/gmc2", handler((ex, p) -> {
            synchronized (playersById) {
                return session(ex, p);
            }
        }));
        server.createContext("/auth", handler((ex, p) -> {
            synchronized (playersById) {
                return refreshToken(ex, p);
            }
        }));
        server.createContext("/gameinfo", handler(PlatformServer::gameInfo));
        server.createContext("/attribution", handler((ex, p) -> record(attributions, p, ok())));
        server.createContext("/latency", handler((ex, p) -> {
            Map<String, Object> answer = ok();
            answer.put("serverIp", ex.getLocalAddress().getAddress().getHostAddress());
            return record(latencies, p, answer);
        }));
        PromotionPages.register(server);
        NoticeExitPages.register(server);
        TermsConsultPages.register(server);
        logServer = HttpServer.create(new InetSocketAddress("127.0.0.1", LOG_PORT), 0);
        logServer.setExecutor(server.getExecutor());
        logServer.createContext("/log", PlatformServer::gameLog);
        server.start();
        logServer.start();
    }

    /** Starts the server once; later calls give the running one. */
    public static synchronized PlatformServer start() {
        if (running == null) {
            try {
                running = new PlatformServer();
            } catch (IOException e) {
                throw new UncheckedIOException("platform server can't listen on " + BASE, e);
            }
        }
        return running;
    }

    /** Stops the server (it is unreachable until the next start). */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.logServer.stop(0);
            running = null;
        }
    }

    /** For tests: while true, /gmc2 answers a failure (resultCode 9999). */
    public static void failSession(boolean fail) {
        sessionFails = fail;
    }

    /** For tests: each game-log body received, gunzipped, without its "body=" prefix (JSON). */
    public static List<String> gameLogs() {
        synchronized (gameLogs) {
            return new ArrayList<>(gameLogs);
        }
    }

    /** For tests: the parameters of each /attribution request (a body that isn't a form is under "body"). */
    public static List<Map<String, String>> attributions() {
        synchronized (attributions) {
            return new ArrayList<>(attributions);
        }
    }

    /** For tests: the parameters of each /latency request. */
    public static List<Map<String, String>> latencies() {
        synchronized (latencies) {
            return new ArrayList<>(latencies);
        }
    }

    // GET /gmc2?gameCode=&deviceKey=&playerId=
    private static Map<String, Object> session(HttpExchange ex, Map<String, String> p) {
        if (sessionFails)
            return failure(ERROR_SESSION, "session failure (requested by test)");
        if (p.get("gameCode").isEmpty())
            return failure(ERROR_PARAMETER, "gameCode is empty");

        String countryCode = countryCode(ex);
        Player player;
        if (!p.get("playerId").isEmpty()) {
            player = playersById.get(p.get("playerId"));
            if (player == null)
                return failure(ERROR_UNKNOWN_PLAYER, "unknown playerId " + p.get("playerId"));
        } else {
            String deviceKey = p.get("deviceKey").isEmpty() ? hex() : p.get("deviceKey");
            player = playersByDeviceKey.get(deviceKey);
            if (player == null) {
                player = new Player();
                player.playerId = hex().substring(0, 16).toUpperCase(Locale.ROOT);
                player.deviceKey = deviceKey;
                player.joinedCountryCode = countryCode;
                playersById.put(player.playerId, player);
                playersByDeviceKey.put(deviceKey, player);
            }
        }

        Map<String, Object> constants = new LinkedHashMap<>();
        for (String[] url : new String[][]{{"noticeUrl", "/notice"}, {"webviewUrl", "/webview"}, {"gameInfoUrl", "/gameinfo"},
                {"marblePopUrl", "/marblepop"}, {"consultUrl", "/consult"}, {"termsOfServiceURL", "/terms"},
                {"privacyPolicyURL", "/privacy"}, {"authUrl", "/auth"}, {"attributionUrl", "/attribution"}})
            constants.put(url[0], BASE + url[1]);
        constants.put("latencyUrl", LATENCY_URL);
        constants.put("logUrl", LOG_URL);
        constants.put("skipCount", "3");
        constants.put("useDim", "true");
        constants.put("useGNB", "true");
        constants.put("strokeColor", "#FF3366");

        Map<String, Object> answer = ok();
        answer.put("constants", constants);
        answer.put("playerId", player.playerId);
        answer.put("gameToken", player.newToken());
        answer.put("deviceKey", player.deviceKey);
        answer.put("countryCode", countryCode);
        answer.put("region", "KR".equals(countryCode) ? "korea" : "global");
        answer.put("city", "");
        answer.put("world", player.world);
        answer.put("trackingId", UUID.randomUUID().toString());
        answer.put("joinedCountryCode", player.joinedCountryCode);
        answer.put("clientIp", ex.getRemoteAddress().getAddress().getHostAddress());
        return answer;
    }

    // POST /auth deviceKey, playerId, gameCode, gameToken: a new token for a known player
    private static Map<String, Object> refreshToken(HttpExchange ex, Map<String, String> p) {
        if (p.get("gameCode").isEmpty() || p.get("playerId").isEmpty() || p.get("gameToken").isEmpty())
            return failure(ERROR_PARAMETER, "gameCode, playerId and gameToken are required");
        Player player = playersById.get(p.get("playerId"));
        if (player == null || !player.deviceKey.equals(p.get("deviceKey")))
            return failure(ERROR_UNKNOWN_PLAYER, "unknown player on this device");
        if (!player.issuedTokens.contains(p.get("gameToken")))
            return failure(ERROR_TOKEN, "gameToken was not issued to this player");
        Map<String, Object> answer = ok();
        answer.put("gameToken", player.newToken());
        return answer;
    }

    // GET /gameinfo?gameCode=: the game's package is com.zalvovan.<gameCode>
    private static Map<String, Object> gameInfo(HttpExchange ex, Map<String, String> p) {
        String gameCode = p.get("gameCode");
        if (gameCode.isEmpty())
            return failure(ERROR_PARAMETER, "gameCode is empty");
        String packageName = "com.zalvovan." + gameCode.toLowerCase(Locale.ROOT);
        Map<String, Object> answer = ok();
        answer.put("gameCode", gameCode);
        answer.put("packageName", packageName);
        answer.put("storeUrl", "market://details?id=" + packageName);
        return answer;
    }

    // POST /log: "body=" + JSON, gzip; the answer is the JSON string "OK"
    private static void gameLog(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        String body = new String(Http.readAll(in), StandardCharsets.UTF_8);
        synchronized (gameLogs) {
            gameLogs.add(body.startsWith("body=") ? body.substring("body=".length()) : body);
        }
        Http.sendJson(ex, 200, "\"OK\"");
    }

    private static Map<String, Object> record(List<Map<String, String>> list, Map<String, String> p, Map<String, Object> answer) {
        synchronized (list) {
            list.add(p);
        }
        return answer;
    }

    private interface Endpoint {
        Map<String, Object> answer(HttpExchange ex, Map<String, String> params);
    }

    /** Answers an endpoint's JSON; missing parameters read as "". */
    private static HttpHandler handler(Endpoint endpoint) {
        return ex -> {
            try {
                Map<String, String> params = new HashMap<String, String>() {
                    @Override
                    public String get(Object key) {
                        String value = super.get(key);
                        return value == null ? "" : value;
                    }
                };
                Http.parseQuery(ex.getRequestURI().getRawQuery(), params, true);
                String body = new String(Http.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                    Http.parseQuery(body, params, true);
                else if (!body.isEmpty())
                    params.put("body", body);
                Http.sendJson(ex, 200, json(endpoint.answer(ex, params)));
            } catch (RuntimeException e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        };
    }

    /** The country of the SDK's "countryCode" header, else of its "locale" header (en_US), else US. */
    private static String countryCode(HttpExchange ex) {
        String countryCode = ex.getRequestHeaders().getFirst("countryCode");
        if (countryCode != null && !countryCode.isEmpty())
            return countryCode;
        String locale = ex.getRequestHeaders().getFirst("locale");
        if (locale != null && locale.indexOf('_') != -1) {
            String country = locale.split("_")[1];
            if (!country.isEmpty())
                return country.toUpperCase(Locale.ROOT);
        }
        return "US";
    }

    private static Map<String, Object> ok() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resultCode", 0);
        answer.put("resultMessage", "SUCCESS");
        return answer;
    }

    private static Map<String, Object> failure(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resultCode", code);
        answer.put("resultMessage", message);
        return answer;
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A flat or nested map as JSON: strings quoted, numbers and booleans as they are. */
    @SuppressWarnings("unchecked")
    private static String json(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (sb.length() > 1)
                sb.append(',');
            sb.append(Http.quote(entry.getKey())).append(':');
            Object value = entry.getValue();
            if (value instanceof Map)
                sb.append(json((Map<String, Object>) value));
            else if (value instanceof Number || value instanceof Boolean)
                sb.append(value);
            else
                sb.append(Http.quote(String.valueOf(value)));
        }
        return sb.append('}').toString();
    }
}
