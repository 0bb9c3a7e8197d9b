/*
 * Checks how VersionChecker classifies this build against latest and minimum versions served as
 * /version.json by one local TestUpdateServer, started once before and stopped after all tests.
 * Each check writes the file into the server's map and then calls VersionChecker.check(), so the
 * server's response is the only input that changes.
 */
package tr.com.ixravia.esign_client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tr.com.ixravia.esign_client.VersionChecker.Status.*;

class VersionCheckerTest {

    private static TestUpdateServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestUpdateServer();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Only the version pair varies; downloadUrl and message stay fixed so their pass-through can
     * be asserted.
     */
    private static VersionChecker.VersionResult check(String latest, String minimum) {
        server.files.put("/version.json", "{\"latestVersion\":\"" + latest + "\",\"minimumVersion\":\"" + minimum
                + "\",\"downloadUrl\":\"http://127.0.0.1/indir\",\"message\":\"Yeni özellikler\"}");
        return VersionChecker.check();
    }

    @Test
    void comparesThisBuildWithTheServersVersions() {
        assertEquals(UP_TO_DATE, check("1.0", "1.0").status());
        assertEquals(UPDATE_REQUIRED, check("1.2.0", "1.0.1").status());

        VersionChecker.VersionResult available = check("1.10.0", "0.9.0");
        assertEquals(UPDATE_AVAILABLE, available.status());
        assertEquals("1.10.0", available.latestVersion());
        assertEquals("http://127.0.0.1/indir", available.downloadUrl());
        assertEquals("Yeni özellikler", available.message());
    }

    @Test
    void startsAsUpToDateWhenTheServerFails() {
        // Both an unparseable body and a removed file must yield UP_TO_DATE rather than an update
        // status.
        server.files.put("/version.json", "<html>bakımda</html>");
        assertEquals(UP_TO_DATE, VersionChecker.check().status());

        server.files.remove("/version.json");
        assertEquals(UP_TO_DATE, VersionChecker.check().status());
    }
}
