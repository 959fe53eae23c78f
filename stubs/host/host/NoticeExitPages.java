package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the platform server's notice and exit-view services, which
 * com.zalvovan.uiview.Notice, NoticeDialog and Exit reach through the noticeUrl, webviewUrl and
 * marblePopUrl constants of the GMC2 answer. It holds a few notices (each for every game or one
 * game, every market or one market) and the games the exit view promotes.
 * <ul>
 * <li>GET /webview/notice/count?gameCode=G&amp;market=M : {"rtnCode","rtnMsg","totalCount",...}
 * counting the notices for G and M; rtnCode 0 when there are some, -1 when there are none, -2 when
 * gameCode is missing.</li>
 * <li>GET /notice/G/list : the notice list page NoticeDialog opens (INTRO and INGAME alike), one
 * mobileNotice link per notice of G.</li>
 * <li>GET /webview/mobileNotice/G/SEQ : a notice page; its anchors use the link forms NoticeDialog
 * handles: receiveRewardOk with and without action=, couponInput (with the page's inputApply
 * function), http://[run]CODE, run://CODE, run://CODE?packageName=P, market://details?id=P,
 * http://[blankLink]market://..., http://[blankLink]http://... .</li>
 * <li>GET /webview/receiveRewardOk?..., /webview/reward/G/SEQ, /webview/event/G/SEQ,
 * /webview/coupon/G?code=C : the pages those links lead to (a coupon code registers once per
 * game).</li>
 * <li>GET /marblepop/exit?gameCode=G&amp;memberNo=N&amp;market=M :
 * {"resultCode":0,"exitView":{"exitKey","game":{"gameCode","gameName","packageName","adKey","imgUrl"}}}
 * with a promoted game other than G, chosen by N; 400 without gameCode or memberNo.</li>
 * <li>GET /marblepop/exit/img/NAME.png : that game's image, a PNG drawn in memory.</li>
 * </ul>
 */
public class NoticeExitPages {

    private static final String DEFAULT_BASE = PlatformServer.BASE;

    /**
     * A notice: null gameCode or market means every game or every market.
     */
    private static class NoticeEntry {
        final int seq;
        final String gameCode;
        final String market;
        final String kind;
        final String title;

        NoticeEntry(int seq, String gameCode, String market, String kind, String title) {
            this.seq = seq;
            this.gameCode = gameCode;
            this.market = market;
            this.kind = kind;
            this.title = title;
        }

        boolean isForGame(String code) {
            return null == gameCode || gameCode.equalsIgnoreCase(code);
        }

        boolean isForMarket(String name) {
            return null == market || market.equalsIgnoreCase(name);
        }
    }

    /**
     * A game the exit view and the notices promote.
     */
    private static class GameEntry {
        final String gameCode;
        final String gameName;
        final String packageName;
        final int adKey;
        final int exitKey;
        final Color color;

        GameEntry(String gameCode, String gameName, String packageName, int adKey, int exitKey, Color color) {
            this.gameCode = gameCode;
            this.gameName = gameName;
            this.packageName = packageName;
            this.adKey = adKey;
            this.exitKey = exitKey;
            this.color = color;
        }

        String imageName() {
            return gameCode.toLowerCase() + ".png";
        }
    }

    private static final List<NoticeEntry> NOTICES = new ArrayList<>();
    private static final List<GameEntry> GAMES = new ArrayList<>();

    static {
        NOTICES.add(new NoticeEntry(1, null, null, "event", "Login event: daily reward"));
        NOTICES.add(new NoticeEntry(2, null, "google", "game", "New game: Marble Pop"));
        NOTICES.add(new NoticeEntry(3, "MARBLEPOP", null, "text", "Marble Pop server maintenance"));

        GAMES.add(new GameEntry("MARBLEPOP", "Marble Pop", "com.zalvovan.marblepop", 3101, 501, new Color(0xE5, 0x39, 0x35)));
        GAMES.add(new GameEntry("STONEAGE", "Stone Age", "com.zalvovan.stoneage", 3102, 502, new Color(0x43, 0xA0, 0x47)));
    }

    /**
     * Coupon codes registered so far, as "gameCode/code".
     */
    private static final Set<String> USED_COUPONS = new HashSet<>();

    private static final Pattern LIST_PATH = Pattern.compile("^/notice/([^/]+)/list$");
    private static final Pattern NOTICE_PATH = Pattern.compile("^/webview/mobileNotice/([^/]+)/(\\d+)$");
    private static final Pattern REWARD_PATH = Pattern.compile("^/webview/reward/([^/]+)/(\\d+)$");
    private static final Pattern EVENT_PATH = Pattern.compile("^/webview/event/([^/]+)/(\\d+)$");
    private static final Pattern COUPON_PATH = Pattern.compile("^/webview/coupon/([^/]+)$");
    private static final Pattern IMAGE_PATH = Pattern.compile("^/marblepop/exit/img/([^/]+)$");

