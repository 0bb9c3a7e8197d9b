/*
 * Wraps one PKCS#11 module for card access. The constructor loads and initializes the module.
 * Callers then list slots that hold a card, open a logged-in session, read certificates or the
 * private key through the shared object search, sign, and close the session themselves.
 * finalizeModule is the matching shutdown and runs at most once.
 */
package tr.com.ixravia.esign_client;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Akıllı kart erişim katmanı.
 * PKCS#11 modülünü yükler; oturum, sertifika, anahtar ve imzalama işlemlerini yapar.
 */
public class SmartCardAgent {

    private final iaik.pkcs.pkcs11.Module module;
    private boolean finalized = false;

    public SmartCardAgent(String pkcs11LibPath) throws Exception {
        module = iaik.pkcs.pkcs11.Module.getInstance(pkcs11LibPath);
        // Initialization has to come before any slot or session call; finalizeModule undoes it.
        module.initialize(new DefaultInitializeArgs(null, false, true));
    }

    /** Takılı kartı olan yuvalar. */
    public Slot[] getSlots() throws TokenException {
        // Passing true lists only slots with a token present, so the array is empty when no card
        // is inserted.
        return module.getSlotList(true);
    }

    /** Oturum açar ve kullanıcı PIN'i ile giriş yapar; giriş başarısızsa oturum kapatılır. */
    public Session openSessionWithPin(Slot slot, char[] pin, boolean readWrite) throws TokenException {
        Session session = slot.getToken().openSession(true, readWrite, null, null);
        try {
            session.login(PKCS11Constants.CKU_USER, pin);
            return session;
        } catch (PKCS11Exception e) {
            // The session is closed before the error is mapped, so a failed login does not leave
            // it open; a caller receives a session only on success and must close it.
            closeSession(session);
            long code = e.getErrorCode();
            // A PIN of unacceptable length is reported as a wrong PIN as well, so the user sees
            // the same message for both.
            if (code == PKCS11Constants.CKR_PIN_INCORRECT || code == PKCS11Constants.CKR_PIN_LEN_RANGE)
                throw new RuntimeException("PIN hatalı.");
            if (code == PKCS11Constants.CKR_PIN_LOCKED)
                throw new RuntimeException("PIN bloke olmuş. Kartınızın PUK kodu ile blokeyi kaldırın.");
            throw new RuntimeException("Karta giriş yapılamadı: " + e.getMessage());
        }
    }

    public List<X509Certificate> getCertificates(Session session) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certs = new ArrayList<>();
        // Every X.509 certificate object on the token is parsed from its DER value; a card with
        // none yields an empty list.
        for (PKCS11Object obj : findObjects(session, new X509PublicKeyCertificate())) {
            byte[] der = ((X509PublicKeyCertificate) obj).getValue().getByteArrayValue();
            certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
        }
        return certs;
    }

    public RSAPrivateKey findPrivateKey(Session session) throws TokenException {
        List<PKCS11Object> keys = findObjects(session, new RSAPrivateKey());
        if (keys.isEmpty()) throw new RuntimeException("Kartta özel anahtar bulunamadı.");
        // The first RSA private key the token returns is used; on a card with several keys, which
        // one that is depends on the token's order.
        return (RSAPrivateKey) keys.get(0);
    }

    /** SHA-256 ile özetleyip RSA PKCS#1 v1.5 ile imzalar (SHA256withRSA). */
    public byte[] sign(Session session, RSAPrivateKey key, byte[] data) throws TokenException {
        // This mechanism hashes on the card, so data is the raw message, not a SHA-256 digest; the
        // tests verify the result with Java's SHA256withRSA over the same bytes.
        session.signInit(Mechanism.get(PKCS11Constants.CKM_SHA256_RSA_PKCS), key);
        return session.sign(data);
    }

    public void closeSession(Session session) {
        try {
            // Errors are logged, not thrown, so this can run in failure paths without replacing
            // the original exception.
            session.closeSession();
        } catch (TokenException e) {
            System.out.println("Oturum kapatılamadı: " + e.getMessage());
        }
    }

    public synchronized void finalizeModule() {
        // Synchronized together with the flag, so concurrent or repeated shutdown calls finalize
        // the module at most once.
        if (finalized) return;
        finalized = true;
        try {
            module.finalize(null);
        } catch (TokenException e) {
            System.out.println("PKCS#11 modülü kapatılamadı: " + e.getMessage());
        }
    }

    private List<PKCS11Object> findObjects(Session session, PKCS11Object template) throws TokenException {
        List<PKCS11Object> found = new ArrayList<>();
        session.findObjectsInit(template);
        try {
            PKCS11Object[] batch;
            // Reads in batches of up to 16 until a batch comes back empty; 20 matching objects
            // arrive as 16, then 4, then 0.
            while ((batch = session.findObjects(16)).length > 0) {
                found.addAll(List.of(batch));
            }
        } finally {
            // A PKCS#11 session allows only one active search, so ending it in finally keeps the
            // next findObjectsInit on this session from failing.
            session.findObjectsFinal();
        }
        return found;
    }
}
