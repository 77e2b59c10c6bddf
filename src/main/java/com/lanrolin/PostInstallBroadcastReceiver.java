/*
 * Reads the running ROM version from /system/build.prop and compares it with the zip name stored
 * in the "fileInfo" preferences to tell what happened after an install. If the version appears in
 * that zip name, the boot counts as post-install. A boot-completed intent then gets a
 * notification; any other action either flags the previous zip for deletion or drops its stale
 * preference. Otherwise, when a recovery install was marked started, the ClockworkMod recovery log
 * is scanned for a known error. With a readable version, a local "operationStatus" broadcast
 * always carries the version; on boot-completed the "recoveryInstallStarted" flag is cleared in
 * every case.
 */
package com.lanrolin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PostInstallBroadcastReceiver extends BroadcastReceiver {

    /**
     * Every notification is posted under this id, so a new one replaces the one already shown.
     */
    private static int NOTIFICATION = 43;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null when build.prop can't be read or has neither version key; then no status broadcast
        // is sent and only the boot cleanup at the end runs.
        String runningRomVersion = readBuildPropVersion();
        SharedPreferences prefs = context.getSharedPreferences("fileInfo", Context.MODE_PRIVATE);
        //only when the running ROM version could be read
        if (runningRomVersion != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            Intent opStatus = new Intent("operationStatus");
            String localZip = prefs.getString("localZipName", "dskfdslfmk");
            //if it is a post install boot
            if (localZip.toLowerCase().contains(runningRomVersion.toLowerCase())) {
                // The match is a case-insensitive substring test, e.g. version "omni-4.4" matches
                // a stored name "Omni-4.4-device.zip".
                String previousZip = prefs.getString("previousZipName", "none");
                // "none" is the marker for no previous zip recorded.
                if (!previousZip.equals("none")) {
                    String dirPath = prefs.getString("dirPath", "");
                    //zip of the previously installed ROM
                    File prevZipFile = new File(dirPath + "/" + previousZip);
                    // At boot the user is only notified; the deletion flag is set only for other
                    // actions, which go out on the local broadcast.
                    if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                        showNotification(context, context.getText(R.string.update_completed_delete_previous_notification));
                    } else {
                        String mountState = Environment.getExternalStorageState();
                        // The existence check and preference removal only happen with storage
                        // mounted, so an unmounted card can't make a present zip look deleted.
                        if (mountState.equals(Environment.MEDIA_MOUNTED)) {
                            if (prevZipFile.exists()) {
                                opStatus.putExtra("postInstallZipDelete", true);
                            } else {
                                //the previous zip does not exist anymore,
                                //so remove preference for next time
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.remove("previousZipName");
                                edit.apply();
                            }
                        }
                    }
                }
            } else {
                //check if the install has failed
                if (prefs.getBoolean("recoveryInstallStarted", false)) {
                    // Only consulted after an install was marked started and the running version
                    // doesn't match the stored zip.
                    File cwmLog = new File(
                            Environment.getExternalStorageDirectory().getAbsolutePath() + "/clockworkmod/recovery.log");
                    if (cwmLog.exists()) {
                        String line;
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(cwmLog));
                            // The loop has no break, so every matching line repeats the
                            // notification or overwrites the same "error" extra.
                            while ((line = br.readLine()) != null) {
                                if (line.contains("Error processing ROM Manager script. Please verify that you are performing the backup, restore, or ROM installation from ROM Manager v4.4.0.0 or higher.")) {
                                    if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                                        showNotification(context, context.getString(R.string.recovery_install_failed));
                                    } else {
                                        String error = context.getString(R.string.recovery_clockworkmod_not_supported);
                                        opStatus.putExtra("error", error);
                                    }
                                }
                            }
                            br.close();

                        } catch (Exception e) {
                            // A failed read is only logged; the status broadcast below still goes
                            // out.
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Attached to every status broadcast, even one with no other extras.
            opStatus.putExtra("runningCmVersion", runningRomVersion);
            broadcastManager.sendBroadcast(opStatus);
        }
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            //anyway remove this preference at boot
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("recoveryInstallStarted");
            // commit writes synchronously, so the flag is gone before the receiver returns.
            edit.commit();
        }
    }

    /**
     * Tapping the notification opens LanrolinActivity, moving an existing instance to the front,
     * and auto-cancel removes the notification on tap.
     */
    private void showNotification(Context context, CharSequence text) {
        //Create PendingIntent(activity) that opens LanrolinActivity
        Intent intent = new Intent(context, LanrolinActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        //Compose notification
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getText(R.string.lanrolin_service_label))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        //Show notification
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.notify(NOTIFICATION, notification);
    }

    /**
     * The first line with either key wins. The prefixes are 16 and 14 characters long, so
     * "ro.modversion=cm-10.1" gives "cm-10.1" and "ro.omni.version=4.4" gives "omni-4.4".
     */
    private static String readBuildPropVersion() {
        File buildPropFile = new File("/system/build.prop");
        String cmVersion = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(buildPropFile));

            String line = reader.readLine();
            while(line != null) {
                if (line.startsWith("ro.omni.version=")) {
                    cmVersion = "omni-"+line.substring(16);
                    break;
                }
                if (line.startsWith("ro.modversion=")) {
                    cmVersion = line.substring(14);
                    break;
                }
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) { e.printStackTrace(); }
        return cmVersion;
    }
}
