/*
 * Starts the desktop e-signature service as a JavaFX application that keeps running from the
 * system tray. start sets up icons, then runs the origin whitelist refresh and the version check
 * on separate threads. The version result, handled back on the FX thread, decides whether to show
 * a blocking update window, show an optional one and start, or just start. startApp detects the
 * PKCS#11 driver, starts LocalHttpServer with that library path, then creates the PinWindow and
 * tray icon. The tray's exit item calls shutdown, which stops those parts and ends the JVM, while
 * stop covers exits that go through Platform.exit.
 */
package tr.com.ixravia.esign_client;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

public class MainApp extends Application {

    /**
     * These stay null until startApp succeeds, which is why shutdown and stop check them before
     * use.
     */
    private TrayIcon trayIcon;
    private PinWindow pinWindow;
    private LocalHttpServer httpServer;

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Closing the last window must not end the FX runtime, because the service lives on in the
        // tray, so exit has to be explicit through Platform.exit.
        Platform.setImplicitExit(false);

        if (LibraryDetector.isMac()) {
            setupMacOs();
        }

        setupStageIcons(primaryStage);

        // Origin whitelist'i arka planda yükle
        new Thread(() -> {
            // Runs off the FX thread so the window is not blocked while the whitelist loads, and
            // nothing here waits for it before startApp runs.
            OriginWhitelist.startAutoRefresh();
            System.out.println("✔ Origin whitelist yüklendi.");
        }).start();

