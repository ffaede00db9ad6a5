/*
 * Checks the CSM.log file, web-view log collection, support mail with logs and a copy of the DB,
 * CSV export files and a set of CSMDBUtil utilities: time zones, locale dates, config, the
 * download folder, escaping, location updates and the auto-sync timer. Mails are checked by the
 * DEVICE sendEmail line printed after a mark() and by the files left in the cache. Exports answer
 * "S@" or "E@" followed by the file path or the error. Timed calls are checked by awaiting
 * repeated JS lines within a time limit.
 */
package com.evlenex.internal.apps.csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import oracle.adfmf.json.JSONArray;

import org.junit.jupiter.api.Test;

/** Jobs 16, 20, 22 and 23: auto sync, logs and mail, CSV export and the utilities. */
class LogsExportUtilitiesTest extends ContainerTestBase {

    @Test
    void logsAreWrittenAndCleared() throws Exception {
        assertEquals("S:", CSMDBUtil.csmLog("first line"));
        // Each array element becomes its own line in CSM.log.
        assertEquals("S:", CSMDBUtil.csmLog(new String[] { "second", "third" }));
        assertTrue(Files.readString(Path.of(APP + "/CSM.log")).contains("first line\nsecond\nthird\n"));
        assertEquals("S:", CSMDBUtil.csmClearLogs());
        assertFalse(Files.readString(Path.of(APP + "/CSM.log")).contains("first line"));
    }

    @Test
    void webViewLogsAreCollected() throws Exception {
        String webDb = ROOT + "/app_webview/databases/file__0/1";
        CSMDBUtil.createHTM5DB();
        try (Connection c = openDb(webDb, null)) {
            c.createStatement().execute("create table if not exists CSM_SYSTEM_LOG(LOG_SEQUENCE, MODULE, MESSAGE)");
            c.createStatement().execute("delete from CSM_SYSTEM_LOG");
            c.createStatement().execute("insert into CSM_SYSTEM_LOG values(2,'LOG','two'),(1,'LOG','one'),(3,'SYNC','x')");
        }
        // Only LOG rows are collected, ordered by LOG_SEQUENCE, so the row inserted first (2)
        // comes second and the SYNC row is left out.
        assertEquals("S:#1) one\n#2) two\n", CSMDBUtil.prepareLogs());
    }

    @Test
    void supportMailCarriesTheLogsAndADbCopy() throws Exception {
        login("mailer");
        CSMDBUtil.csmLog("for support");
        int m = mark();
        // With both flags true, the mail carries the log text in MFSDebugLogs.txt and the DB copy
        // myDB.db from the cache.
        assertEquals("S:", CSMDBUtil.sendEmailFromJava2("help@x", "Logs", "see", true, true));
        await(m, "DEVICE sendEmail to=help@x cc=null bcc=null subject=Logs body=see attachments=[");
        assertTrue(printedSince(m).contains(CACHE + "/myDB.db ("), printedSince(m));
        assertTrue(Files.readString(Path.of(CACHE + "/MFSDebugLogs.txt")).contains("for support"));
        // The mailed DB copy opens only with the debug key.
        assertEquals("temp", readDb(CACHE + "/myDB.db", "aes256:DEBUG_DB_PASSWORD", "select name from sqlite_master"));
        assertThrows(SQLException.class, () -> readDb(CACHE + "/myDB.db", null, "select name from sqlite_master"));
        assertEquals("S:", CSMDBUtil.sendEmailFromJava("pw", null, "Logs", "see", false));
        assertEquals("temp", readDb(CACHE + "/myDB.db", "aes256:DEBUG_DB_PASSWORD", "select name from sqlite_master"));
        // With false, the copy is written with no key.
        assertEquals("S:", CSMDBUtil.copyDBToSend(CACHE + "/plain.db", false));
        assertEquals("temp", readDb(CACHE + "/plain.db", null, "select name from sqlite_master"));
        m = mark();
        // This call attaches nothing, so the attachments list is empty.
        assertEquals("S:", CSMDBUtil.sendEmailFromJava(null, "user@x", "Hi", "text", true));
        await(m, "DEVICE sendEmail to=user@x cc=null bcc=null subject=Hi body=text attachments=[]");
        assertEquals("S:", CSMDeviceManager.sendEmail("u@x", "S", "B", CACHE + "/plain.db"));
    }

