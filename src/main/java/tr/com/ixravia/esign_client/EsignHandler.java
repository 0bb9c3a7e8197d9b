/*
 * Answers the local service's card requests as JSON strings, using a SmartCardAgent built from the
 * given PKCS#11 library path. A PIN confirmed earlier can be kept in a SecurePin with a flag, so
 * that signChallenge can run without a PIN in the request, and getStatus drops it when no slot is
 * reported. Each card operation opens a session on the first slot, reads the first certificate,
 * then closes the session and zeroes the PIN array in finally. Failures come back as {"error":
 * ...} JSON instead of being thrown, and cleanup clears the PIN before finalizing the module.
 */
package tr.com.ixravia.esign_client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * İş mantığı katmanı.
 * HTTP sunucusundan alınan istekleri SmartCardAgent üzerinden işler.
 */
public class EsignHandler {

    private final SmartCardAgent agent;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Both fields are meaningful only together, and isPinVerified also checks that the SecurePin
     * has not been destroyed.
     */
    private SecurePin securePin = null;
    private boolean pinVerified = false;

    public EsignHandler(String pkcs11LibPath) throws Exception {
        this.agent = new SmartCardAgent(pkcs11LibPath);
    }

    public SmartCardAgent getAgent() { return agent; }

    public boolean isPinVerified() {
        // A destroyed SecurePin counts as unverified even if the flag is still true, so all three
        // conditions are checked.
        return pinVerified && securePin != null && !securePin.isDestroyed();
    }

    public void setVerifiedPin(char[] pin) throws Exception {
        // Any previously held SecurePin is destroyed before being replaced, so only one remembered
        // PIN exists at a time.
        clearVerifiedPin();
        this.securePin = new SecurePin(pin);
        this.pinVerified = true;
    }

    public void clearVerifiedPin() {
        if (securePin != null) { securePin.destroy(); securePin = null; }
        pinVerified = false;
    }

    public String getStatus() {
        try {
            Slot[] slots = agent.getSlots();
            boolean cardPresent = slots != null && slots.length > 0;
            // Taking the card out forgets the remembered PIN, so the next signChallenge needs a
            // PIN in its request again.
            if (!cardPresent) clearVerifiedPin();
            ObjectNode node = mapper.createObjectNode();
            node.put("status", "ok");
            node.put("version", VersionChecker.CURRENT_VERSION);
            node.put("cardPresent", cardPresent);
            node.put("pinVerified", isPinVerified());
            return mapper.writeValueAsString(node);
        } catch (Exception e) {
            // Even on failure the response keeps status "ok" but reports no card and no verified
            // PIN, and the last literal fallback omits the version.
            try {
                ObjectNode node = mapper.createObjectNode();
                node.put("status", "ok");
                node.put("version", VersionChecker.CURRENT_VERSION);
                node.put("cardPresent", false);
                node.put("pinVerified", false);
                return mapper.writeValueAsString(node);
            } catch (Exception ex) {
                return "{\"status\":\"ok\",\"cardPresent\":false,\"pinVerified\":false}";
            }
        }
    }

    /**
     * The caller's pin array is overwritten with zeros in finally on success and on every error,
     * so it cannot be reused after this call.
     */
    public String getCertificateInfo(char[] pin) {
        Session session = null;
        try {
            Slot[] slots = agent.getSlots();
            if (slots.length == 0) return error("Kart okuyucu bulunamadı.");

            // Only the first slot is used, and the same first-slot, first-certificate choice is
            // made in signChallenge.
            session = agent.openSessionWithPin(slots[0], pin, false);
            List<X509Certificate> certs = agent.getCertificates(session);
            if (certs.isEmpty()) return error("Kartta sertifika bulunamadı.");

            X509Certificate cert = certs.get(0);
            String subject = cert.getSubjectDN().getName();
            String tcKimlikNo = parseTcKimlikNo(subject);

            ObjectNode node = mapper.createObjectNode();
            node.put("subject", subject);
            node.put("tcKimlikNo", tcKimlikNo);
            node.put("issuer", cert.getIssuerDN().getName());
            node.put("validFrom", cert.getNotBefore().toString());
            node.put("validTo", cert.getNotAfter().toString());
            node.put("serialNumber", cert.getSerialNumber().toString());
            return mapper.writeValueAsString(node);

        } catch (RuntimeException e) {
            return error(e.getMessage());
        } catch (Exception e) {
            return error("Sertifika okunamadı: " + e.getMessage());
        } finally {
            if (session != null) agent.closeSession(session);
            Arrays.fill(pin, '\0');
        }
    }

