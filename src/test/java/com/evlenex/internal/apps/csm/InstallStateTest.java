/*
 * Checks the marker files under the app folder that record the install state, and the answers that
 * hasDBSetupDone, hasGoneOffline and checkInitSetupDone build from them as colon-separated fields
 * ending in a folder path. Tests set markers through the mark methods, check the answers, and
 * delete markers by hand or through uninstallApp so that later tests start clean. An offline login
 * keeps the app DB across logins until the app is uninstalled. An older init version in the init
 * marker leads to an upgrade that writes the init files from a setup DB found through the
 * class-path resources.
 */
package com.evlenex.internal.apps.csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 and 9: the install state markers and the container's init files. */
class InstallStateTest extends ContainerTestBase {
    static final String CODE = APP + "/MFS_FILES/";
    static final String INIT = APP + "/MFS_INIT_FILES/";

    @Test
    void markersGiveTheInstallState() throws Exception {
        // Starts from no markers and no main key.
        CSMDBUtil.uninstallApp();
        CSMDBUtil.resetState();
        new File(APP + "/eula").delete();
        assertEquals("S:N", CSMDBUtil.hasDBSetupDone("android"));
        // With no offline marker, the answer is N, D, then the EULA flag, which turns to Y once
        // the EULA is accepted.
        assertEquals("S:N:D:N:" + CODE, CSMDBUtil.hasGoneOffline(null));
        CSMDBUtil.markEulaAccepted();
        assertEquals("S:N:D:Y:" + CODE, CSMDBUtil.hasGoneOffline(null));
        CSMDBUtil.markGoneOffline("");
        // Once offline, the second field is the user, here empty.
        assertEquals("S:Y::" + CODE, CSMDBUtil.hasGoneOffline(null));
        CSMDBUtil.markGoneOffline("bob");
        assertEquals("S:Y", CSMDBUtil.hasDBSetupDone("android"));
        assertEquals("S:Y:bob:" + CODE, CSMDBUtil.hasGoneOffline(null));
        // The group users list replaces the single user in the answer.
        CSMDBUtil.markGroupUsers("bob,carol");
        assertEquals("S:Y:bob,carol:" + CODE, CSMDBUtil.hasGoneOffline(null));
        assertEquals("S:", CSMDBUtil.setDbLocation("Y"));
        assertEquals(APP, CSMDBUtil.getChosenLocation());
        // With a chosen DB location set, hasGoneOffline answers only E.
        assertEquals("S:E", CSMDBUtil.hasGoneOffline(null));
        // Deletes the location marker so the uninstall below and later tests see the default
        // location.
        new File(APP + "/dbLoc").delete();
        assertEquals("S:", CSMDBUtil.uninstallApp());
        assertFalse(new File(APP + "/offline").exists());
        assertFalse(new File(APP + "/group_users").exists());
    }

    @Test
    void onIosTheOfflineMarkerIsReadWhereItIsWritten() throws Exception {
        new File(APP + "/offline").delete();
        try {
            // On ios the offline marker lives under the device folder, so the android marker
            // deleted above does not count.
            assertEquals("S:N", CSMDBUtil.hasDBSetupDone("ios"));
            CSMDBUtil.markGoneOffline("alice");
            assertEquals("S:Y", CSMDBUtil.hasDBSetupDone("ios"));
        } finally {
            // Removes the ios marker and puts the platform back on android for later tests.
            new File(ROOT + "/device/offline").delete();
            CSMDBUtil.hasDBSetupDone("android");
        }
    }

    @Test
    void offlineLoginKeepsTheDatabaseAndAnswersP() throws Exception {
        CSMDBUtil.resetState();
        // Marking offline before the login makes openDatabase keep the existing app DB instead of
        // starting a fresh one.
        CSMDBUtil.markGoneOffline("olga");
        assertTrue(CSMDBUtil.openDatabase("olga", "aes256:secret_olga").startsWith("S:"));
        sql("create table KEEP(A)");
        // After an offline login the state field is P, followed by the user and "secret".
        assertEquals("S:P:olga:secret:" + CODE, CSMDBUtil.hasGoneOffline(null));
        CSMDBUtil.resetState();
        assertTrue(CSMDBUtil.openDatabase("olga", "aes256:secret_olga").startsWith("S:"));
        // The KEEP table survives a second login.
        assertTrue(sql("select count(*) as N from KEEP").startsWith("S:var rows={length:1"));
        assertEquals("S:", CSMDBUtil.uninstallApp());
        // Uninstalling removes both the user DB and the app DB.
        assertFalse(new File(APP + "/olga.db").exists());
        assertFalse(new File(APP + "/appsDB.db").exists());
    }

    @Test
    void setupFilesAreWrittenAndMarked() throws Exception {
        new File(APP + "/init").delete();
        assertEquals("S:N", CSMDBUtil.checkInitSetupDone("android"));
        assertEquals("S:" + INIT, CSMDBUtil.createsetupFiles("android"));
        // After the setup files are written, the flags are Y for setup done, then N and N.
        assertEquals("S:Y:N:N:" + INIT, CSMDBUtil.checkInitSetupDone("android"));
        assertEquals("S:", CSMDBUtil.markIsAlta());
        // markIsAlta turns the second flag to Y; its marker is deleted afterwards.
        assertEquals("S:Y:Y:N:" + INIT, CSMDBUtil.checkInitSetupDone("android"));
        new File(APP + "/alta").delete();
    }

    @Test
    void anOldInitVersionUpgradesWithTheShippedFiles(@TempDir Path dir) throws Exception {
        Path setup = dir.resolve(".adf/META-INF/MFS_SETUP");
        Files.createDirectories(setup.getParent());
        // A setup DB encrypted with the setup key, with two init files, sits where withResources
        // finds it first.
        try (Connection c = openDb(setup.toString(), "aes256:SETUP_DB_PASSWORD")) {
            c.createStatement().execute("create table CSM_INIT_FILES(file_name, file_data)");
            c.createStatement().execute("insert into CSM_INIT_FILES values('a.js','var a;'),('b.css','p{}')");
        }
        new File(INIT).mkdirs();
        for (File f : new File(INIT).listFiles()) {
            f.delete();
        }
        // An init marker holding 14 is older than the version the check expects, so an upgrade
        // follows.
        try (FileWriter w = new FileWriter(APP + "/init")) {
            w.write("14");
        }
        int m = mark();
        // The third field is S once the upgrade has run.
        assertEquals("S:Y:N:S:" + INIT, withResources(dir, () -> CSMDBUtil.checkInitSetupDone("android")));
        await(m, "JS CSM.updateText(\"Upgrading the container...\")");
        // The upgrade writes the new version, 15, into the marker and each DB row into INIT.
        assertEquals("15", Files.readString(Path.of(APP + "/init")));
        assertEquals("var a;", Files.readString(Path.of(INIT + "a.js")));
        // The answer is "S:" and then the names joined by colons; they are sorted because their
        // order is not fixed.
        String[] names = CSMDBUtil.getInitFileNameArr("android").substring(2).split(":");
        java.util.Arrays.sort(names);
        assertEquals("[a.js, b.css]", java.util.Arrays.toString(names));
    }
}