        // Versiyon kontrolü — arka planda yap, sonra başlat
        new Thread(() -> {
            VersionChecker.VersionResult result = VersionChecker.check();
            // The result is handled with runLater because stages may only be built and shown on
            // the FX thread.
            Platform.runLater(() -> {
                switch (result.status()) {
                    case UPDATE_REQUIRED:
                        // For a required update only the update window is shown and startApp is
                        // never called, so no server or tray is started.
                        showUpdateWindow(primaryStage, result, true);
                        break;
                    case UPDATE_AVAILABLE:
                        // The optional update window is shown on primaryStage first, which is why
                        // startApp checks isShowing before reusing that stage.
                        showUpdateWindow(primaryStage, result, false);
                        startApp(primaryStage);
                        break;
                    case UP_TO_DATE:
                        startApp(primaryStage);
                        break;
                    default:
                        // Any other status starts nothing and shows no window.
                        break;
                }
            });
        }).start();
    }

    // ─── macOS entegrasyonu ───────────────────────────────────
    private void setupMacOs() {
        try {
            // The macOS-only class is reached by reflection, so the code still loads elsewhere,
            // and any failure is caught and only logged.
            Class<?> appClass = Class.forName("com.apple.eawt.Application");
            Object macApp = appClass.getMethod("getApplication").invoke(null);

            // Dock ikonu
            try (InputStream is = getClass().getResourceAsStream("/icons/app-icon-512.png")) {
                if (is != null) {
                    Image dockIcon = Toolkit.getDefaultToolkit()
                            .createImage(is.readAllBytes());
                    appClass.getMethod("setDockIconImage", Image.class)
                            .invoke(macApp, dockIcon);
                }
            }

            System.out.println("✔ macOS entegrasyonu aktif.");
        } catch (Exception e) {
            System.out.println("macOS entegrasyonu atlandı: " + e.getMessage());
        }
    }

    private void setupStageIcons(Stage stage) {
        try {
            // Missing icon sizes are skipped, but an exception on one size stops the remaining
            // sizes because the catch surrounds the loop.
            int[] sizes = {16, 32, 64, 256, 512};
            for (int sz : sizes) {
                try (InputStream is = getClass().getResourceAsStream(
                        "/icons/app-icon-" + sz + ".png")) {
                    if (is != null) {
                        stage.getIcons().add(new javafx.scene.image.Image(is));
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("İkon yüklenemedi: " + e.getMessage());
        }
    }

    // ─── Uygulama başlat ──────────────────────────────────────
    private void startApp(Stage primaryStage) {
        String libPath = LibraryDetector.detect();
        if (libPath == null) {
            // initStyle cannot be called on a stage that is already visible, so a new Stage is
            // used when the optional update window occupies primaryStage.
            showDriverNotFoundError(primaryStage.isShowing() ? new Stage() : primaryStage);
            return;
        }

        try {
            httpServer = new LocalHttpServer(libPath);
            // If the server cannot start, an error alert is queued and the FX runtime is asked to
            // exit, and no PinWindow or tray is created.
            httpServer.start();
        } catch (Exception e) {
            showError("E-İmza servisi başlatılamadı:\n" + e.getMessage());
            Platform.exit();
            return;
        }

        // The PinWindow is bound to the running server, and the tray is set up before the window
        // is shown so the tray items have a window to reopen.
        pinWindow = new PinWindow(primaryStage, httpServer);
        setupTray();
        pinWindow.show();
    }

    private void showDriverNotFoundError(Stage stage) {
        // This must happen before show, which is why startApp passes a fresh stage when
        // primaryStage is already showing.
        stage.initStyle(StageStyle.UNDECORATED);

        VBox box = new VBox(16);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(32));
        box.setPrefWidth(380);
        box.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #E0E0E0; -fx-border-width: 1;");

        Label icon = new Label("⚠️");
        icon.setStyle("-fx-font-size: 36px;");

        Label title = new Label("E-İmza Sürücüsü Bulunamadı");
        title.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #1A3A6B;");

        // The hint follows the same OS checks as LibraryDetector and names the driver files from
        // that OS's candidate list.
        String msg = LibraryDetector.isMac()
                ? "Lütfen kart sürücünüzü yükleyin.\n(Akis veya SafeNet eToken)"
                : LibraryDetector.isWindows()
                ? "Lütfen kart sürücünüzü yükleyin.\n(akisp11.dll veya eTPKCS11.dll)"
                : "Lütfen kart sürücünüzü yükleyin.\n(libakisp11.so veya libeTPkcs11.so)";

        Label message = new Label(msg);
        message.setStyle("-fx-font-size: 12px; -fx-text-fill: #5A6A7E; -fx-text-alignment: center;");
        message.setWrapText(true);

        Button closeBtn = new Button("Kapat");
        closeBtn.setPrefWidth(200); closeBtn.setPrefHeight(38);
        closeBtn.setStyle("-fx-background-color: #1A3A6B; -fx-text-fill: white; "
                + "-fx-font-size: 13px; -fx-background-radius: 8; -fx-cursor: hand;");
        // Both calls are made because implicit exit is off and other threads may keep the JVM
        // alive.
        closeBtn.setOnAction(e -> { Platform.exit(); System.exit(0); });

        box.getChildren().addAll(icon, title, message, closeBtn);

        Scene scene = new Scene(box);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.show();
    }

    private void showUpdateWindow(Stage stage, VersionChecker.VersionResult result, boolean required) {
        stage.initStyle(StageStyle.UNDECORATED);

        VBox box = new VBox(16);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(32));
        box.setPrefWidth(360);
        box.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #E0E0E0; "
                + "-fx-border-width: 1; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 4);");

        Label icon = new Label(required ? "⚠️" : "🔔");
        icon.setStyle("-fx-font-size: 36px;");

        Label title = new Label(required ? "Zorunlu Güncelleme" : "Yeni Versiyon Mevcut");
        title.setStyle("-fx-font-family: 'Georgia'; -fx-font-size: 16px; "
                + "-fx-font-weight: bold; -fx-text-fill: #1A3A6B;");

        String desc = required
                ? "Bu versiyon artık desteklenmiyor.\nDevam etmek için güncelleme zorunludur."
                : "Yeni bir versiyon mevcut. Güncellemek ister misiniz?";

        if (result.message() != null) {
            // A server-supplied message is appended after a blank line below the fixed text.
            desc += "\n\n" + result.message();
        }

        Label message = new Label(desc);
        message.setStyle("-fx-font-size: 12px; -fx-text-fill: #5A6A7E; -fx-text-alignment: center;");
        message.setWrapText(true);
        message.setMaxWidth(300);

        Label versionInfo = new Label(
                "Mevcut: v" + VersionChecker.CURRENT_VERSION + "   →   Yeni: v" + result.latestVersion());
        versionInfo.setStyle("-fx-font-size: 11px; -fx-text-fill: #95A5A6;");

        Button downloadBtn = new Button("⬇  Yeni Versiyonu İndir");
        downloadBtn.setPrefWidth(240); downloadBtn.setPrefHeight(40);
        downloadBtn.setStyle(
                "-fx-background-color: #1A3A6B; -fx-text-fill: white; "
                        + "-fx-font-size: 13px; -fx-font-weight: bold; "
                        + "-fx-background-radius: 8; -fx-cursor: hand;");
        // The browser opens only when a download URL exists, and a required update then exits the
        // whole app either way.
        downloadBtn.setOnAction(e -> {
            if (result.downloadUrl() != null) openBrowser(result.downloadUrl());
            if (required) { Platform.exit(); System.exit(0); }
        });

        box.getChildren().addAll(icon, title, message, versionInfo, downloadBtn);

        if (!required) {
            Button skipBtn = new Button("Şimdi Değil");
            skipBtn.setPrefWidth(240); skipBtn.setPrefHeight(36);
            skipBtn.setStyle(
                    "-fx-background-color: transparent; -fx-text-fill: #95A5A6; "
                            + "-fx-font-size: 12px; -fx-cursor: hand; "
                            + "-fx-border-color: #E0E0E0; -fx-border-radius: 8; "
                            + "-fx-background-radius: 8;");
            // Skipping only hides the window, and the service keeps running because startApp has
            // already been called for this case.
            skipBtn.setOnAction(e -> stage.hide());
            box.getChildren().add(skipBtn);
        }

        Scene scene = new Scene(box);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.show();
    }

    // ─── Sistem tepsisi ───────────────────────────────────────
    private void setupTray() {
        if (!SystemTray.isSupported()) {
            // Without tray support the PIN window is the only way to reach the service, so it is
            // shown directly.
            Platform.runLater(() -> pinWindow.show());
            return;
        }

        SystemTray tray = SystemTray.getSystemTray();
        PopupMenu popup = new PopupMenu();

        MenuItem openItem   = new MenuItem("Aç");
        // This item is disabled and only displays the running state and version.
        MenuItem statusItem = new MenuItem("● Servis Çalışıyor  v" + VersionChecker.CURRENT_VERSION);
        MenuItem exitItem   = new MenuItem("Kapat");

        statusItem.setEnabled(false);
        // AWT listeners run on the AWT event thread, so each hands off to the FX thread with
        // runLater before touching the window.
        openItem.addActionListener(e -> Platform.runLater(() -> pinWindow.show()));
        exitItem.addActionListener(e -> shutdown());

        popup.add(openItem);
        popup.addSeparator();
        popup.add(statusItem);
        popup.addSeparator();
        popup.add(exitItem);

        // The tooltip carries the current version, and the image falls back to a drawn icon if the
        // resource is missing.
        trayIcon = new TrayIcon(loadTrayImage(), "E-İmza Servisi v" + VersionChecker.CURRENT_VERSION, popup);
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(e -> Platform.runLater(() -> pinWindow.show()));

        try {
            tray.add(trayIcon);
        } catch (AWTException ex) {
            // A failure to add the icon is only printed, which leaves the app with no tray entry
            // for reopening or exiting.
            ex.printStackTrace();
        }
    }

    private Image loadTrayImage() {
        try (InputStream is = getClass().getResourceAsStream("/icons/tray-icon.png")) {
            if (is != null) return ImageIO.read(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the resource is missing or ImageIO fails, so the tray always gets an image.
        return createFallbackTrayIcon();
    }

    private Image createFallbackTrayIcon() {
        // Draws a 64x64 rounded orange square with a white bold "i", which setImageAutoSize then
        // scales to the tray's size.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new java.awt.Color(230, 90, 20));
        g2.fillRoundRect(0, 0, 64, 64, 16, 16);
        g2.setColor(java.awt.Color.WHITE);
        g2.setFont(new Font("SansSerif", Font.BOLD, 40));
        g2.drawString("i", 22, 50);
        g2.dispose();
        return img;
    }

    // ─── Yardımcılar ──────────────────────────────────────────
    private void openBrowser(String url) {
        try {
            // Errors such as an unsupported Desktop or a malformed URL are only printed.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showError(String msg) {
        // runLater lets this be called from any thread, including the startup error path in
        // startApp.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("E-İmza Hatası");
            alert.setContentText(msg);
            alert.showAndWait();
        });
    }

    // ─── Kapatma ──────────────────────────────────────────────
    private void shutdown() {
        // Stops the window's monitor and the server before removing the tray icon and whitelist
        // refresh, then ends the FX runtime and the JVM explicitly because implicit exit is
        // disabled.
        if (pinWindow  != null) pinWindow.stopMonitor();
        if (httpServer != null) httpServer.stop();
        if (trayIcon   != null) SystemTray.getSystemTray().remove(trayIcon);
        OriginWhitelist.stop();
        Platform.exit();
        System.exit(0);
    }

    @Override
    public void stop() {
        // Called by JavaFX when the runtime exits, so the server and the whitelist refresh are
        // also stopped on exits that bypass shutdown, such as the failed-start path.
        if (httpServer != null) httpServer.stop();
        OriginWhitelist.stop();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