    /**
     * Expects a body like {"challenge": "<base64>", "pin": "..."}. A non-empty request PIN takes
     * precedence over the remembered one, and without either no card access happens.
     */
    public String signChallenge(String requestBody) {
        Session session = null;
        char[] pin = null;
        try {
            JsonNode body = mapper.readTree(requestBody);
            if (!body.has("challenge"))
                return error("'challenge' alanı zorunlu.");

            // Invalid Base64 throws IllegalArgumentException, which reaches the RuntimeException
            // branch and returns its message as the error.
            byte[] challenge = Base64.getDecoder().decode(body.get("challenge").asText());

            if (body.has("pin") && !body.get("pin").asText().isEmpty()) {
                pin = body.get("pin").asText().toCharArray();
            } else if (isPinVerified()) {
                // The array returned here is zeroed in finally just like a PIN taken from the
                // request.
                pin = securePin.getPin();
            } else {
                return error("PIN gerekli. Önce uygulamadan PIN doğrulaması yapın.");
            }

            Slot[] slots = agent.getSlots();
            if (slots.length == 0) return error("Kart okuyucu bulunamadı.");

            session = agent.openSessionWithPin(slots[0], pin, false);

            List<X509Certificate> certs = agent.getCertificates(session);
            if (certs.isEmpty()) return error("Kartta sertifika bulunamadı.");
            X509Certificate cert = certs.get(0);

            RSAPrivateKey privateKey = agent.findPrivateKey(session);
            byte[] signature = agent.sign(session, privateKey, challenge);

            String tcKimlikNo = parseTcKimlikNo(cert.getSubjectDN().getName());
            // getEncoded gives the DER form of the certificate, which is then Base64-encoded
            // alongside the signature.
            String certBase64 = Base64.getEncoder().encodeToString(cert.getEncoded());
            String signatureBase64 = Base64.getEncoder().encodeToString(signature);

            ObjectNode node = mapper.createObjectNode();
            node.put("signature", signatureBase64);
            node.put("certificate", certBase64);
            node.put("tcKimlikNo", tcKimlikNo);
            return mapper.writeValueAsString(node);

        } catch (RuntimeException e) {
            return error(e.getMessage());
        } catch (Exception e) {
            return error("İmzalama başarısız: " + e.getMessage());
        } finally {
            if (session != null) agent.closeSession(session);
            // pin stays null when the method returns before a PIN is chosen, hence the check
            // before zeroing.
            if (pin != null) Arrays.fill(pin, '\0');
        }
    }

    public void cleanup() {
        clearVerifiedPin();
        agent.finalizeModule();
    }

    /**
     * Splits the DN on commas and returns the trimmed text after the first SERIALNUMBER= part. For
     * example, "CN=Ali Veli, SERIALNUMBER=12345" gives "12345", and a DN without that attribute
     * gives "".
     */
    private String parseTcKimlikNo(String subjectDN) {
        for (String part : subjectDN.split(",")) {
            part = part.trim();
            if (part.startsWith("SERIALNUMBER=")) {
                return part.substring("SERIALNUMBER=".length()).trim();
            }
        }
        return "";
    }

    private String error(String message) {
        try {
            ObjectNode node = mapper.createObjectNode();
            node.put("error", message);
            return mapper.writeValueAsString(node);
        } catch (Exception e) {
            // Used only if Jackson serialization fails, building the JSON by plain concatenation
            // of the message.
            return "{\"error\":\"" + message + "\"}";
        }
    }
}
