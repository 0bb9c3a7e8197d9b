/*
 * Finds an installed PKCS#11 driver library by checking fixed candidate file paths for the running
 * operating system. The static block reads os.name once at class load and fills an ordered map
 * from vendor label to candidate paths, for the current OS only. detect returns the first existing
 * file in that order, and detectAll reports the first existing file per vendor. The isMac,
 * isWindows and isLinux helpers re-read os.name on every call using the same "win" and "mac"
 * substring rules as the static block.
 */
package tr.com.ixravia.esign_client;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Farklı işletim sistemlerinde ve sürücü firmalarında PKCS#11 kütüphanesini tespit eder.
 */
public class LibraryDetector {

    /**
     * Insertion order matters: detect tries vendors in the order they are put below, and within a
     * vendor the paths in array order.
     */
    private static final Map<String, String[]> KNOWN_PATHS = new LinkedHashMap<>();

    static {
        String os = System.getProperty("os.name").toLowerCase();

        // "win" is tested before "mac", and any OS matching neither gets the Linux list, which
        // mirrors isLinux.
        if (os.contains("win")) {
            // Windows yolları
            KNOWN_PATHS.put("Akis (Kamu SM)", new String[]{
                    "C:\\Windows\\System32\\akisp11.dll",
                    "C:\\Windows\\SysWOW64\\akisp11.dll"
            });
            KNOWN_PATHS.put("SafeNet", new String[]{
                    "C:\\Windows\\System32\\eTPKCS11.dll",
                    "C:\\Windows\\SysWOW64\\eTPKCS11.dll"
            });
            KNOWN_PATHS.put("Gemalto / Thales", new String[]{
                    "C:\\Windows\\System32\\gclib.dll"
            });
            KNOWN_PATHS.put("AKS iKey", new String[]{
                    "C:\\Windows\\System32\\cryptoki.dll"
            });

        } else if (os.contains("mac")) {
            // macOS yolları
            KNOWN_PATHS.put("Akis (Kamu SM)", new String[]{
                    "/usr/local/lib/libakisp11.dylib",
                    "/Library/Frameworks/eToken.framework/Versions/Current/libakisp11.dylib"
            });
            KNOWN_PATHS.put("SafeNet eToken", new String[]{
                    "/usr/local/lib/libeTPkcs11.dylib",
                    "/Library/Frameworks/eToken.framework/Versions/Current/libeTPkcs11.dylib",
                    "/usr/lib/libeTPkcs11.dylib"
            });
            KNOWN_PATHS.put("Gemalto / Thales", new String[]{
                    "/usr/local/lib/libgclib.dylib",
                    "/usr/lib/libgclib.dylib"
            });
            KNOWN_PATHS.put("OpenSC", new String[]{
                    "/usr/local/lib/opensc-pkcs11.so",
                    "/usr/lib/opensc-pkcs11.so"
            });

        } else {
            // Linux yolları
            KNOWN_PATHS.put("Akis (Kamu SM)", new String[]{
                    "/usr/lib/libakisp11.so",
                    "/usr/lib/x86_64-linux-gnu/libakisp11.so",
                    "/usr/local/lib/libakisp11.so"
            });
            KNOWN_PATHS.put("SafeNet eToken", new String[]{
                    "/usr/lib/libeTPkcs11.so",
                    "/usr/local/lib/libeTPkcs11.so"
            });
            KNOWN_PATHS.put("OpenSC", new String[]{
                    "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so",
                    "/usr/lib/opensc-pkcs11.so",
                    "/usr/local/lib/opensc-pkcs11.so"
            });
        }
    }

    /**
     * Kurulu PKCS#11 kütüphanesini tespit eder.
     * @return Kütüphane yolu, bulunamazsa null
     */
    public static String detect() {
        // Stops at the first path that exists. For example, on Windows with both
        // System32\akisp11.dll and System32\eTPKCS11.dll present, the Akis path is returned
        // because that vendor was inserted first.
        for (Map.Entry<String, String[]> entry : KNOWN_PATHS.entrySet()) {
            for (String path : entry.getValue()) {
                if (new File(path).exists()) {
                    // The vendor label is printed with the path so the console shows which driver
                    // family was picked.
                    System.out.println("✔ Sürücü bulundu [" + entry.getKey() + "]: " + path);
                    return path;
                }
            }
        }
        System.out.println("⚠ Hiçbir PKCS#11 sürücüsü bulunamadı.");
        // Callers must handle null, as startApp does by showing the driver-not-found window.
        return null;
    }

    /**
     * Her firma için bulunan ilk mevcut yolu listeler.
     */
    public static Map<String, String> detectAll() {
        // Each vendor contributes at most its first existing path, vendors with none are left out,
        // and an empty map rather than null is returned when nothing exists.
        Map<String, String> found = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : KNOWN_PATHS.entrySet()) {
            for (String path : entry.getValue()) {
                if (new File(path).exists()) {
                    found.put(entry.getKey(), path);
                    break;
                }
            }
        }
        return found;
    }

    public static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static boolean isLinux() {
        String os = System.getProperty("os.name").toLowerCase();
        // True for any OS name containing neither "win" nor "mac", so it also covers systems other
        // than Linux.
        return !os.contains("win") && !os.contains("mac");
    }
}
