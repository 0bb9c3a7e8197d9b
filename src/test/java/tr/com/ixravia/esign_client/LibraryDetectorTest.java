/*
 * Checks that driver detection maps the OpenSC vendor to the module path the card setup script
 * links.
 */
package tr.com.ixravia.esign_client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LibraryDetectorTest {

    @Test
    void findsTheCardDriverOfEachVendor() {
        // stubs/softhsm-card.sh bağlantıyı OpenSC'nin yoluna koyar
        assertEquals("/usr/local/lib/opensc-pkcs11.so", LibraryDetector.detectAll().get("OpenSC"));
    }
}
