/*
 * Screen for delta ROM updates: it shows the selected local zip and any server update recorded in
 * the private preferences file, tracks a running operation from local status broadcasts, and
 * starts downloads and recovery installs. onActivityCreated finds the views and restores progress
 * after a rotation. It then registers the receiver, fills the screen from preferences and sends a
 * broadcast to PostInstallBroadcastReceiver. A non-null progressMessage marks an operation as
 * running, which disables selecting and installing until a terminated broadcast clears it.
 * Installing passes through two confirmation dialogs and a battery check, then starts
 * RecoveryInstallService behind an indeterminate progress dialog.
 */
package com.lanrolin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import static com.lanrolin.MyApp.DIR_PATH;
import static com.lanrolin.MyApp.ERROR;
import static com.lanrolin.MyApp.LOCAL_ZIP_NAME;
import static com.lanrolin.MyApp.OPERATION_STATUS_INTENT;
import static com.lanrolin.MyApp.PREFS_FILE_NAME;
import static com.lanrolin.MyApp.PROGRESS_MESSAGE;
import static com.lanrolin.MyApp.PROGRESS_PERCENT;
import static com.lanrolin.MyApp.PROGRESS_PERCENT_2;
import static com.lanrolin.MyApp.PROGRESS_TERMINATED;
import static com.lanrolin.MyApp.RUNNING_CM_VERSION;
import static com.lanrolin.MyApp.SHOW_FILE_CHOOSER;
import static com.lanrolin.MyApp.UNSUPPORTED_ZIP;
import static com.lanrolin.MyApp.UPDATE_DELTA_SIZE;
import static com.lanrolin.MyApp.UPDATE_ZIP;
import static com.lanrolin.MyApp.UPDATE_ZIP_NAME;
import static com.lanrolin.MyApp.UPDATING_FILE_INFO;

public class DeltaUpdateFragment extends Fragment {

    private SharedPreferences prefs;
    private SharedPreferences settingPrefs;
    private ProgressBar progressBar;
    private TextView updateStatusTextView;
    private Button selectButton;
    private Button installZipButton;
    private Button downloadButton;

    /**
     * Stays null until a broadcast carries the running version; while null, the install button is
     * never hidden for a matching zip name.
     */
    private String runningCmVersion = null;

    /**
     * Set when an install is confirmed; dismissed by a hideInstallZipDialog broadcast or in
     * onDestroy.
     */
    private ProgressDialog zipInstallProgressDialog = null;

    /**
     * Non-null while an operation is in progress: setProgressMessage sets it and
     * setProgressTerminated clears it.
     */
    private String progressMessage = null;
    /**
     * Two stage percentages, blended 2:1 into the bar value by updateProgressPercent.
     */
    private int progressPercent = 0;
    private int progressPercent2 = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.deltaupdate_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        prefs = getActivity().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        settingPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        updateStatusTextView = (TextView) getView().findViewById(R.id.updateStatusTextView);

        selectButton = (Button) getView().findViewById(R.id.lastDownZipName);
        installZipButton = (Button) getView().findViewById(R.id.installZipButton);
        downloadButton = (Button) getView().findViewById(R.id.downloadButton);

