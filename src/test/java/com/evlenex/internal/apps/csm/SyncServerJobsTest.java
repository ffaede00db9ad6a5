/*
 * Tests CSMDBUtil's page-file download and code-file setup, its sync-data building and posting,
 * and its connectivity checks against a SyncServer that serves the files in a temporary folder.
 * The server, its url and that folder are static and shared: startServer runs once before every
 * test and stopServer once after all of them. Each test writes the files it asks for into the
 * served folder, and pageFileDb builds the layered page-file database the download expects. The
 * page-file tests first delete the sync-server version marker, because while a marker is set
 * doCodeFileSetup answers "S:N" and writes nothing.
 */
package com.evlenex.internal.apps.csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.Duration;
import java.sql.PreparedStatement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syncserver.SyncServer;

/** Jobs 10, 14 and 15: page files, sync and connectivity against the sync-server stand-in. */
class SyncServerJobsTest extends ContainerTestBase {
    /**
     * Folder that code-file setup fills; doCodeFileSetup answers "S:" plus this path, and
     * connectToServer's saved answers are read relative to it.
     */
    static final String CODE = APP + "/MFS_FILES/";
    /**
     * Static, so one folder serves all tests of the class; the file names written into it (PF,
     * UPG, BAD, CUT, ping) must differ between tests.
     */
    @TempDir
    static Path served;
    static SyncServer server;
    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the server take any free port, and getPort gives the one it got.
        server = new SyncServer(0, served.toFile());
        server.start();
        url = "http://localhost:" + server.getPort() + "/";
        CSMDBUtil.hasDBSetupDone("android");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** The page-file DB as the server gives it: encrypted wrapper, zip, plain DB of page files. */
    static long pageFileDb(String name, String... tableRows) throws Exception {
        File inner = served.resolve(name + ".inner").toFile();
        try (Connection c = openDb(inner.getPath(), null)) {
            // tableRows is read in triples of table, file name and content; the first test passes
            // six values, giving two rows of csm_page_files. A length that is not a multiple of
            // three throws at i + 1 or i + 2.
            for (int i = 0; i < tableRows.length; i += 3) {
                // The columns have no types, and "if not exists" lets a repeated table name add
                // rows to the same table.
                c.createStatement().execute("create table if not exists " + tableRows[i] + "(file_name, file_data)");
                PreparedStatement ps = c.prepareStatement("insert into " + tableRows[i] + " values(?,?)");
                ps.setString(1, tableRows[i + 1]);
                ps.setString(2, tableRows[i + 2]);
                ps.execute();
            }
        }
        // The plain database is zipped as the single entry MFS_PAGE_FILES.db, and the zip's bytes
        // become the wrapper's one row.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("MFS_PAGE_FILES.db"));
            z.write(Files.readAllBytes(inner.toPath()));
        }
        inner.delete();
        File wrapper = served.resolve(name).toFile();
        // The old wrapper is deleted first because the create table below has no "if not exists"
        // and would fail on a file left by an earlier call with the same name.
        wrapper.delete();
        // The wrapper is opened with this key string, so the download must open it with the same
        // one.
        try (Connection c = openDb(wrapper.getPath(), "aes256:SETUP_DB_PASSWORD")) {
            c.createStatement().execute("create table MFS_PAGE_FILE_WRAPPER(file_data)");
            PreparedStatement ps = c.prepareStatement("insert into MFS_PAGE_FILE_WRAPPER values(?)");
            ps.setBytes(1, zip.toByteArray());
            ps.execute();
        }
        // Callers pass this byte length as the size parameter of the download URL.
        return wrapper.length();
    }

    @Test
    void pageFilesComeFromTheServerInBothForms() throws Exception {
        CSMDBUtil.deleteSyncServerVersion();
        long size = pageFileDb("PF", "csm_page_files", "index.html", "<html>hi</html>", "csm_page_files", "app.js", "var x;");
        // With no version marker a download is required, answered as "S:Y".
        assertEquals("S:Y", CSMDBUtil.pageFileDownloadRequired());
        int m = mark();
        assertEquals("S:", CSMDBUtil.downloadPageFiles(url + "PF?queryId=37&size=" + size));
        // The progress call must be printed after the mark taken before the download.
        await(m, "JS CSM.downloadPFProgress(\"Connecting to Server to download MFS modules\",\"-1\")");
        assertEquals("S:" + CODE, CSMDBUtil.doCodeFileSetup());
        assertEquals("<html>hi</html>", Files.readString(Path.of(CODE + "index.html")));
        // app.js is removed and then fetched again through the other form, queryId=35 with no
        // size, to show that setup restores it.
        new File(CODE + "app.js").delete();
        assertEquals("S:", CSMDBUtil.downloadPageFiles(url + "PF?queryId=35"));
        assertEquals("S:" + CODE, CSMDBUtil.doCodeFileSetup());
        assertEquals("var x;", Files.readString(Path.of(CODE + "app.js")));
        // Setup removes the downloaded page-file database once its files are written.
        assertFalse(new File(APP + "/MFS_PAGE_FILES.db").exists());
        Files.writeString(served.resolve("CUT"), "S:12");
        // The CUT file holds only a short text, so the download must fail with this message; the
        // preemptive timeout aborts the call after five seconds instead of letting it hang.
        assertEquals("E:Response ended before the size of the page files",
                     assertTimeoutPreemptively(Duration.ofSeconds(5), () -> CSMDBUtil.downloadPageFiles(url + "CUT")));
    }

    @Test
    void serverVersionMarkerSkipsAndUpgradeFilesApply() throws Exception {
        // While marker 7 is set, setup is skipped with "S:N".
        assertEquals("S:", CSMDBUtil.markSyncServerVersion("7"));
        assertEquals("S:Y:7", CSMDBUtil.getSyncServerVersion());
        assertEquals("S:N", CSMDBUtil.doCodeFileSetup());
        CSMDBUtil.deleteSyncServerVersion();
        // Rows in CSM_UPG_SETUP_FILES go to MFS_INIT_FILES, and setup then answers "S:U".
        long size = pageFileDb("UPG", "csm_page_files", "p.html", "p", "CSM_UPG_SETUP_FILES", "u.js", "upgraded");
        assertEquals("S:", CSMDBUtil.downloadPageFiles(url + "UPG?queryId=37&size=" + size));
        assertEquals("S:U", CSMDBUtil.doCodeFileSetup());
        assertEquals("upgraded", Files.readString(Path.of(APP + "/MFS_INIT_FILES/u.js")));
    }

    @Test
    void pageFileNamesThatClimbOutAreRefused() throws Exception {
        CSMDBUtil.deleteSyncServerVersion();
        long size = pageFileDb("BAD", "csm_page_files", "../escaped.js", "x");
        assertEquals("S:", CSMDBUtil.downloadPageFiles(url + "BAD?queryId=37&size=" + size));
        // A name with "../" makes setup fail, and the next line checks that nothing was written
        // above the app folder.
        assertTrue(CSMDBUtil.doCodeFileSetup().startsWith("E:Invalid file name: ../escaped.js"));
        assertFalse(new File(APP + "/escaped.js").exists());
    }

    @Test
    void syncDataIsBuiltPostedAndTheAnswerSaved() throws Exception {
        login("syncer");
        sql("create table T(ACCESS_ID, NAME)");
        sql("insert into T values(?,?)", "1", "a b");
        String file = CSMDBUtil.prepareSyncData(new String[] { "queryId=11&data=<SYNC_DATA><PIV><DATA>" },
                                                new String[] { "select ACCESS_ID, NAME from T" });
        assertEquals("S:" + CACHE + "/syncdata", file);
        // Each selected row becomes a DATA element with one element per column, the value
        // URL-encoded ("a b" as a%20b), and the open tags of the prefix are closed.
        String sent = "queryId=11&data=<SYNC_DATA><PIV><DATA><ACCESS_ID>1</ACCESS_ID><NAME>a%20b</NAME></DATA></PIV></SYNC_DATA>";
        // With a null query the body is read from the file, the path after "S:"; the answer is
        // "200:" plus the name of the file under CODE that holds the server's reply, hence
        // substring(4).
        String res = CSMDBUtil.connectToServer(url + "sync", null, new String[][] { { "X-User", "syncer" } }, file.substring(2), false);
        assertTrue(res.startsWith("200:syncData"), res);
        assertEquals(sent, Files.readString(Path.of(CODE + res.substring(4))));
        String large = "queryId=11&data=" + "x".repeat(3000);
        // A long query is passed directly with no file; the short one below checks that a query
        // without data is also saved whole.
        res = CSMDBUtil.connectToServer(url + "sync", large, new String[0][], null, false);
        assertEquals(large, Files.readString(Path.of(CODE + res.substring(4))));
        res = CSMDBUtil.connectToServer(url + "sync", "queryId=5", new String[0][], null, false);
        assertEquals("queryId=5", Files.readString(Path.of(CODE + res.substring(4))));
    }

    @Test
    void failedSyncAnswersTheCodeOrZero() throws Exception {
        // This server answers every request with 503 and no body, so connectToServer gives the
        // code with nothing after the colon.
        HttpServer busy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        busy.createContext("/", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        busy.start();
        String query = "queryId=11&data=<SYNC_DATA></SYNC_DATA>";
        String busyUrl = "http://localhost:" + busy.getAddress().getPort() + "/sync";
        assertEquals("503:", CSMDBUtil.connectToServer(busyUrl, query, new String[0][], null, false));
        busy.stop(0);
        // Once the server is stopped the connection is refused, giving code 0 followed by the
        // exception's class name.
        assertTrue(CSMDBUtil.connectToServer(busyUrl, query, new String[0][], null, false)
                   .startsWith("0:java.net.ConnectException-"));
    }

    @Test
    void connectivityChecksFollowTheServer() throws Exception {
        Files.writeString(served.resolve("ping"), "pong");
        assertEquals("S:Success", CSMDBUtil.checkNetworkConnectivity(url + "ping"));
        // A name the server does not have gives "F:Failure".
        assertEquals("F:Failure", CSMDBUtil.checkNetworkConnectivity(url + "missing"));
        assertEquals("Successfully connected with the response code:200", CSMDBUtil.connectToServerNew(url + "ping", null));
        // No server is started on this port, so both checks below fail.
        String stoppedUrl = "http://localhost:" + freePort() + "/ping";
        assertEquals("F:Failure", CSMDBUtil.checkNetworkConnectivity(stoppedUrl));
        assertTrue(CSMDBUtil.connectToServerNew(stoppedUrl, "").startsWith("Failed with exception:"));
    }
}
