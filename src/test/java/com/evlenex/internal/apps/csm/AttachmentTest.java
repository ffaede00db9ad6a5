/*
 * Checks that attachment bytes saved through CSMDBUtil reach the CSF_M_LOBS table of the encrypted
 * app DB and come back out into the device attachment cache. It also checks that CSMDeviceManager
 * writes, shows and deletes cache files and saves camera pictures. Each test builds what it needs
 * with login and sql from ContainerTestBase, then checks the "S:" or "E:" answer, the files on
 * disk and the DEVICE lines the container prints. A device line is checked by taking mark() before
 * the call and awaiting the line after it.
 */
package com.evlenex.internal.apps.csm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 17, 18 and 19: attachments in the DB, the attachment cache and the camera. */
class AttachmentTest extends ContainerTestBase {
    /**
     * Holds a zero byte and 0xff, so a save must keep raw binary rather than text; the five bytes
     * read back from the DB as ten hex digits.
     */
    static final byte[] BYTES = { 'a', 0, 1, (byte) 0xff, 'z' };

    @Test
    void attachmentBytesGoIntoTheDbAndComeBackOut(@TempDir Path dir) throws Exception {
        // Puts the platform-dependent paths back on android, whatever an earlier test left set.
        CSMDBUtil.hasDBSetupDone("android");
        // createLobXFile below writes its lob_cache folder inside MFS_FILES.
        new File(APP + "/MFS_FILES").mkdirs();
        login("att");
        sql("create table CSF_M_LOBS(ACCESS_ID, DOCUMENT_ID, FILE_NAME, FILE_DATA, FILE_CONTENT_TYPE, USER_NAME, TITLE)");
        // saveAttachment finds this row by DOCUMENT_ID D1, while displayAttachment and the lob
        // file calls use ACCESS_ID 101.
        sql("insert into CSF_M_LOBS(ACCESS_ID, DOCUMENT_ID, FILE_NAME, USER_NAME) values(?,?,?,?)", "101", "D1", "pic.bin", "att");
        Path pic = Files.write(dir.resolve("pic.bin"), BYTES);
        // With a binary content type the bytes are stored as uppercase hex, unlike the null-type
        // text case in the next test.
        assertEquals("S:", CSMDBUtil.saveAttachment("D1", "file://" + pic, "application/octet-stream", 64));
        // Reads through the test's own connection with the main key from getState, which also
        // shows the file is encrypted with that key.
        assertEquals("610001FF7A", readDb(APP + "/appsDB.db", CSMDBUtil.getState(), "select FILE_DATA from CSF_M_LOBS"));
        int m = mark();
        // The cache file is named csm_ plus the access id plus the extension of the given file
        // name.
        assertEquals("S:", CSMDBUtil.displayAttachment("101", "pic.bin"));
        await(m, "DEVICE displayFile file:////" + CACHE.substring(1) + "/csm_101.bin title=pic.bin");
        assertArrayEquals(BYTES, Files.readAllBytes(Path.of(CACHE + "/csm_101.bin")));
        // The answer is the lob_cache folder, holding one lob_<id>.txt file with the same hex text
        // as the DB.
        assertEquals("S:" + APP + "/MFS_FILES/lob_cache", CSMDBUtil.createLobXFile(new String[] { "101" }));
        assertEquals("610001FF7A", Files.readString(Path.of(APP + "/MFS_FILES/lob_cache/lob_101.txt")));
        assertEquals("S:", CSMDBUtil.deleteLobXFile(new String[] { "101" }));
        assertFalse(new File(APP + "/MFS_FILES/lob_cache/lob_101.txt").exists());
        m = mark();
        assertEquals("S:", CSMDBUtil.displayFile("file://" + pic));
        await(m, "DEVICE displayFile file:///" + pic + " title=pic.bin");
        // A missing file gives an error answer rather than an exception.
        assertTrue(CSMDBUtil.displayFile("file://" + dir + "/none.txt").startsWith("E:File to display is not found"));
    }

