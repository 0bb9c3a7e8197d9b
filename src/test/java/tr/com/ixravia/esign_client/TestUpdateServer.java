/*
 * Serves in-memory files over loopback HTTP for tests and points the program's update-server
 * property at itself. Each request is looked up by its exact path in files, without any query
 * string. Unknown paths get a 404 with no body.
 */
package tr.com.ixravia.esign_client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Testler için güncelleme sunucusu: files içindeki dosyaları sunar, programı ona yönlendirir. */
class TestUpdateServer {

    /**
     * A concurrent map, because tests change entries while the server thread reads them.
     */
    final Map<String, String> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestUpdateServer() throws IOException {
        // Port 0 picks a free port. The chosen port goes into the property below, and a later
        // instance overrides it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = files.get(ex.getRequestURI().getPath());
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            }
            ex.close();
        });
        server.start();
        System.setProperty(VersionChecker.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    void stop() {
        server.stop(0);
    }
}
