// Stand-in for the phone's key store that the MAF container offers as GeneratedPassword. Passwords
// are kept in a file under the root folder (AdfmfJavaUtilities.getRoot()) so that they outlive a restart.
package oracle.adfmf.framework.api;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Properties;

public class GeneratedPassword {

    private static File store() {
        return new File(AdfmfJavaUtilities.getRoot(), "keystore.properties");
    }

    private static Properties load() throws IOException {
        Properties p = new Properties();
        if (store().exists()) {
            try (FileReader r = new FileReader(store())) {
                p.load(r);
            }
        }
        return p;
    }

    /** The password stored under id, or null. */
    public static synchronized char[] getPassword(String id) throws IOException {
        String value = id == null ? null : load().getProperty(id);
        return value == null ? null : value.toCharArray();
    }

    /** Makes a new random password, stores it under id and returns it. */
    public static synchronized char[] setPassword(String id, String seed) throws IOException {
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        Properties p = load();
        p.setProperty(id, sb.toString());
        try (FileWriter w = new FileWriter(store())) {
            p.store(w, "GeneratedPassword stand-in");
        }
        return sb.toString().toCharArray();
    }
}
