// Stand-in for the MAF container's SQLite data source. It hands on to the SQLite JDBC driver with
// encryption (io.github.willena:sqlite-jdbc); the key is used exactly as the caller gives it.
package SQLite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class JDBCDataSource {
    private final String url;

    public JDBCDataSource(String url) {
        this.url = url;
    }

    /** Opens the database plain. */
    public Connection getConnection() throws SQLException {
        return getConnection(null, null);
    }

    /** Opens the database with password as its key (plain when it is null). */
    public Connection getConnection(String user, String password) throws SQLException {
        Properties props = new Properties();
        if (password != null) {
            props.setProperty("key", password);
        }
        return DriverManager.getConnection(url, props);
    }
}
