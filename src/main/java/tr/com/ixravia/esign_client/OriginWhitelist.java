/*
 * Keeps the set of browser origins the local service accepts, loaded from origins.json on the
 * update server. startAutoRefresh loads once synchronously and then reloads every 60 seconds on a
 * daemon thread. isAllowed reads whichever set was last published. Until the first successful load
 * the set is empty, and every origin is refused.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Yerel servise erişebilecek web sitelerinin (origin) listesi.
 * Güncelleme sunucusundan yüklenir ve belirli aralıklarla yenilenir; yenileme başarısızsa son liste kalır.
 */
public class OriginWhitelist {

    private static final long REFRESH_SECONDS = 60;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The set is replaced whole, never edited, and the field is volatile, so request threads see
     * either the old or the new complete set.
     */
    private static volatile Set<String> origins = Set.of();
    private static ScheduledExecutorService timer;

    public static synchronized void startAutoRefresh() {
        refresh();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "origin-whitelist");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(OriginWhitelist::refresh, REFRESH_SECONDS, REFRESH_SECONDS, TimeUnit.SECONDS);
    }

    public static synchronized void stop() {
        if (timer != null) { timer.shutdownNow(); timer = null; }
    }

    public static boolean isAllowed(String origin) {
        return origin != null && origins.contains(origin);
    }

    static void refresh() {
        try {
            JsonNode list = MAPPER.readTree(VersionChecker.fetch("/origins.json")).path("origins");
            // A missing 'origins' field is not an array, so it keeps the previous list, whereas an
            // empty array is accepted and refuses every origin.
            if (!list.isArray()) throw new IOException("origin listesi bir dizi değil");
            Set<String> loaded = new HashSet<>();
            list.forEach(origin -> loaded.add(origin.asText()));
            origins = loaded;
        } catch (Exception e) {
            System.out.println("⚠ Origin whitelist yenilenemedi: " + e);
        }
    }
}
