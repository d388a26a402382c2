/*
 * Stand-in for the tag service that the app talks to over HTTP (its real server can't be had).
 * A small HTTP server, JDK only, that answers whatever host a request names, so the app's fixed
 * hosts reach it through the JVM's http.proxyHost/http.proxyPort settings:
 *   check_connectivity.html  200
 *   mobile_result.asp (POST) records the scan under its uniq and answers the result page, whose
 *                            alert() carries the record in the form the history screens parse
 *   history.asp (POST)       that uniq's records, as a JSON list of com.milenex.hurom.vo.History
 *   anything else            404
 * Requests come encoded with the app's CharTable, which is its own inverse, and their values
 * URL-encoded.
 * Start: java stubs/tagservice/TagService.java 8090
 */
package tagservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TagService {
    private static final String SOURCE = "0123456789.@-_";
    private static final String TARGET = "9876543210@._-";

    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final Map<String, Integer> scanCounts = new HashMap<>();

    public TagService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TagService service = new TagService(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("tag service on http://127.0.0.1:" + service.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The records kept for a device, oldest first. */
    public synchronized List<Map<String, String>> records(String uniq) {
        return new ArrayList<>(records.getOrDefault(uniq, new ArrayList<>()));
    }

    /** The app's character table, applied once more: it is its own inverse. */
    public static String decode(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            int i = SOURCE.indexOf(c);
            sb.append(i < 0 ? c : TARGET.charAt(i));
        }
        return sb.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (path.endsWith("/check_connectivity.html")) {
            reply(exchange, 200, "text/html", "ok");
        } else if (path.endsWith("/mobile_result.asp") && params.containsKey("uniq")) {
            reply(exchange, 200, "text/html", resultPage(record(params), exchange));
        } else if (path.endsWith("/history.asp") && params.containsKey("uniq")) {
            reply(exchange, 200, "application/json", toJson(records(params.get("uniq"))));
        } else {
            reply(exchange, 404, "text/html", "not found");
        }
    }

    private synchronized Map<String, String> record(Map<String, String> params) {
        String code = params.getOrDefault("code", "");
        String lower = code.toLowerCase();
        int count = scanCounts.merge(code, 1, Integer::sum);
        String[] g = decode(params.getOrDefault("g", "")).split(",");
        Map<String, String> r = new LinkedHashMap<>();
        r.put("uniqtime", String.valueOf(System.currentTimeMillis()));
        r.put("data", code);
        r.put("wmoption", lower.startsWith("srno=") ? "1"
                : lower.contains("mecard") || lower.contains("vcard") ? "2"
                : lower.startsWith("mailto:") ? "3" : lower.startsWith("geo:") ? "4"
                : lower.startsWith("tel:") ? "5" : lower.startsWith("sms") ? "6" : "7");
        r.put("scancnt", String.valueOf(count));
        r.put("condition", count <= 10 ? "0" : "1");
        r.put("lat", g[0]);
        r.put("lon", g.length > 1 ? g[1] : "");
        r.put("address_a", g[0] + "," + r.get("lon"));
        records.computeIfAbsent(params.get("uniq"), k -> new ArrayList<>()).add(r);
        return r;
    }

    /** The record as the result page's alert carries it, ending in code:cknb_pub;. */
    private static String alertText(Map<String, String> r, String host) {
        String code = r.get("data");
        String value = code.substring(code.indexOf(':') + 1);
        switch (r.get("wmoption")) {
            case "1":
                return "Rurl:http://" + host + "/tag.asp?srno=" + code.substring(5) + ";code:cknb_pub;";
            case "2":
                String[] keys = {"N", "ORG", "TEL", "FAX", "CELL", "EMAIL", "ADR", "URL", "NOTE"};
                String[] tags = {"N", "O", "T", "F", "H", "M", "A", "U", "NOTE"};
                StringBuilder card = new StringBuilder("Rcard:");
                for (int i = 0; i < keys.length; i++) {
                    card.append(tags[i]).append(':').append(field(code, keys[i])).append(';');
                }
                return card + "code:cknb_pub;";
            case "3":
                return "Remail:M:" + value.split("\\?")[0] + ";code:cknb_pub;";
            case "4":
                return "Rgps:" + value.split("[;?]")[0] + "code:cknb_pub;";
            case "5":
                return "Rtel:T:" + value + ";code:cknb_pub;";
            case "6":
                String[] sms = value.split("[:;]", 2);
                return "Rsms:" + sms[0] + ";" + (sms.length > 1 && !sms[1].isEmpty() ? sms[1] : " ") + ";code:cknb_pub;";
            default:
                return "Rmsg:" + code + "code:cknb_pub;";
        }
    }

    /** A MECARD/VCARD field's value, up to ';' or the line's end; a single space when absent or empty. */
    private static String field(String card, String key) {
        for (String part : card.split("[;\\n]")) {
            String p = part.startsWith("MECARD:") ? part.substring(7) : part;
            String value = p.startsWith(key + ":") ? p.substring(key.length() + 1).trim() : "";
            if (!value.isEmpty()) {
                return value;
            }
        }
        return " ";
    }

    private static String resultPage(Map<String, String> r, HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String verdict = r.get("condition").equals("0") ? "Genuine" : "Warning";
        String alert = alertText(r, host).replace("\\", "\\\\").replace("\"", "\\\"");
        return "<html><body><h1>" + verdict + "</h1><p>scan " + r.get("scancnt") + "</p>"
                + "<script>alert(\"" + alert + "\");</script></body></html>";
    }

    private static String toJson(List<Map<String, String>> list) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> r : list) {
            sb.append(sb.length() > 1 ? "," : "").append('{');
            int n = 0;
            for (Map.Entry<String, String> e : r.entrySet()) {
                sb.append(n++ > 0 ? "," : "").append('"').append(e.getKey()).append("\":\"")
                        .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"))
                        .append('"');
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
