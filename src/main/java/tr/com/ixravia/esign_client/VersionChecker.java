/*
 * Decides whether this build must or may be updated: it fetches version.json from the update
 * server and compares dotted version numbers. fetch is also the download helper OriginWhitelist
 * uses, and it reads the server base from a system property on every call. check never throws, and
 * any failure counts as up to date so startup continues.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Güncelleme sunucusundan en son ve en düşük desteklenen versiyonu okuyup bu sürümle karşılaştırır.
 * Sunucunun adresi "esign.server" sistem özelliğindedir.
 */
public class VersionChecker {

    public static final String CURRENT_VERSION = "1.0.0";
    public static final String SERVER_PROPERTY = "esign.server";
    /**
     * Used whenever the esign.server property is unset.
     */
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8000";

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public enum Status { UP_TO_DATE, UPDATE_AVAILABLE, UPDATE_REQUIRED }

    public record VersionResult(Status status, String latestVersion, String downloadUrl, String message) {}

    public static VersionResult check() {
        try {
            JsonNode info = MAPPER.readTree(fetch("/version.json"));
            String latest = info.get("latestVersion").asText();
            String minimum = info.get("minimumVersion").asText();
            // The minimum is tested first, so a required update wins. With current 1.0.0, minimum
            // 1.0.0 and latest 1.1.0, the first comparison gives 0 and the second a negative
            // value, so the result is UPDATE_AVAILABLE.
            Status status = compare(CURRENT_VERSION, minimum) < 0 ? Status.UPDATE_REQUIRED
                    : compare(CURRENT_VERSION, latest) < 0 ? Status.UPDATE_AVAILABLE
                    : Status.UP_TO_DATE;
            return new VersionResult(status, latest, text(info, "downloadUrl"), text(info, "message"));
        } catch (Exception e) {
            System.out.println("⚠ Versiyon kontrolü yapılamadı: " + e);
            return new VersionResult(Status.UP_TO_DATE, CURRENT_VERSION, null, null);
        }
    }

    /** Güncelleme sunucusundan bir dosyanın içeriğini okur. */
    static String fetch(String path) throws IOException, InterruptedException {
        String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        // The path is appended as-is, so the base should not end with a slash, or the URL gets a
        // double slash.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(10)).build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, 404 included, becomes an IOException for the caller.
        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + ": " + path);
        return response.body();
    }

    /** Versiyonları parça parça sayı olarak karşılaştırır (1.10.0 > 1.9.0). */
    private static int compare(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        // Missing parts count as 0, so 1.0 equals 1.0.0. Parts compare as integers, so 10 beats 9.
        // A non-numeric part such as "0-beta" throws NumberFormatException.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                                       i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static String text(JsonNode node, String field) {
        // Returns null for an absent or JSON-null field, not the text "null".
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }
}
