package com.evlenex.internal.apps.csm;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import container.MafContainer;

/** Starts the app once in the container stand-in, on a fresh root folder, and records what it prints. */
abstract class ContainerTestBase {
    static final String ROOT = System.getProperty("maf.root");
    static final String APP = ROOT + "/app";
    static final String CACHE = ROOT + "/device/att_cache";
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    static final MafContainer CONTAINER;

    static {
        try (Stream<java.nio.file.Path> files = Files.exists(new File(ROOT).toPath()) ? Files.walk(new File(ROOT).toPath()) : Stream.empty()) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                synchronized (PRINTED) {
                    PRINTED.write(b, off, len);
                }
            }
        }, true));
        CONTAINER = new MafContainer();
        try {
            CONTAINER.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where the printed lines stand now. */
    static int mark() {
        synchronized (PRINTED) {
            return PRINTED.size();
        }
    }

    /** Waits until a line printed after mark contains text. */
    static void await(int mark, String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (printedSince(mark).contains(text)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Not printed within " + millis + " ms: " + text);
    }

    static void await(int mark, String text) throws InterruptedException {
        await(mark, text, 3000);
    }

    static String printedSince(int mark) {
        synchronized (PRINTED) {
            return PRINTED.toString().substring(mark);
        }
    }

    /** Logs in as user on a fresh app DB, as the login page does. */
    static void login(String user) throws Exception {
        new File(APP + "/offline").delete();
        String res = CSMDBUtil.openDatabase(user, "pw_" + user);
        if (!res.startsWith("S:")) {
            fail("login failed: " + res);
        }
    }

    static String sql(String query, String... binds) throws Exception {
        return CSMDBUtil.executeSql(query, binds, "Y");
    }

    /** Opens a SQLite file with key (plain when null), as the test's own connection. */
    static Connection openDb(String path, String key) throws SQLException {
        Properties p = new Properties();
        if (key != null) {
            p.setProperty("key", key);
        }
        return DriverManager.getConnection("jdbc:sqlite:" + path, p);
    }

    /** Opens a SQLite file with key (plain when null) and gives the first column of the first row of query. */
    static String readDb(String path, String key, String query) throws SQLException {
        try (Connection c = openDb(path, key);
             ResultSet rs = c.createStatement().executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Runs call with the app's class-path resources taken from dir first, where it has them. */
    static String withResources(java.nio.file.Path dir, java.util.concurrent.Callable<String> call) throws Exception {
        ClassLoader shipped = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new ClassLoader(shipped) {
            public java.io.InputStream getResourceAsStream(String name) {
                try {
                    java.nio.file.Path f = dir.resolve(name);
                    return Files.exists(f) ? Files.newInputStream(f) : super.getResourceAsStream(name);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        try {
            return call.call();
        } finally {
            Thread.currentThread().setContextClassLoader(shipped);
        }
    }

    static int freePort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String b64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes());
    }
}