    @Test
    void exportsWriteAHeaderAndOneLineARow() throws Exception {
        // The first element names the file, with the slash removed, and the second holds the rows;
        // the header comes from the first row's keys.
        String res = CSMCommonUtil.exportDataTofile(new JSONArray("[\"my/list\", [{\"A\":1,\"B\":1.5},{\"A\":\"x\"},{\"A\":true,\"B\":\"2.50\"}]]"));
        assertTrue(res.startsWith("S@" + ROOT + "/download/mylist_"), res);
        // Every value is quoted, a key missing from a row gives "null", and lines end in CRLF with
        // none after the last.
        assertEquals("\"A\",\"B\"\r\n\"1\",\"1.5\"\r\n\"x\",\"null\"\r\n\"true\",\"2.50\"", Files.readString(Path.of(res.substring(2))));
        login("exporter");
        sql("create table E(ID, NAME)");
        sql("insert into E values(?,?)", "1", "one");
        sql("insert into E values(?,?)", "2", null);
        res = CSMCommonUtil.exportQueryDataTofile(new JSONArray("[\"q\", \"select ID, NAME from E order by ID\"]"));
        assertTrue(res.startsWith("S@" + ROOT + "/download/q_"), res);
        // A NULL column value is written as "null".
        assertEquals("\"ID\",\"NAME\"\r\n\"1\",\"one\"\r\n\"2\",\"null\"", Files.readString(Path.of(res.substring(2))));
        assertTrue(CSMCommonUtil.exportQueryDataTofile(new JSONArray("[\"q\", \"select * from NONE\"]")).startsWith("E@"));
    }

    @Test
    void utilitiesConvertAndReport() throws Exception {
        // Kolkata is UTC+5:30, so 10:00 UTC becomes 15:30.
        assertEquals("2026-01-02 15:30:00", CSMDBUtil.convertTimeZone("2026-01-02 10:00:00", "UTC", "Asia/Kolkata"));
        String expected = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault())
            .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-02 10:00:00"));
        // The answer is the date in the given style and the default locale, then " ;" and the
        // locale.
        assertEquals(expected + " ;" + Locale.getDefault(), CSMDBUtil.localeDate("2026-01-02 10:00:00", DateFormat.LONG));
        assertEquals("S:{\"oracle.mfs.db.option.encryption\":\"true\"}", CSMDBUtil.getConfig());
        assertEquals("S:file://" + ROOT + "/download", CSMDBUtil.getDownloadDir());
        // The space is percent-encoded while the parentheses and ! are kept.
        assertEquals("a%20b(c)!", CSMDBUtil.escapeAndEncode("a b(c)!"));
        // Each of <, & and % first becomes a backslash entity ending in ;, for example \lt; for <,
        // and is then percent-encoded.
        assertEquals("%5Clt%3Ba%5Camp%3B%5Cpc%3B%5Cgt%3B", CSMDBUtil.escapeAndEncode("<a&%>"));
        int m = mark();
        CSMDBUtil.startCapturingLocation(1);
        await(m, "JS CSM.updateLocation()");
        int n = mark();
        // A second update within 2.5 s shows that the updates repeat.
        await(n, "JS CSM.updateLocation()", 2500);
    }

    @Test
    void autoSyncCallsJavaScriptEachIntervalUntilOff() throws Exception {
        int m = mark();
        assertEquals("S:1", CSMDBUtil.scheduleAutoSync(true, 1));
        long left = CSMDBUtil.getRemainingASTimeInMSecs();
        // An interval of 1 gives between 55 and 60 s left, which is one minute.
        assertTrue(left > 55000 && left <= 60000, "" + left);
        await(m, "JS CSM.JSCBInvoker(\"sync.timedAutoSync(1)\")", 65000);
        // After it fires, the timer starts again with a full interval.
        assertTrue(CSMDBUtil.getRemainingASTimeInMSecs() > 55000);
        assertEquals("S:", CSMDBUtil.scheduleAutoSync(false, 1));
        // With auto sync off, the remaining time is -1.
        assertEquals(-1, CSMDBUtil.getRemainingASTimeInMSecs());
    }
}
