package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the promotion part of the platform server (marblePopUrl + "/promotion"), which the
 * SDK's Promotion view and PromotionDialog read:
 * <ul>
 * <li>GET /marblepop/promotion?gameCode=..&playerId=..&location=.. : the promotion list of that
 * location, {"resultCode":0,"resultMessage":"SUCCESS","promotionList":[...]} (an empty list for a
 * location without promotions).</li>
 * <li>GET /marblepop/promotion/file/NAME : what image-type promotions are made of, the HTML whose
 * {@code <a href><img src>} pairs PromotionDialog shows, and its PNG images (drawn at start).</li>
 * <li>GET /marblepop/promotion/page/NAME : the pages of web-type promotions and the pages their
 * links lead to; user.html echoes the userId a "[userIdLink]" adds.</li>
 * </ul>
 * The promotions are fixed at start: location 1 holds a web-type event page and an image-type
 * cross promotion, location 2 a web-type cross promotion without "do not show today", location 3
 * a single image-type promotion, location 4 two web-type event pages, location 5 an image-type
 * promotion whose image is no image, then a web-type event page. Between them they carry every
 * link kind PromotionDialog handles: reward, [run], [blankLink], [userIdLink], [selfLink],
 * couponInput, market and plain links. imageRequests() counts the images served.
 */
public class PromotionPages {
    private static final String PATH = "/marblepop/promotion";
    private static final String TARGET_GAME_CODE = "MARBLEPOP";
    private static final String TARGET_PACKAGE = "com.zalvovan.marblepop";

    /** The promotions, each a field map in list order. */
    private static final List<Map<String, Object>> promotions = new ArrayList<Map<String, Object>>();
    /** Files of image-type promotions by name: HTML text or PNG bytes. */
    private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Pages of web-type promotions and their link targets, by name. */
    private static final Map<String, String> pages = new HashMap<String, String>();
    private static int imageRequests;

