/*
 * Checks the app DB that a login opens: its main key, which is kept in a per-user DB encrypted
 * with the user's password, changing and removing keys, SQL answers given as JavaScript text,
 * paged selects, batch errors, LOB chunks and maintenance. Every test but the first logs in
 * through ContainerTestBase.login, so it starts on a fresh app DB. Files are checked with the
 * test's own SQLite connection, and a failing plain open shows that a file is encrypted. The last
 * test switches the platform to ios and user.home to a temporary folder, and restores both in
 * finally blocks.
 */
package com.evlenex.internal.apps.csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11, 12, 13 and 21: the encrypted app DB, its keys, SQL and maintenance. */
class DatabaseTest extends ContainerTestBase {
    static final String DB = APP + "/appsDB.db";

    @Test
    void loginOpensTheAppDbWithTheMainKeyFromTheUserDb() throws Exception {
        // Clears the main key, so openDatabase must read it from the user DB again.
        CSMDBUtil.resetState();
        // Removing the offline marker makes the login below take the fresh-DB path.
        new File(APP + "/offline").delete();
        assertEquals("S:" + DB, CSMDBUtil.openDatabase("alice", "pw-alice"));
        String mainKey = CSMDBUtil.getState();
        assertTrue(mainKey.startsWith("aes256:"), mainKey);
        // The main key is stored in the security table of alice.db, which opens only with the
        // user's password.
        assertEquals(mainKey, readDb(APP + "/alice.db", "pw-alice", "select value from security"));
        assertEquals("temp", readDb(DB, mainKey, "select name from sqlite_master"));
        // Opening without a key fails, so the app DB on disk is encrypted.
        assertThrows(SQLException.class, () -> readDb(DB, null, "select name from sqlite_master"));
        assertTrue(CSMDBUtil.openDatabase("alice", "wrong").startsWith("E:"));
        // The one-argument login with "x_dave" creates dave.db, without the prefix.
        assertEquals("S:" + DB, CSMDBUtil.openDatabase("x_dave"));
        assertTrue(new File(APP + "/dave.db").exists());
    }

    @Test
    void keysChangeAndDecrypt() throws Exception {
        login("kim");
        sql("create table K(A)");
        // Re-encrypts the app DB with the given key, so the old main key no longer opens it.
        assertEquals("S:", CSMDBUtil.rekey("pw_kim", "aes256:new-key"));
        assertEquals("K", readDb(DB, "aes256:new-key", "select name from sqlite_master where name='K'"));
        // The one-argument rekey changes the user DB password; the key getS gives is what is
        // stored there.
        assertEquals("S:", CSMDBUtil.rekey("pw-kim-2"));
        assertEquals(CSMDBUtil.getS(), readDb(APP + "/kim.db", "pw-kim-2", "select value from security"));
        // decryptDatabase answers "S" without a colon and leaves the app DB readable with no key.
        assertEquals("S", CSMDBUtil.decryptDatabase());
        assertEquals("K", readDb(DB, null, "select name from sqlite_master where name='K'"));
        CSMDBUtil.setState("aes256:s");
        assertEquals("aes256:s", CSMDBUtil.getS());
        // getS and getState read the same value, and resetState clears it to null.
        assertEquals("S", CSMDBUtil.resetState());
        assertNull(CSMDBUtil.getState());
    }

    @Test
    void executeSqlAnswersRowsAsJavaScript() throws Exception {
        login("sqler");
        assertEquals("S:", sql("create table R(ID, NAME)"));
        for (int i = 1; i <= 5; i++) {
            assertEquals("S:", sql("insert into R values(?,?)", "" + i, "n" + i));
        }
        // Each value is sent base64 encoded inside unescape(atob(...)), so quotes and line breaks
        // in the data cannot break the script.
        assertEquals("S:var rows={length:1,item:function(i){var x=[{\"A\":unescape(atob(\"MQ==\"))}];return x[i];}};",
                     sql("select 1 as A"));
        // With bind "3", only the rows with ID 4 and 5 come back, so length is 2.
        assertEquals("S:var rows={length:2,item:function(i){var x=[{\"NAME\":unescape(atob(\"" + b64("n4")
                     + "\"))},{\"NAME\":unescape(atob(\"" + b64("n5") + "\"))}];return x[i];}};",
                     sql("select NAME from R where ID > ? order by ID", "3"));
        // quickSelectNV turns the first column into the key and the second into the value: rows 1
        // and 2 give keys "1" and "2".
        assertEquals("S:{\"1\":unescape(atob(\"" + b64("n1") + "\")),\"2\":unescape(atob(\"" + b64("n2") + "\"))}",
                     CSMDBUtil.quickSelectNV("select ID, NAME from R where ID < ? order by ID", new String[] { "3" }, false));
    }

    @Test
    void pagedSelectCountsAllRowsAndGivesTheWindow() throws Exception {
        login("pager");
        sql("create table P(ID)");
        for (int i = 1; i <= 5; i++) {
            sql("insert into P values(?)", "" + i);
        }
        // With 2 and 3 the answer holds only the rows with ID 2 and 3, while count still reports
        // all 5 rows.
        String res = CSMDBUtil.executeSql("select ID from P order by ID", new String[0], "N", 2, 3);
        assertEquals("S:var rows={count:5,length:2,item:function(i){var x=[{\"ID\":unescape(atob(\"" + b64("2")
                     + "\"))},{\"ID\":unescape(atob(\"" + b64("3") + "\"))}];return x[i];}};", res);
    }

