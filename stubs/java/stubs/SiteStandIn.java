/*
 * Stand-in for the app's web hosts, which do not exist here: widget-site.example (the widget API and the
 * update file) and site.example (home page, thumbs and site images). A small HTTPS
 * server on port 443 that answers the calls the app makes from the files of one data folder: entries.json
 * (the entries), version.json (the latest build) and files/ (images and pages). The folder is named when it
 * starts (first argument, or the stub.site.data system property, read on every request). The JVM points the
 * host names at this machine (-Djdk.net.hosts.file) and trusts its certificate (-Djavax.net.ssl.trustStore);
 * the key store it serves (-Dstub.keystore) is made by the build with keytool.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteStandIn {
    public static final String DATA_PROPERTY = "stub.site.data";
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final Random RANDOM = new Random();
    private static HttpsServer server;

    private SiteStandIn() {}

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/site-data");
        System.out.println("site stand-in serving " + System.getProperty(DATA_PROPERTY) + " on https://127.0.0.1:443");
    }

    /** Serves the given data folder; the server itself starts once, a later call only switches the folder. */
    public static synchronized void start(String dataFolder) throws IOException {
        System.setProperty(DATA_PROPERTY, Paths.get(dataFolder).toAbsolutePath().toString());
        if (server != null) return;
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            SSLContext tls = sslContext();
            // Builds JSSE's tables now: built after Robolectric puts Conscrypt first among the security
            // providers, they fail on Conscrypt's EC parameters.
            tls.createSSLEngine();
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", SiteStandIn::handle);
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "site-stand-in");
                t.setDaemon(true);
                return t;
            }));
            https.start();
            server = https;
        } catch (BindException alreadyServing) {
            // Another class loader of this JVM started it; the folder it reads is the shared property.
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-site.jks"))) {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Path data() {
        return Paths.get(System.getProperty(DATA_PROPERTY, "stubs/site-data"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (host.equals("widget-site.example") && path.equals("/api/widget/today")) {
                today(exchange, query);
            } else if (host.equals("widget-site.example") && path.equals("/api/onthisday")) {
                onThisDay(exchange);
            } else if (host.equals("widget-site.example") && path.equals("/download/version.json")) {
                sendFile(exchange, data().resolve("version.json"));
            } else if (host.equals("site.example") && path.equals("/api/share-card")) {
                shareCard(exchange);
            } else {
                sendFile(exchange, data().resolve("files").resolve(path.equals("/") ? "index.html" : path.substring(1)));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One entry of the asked type (random or blank: any type), other than the excluded seq when another exists. */
    private static void today(HttpExchange exchange, Map<String, String> query) throws Exception {
        String type = query.getOrDefault("type", "").trim();
        if (type.isEmpty()) type = "random";
        List<JSONObject> candidates = new ArrayList<>();
        for (JSONObject entry : entries()) {
            if (type.equals("random") || type.equals(entry.optString("type"))) candidates.add(entry);
        }
        String exclude = query.get("exclude");
        if (exclude != null && candidates.size() > 1) {
            candidates.removeIf(entry -> exclude.equals(entry.optString("seq")));
        }
        if (candidates.isEmpty()) {
            sendJson(exchange, 404, new JSONObject().put("ok", false).put("error", "no entry of type " + type));
            return;
        }
        JSONObject entry = candidates.get(RANDOM.nextInt(candidates.size()));
        LocalDate today = LocalDate.now(ZONE);
        LocalDate birthday = LocalDate.of(today.getYear(), 9, 1);
        if (today.isAfter(birthday)) birthday = birthday.plusYears(1);
        JSONObject body = new JSONObject()
                .put("ok", true)
                .put("type", type)
                .put("type_label", type.equals("fancam") ? "直拍" : type.equals("ins") ? "ins" : "随机")
                .put("date", today.toString())
                .put("days_to_birthday", ChronoUnit.DAYS.between(today, birthday));
        for (String key : new String[]{"seq", "title", "program", "content_date", "thumb", "url", "copy"}) {
            body.put(key, entry.optString(key, ""));
        }
        sendJson(exchange, 200, body);
    }

    /** The entry from an earlier year with today's month and day (Asia/Shanghai), if there is one. */
    private static void onThisDay(HttpExchange exchange) throws Exception {
        LocalDate today = LocalDate.now(ZONE);
        JSONObject body = new JSONObject().put("ok", true).put("label", "那年今日").put("today", today.toString());
        for (JSONObject entry : entries()) {
            LocalDate date;
            try {
                date = LocalDate.parse(entry.optString("content_date"));
            } catch (Exception notADate) {
                continue;
            }
            if (date.getYear() < today.getYear() && date.getMonth() == today.getMonth()
                    && date.getDayOfMonth() == today.getDayOfMonth()) {
                JSONObject hit = new JSONObject();
                for (String key : new String[]{"seq", "title", "program", "thumb", "url"}) {
                    hit.put(key, entry.optString(key, ""));
                }
                body.put("hit", hit);
                break;
            }
        }
        sendJson(exchange, 200, body);
    }

    /** A share card is for the signed-in page: without its session cookie the site answers with its login page. */
    private static void shareCard(HttpExchange exchange) throws IOException {
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (!cookies.contains("session=")) {
            sendFile(exchange, data().resolve("files").resolve("login.html"));
            return;
        }
        sendFile(exchange, data().resolve("files").resolve("share-card.png"));
    }

    private static List<JSONObject> entries() throws Exception {
        JSONArray array = new JSONArray(new String(Files.readAllBytes(data().resolve("entries.json")), StandardCharsets.UTF_8));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".webp") ? "image/webp"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject body) throws Exception {
        send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
