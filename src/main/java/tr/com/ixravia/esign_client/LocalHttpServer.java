/*
 * Runs a loopback-only HTTP endpoint on a fixed port that exposes the card handler to browser
 * pages. start registers two routes, and both go through serve. serve checks the Origin header
 * against OriginWhitelist, answers CORS preflights and enforces the route's one method. Only then
 * does it run the route's action and turn the returned string into a JSON response through send.
 * stop closes the listener and then the handler's card resources, once.
 */
package tr.com.ixravia.esign_client;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Yalnızca bu bilgisayardan (127.0.0.1) erişilen yerel HTTP servisi.
 * GET /status ve POST /sign isteklerini, izinli origin'lerden geldiğinde EsignHandler'a iletir.
 */
public class LocalHttpServer {

    public static final int PORT = 8765;

    private final EsignHandler handler;
    private HttpServer server;
    private boolean stopped = false;

    public LocalHttpServer(String libPath) throws Exception {
        this.handler = new EsignHandler(libPath);
    }

    public EsignHandler getHandler() { return handler; }

    public void start() throws IOException {
        // Binding to the loopback address keeps the port unreachable from other machines; if the
        // port is already taken, create throws and start fails.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/status", ex -> serve(ex, "GET", handler::getStatus));
        // The body is read inside the action, so it is consumed only after the origin and method
        // checks in serve have passed.
        server.createContext("/sign", ex -> serve(ex, "POST", () -> handler.signChallenge(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        server.start();
        System.out.println("✔ E-İmza servisi çalışıyor: http://127.0.0.1:" + PORT);
    }

    /**
     * The stopped flag makes repeated calls do nothing; server is still null when start never ran.
     */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        if (server != null) server.stop(0);
        handler.cleanup();
    }

    // ─── İstek işleme ─────────────────────────────────────────
    private void serve(HttpExchange ex, String method, Callable<String> action) throws IOException {
        String origin = ex.getRequestHeaders().getFirst("Origin");
        // A missing Origin header counts as not allowed, so such a request also gets 403, and it
        // gets it before any CORS header is set.
        if (!OriginWhitelist.isAllowed(origin)) {
            send(ex, 403, "{\"error\":\"Bu siteye izin verilmiyor.\"}");
            return;
        }
        Headers headers = ex.getResponseHeaders();
        headers.set("Access-Control-Allow-Origin", origin);
        // The allow-origin value echoes the caller, so Vary tells caches not to reuse this
        // response for another origin.
        headers.set("Vary", "Origin");
        if ("OPTIONS".equals(ex.getRequestMethod())) {
            headers.set("Access-Control-Allow-Methods", method + ", OPTIONS");
            headers.set("Access-Control-Allow-Headers", "Content-Type");
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        if (!method.equals(ex.getRequestMethod())) {
            send(ex, 405, "{\"error\":\"Yalnızca " + method + " desteklenir.\"}");
            return;
        }
        try {
            send(ex, 200, action.call());
        } catch (Exception e) {
            send(ex, 500, "{\"error\":\"İstek işlenemedi.\"}");
        }
    }

    private void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Content-Type has to be set before sendResponseHeaders commits the headers; closing the
        // stream afterwards ends the exchange.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
