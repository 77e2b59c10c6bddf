/*
 * Hosts the update screen and the settings, and turns the operation status broadcasts into what
 * the user sees and answers. onCreate first makes the app folder on external storage and commits
 * its path under DIR_PATH in the PREFS_FILE_NAME preferences, which the app and its services
 * share. The receiver may find several extras in one intent and handles each in turn: it shows a
 * toast, opens the zip chooser, or asks whether to delete a zip. A picked zip comes back through
 * onActivityResult and is handed to ZipDecompressionService.
 */
package com.lanrolin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import static com.lanrolin.MyApp.ASK_FOR_DELETE_ZIP_PATH;
import static com.lanrolin.MyApp.DIR_PATH;
import static com.lanrolin.MyApp.ERROR;
import static com.lanrolin.MyApp.LANROLIN_DIR_NAME;
import static com.lanrolin.MyApp.OPERATION_STATUS_INTENT;
import static com.lanrolin.MyApp.PREFS_FILE_NAME;
import static com.lanrolin.MyApp.PREVIOUS_ZIP_NAME;
import static com.lanrolin.MyApp.SHOW_FILE_CHOOSER;

/**
 * The app's screen: the update screen above the changelog, and the settings from the menu. It
 * stores the app folder as DIR_PATH and acts on the operation status broadcasts that need the
 * user: the zip chooser, the questions to delete a zip and the errors.
 */
public class LanrolinActivity extends FragmentActivity {

    /**
     * Request code of the zip chooser; onActivityResult acts only on results that carry it.
     */
    private static final int PICK_ZIP = 1;

    /**
     * Opened in onCreate on the file that also holds PREVIOUS_ZIP_NAME; the receiver and the
     * delete dialog read and edit it.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stored before the fragments read it.
        prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        File dir = new File(Environment.getExternalStorageDirectory(), LANROLIN_DIR_NAME);
        // Does nothing when the folder exists already, so each start reuses the same folder.
        dir.mkdirs();
        // commit, unlike apply, finishes writing before it returns.
        prefs.edit().putString(DIR_PATH, dir.getAbsolutePath()).commit();

        setContentView(R.layout.lanrolin_activity);

        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(operationStatusReceiver, new IntentFilter(OPERATION_STATUS_INTENT));
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(operationStatusReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Added without an id, so the item's id is 0, and onOptionsItemSelected needs no check.
        menu.add(R.string.settings);
        return true;
    }

    /**
     * The only menu item opens the settings over the update screen, until back is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Hidden so that the settings fragment, placed in its own container, is the only thing
        // shown.
        findViewById(R.id.main).setVisibility(View.GONE);
        // Being on the back stack lets the back key pop the settings instead of closing the app.
        getFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment())
                .addToBackStack(null).commit();
        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Runs after every back press, also when the back stack was empty and the activity is
        // finishing.
        findViewById(R.id.main).setVisibility(View.VISIBLE);
    }

    /**
     * Registered from onCreate to onDestroy, so it also acts while the screen is paused.
     */
    private BroadcastReceiver operationStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            CharSequence error = intent.getCharSequenceExtra(ERROR);
            // A toast does not end the handling; the same intent can still carry a chooser or
            // delete request.
            if (error != null) Toast.makeText(LanrolinActivity.this, error, Toast.LENGTH_LONG).show();

            if (intent.getBooleanExtra(SHOW_FILE_CHOOSER, false)) {
                Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
                chooser.setType("application/zip");
                // The result comes back to onActivityResult with PICK_ZIP.
                startActivityForResult(chooser, PICK_ZIP);
            }

            String zipPath = intent.getStringExtra(ASK_FOR_DELETE_ZIP_PATH);
            if (zipPath != null) {
                // No preference key, since this zip is named only by the path in the intent.
                askForZipDelete(getString(R.string.ask_delete_zip, zipPath), new File(zipPath), null);
            }

            if (intent.getBooleanExtra("postInstallZipDelete", false)) {
                // The previous zip is looked up in the app folder by the name stored under
                // PREVIOUS_ZIP_NAME.
                String previousZipName = prefs.getString(PREVIOUS_ZIP_NAME, "");
                File previousZip = new File(prefs.getString(DIR_PATH, ""), previousZipName);
                // Passing PREVIOUS_ZIP_NAME makes a yes also remove the stored name, as BootTest
                // checks.
                askForZipDelete(getString(R.string.ask_delete_previous_zip, previousZipName), previousZip,
                        PREVIOUS_ZIP_NAME);
            }
        }
    };

    /**
     * On yes deletes the zip, and the preference that names it when one is given.
     */
    private void askForZipDelete(String message, final File zip, final String prefKey) {

        // No closes the dialog and changes nothing; yes removes the file first, then the key when
        // one is given.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        zip.delete();
                        if (prefKey != null) prefs.edit().remove(prefKey).commit();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * The picked zip is copied uncompressed into the app folder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A chooser that was cancelled returns no RESULT_OK or no data, and is ignored.
        if (requestCode == PICK_ZIP && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, ZipDecompressionService.class);
            // Only the path part of the returned Uri is passed; for a file Uri, as Phone.pick
            // sends, that is the file's own path.
            intent.putExtra("zipInPath", data.getData().getPath());
            startService(intent);
        }
    }
}