    public static void register(HttpServer server) {
        server.createContext("/notice", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Matcher list = LIST_PATH.matcher(exchange.getRequestURI().getPath());
                if (list.matches()) {
                    noticeList(exchange, list.group(1));
                } else {
                    Http.notFound(exchange);
                }
            }
        });
        server.createContext("/webview", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                webview(exchange);
            }
        });
        server.createContext("/marblepop/exit", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Matcher image = IMAGE_PATH.matcher(path);
                if ("/marblepop/exit".equals(path)) {
                    exitView(exchange);
                } else if (image.matches()) {
                    exitImage(exchange, image.group(1));
                } else {
                    Http.notFound(exchange);
                }
            }
        });
    }

    private static void webview(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.parseQuery(exchange.getRequestURI().getRawQuery());
        Matcher matcher;

        if ("/webview/notice/count".equals(path)) {
            noticeCount(exchange, query);
        } else if ((matcher = NOTICE_PATH.matcher(path)).matches()) {
            noticePage(exchange, matcher.group(1), Integer.parseInt(matcher.group(2)));
        } else if ("/webview/receiveRewardOk".equals(path)) {
            Http.sendHtml(exchange, 200, Http.page("Reward", "<p id=\"reward\">The reward of notice "
                    + Http.escape(String.valueOf(query.get("seq"))) + " for "
                    + Http.escape(String.valueOf(query.get("gameCode"))) + " is received.</p>"));
        } else if ((matcher = REWARD_PATH.matcher(path)).matches()) {
            Http.sendHtml(exchange, 200, Http.page("Reward", "<p id=\"reward\">The reward of notice "
                    + Http.escape(matcher.group(2)) + " for " + Http.escape(matcher.group(1))
                    + " is sent to your mailbox.</p>"));
        } else if ((matcher = EVENT_PATH.matcher(path)).matches()) {
            Http.sendHtml(exchange, 200, Http.page("Event", "<p id=\"event\">Event page of notice "
                    + Http.escape(matcher.group(2)) + " for " + Http.escape(matcher.group(1)) + ".</p>"));
        } else if ((matcher = COUPON_PATH.matcher(path)).matches()) {
            coupon(exchange, matcher.group(1), query.get("code"));
        } else {
            Http.notFound(exchange);
        }
    }

    /**
     * Counts the notices for the game and market. An empty market counts only the notices for
     * every market.
     */
    private static void noticeCount(HttpExchange exchange, Map<String, String> query) throws IOException {
        String gameCode = query.get("gameCode");
        String market = query.get("market");

        int rtnCode;
        String rtnMsg;
        int totalCount = 0;
        if (null == gameCode || gameCode.isEmpty()) {
            rtnCode = -2;
            rtnMsg = "gameCode is required";
        } else {
            for (NoticeEntry notice : NOTICES) {
                if (notice.isForGame(gameCode) && notice.isForMarket(market)) {
                    totalCount++;
                }
            }
            rtnCode = 0 < totalCount ? 0 : -1;
            rtnMsg = 0 < totalCount ? "SUCCESS" : "NO_NOTICE";
        }

        String json = "{\"rtnCode\":" + rtnCode + ",\"rtnMsg\":" + Http.quote(rtnMsg)
                + ",\"totalCount\":" + totalCount + ",\"gameCode\":" + Http.quote(gameCode)
                + ",\"market\":" + Http.quote(market) + "}";
        Http.sendJson(exchange, 200, json);
    }

    private static void noticeList(HttpExchange exchange, String gameCode) throws IOException {
        String base = base(exchange);
        StringBuilder body = new StringBuilder();
        body.append("<ul id=\"notices\">");
        for (NoticeEntry notice : NOTICES) {
            if (notice.isForGame(gameCode)) {
                body.append("<li><a href=\"").append(base).append("/webview/mobileNotice/")
                        .append(Http.escape(gameCode)).append('/').append(notice.seq).append("\">")
                        .append(Http.escape(notice.title)).append("</a>");
                if (null != notice.market) {
                    body.append(" (").append(Http.escape(notice.market)).append(" only)");
                }
                body.append("</li>");
            }
        }
        body.append("</ul>");

        Http.sendHtml(exchange, 200, Http.page("Notice", body.toString()));
    }

    /**
     * A notice page of the game; its anchors depend on the notice's kind.
     */
    private static void noticePage(HttpExchange exchange, String gameCode, int seq) throws IOException {
        NoticeEntry notice = null;
        for (NoticeEntry entry : NOTICES) {
            if (entry.seq == seq && entry.isForGame(gameCode)) {
                notice = entry;
            }
        }
        if (null == notice) {
            Http.notFound(exchange);
            return;
        }

        String base = base(exchange);
        String code = Http.escape(gameCode);
        StringBuilder body = new StringBuilder();
        body.append("<p id=\"seq\">").append(seq).append("</p>");

        if ("event".equals(notice.kind)) {
            body.append("<p>Log in every day and receive a reward.</p>");
            body.append("<p><a id=\"reward\" href=\"").append(base).append("/webview/receiveRewardOk?gameCode=")
                    .append(code).append("&amp;seq=").append(seq).append("&amp;action=").append(base)
                    .append("/webview/reward/").append(code).append('/').append(seq).append("\">Receive reward</a></p>");
            body.append("<p><a id=\"reward_stay\" href=\"").append(base).append("/webview/receiveRewardOk?gameCode=")
                    .append(code).append("&amp;seq=").append(seq).append("\">Receive reward here</a></p>");
            body.append("<script>function inputApply(text) { document.getElementById('code').value = text; }</script>");
            body.append("<form action=\"").append(base).append("/webview/coupon/").append(code).append("\" method=\"get\">")
                    .append("<input id=\"code\" name=\"code\" type=\"text\">")
                    .append("<input type=\"submit\" value=\"Register coupon\"></form>");
            body.append("<p><a id=\"coupon\" href=\"").append(base).append("/webview/couponInput?gameCode=")
                    .append(code).append("\">Paste coupon</a></p>");
        } else if ("game".equals(notice.kind)) {
            GameEntry game = GAMES.get(0);
            String target = Http.escape(game.gameCode);
            String pkg = Http.escape(game.packageName);
            body.append("<p>").append(Http.escape(game.gameName)).append(" is out now.</p>");
            body.append("<p><a id=\"run\" href=\"http://[run]").append(target).append("\">Play (run)</a></p>");
            body.append("<p><a id=\"shortcut\" href=\"run://").append(target).append("\">Play (shortcut)</a></p>");
            body.append("<p><a id=\"shortcut_package\" href=\"run://").append(target).append("?packageName=")
                    .append(pkg).append("\">Play (shortcut with package)</a></p>");
            body.append("<p><a id=\"market\" href=\"market://details?id=").append(pkg).append("\">Store page</a></p>");
            body.append("<p><a id=\"market_blank\" href=\"http://[blankLink]market://details?id=").append(pkg)
                    .append("\">Store page (new window)</a></p>");
            body.append("<p><a id=\"blank\" href=\"http://[blankLink]").append(base).append("/webview/event/")
                    .append(code).append('/').append(seq).append("\">Event page (new window)</a></p>");
        } else {
            body.append("<p>The servers are under maintenance from 02:00 to 04:00.</p>");
        }

        Http.sendHtml(exchange, 200, Http.page(notice.title, body.toString()));
    }

    /**
     * Registers a coupon code once per game.
     */
    private static void coupon(HttpExchange exchange, String gameCode, String code) throws IOException {
        String text;
        if (null == code || code.trim().isEmpty()) {
            text = "Enter a coupon code.";
        } else {
            boolean added;
            synchronized (USED_COUPONS) {
                added = USED_COUPONS.add(gameCode + "/" + code.trim());
            }
            text = added ? "Coupon " + code.trim() + " is registered."
                    : "Coupon " + code.trim() + " is already used.";
        }
        Http.sendHtml(exchange, 200, Http.page("Coupon", "<p id=\"coupon\">" + Http.escape(text) + "</p>"));
    }

    /**
     * The exit view: a promoted game other than the asking one, picked by the member number so
     * that a player keeps seeing the same game.
     */
    private static void exitView(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.parseQuery(exchange.getRequestURI().getRawQuery());
        String gameCode = query.get("gameCode");
        String memberNo = query.get("memberNo");

        if (null == gameCode || gameCode.isEmpty() || null == memberNo || memberNo.isEmpty()) {
            Http.sendJson(exchange, 400, "{\"resultCode\":-1,\"resultMessage\":"
                    + Http.quote("gameCode and memberNo are required") + "}");
            return;
        }

        List<GameEntry> candidates = new ArrayList<>();
        for (GameEntry game : GAMES) {
            if (!game.gameCode.equalsIgnoreCase(gameCode)) {
                candidates.add(game);
            }
        }

        String exitView = "{}";
        if (!candidates.isEmpty()) {
            GameEntry game = candidates.get(Math.floorMod(memberNo.hashCode(), candidates.size()));

            String gameJson = "{\"gameCode\":" + Http.quote(game.gameCode)
                    + ",\"gameName\":" + Http.quote(game.gameName)
                    + ",\"packageName\":" + Http.quote(game.packageName)
                    + ",\"adKey\":" + game.adKey
                    + ",\"imgUrl\":" + Http.quote(base(exchange) + "/marblepop/exit/img/" + game.imageName()) + "}";
            exitView = "{\"exitKey\":" + game.exitKey + ",\"game\":" + gameJson + "}";
        }

        Http.sendJson(exchange, 200, "{\"resultCode\":0,\"resultMessage\":\"SUCCESS\",\"exitView\":" + exitView + "}");
    }

    /**
     * Draws the game's image: its colour with a white frame.
     */
    private static void exitImage(HttpExchange exchange, String name) throws IOException {
        GameEntry game = null;
        for (GameEntry entry : GAMES) {
            if (entry.imageName().equals(name)) {
                game = entry;
            }
        }
        if (null == game) {
            Http.notFound(exchange);
            return;
        }

        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 120, 80);
        graphics.setColor(game.color);
        graphics.fillRect(4, 4, 112, 72);
        graphics.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Http.send(exchange, 200, "image/png", out.toByteArray());
    }

    /**
     * The scheme and host the request came to, so links point back at this server.
     */
    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return null == host || host.isEmpty() ? DEFAULT_BASE : "http://" + host;
    }
}