    @Test
    void textAttachmentsAreKeptAsText(@TempDir Path dir) throws Exception {
        login("txt");
        sql("create table CSF_M_LOBS(ACCESS_ID, DOCUMENT_ID, FILE_NAME, FILE_DATA, FILE_CONTENT_TYPE, USER_NAME, TITLE)");
        sql("insert into CSF_M_LOBS(ACCESS_ID, DOCUMENT_ID, FILE_NAME) values(?,?,?)", "202", "D2", "note.txt");
        Path note = Files.writeString(dir.resolve("note.txt"), "hello");
        // With a null content type and a .txt name, the content is stored as plain text.
        assertEquals("S:", CSMDBUtil.saveAttachment("D2", "file://" + note, null, 5));
        assertEquals("hello", readDb(APP + "/appsDB.db", CSMDBUtil.getState(), "select FILE_DATA from CSF_M_LOBS"));
        assertEquals("S:", CSMDBUtil.displayAttachment("202", "note.txt"));
        assertEquals("hello", Files.readString(Path.of(CACHE + "/csm_202.txt")));
        // A source file that does not exist gives an error answer.
        assertTrue(CSMDBUtil.saveAttachment("D2", "file://" + dir + "/gone.txt", null, 5).startsWith("E:Unable to find the file"));
        // Without an extension in FILE_NAME, the cache file below gets no extension either
        // (csm_203).
        sql("insert into CSF_M_LOBS(ACCESS_ID, FILE_NAME, FILE_DATA, FILE_CONTENT_TYPE) values(?,?,?,?)", "203", "README", "read me", "text/plain");
        assertEquals("S:", CSMDBUtil.displayAttachment("203", "README"));
        assertEquals("read me", Files.readString(Path.of(CACHE + "/csm_203")));
    }

    @Test
    void cacheFilesAreWrittenInsideTheCacheOnly() throws Exception {
        // The MIME encoder breaks lines after 76 characters; 100 bytes encode to 136 characters,
        // so createFile must decode across a line break.
        String b64 = Base64.getMimeEncoder().encodeToString(new byte[100]);
        // A true last argument decodes the content as base64; false on the next call writes it as
        // text.
        assertEquals("S:" + CACHE + "/a.bin", CSMDeviceManager.createFile("x", "a.bin", b64, true));
        assertArrayEquals(new byte[100], Files.readAllBytes(Path.of(CACHE + "/a.bin")));
        assertEquals("S:" + CACHE + "/t.txt", CSMDeviceManager.createFile("x", "t.txt", "text", false));
        assertEquals("text", Files.readString(Path.of(CACHE + "/t.txt")));
        assertTrue(CSMDeviceManager.createFile("x", "../out.txt", "text", false).startsWith("E:Invalid file name"));
        // "../out.txt" from inside the cache would land here, so nothing may be written outside
        // the cache.
        assertFalse(new File(ROOT + "/device/out.txt").exists());
        assertTrue(CSMDeviceManager.createAndDisplayB64File("../out.png", b64).startsWith("E:Invalid file name"));
        int m = mark();
        assertEquals("S:", CSMDeviceManager.createAndDisplayB64File("p.png", b64));
        await(m, "DEVICE displayFile file:////" + CACHE.substring(1) + "/p.png title=p.png");
        assertEquals("S:", CSMDeviceManager.deleteFilesFromCache(new String[] { "file://" + CACHE + "/t.txt" }));
        assertFalse(new File(CACHE + "/t.txt").exists());
        assertEquals("S:", CSMDeviceManager.clearAttachmentCache());
        // The cache folder is left in place but empty.
        assertEquals(0, new File(CACHE).list().length);
        assertEquals("S:application/pdf", CSMDeviceManager.getMimeTypePub("doc.pdf"));
        assertEquals(System.getProperty("os.version"), CSMDeviceManager.getOSVersion());
    }

    @Test
    void cameraPictureIsSavedOrRefused(@TempDir Path dir) throws Exception {
        // Without this property there is no picture to take, so launchCamera answers an error.
        System.clearProperty("maf.camera.picture");
        assertTrue(CSMDeviceManager.launchCamera(1).startsWith("E:"));
        System.setProperty("maf.camera.picture", Files.write(dir.resolve("shot.jpg"), BYTES).toString());
        try {
            // The picture is copied into the cache as Attachment001.jpg, and the property is
            // cleared afterwards so that no other test sees a picture.
            assertEquals("S:" + CACHE + "/Attachment001.jpg", CSMDeviceManager.launchCamera(1));
        } finally {
            System.clearProperty("maf.camera.picture");
        }
        assertArrayEquals(BYTES, Files.readAllBytes(Path.of(CACHE + "/Attachment001.jpg")));
    }
}
