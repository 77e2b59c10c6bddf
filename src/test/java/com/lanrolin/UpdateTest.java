/*
 * Runs the update flow end to end against a server process that Phone.server starts over a
 * releases folder made by Phone.releases, which holds OLD_ROM and NEW_ROM. Each test picks a zip
 * through Phone, then checks the screen, the fileInfo preferences, toasts and notifications. Most
 * tests begin with olderReleasePicked, so the phone holds the older release and the server offers
 * the newer one. Every test assigns server first, because stopServer destroys it after each test.
 */
package com.lanrolin;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

import static com.lanrolin.Phone.NEW_ROM;
import static com.lanrolin.Phone.OLD_ROM;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Process server;
    private final Phone phone = new Phone();
    /**
     * The Download folder of Robolectric's external storage, where the tests place zips as a user
     * would receive them.
     */
    private final File download = new File(Environment.getExternalStorageDirectory(), "Download");

    @After
    public void stopServer() {
        // Kills the server process so that none outlives its test.
        server.destroy();
    }

    /**
     * The stand-in server with both releases, and the older one picked.
     */
    private File olderReleasePicked() throws Exception {
        File releases = Phone.releases(folder.newFolder());
        server = Phone.server(releases);
        phone.open();
        phone.pick(new File(releases, OLD_ROM));
        return releases;
    }

    @Test
    public void anOlderReleaseShowsTheUpdateAndItsChangelog() throws Exception {
        File releases = Phone.releases(folder.newFolder());
        server = Phone.server(releases);
        phone.open();
        // The release is copied under another name, so the app must find it by content: as checked
        // below, it still recognises OLD_ROM and keeps its own copy under the server's name rather
        // than as my-rom.zip.
        File picked = new File(download, "my-rom.zip");
        download.mkdirs();
        Files.copy(new File(releases, OLD_ROM).toPath(), picked.toPath());

        phone.pick(picked);

        assertEquals(NEW_ROM, phone.text(R.id.downloadButton));
        // [0] takes the first .delta in served; with two releases there is one, from old to new.
        File delta = new File(releases, "served").listFiles((dir, name) -> name.endsWith(".delta"))[0];
        // The status shows the size in megabytes, while updateDeltaSize keeps the exact byte count
        // of that delta.
        assertEquals("Download size: 1 MB", phone.text(R.id.updateStatusTextView));
        assertEquals(delta.length(), phone.fileInfo().getLong("updateDeltaSize", -1));
        assertEquals(OLD_ROM, phone.fileInfo().getString("localZipName", ""));
        assertTrue(new File(phone.fileInfo().getString("dirPath", ""), OLD_ROM).exists());

        // There are two changelog rows, the newest change first, and their vertical lines differ
        // in colour.
        ListView list = phone.activity.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        View newest = list.getAdapter().getView(0, null, list);
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("Update the browser", ((TextView) newest.findViewById(R.id.commitMessage)).getText().toString());
        assertEquals(0xFF0099CC, ((ColorDrawable) newest.findViewById(R.id.verticalLine).getBackground()).getColor());
        assertEquals("Fix the camera", ((TextView) older.findViewById(R.id.commitMessage)).getText().toString());
        assertEquals(0xFFAA66CC, ((ColorDrawable) older.findViewById(R.id.verticalLine).getBackground()).getColor());
        // Robolectric records a started activity instead of launching it, so the click's intent is
        // read back here and must carry the commit link of row 0.
        list.performItemClick(null, 0, 0);
        assertEquals(Uri.parse("https://github.com/lineageos/android_packages_apps_Browser/commit/b2"),
                shadowOf(phone.app).getNextStartedActivity().getData());
    }

    @Test
    public void theNewestReleaseHasNoUpdateAndKeepsItsChangesShown() throws Exception {
        File releases = olderReleasePicked();

        // Picking the newest release after the older one must clear the pending update but leave
        // the changes text shown.
        phone.pick(new File(releases, NEW_ROM));

        assertEquals(phone.activity.getString(R.string.no_updates_available), phone.text(R.id.updateStatusTextView));
        assertEquals(View.GONE, phone.activity.findViewById(R.id.downloadButton).getVisibility());
        assertEquals("", phone.fileInfo().getString("updateZipName", ""));
        assertTrue(phone.activity.findViewById(R.id.changesText).isShown());
    }

    @Test
    public void aZipThatTheServerDoesNotKnowIsUnsupported() throws Exception {
        server = Phone.server(Phone.releases(folder.newFolder()));
        phone.open();

        // Phone.zip takes name and content pairs, so this is a one-entry zip that matches no
        // release; the server's not-found answer must be shown as unsupported, not reported as a
        // failed request.
        phone.pick(Phone.zip(new File(download, "other.zip"), "a", "b"));

        assertEquals(phone.activity.getString(R.string.unsupported_zip), phone.text(R.id.updateStatusTextView));
        assertFalse(phone.toasted(R.string.update_info_ioexception));
    }

    @Test
    public void anAnswerWithABadSignatureIsReportedAndStoresNoUpdate() throws Exception {
        File otherKey = folder.newFile();
        // A fresh RSA private key, PKCS#8 encoded, so the server signs with a key whose public
        // half the app does not have and verification fails.
        Files.write(otherKey.toPath(), KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
        File releases = Phone.releases(folder.newFolder());
        server = Phone.server(releases, otherKey.getPath());
        phone.open();

        phone.pick(new File(releases, OLD_ROM));

        assertTrue(phone.toasted(R.string.update_info_ioexception));
        assertFalse(phone.fileInfo().contains("updateZipName"));
        assertEquals(View.GONE, phone.activity.findViewById(R.id.downloadButton).getVisibility());
    }

    @Test
    public void downloadingTheUpdatePatchesTheLocalZipIntoTheNewRelease() throws Exception {
        File releases = olderReleasePicked();

        phone.click(R.id.downloadButton);
        // The download and the patch are checked only after runServices; the click alone is not
        // expected to finish them.
        phone.runServices();

        File newZip = new File(phone.fileInfo().getString("dirPath", ""), NEW_ROM);
        byte[] served = Files.readAllBytes(new File(releases, "served/" + NEW_ROM).toPath());
        // The patched file must match the server's stored copy of NEW_ROM byte for byte, so a
        // patch applied to the wrong source or a partial write fails here.
        assertArrayEquals(served, Files.readAllBytes(newZip.toPath()));
        assertEquals(NEW_ROM, phone.fileInfo().getString("localZipName", ""));
        // The expected hash is computed here from the served bytes and hex-encoded with the app's
        // own Utils.asHex, so both strings use the same format.
        assertEquals(Utils.asHex(MessageDigest.getInstance("SHA-1").digest(served)), phone.fileInfo().getString("localZipSHA1", ""));
        assertEquals(OLD_ROM, phone.fileInfo().getString("previousZipName", ""));
        assertTrue(phone.toasted(R.string.zip_updated));
        assertEquals(Arrays.asList(phone.app.getString(R.string.new_zip_created_notification)), phone.notificationTexts());
        // the screen, right after the download
        assertEquals(NEW_ROM, phone.text(R.id.lastDownZipName));
        assertTrue(phone.activity.findViewById(R.id.installZipButton).isShown());
        assertTrue(phone.activity.findViewById(R.id.installZipButton).isEnabled());
        assertFalse(phone.activity.findViewById(R.id.downloadButton).isShown());
        assertEquals(phone.activity.getString(R.string.no_updates_available), phone.text(R.id.updateStatusTextView));
    }

    @Test
    public void aDamagedOrMissingDeltaIsReportedAndKeepsTheOldZip() throws Exception {
        File releases = olderReleasePicked();
        File delta = new File(releases, "served").listFiles((dir, name) -> name.endsWith(".delta"))[0];
        try (RandomAccessFile file = new RandomAccessFile(delta, "rw")) {
            // read returns the middle byte and moves past it, so its complement is written over
            // the byte that follows; with a 1000-byte delta, byte 500 is read and byte 501 is
            // replaced.
            file.seek(file.length() / 2);
            file.write(~file.read());
        }

        phone.click(R.id.downloadButton);
        phone.runServices();
        // the download goes on in its own thread
        for (int i = 0; i < 100 && !phone.toasted(R.string.download_delta_ioexception); i++) {
            // Up to 100 tries 100 ms apart, about 10 seconds in all, idling the phone after each
            // sleep so the toast from the download thread can appear.
            Thread.sleep(100);
            phone.idle();
        }

        assertTrue(phone.toasted(R.string.download_delta_ioexception));
        assertEquals(OLD_ROM, phone.fileInfo().getString("localZipName", ""));
        phone.click(R.id.downloadButton);

        // In the second case the delta is removed from the server's folder, and toasts are reset
        // so the first failure's toast cannot satisfy the next check.
        delta.delete();
        ShadowToast.reset();
        phone.runServices();
        assertTrue(phone.toasted(R.string.download_delta_ioexception));
    }

    @Test
    public void anUpdateThatCantBeReadOrIsGoneWhenTheDownloadStartsIsReported() throws Exception {
        File releases = olderReleasePicked();
        // waitFor makes sure the process has exited, so the info request finds nothing listening.
        server.destroy();
        server.waitFor();

        phone.click(R.id.downloadButton);
        phone.runServices();
        assertTrue(phone.toasted(R.string.update_info_ioexception));

        // With NEW_ROM gone, the restarted server knows only OLD_ROM, which is now its newest
        // release, so the same click finds no update.
        new File(releases, NEW_ROM).delete();
        server = Phone.server(releases);
        phone.click(R.id.downloadButton);
        phone.runServices();
        assertTrue(phone.toasted(R.string.no_updates_available));
        assertFalse(phone.activity.findViewById(R.id.downloadButton).isShown());
        assertTrue(phone.activity.findViewById(R.id.lastDownZipName).isEnabled());
    }

    @Test
    public void aLocalZipThatIsGoneIsForgottenAndReported() throws Exception {
        olderReleasePicked();
        // Deletes the app's copy in dirPath, not the release in the server's folder.
        new File(phone.fileInfo().getString("dirPath", ""), OLD_ROM).delete();

        phone.click(R.id.downloadButton);
        phone.runServices();

        assertTrue(phone.toasted(R.string.zip_not_exist_anymore));
        // Both the local zip and its pending update are forgotten, and the screen falls back to
        // the none text.
        assertFalse(phone.fileInfo().contains("localZipName"));
        assertFalse(phone.fileInfo().contains("updateZipName"));
        assertEquals(phone.activity.getString(R.string.none), phone.text(R.id.lastDownZipName));
        assertFalse(phone.activity.findViewById(R.id.installZipButton).isShown());
    }
}