        // onSaveInstanceState stores a null message when idle, so a restored idle screen skips
        // this block.
        if (savedInstanceState != null) { // after screen rotation
            String progressMsg = savedInstanceState.getString(PROGRESS_MESSAGE);
            if (progressMsg != null) { // Still in progress
                // Called first because the first message resets both percentages to 0. Setting
                // them afterwards keeps the restored values.
                setProgressMessage(progressMsg);
                progressPercent = savedInstanceState.getInt("progressPercent");
                progressPercent2 = savedInstanceState.getInt("progressPercent2");
                updateProgressPercent();
            }
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Register to receive operation status broadcasts
        broadcastManager.registerReceiver(operationStatusReceiver, new IntentFilter(OPERATION_STATUS_INTENT));

        // Must follow the view lookups above, since it writes to these buttons and text views.
        updateInfosFromSharedPrefs();

        // Send a post installation broadcast
        Intent postInstallIntent = new Intent(getActivity(), PostInstallBroadcastReceiver.class);
        getActivity().sendBroadcast(postInstallIntent);

        selectButton.setTransformationMethod(null); // to disable textButton caps=all
        downloadButton.setTransformationMethod(null);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Requests the chooser through the local status broadcast; this fragment's own
                // receiver does not read the SHOW_FILE_CHOOSER extra.
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
                Intent opStatus = new Intent(OPERATION_STATUS_INTENT);
                opStatus.putExtra(SHOW_FILE_CHOOSER, true);
                broadcastManager.sendBroadcast(opStatus);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), ServerDownloadService.class);
                // Asks ServerDownloadService to download the update zip named in preferences.
                intent.putExtra(UPDATE_ZIP, true);
                getActivity().startService(intent);
            }
        });

        installZipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForZipInstall();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Percentages are saved even when idle, but they are only read back when a message was
        // saved.
        outState.putString(PROGRESS_MESSAGE, progressMessage);
        outState.putInt("progressPercent", progressPercent);
        outState.putInt("progressPercent2", progressPercent2);
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Unregister since the fragment is being destroyed.
        broadcastManager.unregisterReceiver(operationStatusReceiver);
        // the dialog belongs to this activity, and no later fragment can hide it
        if (zipInstallProgressDialog != null) zipInstallProgressDialog.dismiss();

        super.onDestroy();
    }

    /**
     * Each extra is checked on its own, so one intent may carry several. The order matters: a
     * first message resets both percentages before any percent in the same intent is applied, and
     * termination comes after the percent updates.
     */
    private BroadcastReceiver operationStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Update the installed rom version info
            String runningCmVer = intent.getStringExtra(RUNNING_CM_VERSION);
            if (runningCmVer != null) {
                runningCmVersion = runningCmVer;
                // Refreshes so the install button is checked again against the new version.
                updateInfosFromSharedPrefs();
            }

            String msg = intent.getStringExtra(PROGRESS_MESSAGE);
            if (msg != null) setProgressMessage(msg);

            // A missing extra reads as -1 and is ignored; 0 is a valid value.
            int percent = intent.getIntExtra(PROGRESS_PERCENT, -1);
            if (percent > -1) {
                progressPercent = percent;
                updateProgressPercent();
            }

            int percent2 = intent.getIntExtra(PROGRESS_PERCENT_2, -1);
            if (percent2 > -1) {
                progressPercent2 = percent2;
                updateProgressPercent();
            }

            boolean terminated = intent.getBooleanExtra(PROGRESS_TERMINATED, false);
            if (terminated) setProgressTerminated();

            int updatingFileInfo = intent.getIntExtra(UPDATING_FILE_INFO, -1);
            // Only 0 triggers a refresh from preferences.
            if (updatingFileInfo == 0) updateInfosFromSharedPrefs();

            boolean hideInstallZipDialog = intent.getBooleanExtra("hideInstallZipDialog", false);
            if (hideInstallZipDialog && zipInstallProgressDialog != null) zipInstallProgressDialog.dismiss();
        }
    };


    /**
     * Only the change from idle shows the bar and resets both percentages. The text first shows 0%
     * until the next percent update. Select and install stay disabled until later refreshes enable
     * them.
     */
    private void setProgressMessage(String message) {

        if (progressMessage == null) { // First progress event
            progressBar.setVisibility(View.VISIBLE);
            progressPercent = 0;
            progressPercent2 = 0;
            updateProgressPercent();
        }
        progressMessage = message;
        updateProgressStatusMsg(0);
        selectButton.setEnabled(false);
        installZipButton.setEnabled(false);
    }

    private void updateProgressPercent() {

        // Integer average weighted 2:1; for example 60 and 30 give (120 + 30) / 3 = 50, and 50 and
        // 51 give 151 / 3 = 50 after truncation.
        int totalPerc = (progressPercent * 2 + progressPercent2) / 3;
        progressBar.setProgress(totalPerc);
        updateProgressStatusMsg(totalPerc);
    }

    /**
     * Leaves the percentages and status text as they are. The install button stays disabled until
     * updateInfosFromSharedPrefs shows it again.
     */
    private void setProgressTerminated() {

        progressMessage = null;
        progressBar.setVisibility(View.GONE);
        selectButton.setEnabled(true);
    }

    /**
     * Does nothing when idle, so a percent update cannot overwrite the download size or "no
     * updates" text.
     */
    private void updateProgressStatusMsg(int totalPerc) {

        if (progressMessage != null) {
            updateStatusTextView.setText(progressMessage + "... (" + totalPerc + "%)");
        }
    }

    /**
     * Does nothing when the view is gone, for example when a broadcast arrives after the view is
     * destroyed.
     */
    public void updateInfosFromSharedPrefs() {

        if (getView() != null) {
            // update local zip name & directory
            String localZipName = prefs.getString(LOCAL_ZIP_NAME, "");
            TextView zipInfoText = (TextView) getView().findViewById(R.id.localZipInfo);
            if (!localZipName.equals("")) {
                String dirPath = prefs.getString(DIR_PATH, "");
                selectButton.setText(localZipName);
                zipInfoText.setText("in: " + dirPath);

                // The match ignores case: a running version "abc" hides the button for a zip named
                // "X-ABC-Y.zip", since that build is already installed.
                if (runningCmVersion != null && localZipName.toLowerCase().contains(runningCmVersion.toLowerCase())) {
                    installZipButton.setVisibility(View.GONE);
                } else {
                    installZipButton.setText(getString(R.string.install_zip));
                    installZipButton.setVisibility(View.VISIBLE);
                    installZipButton.setEnabled(true);
                }

            } else {
                selectButton.setText(getString(R.string.none));
                zipInfoText.setText(getString(R.string.no_zip_selected));
                installZipButton.setVisibility(View.GONE);
            }

            // Selecting another zip is blocked while an operation runs.
            if (progressMessage != null) selectButton.setEnabled(false);
            else selectButton.setEnabled(true);

            // update information about the update to download(if any)
            String updateZipName = prefs.getString(UPDATE_ZIP_NAME, "");
            if (!updateZipName.equals("")) {
                // While an operation runs, only the download button is disabled; its label and the
                // status text are left alone.
                if (progressMessage == null) {
                    downloadButton.setText(updateZipName);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setEnabled(true);
                    TextView text = (TextView) getView().findViewById(R.id.lastUpdateText);
                    text.setVisibility(View.VISIBLE);

                    long updateDeltaSize = prefs.getLong(UPDATE_DELTA_SIZE, -1);
                    // Integer division truncates to whole megabytes; 5,767,168 bytes shows 5 MB,
                    // and a missing size gives -1 / 1048576 = 0 MB.
                    String updateStatus = "Download size: " + updateDeltaSize / (1024 * 1024) + " MB";
                    updateStatusTextView.setText(updateStatus);
                } else downloadButton.setEnabled(false);

            } else {
                downloadButton.setText(updateZipName);
                downloadButton.setVisibility(View.GONE);
                TextView text = (TextView) getView().findViewById(R.id.lastUpdateText);
                text.setVisibility(View.GONE);

                boolean unsupportedZip = prefs.getBoolean(UNSUPPORTED_ZIP, false);
                if (unsupportedZip) updateStatusTextView.setText(getString(R.string.unsupported_zip));
                else {
                    // While an operation runs, the progress text is kept instead of "no updates".
                    if (progressMessage == null) updateStatusTextView.setText(getString(R.string.no_updates_available));
                }
            }
        }
    }

    /**
     * Builds the first confirmation dialog. Extra zips come from the settings keys
     * "pref_install_additional_zip", then "_2", "_3" and so on, stopping at the first key that
     * reads "none". For example, with two set, two names are listed under the extra-zip heading.
     * The recovery notice is added only until the user first confirms.
     */
    public void askForZipInstall() {

        String additionalZipName = settingPrefs.getString("pref_install_additional_zip", "none");

        String messAdd = "";
        if (!additionalZipName.equals("none")) messAdd = getString(R.string.ask_zip_install1additional);

        // Starts at 2 because the first extra zip key has no number suffix.
        int i = 2;
        while (!additionalZipName.equals("none")) {
            messAdd = messAdd + "\n" + additionalZipName;
            additionalZipName = settingPrefs.getString("pref_install_additional_zip_" + i, "none");
            i++;
        }

        if (settingPrefs.getBoolean("showRecoveryNotice", true)) {
            messAdd = messAdd + getString(R.string.ask_zip_install2notice);
        }

        // Falls back to the literal "none" if no local zip name is stored.
        String message = getString(R.string.ask_zip_install1) + prefs.getString(LOCAL_ZIP_NAME, "none")
                + messAdd + getString(R.string.ask_zip_install3);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // abort installation if the user has selected "Disable actual installation on low battery"
                        // and if the battery level is below 20%
                        if (settingPrefs.getBoolean("pref_disable_install_on_low_battery", true)) {
                            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                            // Passing a null receiver only returns the last sticky battery intent;
                            // nothing is registered.
                            Intent batteryStatus = getActivity().registerReceiver(null, ifilter);
                            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                            // For example, level 15 with scale 100 gives 0.15, which is below 0.2,
                            // so the install stops; missing extras give -1 / -1 = 1.0 and the
                            // install goes on.
                            float batteryPct = level / (float) scale;
                            if (batteryPct < 0.2) {
                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
                                Intent opStatus = new Intent(OPERATION_STATUS_INTENT);
                                // The low-battery error goes out as a status broadcast, and the
                                // second dialog is never shown.
                                opStatus.putExtra(ERROR, getString(R.string.low_battery_install_error));
                                broadcastManager.sendBroadcast(opStatus);
                                return;
                            }
                        }

                        // don't show the recovery notice again
                        if (settingPrefs.getBoolean("showRecoveryNotice", true)) {
                            SharedPreferences.Editor edit = settingPrefs.edit();
                            edit.putBoolean("showRecoveryNotice", false);
                            edit.commit();
                        }

                        // Second confirmation; the install starts only after it is accepted.
                        askForZipInstall2();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // dont install anything
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void askForZipInstall2() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ask_zip_install4)).setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Shown before the service starts, and stays until a hideInstallZipDialog
                        // broadcast or onDestroy.
                        zipInstallProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.installing_dialog), true);

                        Intent intent = new Intent(getActivity(), RecoveryInstallService.class);
                        String zipName = prefs.getString(LOCAL_ZIP_NAME, "");
                        // The service is started only when a local zip name is stored.
                        if (!zipName.equals("")) {
                            intent.putExtra("zipToInstallName", zipName);
                            getActivity().startService(intent);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
