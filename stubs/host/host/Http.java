package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small HTTP helpers shared by the server stand-ins.
 */
class Http {

    private Http() {
    }

    /**
     * Splits a raw query on '&amp;' and the first '=' of each pair, in their order; null or "" gives
     * none. A key or value that is not valid URL-encoding (CustomerSupport leaves some values raw)
     * is kept as it came.
     */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        parseQuery(rawQuery, query, false);
        return query;
    }

    /**
     * Puts the pairs of a raw query or form body into the map as parseQuery(String) does; when
     * strict, a key or value that is not valid URL-encoding throws IllegalArgumentException.
     */
    static void parseQuery(String rawQuery, Map<String, String> query, boolean strict) {
        if (null == rawQuery || rawQuery.isEmpty()) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            int index = pair.indexOf('=');
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            query.put(decode(key, strict), decode(value, strict));
        }
    }

    /**
     * URL-decodes UTF-8 text; text that is not valid URL-encoding is given back as it came.
     */
    static String decode(String text) {
        return decode(text, false);
    }

    private static String decode(String text, boolean strict) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            if (strict) {
                throw e;
            }
            return text;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Text with &amp;, &lt;, &gt; and &quot; escaped for HTML; null gives "null".
     */
    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * A JSON string literal; null gives "".
     */
    static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (null == text ? "" : text).toCharArray()) {
            if ('"' == c || '\\' == c) {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * A plain HTML page with the title as its heading.
     */
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    /**
     * 404 with an HTML page naming the path asked for.
     */
    static void notFound(HttpExchange exchange) throws IOException {
        sendHtml(exchange, 404, page("Not found", "<p>" + escape(exchange.getRequestURI().getPath()) + "</p>"));
    }

    static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", html);
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
