/*
 * Fetches widget content from the site with HTTP GET, using 5-second connect and read timeouts.
 * fetch builds the today URL from a type and an optional exclusion. It requires HTTP 200 and an ok
 * flag, then passes the body to TodayData.fromJson. fetchOnThisDayRaw returns the on-this-day body
 * unparsed so the caller can interpret it. On an error status both methods read the error stream,
 * so the server's message ends up in the IOException, and both disconnect in finally.
 */
package online.seldavia.widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** HTTP client for the widget endpoints (image + copy in one payload). */
final class TodayApi {
    static final String SITE = "https://widget-site.example";
    private static final int TIMEOUT_MS = 5000;

    private TodayApi() {}

    static TodayData fetch(String type, String excludeSeq) throws IOException {
        // A null or blank type falls back to random; otherwise the trimmed value is URL-encoded,
        // so spaces or an ampersand in it cannot break the query string.
        String safeType = type == null || type.trim().isEmpty() ? "random" : type.trim();
        StringBuilder url = new StringBuilder(SITE + "/api/widget/today?type=")
                .append(URLEncoder.encode(safeType, "UTF-8"));
        // The exclude parameter is added only for a non-blank value; null, empty and
        // all-whitespace values are all left out of the URL.
        if (excludeSeq != null && !excludeSeq.trim().isEmpty()) {
            url.append("&exclude=").append(URLEncoder.encode(excludeSeq.trim(), "UTF-8"));
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "YujinWidgetAndroid/1.0");
            int code = conn.getResponseCode();
            // getInputStream throws on error codes, so the error stream is read for 400 and above;
            // readAll turns a null error stream into an empty body.
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code != 200) {
                throw new IOException("HTTP " + code + " " + body);
            }
            JSONObject obj = new JSONObject(body);
            if (!obj.optBoolean("ok", false)) {
                throw new IOException("payload not ok");
            }
            // By this point the body has parsed and carries ok=true, so fromJson parses the same
            // text again and keeps it as the raw field.
            return TodayData.fromJson(body);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("parse failed: " + e.getMessage(), e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Raw on-this-day payload JSON. */
    static String fetchOnThisDayRaw() throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(SITE + "/api/onthisday").openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "YujinWidgetAndroid/1.0");
            int code = conn.getResponseCode();
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code != 200) throw new IOException("HTTP " + code + " " + body);
            return body;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the stream in 4 KB chunks and decodes the collected bytes as UTF-8 once at the end, so
     * multi-byte characters split across chunks stay intact; try-with-resources closes the stream.
     */
    private static String readAll(InputStream raw) throws IOException {
        if (raw == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (InputStream in = raw) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
