/*
 * Shows a standalone PIN dialog that reports card status and checks a typed PIN against the card.
 * A daemon monitor thread polls handler.getStatus every three seconds and hands label updates to
 * the JavaFX thread. Pressing Enter or the button runs verifyPin on the JavaFX thread, which takes
 * the PIN out of the field and passes it to a worker thread. That worker asks the handler for
 * certificate info, stores the PIN with setVerifiedPin on success, zeroes its array and posts the
 * outcome back. stopMonitor ends the polling.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * PIN giriş penceresi.
 * Kartın durumunu gösterir; girilen PIN'i kart üzerinde doğrular ve EsignHandler'a verir.
 * Kendi penceresi vardır: ana pencerede bir güncelleme bildirimi varsa o görünür kalır.
 */
public class PinWindow {

    /**
     * Shared label style prefix; callers append a colour that ends in ';', for example TEXT +
     * "#27AE60;" for green.
     */
    private static final String TEXT = "-fx-font-size: 12px; -fx-text-alignment: center; -fx-text-fill: ";

    private final Stage primaryStage;
    private final EsignHandler handler;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Stage stage = new Stage();

    private final Label cardLabel = new Label("Kart durumu okunuyor…");
    private final Label pinStateLabel = new Label();
    private final Label messageLabel = new Label();
    private final Label certLabel = new Label();
    private final PasswordField pinField = new PasswordField();
    private final Button verifyBtn = new Button("PIN Doğrula");

    /**
     * A daemon thread, so polling alone never keeps the JVM running; stopMonitor shuts it down
     * explicitly.
     */
    private final ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "card-monitor");
        t.setDaemon(true);
        return t;
    });

    public PinWindow(Stage primaryStage, LocalHttpServer server) {
        this.primaryStage = primaryStage;
        this.handler = server.getHandler();
        stage.getIcons().setAll(primaryStage.getIcons());
        stage.setTitle("E-İmza Servisi v" + VersionChecker.CURRENT_VERSION);

        VBox box = new VBox(12);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(32));
        box.setPrefWidth(380);
        box.setStyle("-fx-background-color: #FFFFFF;");

        Label title = new Label("E-İmza PIN Doğrulama");
        title.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #1A3A6B;");

        pinField.setPromptText("Kart PIN'i");
        pinField.setMaxWidth(240);
        pinField.setOnAction(e -> verifyPin());

        verifyBtn.setPrefWidth(240); verifyBtn.setPrefHeight(38);
        verifyBtn.setStyle("-fx-background-color: #1A3A6B; -fx-text-fill: white; "
                + "-fx-font-size: 13px; -fx-background-radius: 8; -fx-cursor: hand;");
        verifyBtn.setOnAction(e -> verifyPin());

        for (Label l : new Label[]{cardLabel, pinStateLabel, messageLabel, certLabel}) {
            l.setWrapText(true);
            l.setMaxWidth(320);
            l.setAlignment(Pos.CENTER);
            l.setStyle(TEXT + "#5A6A7E;");
        }

        box.getChildren().addAll(title, cardLabel, pinStateLabel, pinField, verifyBtn, messageLabel, certLabel);
        stage.setScene(new Scene(box));

        // Polling starts at once and waits three seconds after each run finishes, so slow status
        // reads never overlap.
        monitor.scheduleWithFixedDelay(this::refreshStatus, 0, 3, TimeUnit.SECONDS);
    }

    public void show() {
        if (primaryStage.isShowing()) {
            // Ana pencerede güncelleme bildirimi var: onu örtmeden yanında aç
            stage.setX(primaryStage.getX() + primaryStage.getWidth() + 16);
            stage.setY(primaryStage.getY());
        }
        stage.show();
        stage.toFront();
    }

    public void stopMonitor() {
        monitor.shutdownNow();
    }

    // ─── Kart durumu ──────────────────────────────────────────
    private void refreshStatus() {
        try {
            // This runs on the monitor thread or the pin-verify worker, never on the JavaFX
            // thread, so a slow card query cannot freeze the window; only the label changes go
            // through runLater.
            JsonNode status = mapper.readTree(handler.getStatus());
            boolean cardPresent = status.path("cardPresent").asBoolean();
            boolean pinVerified = status.path("pinVerified").asBoolean();
            Platform.runLater(() -> {
                cardLabel.setText(cardPresent ? "● Kart takılı" : "○ Kart takılı değil");
                cardLabel.setStyle(TEXT + (cardPresent ? "#27AE60;" : "#C0392B;"));
                pinStateLabel.setText(pinVerified ? "PIN doğrulandı" : "PIN doğrulanmadı");
                // Certificate details are cleared whenever the status reports the PIN as
                // unverified, so they don't stay on screen after that.
                if (!pinVerified) certLabel.setText("");
            });
        } catch (Exception e) {
            // Catching everything keeps the fixed-delay schedule alive; an uncaught exception
            // would cancel all later polls.
            System.out.println("Kart durumu okunamadı: " + e.getMessage());
        }
    }

    // ─── PIN doğrulama ────────────────────────────────────────
    private void verifyPin() {
        // The field is emptied at once, so from here on the PIN lives only in this array; an empty
        // field stops before any card access.
        char[] pin = pinField.getText().toCharArray();
        pinField.clear();
        if (pin.length == 0) {
            showMessage("Lütfen PIN girin.", true);
            return;
        }
        // Disabling the button blocks further clicks until the worker posts its result back.
        verifyBtn.setDisable(true);
        showMessage("Kart kontrol ediliyor…", false);

        new Thread(() -> {
            String message;
            String cert = "";
            try {
                // getCertificateInfo aldığı diziyi siler: doğrulanan PIN için kendi kopyamız kalır
                JsonNode info = mapper.readTree(handler.getCertificateInfo(Arrays.copyOf(pin, pin.length)));
                if (info.has("error")) {
                    message = info.get("error").asText();
                } else {
                    // Reached only when the card accepted the PIN and no 'error' field came back;
                    // a rejected PIN never calls setVerifiedPin.
                    handler.setVerifiedPin(pin);
                    message = "✔ PIN doğrulandı.";
                    cert = "Sertifika: " + info.path("subject").asText()
                            + "\nTC Kimlik No: " + info.path("tcKimlikNo").asText();
                }
            } catch (Exception e) {
                message = "PIN doğrulanamadı: " + e.getMessage();
            } finally {
                // Runs on success, error and exception alike, so the worker's copy is zeroed in
                // every case.
                Arrays.fill(pin, '\0');
            }
            // Called directly so the status labels show the new PIN state now, not at the next
            // three-second poll.
            refreshStatus();
            String text = message, certText = cert;
            Platform.runLater(() -> {
                // The colour follows the certificate text, which only a success fills; "PIN
                // hatalı.", for example, comes with empty cert text and is shown red.
                showMessage(text, certText.isEmpty());
                certLabel.setText(certText);
                verifyBtn.setDisable(false);
                stage.sizeToScene();
            });
        }, "pin-verify").start();
    }

    private void showMessage(String text, boolean error) {
        messageLabel.setText(text);
        messageLabel.setStyle(TEXT + (error ? "#C0392B;" : "#27AE60;"));
    }
}