    public static void register(HttpServer server) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        build(base);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    private static synchronized void build(String base) {
        promotions.clear();
        files.clear();
        pages.clear();
        String file = base + PATH + "/file/";
        String page = base + PATH + "/page/";

        // Location 1, web type: an event page with every link kind a web promotion handles.
        promotions.add(promotion(101, 1, "1", page + "event_101.html", 1, "Y", 0, null, 11, 1101, 110101));
        pages.put("event_101.html", webPage("Event 101", "#FF1E88E5",
                "<p>Web-type promotion, location 1.</p>"
                        + "<p><input id=\"coupon\" type=\"text\" placeholder=\"coupon\" /></p>"
                        + link("http://receiveRewardOk?action=" + page + "reward_101.html", "Receive reward")
                        + link("http://[selfLink]" + page + "detail_101.html", "Details here ([selfLink])")
                        + link("http://[userIdLink]" + page + "user.html", "My page ([userIdLink])")
                        + link("http://[blankLink]" + page + "detail_101.html", "Details in the browser ([blankLink])")
                        + link(page + "couponInput_101.html", "Paste coupon (couponInput)")
                        + link(page + "detail_101.html", "Details (plain link)")
                        + link("http://[run]" + TARGET_GAME_CODE, "Play " + TARGET_GAME_CODE + " ([run])")
                        + link("market://details?id=" + TARGET_PACKAGE, "Store page (market)"),
                "function inputApply(code) { document.getElementById('coupon').value = code; }"));
        pages.put("detail_101.html", webPage("Event 101 details", "#FF43A047",
                "<p>The details of event 101.</p>", null));
        pages.put("reward_101.html", webPage("Reward 101", "#FFFB8C00",
                "<p>The reward of event 101 has been received.</p>", null));
        pages.put("couponInput_101.html", webPage("Coupon 101", "#FF8E24AA",
                "<p>Coupon input of event 101.</p>", null));

        // Location 1, image type, cross promotion (priority 0, ad key, target game): one image per
        // link kind an image promotion handles.
        promotions.add(promotion(102, 1, "0", file + "promotion_102.html", 0, "Y", 7001, TARGET_GAME_CODE, 12, 1201, 120101));
        String[] links102 = {
                "http://[run]" + TARGET_GAME_CODE,
                "http://[selfLink]" + page + "detail_102.html",
                "http://[userIdLink]" + page + "user.html",
                "http://[blankLink]" + page + "detail_102.html",
                "market://details?id=" + TARGET_PACKAGE,
                page + "detail_102.html",
                "#"
        };
        int[] colours102 = {0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0x00ACC1, 0x757575};
        imagePromotion(file, 102, links102, colours102);
        pages.put("detail_102.html", webPage(TARGET_GAME_CODE, "#FFE53935",
                "<p>" + TARGET_GAME_CODE + " is waiting for you.</p>"
                        + link("http://[run]" + TARGET_GAME_CODE, "Play " + TARGET_GAME_CODE + " ([run])"), null));

        // Location 2, web type, cross promotion without "do not show today".
        promotions.add(promotion(201, 2, "1", page + "cross_201.html", 0, "N", 7002, TARGET_GAME_CODE, 21, 2101, 210101));
        pages.put("cross_201.html", webPage("Cross promotion 201", "#FF00ACC1",
                "<p>Web-type cross promotion, location 2.</p>"
                        + link("http://[run]" + TARGET_GAME_CODE, "Play " + TARGET_GAME_CODE + " ([run])")
                        + link("market://details?id=" + TARGET_PACKAGE, "Store page (market)")
                        + link("http://[blankLink]" + page + "detail_102.html", "More in the browser ([blankLink])")
                        + link("http://receiveRewardOk?action=" + page + "reward_201.html", "Receive reward"),
                null));
        pages.put("reward_201.html", webPage("Reward 201", "#FFFB8C00",
                "<p>The reward of cross promotion 201 has been received.</p>", null));

        // Location 3, a single image-type promotion.
        promotions.add(promotion(301, 3, "0", file + "promotion_301.html", 2, "Y", 0, null, 31, 3101, 310101));
        imagePromotion(file, 301, new String[]{"http://[selfLink]" + page + "detail_301.html"}, new int[]{0x6D4C41});
        pages.put("detail_301.html", webPage("Notice 301", "#FF6D4C41",
                "<p>The details of image promotion 301.</p>", null));

        // Location 4, two web-type event pages; location 5, an image that is no image before one.
        promotions.add(promotion(401, 4, "1", page + "event_401.html", 0, "Y", 0, null, 41, 4101, 410101));
        promotions.add(promotion(402, 4, "1", page + "event_402.html", 1, "Y", 0, null, 42, 4201, 420101));
        promotions.add(promotion(501, 5, "0", file + "promotion_501.html", 0, "Y", 0, null, 51, 5101, 510101));
        promotions.add(promotion(502, 5, "1", page + "event_502.html", 1, "Y", 0, null, 52, 5201, 520101));
        imagePromotion(file, 501, new String[]{page + "event_502.html"}, new int[]{0x546E7A});
        files.put("promotion_501_1.png", "no image".getBytes(StandardCharsets.UTF_8));
        for (int seq : new int[]{401, 402, 502}) {
            pages.put("event_" + seq + ".html", webPage("Event " + seq, "#FF3949AB", "<p>Web-type promotion " + seq + ".</p>", null));
        }
    }

    private static Map<String, Object> promotion(int seq, int location, String webViewTypeCd, String fileUrl,
                                                 int priority, String todayEnableFlag, int adKey,
                                                 String targetGameCode, int csId, long hId, long sId) {
        Map<String, Object> promotion = new LinkedHashMap<String, Object>();
        promotion.put("seq", seq);
        promotion.put("webViewLoc", location);
        promotion.put("webViewTypeCd", webViewTypeCd);
        promotion.put("fileUrl", fileUrl);
        promotion.put("priority", priority);
        promotion.put("todayEnableFlag", todayEnableFlag);
        promotion.put("adKey", adKey);
        if (targetGameCode != null) {
            promotion.put("targetGameCode", targetGameCode);
        }
        promotion.put("segmentInfo", "{\"csId\":" + csId + ",\"hId\":" + hId + ",\"sId\":" + sId + "}");
        return promotion;
    }

