/*
 * Stand-in for the offer wall's server, which can't be had here. JDK only; serves on 127.0.0.1.
 * It keeps, in memory, one coin balance per device and each (device, offer, event) reported, and
 * serves a small fixed list of offers, the wall's page and the file an offer downloads.
 *
 * Run by itself: java stubs/server/offerwall/OfferServer.java [port]   (default port 8081)
 */
package offerwall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class OfferServer {
    /** uuid, name, type, complete_event, url (relative urls are this server's), bonus, package_name */
    static final String[][] OFFERS = {
        {"market-1", "Market Game", "app", "install", "market://details?id=com.example.marketgame", "30", "com.example.marketgame"},
        {"download-1", "Download Game", "app", "launch", "/offer/file/download-1.apk", "50", "com.example.downloadgame"},
        {"register-1", "Sign-up Offer", "app", "register", "/offer/file/register-1.apk", "20", "com.example.signup"},
        {"own-1", "Picture Puzzle", "app", "install", "market://details?id=com.bradarel.games.puzzle", "10", "com.bradarel.games.puzzle"},
    };
    static final int FILE_SIZE = 64 * 1024;
    static final int DAY_LIMIT = 10;

    private final HttpServer server;
    private final Map<String, Integer> coins = new HashMap<>();
    private final Set<String> events = new HashSet<>();

    public OfferServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/offer/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        new OfferServer(port);
        System.out.println("offer wall server on http://127.0.0.1:" + port + "/offer/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String device = p.getOrDefault("device_uuid", "");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/offer/info")) {
            send(ex, 200, "{\"bonus_method\":\"coins\",\"coins_label\":\"Gold\",\"day_limit\":" + DAY_LIMIT + "}", "application/json");
        } else if (path.equals("/offer/offers")) {
            StringBuilder sb = new StringBuilder("[");
            for (String[] o : OFFERS) {
                sb.append(sb.length() > 1 ? "," : "").append(String.format(
                    "{\"uuid\":\"%s\",\"name\":\"%s\",\"type\":\"%s\",\"complete_event\":\"%s\",\"url\":\"%s\",\"bonus\":%s,\"package_name\":\"%s\"}",
                    o[0], o[1], o[2], o[3], o[4].startsWith("/") ? base + o[4] : o[4], o[5], o[6]));
            }
            send(ex, 200, sb.append("]").toString(), "application/json");
        } else if (path.equals("/offer/page")) {
            send(ex, 200, PAGE, "text/html");
        } else if (path.equals("/offer/coins")) {
            int balance = coins.getOrDefault(device, 0);
            if ("POST".equals(ex.getRequestMethod())) {
                int count = Integer.parseInt(p.getOrDefault("count", "0"));
                if (balance + count < 0) {
                    send(ex, 400, "{\"msg\":\"Not enough coins: the balance is " + balance + "\"}", "application/json");
                    return;
                }
                balance += count;
                coins.put(device, balance);
            }
            send(ex, 200, "{\"coins\":" + balance + "}", "application/json");
        } else if (path.equals("/offer/check")) {
            check(ex, device, p.get("offer_id"), p.get("event"));
        } else if (path.startsWith("/offer/file/")) {
            byte[] file = new byte[FILE_SIZE];
            for (int i = 0; i < file.length; i++) {
                file[i] = (byte) i;
            }
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, file.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(file);
            }
        } else {
            send(ex, 404, "{\"msg\":\"Not found\"}", "application/json");
        }
    }

    /** An offer is complete when its complete event arrives; the first time adds its bonus to the device's coins. */
    private void check(HttpExchange ex, String device, String offerId, String event) throws IOException {
        for (String[] o : OFFERS) {
            if (o[0].equals(offerId)) {
                boolean seen = !events.add(device + " " + offerId + " " + event);
                if (!o[3].equals(event)) {
                    send(ex, 200, "{\"complete\":false}", "application/json");
                } else if (seen) {
                    send(ex, 200, "{\"already_complete\":true}", "application/json");
                } else {
                    int bonus = Integer.parseInt(o[5]);
                    coins.merge(device, bonus, Integer::sum);
                    send(ex, 200, "{\"complete\":true,\"bonus\":" + bonus + "}", "application/json");
                }
                return;
            }
        }
        send(ex, 404, "{\"msg\":\"No such offer\"}", "application/json");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> m = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                          URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    /** Sends the body gzip encoded when the client accepts that, as the app's requests do. */
    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(b);
            }
            b = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** The wall's page: asks the app for the offers through the wioffer object and lists them. */
    static final String PAGE = "<html><body><ul id='offers'></ul><script>\n"
        + "var list = [];\n"
        + "function wioffer_response(func, sc, arg) {\n"
        + "  if (func != 'offers' || sc != 200) return;\n"
        + "  list = arg; var html = '';\n"
        + "  for (var i = 0; i < list.length; i++) {\n"
        + "    var o = list[i];\n"
        + "    html += '<li>' + (o.complete ? o.name + ' (done)' : '<a href=\"#\" onclick=\"take(' + i + ');return false\">' + o.name + ' +' + o.bonus + '</a>') + '</li>';\n"
        + "  }\n"
        + "  document.getElementById('offers').innerHTML = html;\n"
        + "}\n"
        + "function take(i) { var o = list[i]; wioffer.click_offer(o.uuid, o.name, o.url, o.type, o.complete_event, o.bonus, o.package_name); }\n"
        + "wioffer.offers();\n"
        + "</script></body></html>";
}
