package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform server's customer support (consult) pages and its terms of service and
 * privacy policy pages, which com.zalvovan.uiview.CustomerSupport and TermsOfService open in their
 * dialogs (the consultUrl, termsOfServiceURL and privacyPolicyURL constants of the GMC2 answer).
 * <ul>
 * <li>GET /consult?urlparam=NAME&amp;... : the page for NAME (home, faq, consult, guide, myList, the
 * five names CustomerSupport.getConsultUrl builds), listing every query parameter and the Cookie
 * header it got, with a file input that posts back to /consult. Any other NAME answers 404.</li>
 * <li>POST /consult : the upload answer, naming the files found in the multipart body and its size.</li>
 * <li>GET /terms, GET /privacy : the two pages the terms dialog shows.</li>
 * </ul>
 */
public class TermsConsultPages {

    /**
     * Page name (urlparam) to page title, in CustomerSupport's location order.
     */
    private static final Map<String, String> CONSULT_PAGES = new LinkedHashMap<>();

    static {
        CONSULT_PAGES.put("home", "Customer Support");
        CONSULT_PAGES.put("faq", "FAQ");
        CONSULT_PAGES.put("consult", "Inquiry");
        CONSULT_PAGES.put("guide", "Guide");
        CONSULT_PAGES.put("myList", "Inquiry History");
    }

    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("filename=\"([^\"]*)\"");

    public static void register(HttpServer server) {
        server.createContext("/consult", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"/consult".equals(exchange.getRequestURI().getPath())) {
                    Http.notFound(exchange);
                } else if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    upload(exchange);
                } else {
                    consult(exchange);
                }
            }
        });
        server.createContext("/terms", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                document(exchange, "/terms", "Terms of Service",
                        "<p>These terms govern the use of the game and its services.</p>"
                                + "<p>Tick the box below this page to agree to them.</p>");
            }
        });
        server.createContext("/privacy", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                document(exchange, "/privacy", "Privacy Policy",
                        "<p>This policy describes the personal information the game collects and how it is used.</p>"
                                + "<p>Tick the box below this page to agree to it.</p>");
            }
        });
    }

    /**
     * The consult page named by urlparam: its query parameters (decoded where they can be), the
     * Cookie header and a file input.
     */
    private static void consult(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.parseQuery(exchange.getRequestURI().getRawQuery());
        String pageName = query.get("urlparam");
        String title = null == pageName ? null : CONSULT_PAGES.get(pageName);
        if (null == title) {
            Http.sendHtml(exchange, 404, Http.page("Unknown page", "<p>No consult page named \""
                    + Http.escape(String.valueOf(pageName)) + "\".</p>"));
            return;
        }

        StringBuilder body = new StringBuilder();
        body.append("<p id=\"page\">").append(Http.escape(pageName)).append("</p>");
        body.append("<table id=\"params\">");
        for (Map.Entry<String, String> entry : query.entrySet()) {
            body.append("<tr><td>").append(Http.escape(entry.getKey())).append("</td><td>")
                    .append(Http.escape(entry.getValue())).append("</td></tr>");
        }
        body.append("</table>");

        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        String cookie = null == cookies ? "" : String.join("; ", cookies);
        body.append("<p id=\"cookie\">Cookie: ").append(Http.escape(cookie)).append("</p>");

        body.append("<form method=\"post\" action=\"/consult\" enctype=\"multipart/form-data\">")
                .append("<input type=\"file\" name=\"attachment\">")
                .append("<input type=\"submit\" value=\"Send\">")
                .append("</form>");

        Http.sendHtml(exchange, 200, Http.page(title, body.toString()));
    }

    /**
     * Names the files of a multipart upload and counts the bytes received.
     */
    private static void upload(HttpExchange exchange) throws IOException {
        byte[] data = Http.readAll(exchange.getRequestBody());
        String text = new String(data, StandardCharsets.ISO_8859_1);

        List<String> fileNames = new ArrayList<>();
        Matcher matcher = FILE_NAME_PATTERN.matcher(text);
        while (matcher.find()) {
            fileNames.add(matcher.group(1));
        }

        StringBuilder body = new StringBuilder();
        body.append("<p id=\"size\">").append(data.length).append(" bytes received</p>");
        body.append("<ul id=\"files\">");
        for (String fileName : fileNames) {
            body.append("<li>").append(Http.escape(fileName)).append("</li>");
        }
        body.append("</ul>");

        Http.sendHtml(exchange, 200, Http.page("Upload", body.toString()));
    }

    private static void document(HttpExchange exchange, String path, String title, String text) throws IOException {
        if (!path.equals(exchange.getRequestURI().getPath())) {
            Http.notFound(exchange);
        } else {
            Http.sendHtml(exchange, 200, Http.page(title, text));
        }
    }
}
