/*
 * Drives the whole program end to end. It launches MainApp on a background thread and waits until
 * the local service answers. It then talks to the service over HTTP as a browser page would, while
 * also working the PIN window's controls. A TestUpdateServer supplies version.json and
 * origins.json, so the whitelist and the version check use data set here. The static helpers send
 * and onFx are shared with other tests; DriverNotFoundTest reuses onFx.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Programı MainApp'ten başlatır ve yerel servisini, PIN penceresini kullanır (ekran gerekir: xvfb-run). */
class MainAppTest {

    static final String ORIGIN = "http://localhost:3000";
    private static final String SERVICE = "http://127.0.0.1:" + LocalHttpServer.PORT;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static TestUpdateServer updateServer;

    @BeforeAll
    static void startProgram() throws Exception {
        // Created before launch, because its constructor sets the esign.server property the
        // program reads when it fetches its files.
        updateServer = new TestUpdateServer();
        // Latest equals current, so the version check reports up to date.
        updateServer.files.put("/version.json", "{\"latestVersion\":\"1.0.0\",\"minimumVersion\":\"1.0.0\"}");
        updateServer.files.put("/origins.json", "{\"origins\":[\"" + ORIGIN + "\"]}");
        // launch blocks until the application exits, so it runs on a daemon thread that won't keep
        // the test JVM alive.
        Thread app = new Thread(() -> Application.launch(MainApp.class));
        app.setDaemon(true);
        app.start();
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                // A 200 here also proves the whitelist has loaded ORIGIN, since until then every
                // origin gets 403.
                if (send("GET", "/status", ORIGIN, null).statusCode() == 200) return;
            } catch (java.io.IOException notYet) {
                // servis henüz açılmadı
            }
            Thread.sleep(250);
        }
        fail("Yerel servis başlamadı.");
    }

    /**
     * A null origin sends no Origin header at all, which the service must refuse.
     */
    static HttpResponse<String> send(String method, String path, String origin, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(SERVICE + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (origin != null) request.header("Origin", origin);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesWhitelistedOriginsOnly() throws Exception {
        HttpResponse<String> status = send("GET", "/status", ORIGIN, null);
        assertEquals(ORIGIN, status.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(MAPPER.readTree(status.body()).get("cardPresent").asBoolean());

        HttpResponse<String> preflight = send("OPTIONS", "/sign", ORIGIN, null);
        assertEquals(204, preflight.statusCode());
        assertTrue(preflight.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("POST"));
        assertEquals("Content-Type", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(null));

        HttpResponse<String> refused = send("GET", "/status", "http://kotu.example", null);
        assertEquals(403, refused.statusCode());
        // The refusal comes before any CORS header is set, so the rejected response carries no
        // Access-Control-Allow-Origin.
        assertTrue(refused.headers().firstValue("Access-Control-Allow-Origin").isEmpty());
        assertEquals(403, send("POST", "/sign", null, EsignHandlerTest.signRequest(EsignHandlerTest.CARD_PIN)).statusCode());
    }

    @Test
    void whitelistRefreshAddsOriginsAndKeepsTheListWhenTheServerFails() throws Exception {
        String added = "http://localhost:4000";
        updateServer.files.put("/origins.json", "{\"origins\":[\"" + ORIGIN + "\",\"" + added + "\"]}");
        // Calls refresh directly instead of waiting for the 60-second timer.
        OriginWhitelist.refresh();
        assertEquals(200, send("GET", "/status", added, null).statusCode());

        updateServer.files.remove("/origins.json");
        // The update server now answers 404, so refresh fails and the list loaded before, with the
        // added origin, stays in force.
        OriginWhitelist.refresh();
        assertEquals(200, send("GET", "/status", added, null).statusCode());
    }

    @Test
    void pinWindowVerifiesThePinForSigning() throws Exception {
        enterPin("", "Lütfen PIN girin.");
        enterPin("000000", "PIN hatalı.");
        // A rejected PIN must not mark the handler as verified.
        assertFalse(MAPPER.readTree(send("GET", "/status", ORIGIN, null).body()).get("pinVerified").asBoolean());

        enterPin(EsignHandlerTest.CARD_PIN, "✔ PIN doğrulandı.");
        assertTrue(onFx(() -> labelTexts().stream().anyMatch(t -> t.contains("TC Kimlik No: 12345678901"))));
        assertTrue(MAPPER.readTree(send("GET", "/status", ORIGIN, null).body()).get("pinVerified").asBoolean());

        // The body holds no PIN, so signing succeeds only because the PIN window stored the
        // verified PIN.
        HttpResponse<String> signed = send("POST", "/sign", ORIGIN, EsignHandlerTest.signRequest(null));
        EsignHandlerTest.assertSignatureVerifies(MAPPER.readTree(signed.body()));
    }

    // ─── PIN penceresi ────────────────────────────────────────
    private static void enterPin(String pin, String expectedMessage) throws Exception {
        // The field is filled and the button fired on the JavaFX thread, as JavaFX requires. The
        // resulting message arrives later from the worker thread, hence the polling below.
        onFx(() -> {
            Parent root = pinWindowRoot();
            ((PasswordField) root.lookup(".password-field")).setText(pin);
            ((Button) root.lookup(".button")).fire();
            return null;
        });
        long deadline = System.currentTimeMillis() + 15_000;
        // Polls every 100 ms for up to 15 seconds; on failure the message lists the labels
        // actually shown.
        while (!onFx(() -> labelTexts().contains(expectedMessage))) {
            if (System.currentTimeMillis() > deadline) fail(expectedMessage + " görünmedi: " + onFx(MainAppTest::labelTexts));
            Thread.sleep(100);
        }
    }

    private static Parent pinWindowRoot() {
        // Picks the first showing window whose scene contains a password field.
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(root -> root.lookup(".password-field") != null).findFirst().orElseThrow();
    }

    private static List<String> labelTexts() {
        return pinWindowRoot().lookupAll(".label").stream().map(Node.class::cast)
                .filter(Label.class::isInstance).map(n -> ((Label) n).getText()).toList();
    }

    /**
     * Queues the action on the JavaFX thread and blocks up to 10 seconds for its result. Called
     * from the JavaFX thread itself, it would wait on its own queue and time out.
     */
    static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