    /**
     * promotion_SEQ.html with one {@code <a href="LINK"><img src="IMAGE" /></a>} per link, and
     * promotion_SEQ_N.png for each, a band of the given colour with N darker stripes.
     */
    private static void imagePromotion(String file, int seq, String[] links, int[] colours) {
        StringBuilder html = new StringBuilder();
        html.append("<html><body style=\"margin:0\">\n");
        for (int i = 0; i < links.length; i++) {
            String imageName = "promotion_" + seq + "_" + (i + 1) + ".png";
            files.put(imageName, png(320, 120, colours[i], i + 1));
            html.append("<a href=\"").append(links[i]).append("\"><img src=\"").append(file).append(imageName)
                    .append("\" /></a>\n");
        }
        html.append("</body></html>\n");
        files.put("promotion_" + seq + ".html", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String link(String href, String label) {
        return "<p><a href=\"" + href + "\">" + label + "</a></p>\n";
    }

    private static String webPage(String title, String colour, String body, String script) {
        String css = colour.length() == 9 ? "#" + colour.substring(3) : colour;
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\" /><title>" + title + "</title>"
                + (script == null ? "" : "<script>" + script + "</script>")
                + "</head><body style=\"font-family:sans-serif\">"
                + "<h1 style=\"background:" + css + ";color:#FFFFFF;padding:8px\">" + title + "</h1>\n"
                + body + "</body></html>\n";
    }

    public static synchronized int imageRequests() {
        return imageRequests;
    }

    private static synchronized void answer(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            Http.send(exchange, 405, "text/plain; charset=utf-8", "method not allowed");
            return;
        }

        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.parseQuery(exchange.getRequestURI().getRawQuery());

        if (path.equals(PATH) || path.equals(PATH + "/")) {
            Http.sendJson(exchange, 200, list(query.get("location")));
        } else if (path.startsWith(PATH + "/file/")) {
            String name = path.substring((PATH + "/file/").length());
            byte[] data = files.get(name);
            if (name.endsWith(".png")) {
                imageRequests++;
            }
            if (data == null) {
                notFound(exchange);
            } else {
                Http.send(exchange, 200, name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", data);
            }
        } else if (path.startsWith(PATH + "/page/")) {
            String name = path.substring((PATH + "/page/").length());
            String html;
            if (name.equals("user.html")) {
                String userId = query.get("userId");
                html = webPage("My page", "#FF1E88E5",
                        "<p>userId: <b>" + Http.escape(userId == null ? "" : userId) + "</b></p>", null);
            } else {
                html = pages.get(name);
            }
            if (html == null) {
                notFound(exchange);
            } else {
                Http.sendHtml(exchange, 200, html);
            }
        } else {
            notFound(exchange);
        }
    }

    /**
     * The promotions whose webViewLoc is the asked location; all of them when none is asked, none
     * when it is not a number.
     */
    private static String list(String location) {
        StringBuilder json = new StringBuilder();
        json.append("{\"resultCode\":0,\"resultMessage\":\"SUCCESS\",\"promotionList\":[");
        boolean first = true;
        for (Map<String, Object> promotion : promotions) {
            if (location != null && !location.equals(String.valueOf(promotion.get("webViewLoc")))) {
                continue;
            }
            if (!first) {
                json.append(',');
            }
            first = false;
            json.append('{');
            boolean firstField = true;
            for (Map.Entry<String, Object> field : promotion.entrySet()) {
                if (!firstField) {
                    json.append(',');
                }
                firstField = false;
                json.append('"').append(field.getKey()).append("\":");
                Object value = field.getValue();
                if (value instanceof Number || field.getKey().equals("segmentInfo")) {
                    json.append(value);
                } else {
                    json.append(Http.quote(String.valueOf(value)));
                }
            }
            json.append('}');
        }
        json.append("]}");
        return json.toString();
    }

    /** Unlike Http.notFound, a plain-text 404. */
    private static void notFound(HttpExchange exchange) throws IOException {
        Http.send(exchange, 404, "text/plain; charset=utf-8", "not found");
    }

    /**
     * An RGB PNG of width x height in the given colour (0xRRGGBB), with a darker 4-pixel border
     * and the given number of darker vertical stripes, so the images tell apart at a glance.
     */
    static byte[] png(int width, int height, int colour, int stripes) {
        int dark = ((colour >> 1) & 0x7F7F7F);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                boolean border = x < 4 || y < 4 || x >= width - 4 || y >= height - 4;
                int stripeSlot = (x * (stripes * 2 + 1)) / width; // odd slots are stripes
                boolean stripe = y >= height / 3 && y < height * 2 / 3 && (stripeSlot % 2) == 1;
                int c = (border || stripe) ? dark : colour;
                raw.write((c >> 16) & 0xFF);
                raw.write((c >> 8) & 0xFF);
                raw.write(c & 0xFF);
            }
        }

        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            compressed.write(buffer, 0, n);
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(8); // bit depth
        header.write(2); // colour type: RGB
        header.write(0); // compression
        header.write(0); // filter
        header.write(0); // interlace
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes, 0, typeBytes.length);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }
}
