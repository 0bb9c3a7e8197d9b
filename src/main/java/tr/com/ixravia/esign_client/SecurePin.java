package tr.com.ixravia.esign_client;

import java.util.Arrays;

/**
 * Doğrulanmış PIN'i bellekte tutar.
 * Kendi kopyasını saklar; her getPin() çağrısında yeni bir kopya verir, çünkü çağıran onu siler.
 */
public class SecurePin {

    private final char[] pin;
    private boolean destroyed = false;

    public SecurePin(char[] pin) {
        this.pin = Arrays.copyOf(pin, pin.length);
    }

    public synchronized char[] getPin() {
        if (destroyed) throw new IllegalStateException("PIN silinmiş.");
        return Arrays.copyOf(pin, pin.length);
    }

    public synchronized void destroy() {
        Arrays.fill(pin, '\0');
        destroyed = true;
    }

    public synchronized boolean isDestroyed() { return destroyed; }
}
