// Stand-in for the MAF container's AdfmfJavaUtilities: the app's folders on the phone and the
// encryption calls on its SQLite databases. Not the container; just enough for the app to run here.
package oracle.adfmf.framework.api;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.adfmf.util.Utility;

public class AdfmfJavaUtilities {
    private static final String[] FOLDERS = { "tmp", "app", "device", "download" };

    /** The root folder that holds all of the app's folders (setting maf.root). */
    public static String getRoot() {
        return new File(System.getProperty("maf.root", "maf-root")).getAbsolutePath();
    }

    /** 0 temporary, 1 application, 2 device-only (on iOS the web view's Caches), 3 download. */
    public static String getDirectoryPathRoot(int which) {
        String root = getRoot();
        boolean android = Utility.getOSFamily() == 1;
        // the folders that the container's web view owns
        if (android) {
            new File(root + "/app_webview/databases/file__0").mkdirs();
        } else {
            new File(root + "/Caches/file__0").mkdirs();
            new File(root + "/app/logs").mkdirs();
        }
        File dir = new File(root, which == 2 && !android ? "Caches" : FOLDERS[which]);
        dir.mkdirs();
        return dir.getPath();
    }

    /** Re-keys the open database to key. */
    public static void encryptDatabase(Connection con, String key) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("select quote(?)")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                rekey(con, rs.getString(1));
            }
        }
    }

    /** Removes the key of the open database. */
    public static void decryptDatabase(Connection con) throws SQLException {
        rekey(con, "''");
    }

    private static void rekey(Connection con, String quotedKey) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute("PRAGMA rekey = " + quotedKey);
        }
    }
}
