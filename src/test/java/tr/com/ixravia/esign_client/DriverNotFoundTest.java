/*
 * Starts MainApp while the system reports Windows, with the update server announcing 1.1.0 against
 * a 1.0.0 minimum. It polls the labels of every showing window until the driver-not-found title
 * appears or 15 seconds pass. Then it checks that the optional update notice and the driver
 * message are both on screen at once.
 */
package tr.com.ixravia.esign_client;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sürücüsü kurulu olmayan bir makinede başlangıç: Windows yolları bu makinede yoktur. */
class DriverNotFoundTest {

    @Test
    void driverWindowFollowsTheOptionalUpdateWindow() throws Exception {
        TestUpdateServer updateServer = new TestUpdateServer();
        updateServer.files.put("/version.json", "{\"latestVersion\":\"1.1.0\",\"minimumVersion\":\"1.0.0\"}");
        CompletableFuture<Void> started = new CompletableFuture<>();
        // The toolkit has to be running before runLater and before any Stage is created; the wait
        // is capped at 10 seconds.
        Platform.startup(() -> started.complete(null));
        started.get(10, TimeUnit.SECONDS);
        System.setProperty("os.name", "Windows 10"); // JavaFX kendi platformunu seçtikten sonra
        Platform.runLater(() -> {
            try {
                new MainApp().start(new Stage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        long deadline = System.currentTimeMillis() + 15_000;
        List<String> shown = List.of();
        // Label texts are read on the JavaFX thread through onFx, and the loop ends early once the
        // driver title shows.
        while (!shown.contains("E-İmza Sürücüsü Bulunamadı") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shown = MainAppTest.onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
                    .map(n -> ((Label) n).getText()).toList());
        }
        assertTrue(shown.contains("Yeni Versiyon Mevcut"), shown.toString());
        assertTrue(shown.contains("E-İmza Sürücüsü Bulunamadı"), shown.toString());
    }
}
