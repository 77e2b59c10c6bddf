/*
 * Opens the app once, as from the launcher, and checks the first screen: no zip chosen and no
 * update, the changelog list shown with its no-commits text, and the app folder made and stored.
 */
package com.lanrolin;

import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void openingShowsTheUpdateScreenAndTheChangelogAndStoresDirPath() {
        Phone phone = new Phone();
        LanrolinActivity activity = phone.open();

        // Fresh storage from Phone, so nothing has been picked or downloaded yet.
        assertEquals(activity.getString(R.string.none), phone.text(R.id.lastDownZipName));
        assertEquals(activity.getString(R.string.no_zip_selected), phone.text(R.id.localZipInfo));
        assertEquals(activity.getString(R.string.no_updates_available), phone.text(R.id.updateStatusTextView));
        assertTrue(activity.findViewById(R.id.list).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noCommitText).getVisibility());
        File dir = new File(Environment.getExternalStorageDirectory(), MyApp.LANROLIN_DIR_NAME);
        // Read by its literal key, which has to equal MyApp.DIR_PATH to find what onCreate wrote.
        assertEquals(dir.getAbsolutePath(), phone.fileInfo().getString("dirPath", ""));
        assertTrue(dir.isDirectory());
    }
}