    @Test
    void badStatementsAnswerErrors() throws Exception {
        login("bad");
        // An error is answered as text, not thrown.
        assertTrue(sql("select * from NO_SUCH_TABLE").startsWith("E:error={message:\""), "E:error");
        sql("create table B(A unique)");
        // quickSelectNV refuses anything but a SELECT.
        assertTrue(CSMDBUtil.quickSelectNV("delete from B", null, false).startsWith("E:{message:\"This quickSelect api supports only SELECT sqls"));
        int m = mark();
        // The second statement fails on a missing table and the fourth on the unique value 1; the
        // batch goes on past failures and reports the 0-based indexes [1,3] to JavaScript.
        assertEquals("S", CSMDBUtil.processSqlBatch(
            new String[] { "insert into B values(?)", "insert into NOPE values(?)", "insert into B values(?)", "insert into B values(?)" },
            new String[][] { { "1" }, { "2" }, { "3" }, { "1" } }, "N", "N"));
        await(m, "JS CSM.JSCBInvoker(\"SSEFN2([1,3])\")");
        // Only statements 0 and 2 stored a row, so the count is 2.
        assertTrue(sql("select count(*) as N from B").contains(b64("2")));
    }

    @Test
    void lobChunksLandInTheLobTable() throws Exception {
        login("lobber");
        sql("create table CSF_M_LOBS(ACCESS_ID, FILE_DATA)");
        sql("insert into CSF_M_LOBS values(?,?)", "7", null);
        // Chunks are collected in order, and the UPDATE below with a null bind takes "ABCD" + "EF"
        // = "ABCDEF".
        assertEquals("true", CSMCommonUtil.prepareLobsData("ABCD"));
        assertEquals("true", CSMCommonUtil.prepareLobsData("EF"));
        assertEquals("S:", sql("UPDATE CSF_M_LOBS SET FILE_DATA=? WHERE ACCESS_ID=?", null, "7"));
        assertEquals("ABCDEF", readDb(DB, CSMDBUtil.getState(), "select FILE_DATA from CSF_M_LOBS"));
    }

    @Test
    void maintenanceAndDemo(@TempDir Path home) throws Exception {
        login("maint");
        sql("create table V(A)");
        assertEquals("S:", CSMDBUtil.vacuumDatabase());
        assertEquals("execVacuumWorked", CSMDBUtil.runVaccum());
        // getDBSize and getDBInfo report the app DB file's length, the latter as I|path|size.
        assertEquals(new File(DB).length(), CSMDBUtil.getDBSize());
        assertEquals("I|" + DB + "|" + new File(DB).length(), CSMDBUtil.getDBInfo());
        // Replaces the app DB with a demo DB that opens with its own key and not with the plain
        // one.
        assertEquals("S:", CSMDBUtil.copyDemoDB());
        assertEquals("0", readDb(DB, "aes256:DEMO_DB_PASSWORD", "select count(*) from CSM_PUSH_NFN_INFO"));
        assertThrows(SQLException.class, () -> readDb(DB, null, "select count(*) from CSF_M_LOBS"));
        String webDb = ROOT + "/app_webview/databases/file__0/1";
        assertEquals("S:" + webDb, CSMDBUtil.createHTM5DB());
        assertEquals("temp", readDb(webDb, null, "select name from sqlite_master"));
        assertEquals("S:", CSMDBUtil.copyHTM5PointerDB());
        Files.copy(Path.of(ROOT + "/app_database/Databases.db"), Path.of(ROOT + "/app_webview/databases/Databases.db"));
        // The web view DB's file name is read from the pointer DB copied in just above.
        assertEquals("0000000000000001.db", CSMDBUtil.getHTML5DBPath());
        CSMDBUtil.hasDBSetupDone("ios");
        try {
            // this JVM runs as Android: the web view's pointer DB is put where iOS reads it
            Files.createDirectories(Path.of(ROOT + "/Caches/file__0"));
            Files.copy(Path.of(ROOT + "/app_database/Databases.db"), Path.of(ROOT + "/Caches/Databases.db"));
            String iosWebDb = ROOT + "/Caches/file__0/0000000000000001.db";
            // On ios the web view DB is put under Caches/file__0, with the name taken from the
            // pointer DB.
            assertEquals("S:" + iosWebDb, CSMDBUtil.createHTM5DB());
            assertEquals("temp", readDb(iosWebDb, null, "select name from sqlite_master"));
        } finally {
            CSMDBUtil.hasDBSetupDone("android");
        }
        String userHome = System.getProperty("user.home");
        // For this call, user.home and the class-path resources both point at the temporary
        // folder, which holds a plain MFS_SETUP with an empty CSM_INIT_FILES table.
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve("Desktop"));
        Files.createDirectories(home.resolve(".adf/META-INF"));
        try (java.sql.Connection c = openDb(home + "/.adf/META-INF/MFS_SETUP", null)) {
            c.createStatement().execute("create table CSM_INIT_FILES(file_name, file_data)");
        }
        try {
            assertTrue(withResources(home, CSMDBUtil::createSetupDB).startsWith("S::@2:"));
        } finally {
            System.setProperty("user.home", userHome);
        }
        String setup = home + "/Desktop/MFS_SETUP";
        // The setup DB written to the Desktop is encrypted with the setup key, so the plain open
        // below fails.
        assertEquals("0", readDb(setup, "aes256:SETUP_DB_PASSWORD", "select count(*) from CSM_INIT_FILES"));
        assertThrows(SQLException.class, () -> readDb(setup, null, "select count(*) from CSM_INIT_FILES"));
    }
}
