/*
 * Checks what picking a local ROM zip does, with no server involved: the app writes an
 * uncompressed copy into its folder on external storage, records the copy's name and SHA-1 in
 * fileInfo, shows them, and asks whether to delete the original. A damaged zip must leave that
 * folder empty, and an unmounted card must store nothing.
 */
package com.lanrolin;

import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZipPickTest {

    private final Phone phone = new Phone();
    private final File download = new File(Environment.getExternalStorageDirectory(), "Download");

    @Test
    public void pickingAZipKeepsItsUncompressedCopyAndDeletesTheOriginalOnYes() throws Exception {
        phone.open();
        // Phone.zip takes entry name and content pairs; here there are two entries, one of them in
        // a subfolder.
        File original = Phone.zip(new File(download, "rom-1.zip"), "a.txt", "alpha alpha alpha", "b/c.txt", "gamma");

        phone.pick(original);

        SharedPreferences prefs = phone.fileInfo();
        String dirPath = prefs.getString("dirPath", "");
        File copy = new File(dirPath, "rom-1.zip");
        // The copy must hold the same number of entries with the same bytes, each with method
        // STORED, so only the compression differs.
        try (ZipFile in = new ZipFile(original); ZipFile out = new ZipFile(copy)) {
            assertEquals(in.size(), out.size());
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                ZipEntry stored = out.getEntry(entry.getName());
                assertEquals(ZipEntry.STORED, stored.getMethod());
                assertArrayEquals(in.getInputStream(entry).readAllBytes(), out.getInputStream(stored).readAllBytes());
            }
        }
        assertEquals("rom-1.zip", prefs.getString("localZipName", ""));
        // The hash is taken over the copy, whose bytes differ from the original's, so the app
        // hashes the file it keeps.
        assertEquals(Utils.asHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(copy.toPath()))),
                prefs.getString("localZipSHA1", ""));
        assertEquals("rom-1.zip", phone.text(R.id.lastDownZipName));
        assertEquals("in: " + dirPath, phone.text(R.id.localZipInfo));

        // Answering yes to the delete question removes only the original.
        phone.answer(true);
        assertFalse(original.exists());
        assertTrue(copy.exists());
    }

    @Test
    public void pickingTheSameZipAgainKeepsItsCopy() throws Exception {
        phone.open();
        File original = Phone.zip(new File(download, "rom-1.zip"), "a.txt", "alpha");

        phone.pick(original);
        // Picking the same file twice targets the same copy name, and the copy must survive the
        // second pick.
        phone.pick(original);

        assertTrue(new File(phone.fileInfo().getString("dirPath", ""), "rom-1.zip").exists());
    }

    @Test
    public void aDamagedZipIsReportedAndLeavesNoCopy() throws Exception {
        phone.open();
        File truncated = Phone.zip(new File(download, "rom-1.zip"), "a.txt", "alpha");
        File damagedData = Phone.zip(new File(download, "rom-2.zip"), "a.txt", "alpha");
        try (RandomAccessFile file = new RandomAccessFile(truncated, "rw");
             RandomAccessFile data = new RandomAccessFile(damagedData, "rw")) {
            // Halving the file cuts off its central directory, which sits at the end of a zip.
            file.setLength(file.length() / 2);
            // the entry's deflated data, after its local header, starts with an invalid block type
            data.seek(30 + "a.txt".length());
            data.write(0xFF);
        }

        for (File damaged : new File[] {truncated, damagedData}) {
            // Toasts are reset before each pick so the first zip's toast cannot pass the check for
            // the second.
            ShadowToast.reset();
            phone.pick(damaged);

            assertTrue(phone.toasted(R.string.zip_decoding_error));
            // list() returning an array means the app's folder exists, and it must hold nothing,
            // so no partial copy stays behind.
            assertEquals(0, new File(Environment.getExternalStorageDirectory(), MyApp.LANROLIN_DIR_NAME).list().length);
        }
    }

    @Test
    public void anUnmountedCardIsReported() throws Exception {
        phone.open();
        File zip = Phone.zip(new File(download, "rom-1.zip"), "a.txt", "alpha");
        // The card is unmounted after the zip is written, so the file exists but the card reads as
        // unmounted when the app checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        phone.pick(zip);

        assertTrue(phone.toasted(R.string.external_storage_umounted_error));
        assertFalse(phone.fileInfo().contains("localZipName"));
    }
}
