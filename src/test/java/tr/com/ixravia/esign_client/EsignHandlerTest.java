/*
 * Exercises EsignHandler against a real PKCS#11 module found by LibraryDetector. The tests read
 * status and certificate info, sign with an explicit PIN and sign twice with a stored verified
 * PIN. They also check the error texts for a wrong PIN, a missing challenge and a missing PIN. One
 * handler is opened before all tests and cleaned up after them, so the tests share its card state.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/** stubs/softhsm-card.sh ile kurulan kart üzerinde çalışır. */
class EsignHandlerTest {

    static final String CARD_PIN = "123456";
    static final byte[] CHALLENGE = "giriş-isteği-42".getBytes(StandardCharsets.UTF_8);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static EsignHandler handler;

    @BeforeAll
    static void openCard() throws Exception {
        handler = new EsignHandler(LibraryDetector.detect());
    }

    @AfterAll
    static void closeCard() {
        handler.cleanup();
    }

    /**
     * Builds the JSON body the /sign route expects, with a Base64 challenge; a null pin leaves the
     * field out, as in {"challenge":"..."}. The PIN goes in unescaped, which the digit-only PINs
     * here allow.
     */
    static String signRequest(String pin) {
        return "{\"challenge\":\"" + Base64.getEncoder().encodeToString(CHALLENGE) + "\""
                + (pin == null ? "" : ",\"pin\":\"" + pin + "\"") + "}";
    }

    /** İmzanın dönen sertifika ile SHA256withRSA olarak doğrulandığını denetler. */
    static void assertSignatureVerifies(JsonNode signed) throws Exception {
        assertFalse(signed.has("error"), signed.toString());
        // The certificate comes from the handler's own response, so the signature is checked
        // against the key that made it.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(signed.get("certificate").asText())));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(CHALLENGE);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.get("signature").asText())));
        // Also ties the signature to the identity number stored on the test card.
        assertEquals("12345678901", signed.get("tcKimlikNo").asText());
    }

    private static JsonNode sign(String pin) throws Exception {
        return MAPPER.readTree(handler.signChallenge(signRequest(pin)));
    }

    @Test
    void readsTheCardAndSignsWithItsKey() throws Exception {
        assertTrue(MAPPER.readTree(handler.getStatus()).get("cardPresent").asBoolean());

        JsonNode info = MAPPER.readTree(handler.getCertificateInfo(CARD_PIN.toCharArray()));
        assertTrue(info.get("subject").asText().contains("CN=Deneme Kullanici"), info.toString());
        assertEquals("12345678901", info.get("tcKimlikNo").asText());

        assertSignatureVerifies(sign(CARD_PIN));
    }

    @Test
    void signsTwiceInARowWithTheVerifiedPin() throws Exception {
        handler.setVerifiedPin(CARD_PIN.toCharArray());
        try {
            assertSignatureVerifies(sign(null));
            assertSignatureVerifies(sign(null));
        } finally {
            // Clearing in finally matters because test order is not fixed: a leftover PIN would
            // make the null-PIN request in reportsRequestAndPinErrors succeed instead of failing.
            handler.clearVerifiedPin();
        }
    }

    @Test
    void reportsRequestAndPinErrors() throws Exception {
        assertEquals("PIN hatalı.", sign("000000").get("error").asText());
        assertEquals("'challenge' alanı zorunlu.",
                MAPPER.readTree(handler.signChallenge("{\"pin\":\"" + CARD_PIN + "\"}")).get("error").asText());
        // With no PIN in the request and none stored, the handler answers with an error that
        // begins with "PIN gerekli".
        assertTrue(sign(null).get("error").asText().startsWith("PIN gerekli"));
    }
}
