/*
 * Prepares a recovery-mode install of a named zip, plus extra zips listed in settings, then
 * reboots into recovery through a root shell script. onHandleIntent runs on the IntentService
 * worker thread. It gathers the inputs, recreates a staging directory under the app files dir and
 * works out the folder path as recovery will see it. It then has the ClockworkMod and TWRP writers
 * fill that directory, and copyFilesAndReboot generates install.sh to copy the files to
 * /cache/recovery and reboot. The writers depend on the tempWritableDir and prefs fields set
 * earlier in onHandleIntent. Any exception removes the staging directory and reports an error on a
 * local "operationStatus" broadcast.
 */
package com.lanrolin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import static com.lanrolin.MyApp.LANROLIN_DIR_NAME;

public class RecoveryInstallService extends IntentService {

    /**
     * Staging directory for generated recovery files, recreated for each intent.
     */
    private File tempWritableDir;
    /**
     * prefs is the "fileInfo" store shared with the post-install receiver; settingPrefs holds user
     * settings.
     */
    private SharedPreferences prefs, settingPrefs;

    public RecoveryInstallService() {
        super("RecoveryInstallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        prefs = getSharedPreferences("fileInfo", Context.MODE_PRIVATE);
        settingPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String zipToInstallName = intent.getStringExtra("zipToInstallName");
            // A missing name falls into the catch below and is reported as a failed start.
            if (zipToInstallName == null) {
                throw new IllegalArgumentException("intent without zip name");
            }
            ArrayList<String> additionalZipsNames = new ArrayList<String>();
            String additionalZipName = settingPrefs.getString("pref_install_additional_zip", "none");
            // Extra zips are read from "pref_install_additional_zip", then "..._2", "..._3" and so
            // on, stopping at the first key that is unset or "none". So if only the first and
            // third keys are set, only the first zip is installed.
            int i = 2;
            while (!additionalZipName.equals("none")) {
                additionalZipsNames.add(additionalZipName);
                additionalZipName = settingPrefs.getString("pref_install_additional_zip_" + i, "none");
                i++;
            }
            boolean wipecache = settingPrefs.getBoolean("pref_wipe_cache", true);

            tempWritableDir = new File(getFilesDir(), "tempRecovery");
            //if the folder exists (it shouldn't be, let's wipe it)
            Utils.deleteDir(tempWritableDir);
            //create it
            tempWritableDir.mkdir();
            // The return value of mkdir is ignored; this check is what stops the install when the
            // directory couldn't be made.
            if (!tempWritableDir.exists()) {
                throw new IOException("unable to create temporary dir");
            }

            //write the needed files
            String dirPath = prefs.getString("dirPath", "");
            String lanrolinDirPath;
            //lanrolinDirPath is made different in case internal storage it is called 'emulated/0' or 'emulated/legacy'
            int emIndex = dirPath.indexOf("emulated/");
            if (emIndex != -1) {
                // "emulated/" is 9 chars long, so this keeps the folder name after it.
                // ".../emulated/0" gives "0/Lanrolin" and ".../emulated/legacy" gives
                // "legacy/Lanrolin". A dirPath with no "/" after "emulated/" throws here and lands
                // in the catch below.
                lanrolinDirPath = dirPath.substring(emIndex + 9, dirPath.indexOf('/', emIndex + 9)) + "/" + LANROLIN_DIR_NAME;
            } else {
                //if not use just standard LANROLIN_DIR_NAME
                lanrolinDirPath = LANROLIN_DIR_NAME;
            }

            // ClockworkMod gets the storage-specific folder path, while the TWRP script adds its
            // own "/sdcard/" prefix to the plain folder name.
            writeClockworkmod(zipToInstallName, additionalZipsNames, lanrolinDirPath, wipecache);
            writeTwrp(zipToInstallName, additionalZipsNames, LANROLIN_DIR_NAME, wipecache);

            // On success the device reboots; any failure inside throws and ends in the catch
            // below.
            copyFilesAndReboot();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("recoveryinstall", "oops!! recovery install failed, cleaning temp files");
            Utils.deleteDir(tempWritableDir);

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            Intent opStatus = new Intent("operationStatus");
            opStatus.putExtra("error", getString(R.string.error_starting_recovery_install) + ": " + e.toString());
            // Sent along with the error so the listener can close its install dialog.
            opStatus.putExtra("hideInstallZipDialog", true);
            broadcastManager.sendBroadcast(opStatus);
        }
    }

    /**
     * Writes extendedcommand, postinstall.sh and, for Galaxy S zips, wipegalaxys.sh into the
     * staging directory. A stored zip name ending in "mtd.zip" marks a Galaxy S, and a cm-10.1
     * name for i9100, i777 or n7000 switches the install path from /sdcard to /emmc.
     */
    private void writeClockworkmod(String romZipName, List<String> additionalZipsNames, String dirName, boolean wipeCache) throws IOException {

        boolean isGalaxyS = prefs.getString("localZipName", "boh").endsWith("mtd.zip");
        boolean useEmmc = false;
        if (prefs.getString("localZipName", "boh").contains("cm-10.1") &&
                (prefs.getString("localZipName", "boh").contains("i9100") ||
                        prefs.getString("localZipName", "boh").contains("i777") ||
                        prefs.getString("localZipName", "boh").contains("n7000"))) {
            useEmmc = true;
        }

        // Prepare .salted_hash files, rename .salted_hash to .salted_hash.bak
        File sdDir = Environment.getExternalStorageDirectory();
        File clockworkDir = new File(sdDir, "clockworkmod");
        if (!clockworkDir.exists()) {
            Log.w("RecoveryInstallService", "clockworkmod dir doesn't exist, creating it");
            clockworkDir.mkdir();
        }
        File salt = new File(clockworkDir, ".salted_hash");
        // The primary .salted_hash is moved aside first, so the mount scan below deletes the
        // copies on other mountpoints but not this one.
        salt.renameTo(new File(clockworkDir, ".salted_hash.bak"));
        try {
            // Read mounts, get storage mountpoints, and remove .salted_hash files for each one
            BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"));
            String line = in.readLine();
            while (line != null) {
                // Each /proc/mounts line has space-separated fields. Every field starting with "/"
                // is tried as a directory, including device paths, where the file check simply
                // fails. E.g. "/dev/block/vold/179:1 /mnt/sdcard vfat rw 0 0" checks
                // /mnt/sdcard/clockworkmod/.salted_hash.
                String[] words = line.split(" ");
                for (String word : words) {
                    //words containing mountpoints start with '/'
                    if (word.startsWith("/")) {
                        if (!word.endsWith("/")) {
                            word += "/";
                        }
                        File saltedHashFile = new File(word + "clockworkmod/.salted_hash");
                        if (saltedHashFile.exists()) {
                            saltedHashFile.delete();
                        }
                    }
                }
                line = in.readLine();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The scan is best effort; the error is not rethrown.
            Log.e("RecoveryInstallService", "error reading /proc/mounts, continuing anyway, hoping it will works");

        }
        //rename back .salted_hash.bak to .salted_hash
        File salted = new File(clockworkDir, ".salted_hash");
        new File(clockworkDir, ".salted_hash.bak").renameTo(salted);
        //if .salted_hash doesn't exists
        if (!salted.exists()) {
            //create it
            salted.createNewFile();
        }
        // createNewFile's result is ignored; this recheck throws if the file still doesn't exist.
        if (!salted.exists()) {
            throw new IOException("unable to create .salted_hash file");
        }

        // write /cache/recovery/extendedcommand
        File extendedCommandFile = new File(tempWritableDir, "extendedcommand");
        PrintWriter writer = new PrintWriter(extendedCommandFile);
        writer.println("ui_print(\"  ____                  ____        _           \");");
        writer.println("ui_print(\" / ___)                (___ \\      | |_         \");");
        writer.println("ui_print(\"| /   _   _  ____ ____  _  \\ \\ ____| | |_  ____ \");");
        writer.println("ui_print(\"| |  | | | |/ _  |  _ \\| |  | / _  ) |  _)/ _  |\");");
        writer.println("ui_print(\"| \\__| |_| ( ( | | | | | |_/ ( (/ /| | |_( ( | |\");");
        writer.println("ui_print(\" \\____)__  |\\_||_|_| |_|____/ \\____)_|\\___)_||_|\");");
        writer.println("ui_print(\"      (____/                                    \");");
        writer.println("ui_print(\"\");");
        writer.println("ui_print(\"\");");
        writer.println("ui_print(\"Hi! This is the LanroLin ROM Installer, and now\");");
        writer.println("ui_print(\"we are going to install your shiny new ROM :)\");");
        writer.println("ui_print(\"\");");
        writer.println("ui_print(\"\");");
        writer.println("sleep(2);");

        if (isGalaxyS) {
            writer.println("run_program(\"/cache/recovery/wipegalaxys.sh\");");
        }
        String mountpoint;
        if (useEmmc) {
            mountpoint = "/emmc";
        } else {
            mountpoint = "/sdcard";
        }
        // With dirName "d" and zip "rom.zip" on a non-emmc device this writes
        // install_zip("/sdcard/d/rom.zip").
        writer.println("install_zip(\""+mountpoint+"/" + dirName + "/" + romZipName + "\");");
        for (String additionalZipName : additionalZipsNames) {
            writer.println("install_zip(\""+mountpoint+"/" + dirName + "/" + additionalZipName + "\");");
        }
        writer.println("run_program(\"/cache/recovery/postinstall.sh\");");
        for (int i = 0; i < 4; i++) {
            writer.println("ui_print(\"\");");
        }
        writer.println("ui_print(\"Lanrolin install finished.\");");
        writer.println("ui_print(\"If something went wrong please contact us!\");");
        writer.println("ui_print(\"Rebooting...\");");
        writer.println("sleep(5);");
        writer.println("run_program(\"reboot\");");

        writer.close();

        // write postinstall.sh
        File postinstallFile = new File(tempWritableDir, "postinstall.sh");
        PrintWriter postinstallWriter = new PrintWriter(postinstallFile);
        postinstallWriter.println("#!/sbin/busybox sh");

        // Galaxy S zips skip the mount and delete steps here, because wipegalaxys.sh already
        // cleared the dalvik caches before installing whatever wipeCache says. Both kinds still
        // unmount afterwards when wiping.
        if (wipeCache) {
            if (!isGalaxyS) {
                postinstallWriter.println("mount /data");
                postinstallWriter.println("mount /cache");
                postinstallWriter.println("mount /system");
                postinstallWriter.println("mount /sd-ext");
                postinstallWriter.println("rm -rf /data/dalvik-cache");
                postinstallWriter.println("rm -rf /cache/dalvik-cache");
                postinstallWriter.println("rm -rf /system/dalvik-cache");
                postinstallWriter.println("rm -rf /sd-ext/dalvik-cache");
            }
            postinstallWriter.println("umount /data");
            postinstallWriter.println("umount /cache");
            postinstallWriter.println("umount /system");
            postinstallWriter.println("umount /sd-ext");
        }
        // Written in every case so writes reach storage before the reboot.
        postinstallWriter.println("sync");
        postinstallWriter.close();

        // if device is Galaxy S, write wipegalaxys.sh script
        if (isGalaxyS) {
            // Referenced by the run_program line that extendedcommand writes for Galaxy S zips.
            File wipeGalaxysFile = new File(tempWritableDir, "wipegalaxys.sh");
            PrintWriter wipeGalaxysWriter = new PrintWriter(wipeGalaxysFile);
            wipeGalaxysWriter.println("#!/sbin/busybox sh");
            wipeGalaxysWriter.println("rm -rf /data/dalvik-cache");
            wipeGalaxysWriter.println("rm -rf /cache/dalvik-cache");
            wipeGalaxysWriter.println("rm -rf /system/dalvik-cache");
            wipeGalaxysWriter.println("rm -rf /sd-ext/dalvik-cache");
            wipeGalaxysWriter.close();
        }
    }

    /**
     * Writes openrecoveryscript with the same install order as the ClockworkMod script, then an
     * optional dalvik wipe.
     */
    private void writeTwrp(String romZipName, List<String> additionalZipsNames, String dirName, boolean wipeCache) throws IOException {
        //write /cache/recovery/openrecoveryscript
        File openRecoveryScriptFile = new File(tempWritableDir, "openrecoveryscript");
        PrintWriter writer = new PrintWriter(openRecoveryScriptFile);
        writer.println("install /sdcard/" + dirName + "/" + romZipName);
        for (String additionalZipName : additionalZipsNames) {
            writer.println("install /sdcard/" + dirName + "/" + additionalZipName);
        }
        if (wipeCache) {
            writer.println("wipe dalvik");
        }
        writer.close();
    }

    /**
     * Generates install.sh in the files dir and runs it as root. It copies the staged files to
     * /cache/recovery, makes them world-accessible, deletes the staging dir and itself, syncs and
     * reboots into recovery. It returns normally only if the reboot happens before the checks
     * below can fail.
     */
    private void copyFilesAndReboot() throws IOException {
        File scriptFileDir = this.getFilesDir();
        File scriptFile = new File(scriptFileDir, "install.sh");
        //wipe old script if existing
        scriptFile.delete();
        PrintWriter writer = new PrintWriter(scriptFile);

        writer.println("#!/bin/sh");
        //copy necessary files
        writer.println("cp "+tempWritableDir.getAbsolutePath()+"/* /cache/recovery/");
        //remove my files
        writer.println("rm -r " + tempWritableDir.getAbsolutePath());
        //set permissions
        writer.println("chmod 777 /cache/recovery/*");
        //remove this script
        writer.println("rm " + scriptFile.getAbsolutePath());
        //set sync
        writer.println("sync");
        //reboot
        writer.println("reboot recovery");
        writer.close();
        //make script executable
        if (!Utils.exec(new String[]{"chmod", "744", scriptFile.getAbsolutePath()}).equals("")) {
            throw new IOException("install.sh chmod failed");
        }

        //write to sharedpreferences an end signal for the activity
        SharedPreferences.Editor edit = prefs.edit();
        // Committed synchronously before the reboot, so the post-install receiver can find it on
        // the next boot.
        edit.putBoolean("recoveryInstallStarted", true);
        edit.commit();

        String[] suCommand = new String[]{"su", "-c", "sh " + scriptFile.getAbsolutePath()};
        String stderr = Utils.exec(suCommand);
        // Non-empty output counts as a failure. Because the script removes itself just before sync
        // and reboot, finding it still there also means it never got that far. Both cases clear
        // the flag and throw so onHandleIntent reports the error.
        if (!stderr.equals("")) {
            //if it fails to reboot reset the pref
            edit.remove("recoveryInstallStarted");
            edit.commit();
            throw new IOException("root script execution failed, stderr: " + stderr);
        } else if (scriptFile.exists()) {
            //if it fails to reboot reset the pref
            edit.remove("recoveryInstallStarted");
            edit.commit();
            //delete script
            scriptFile.delete();
            //and throw exception
            throw new IOException();
        }
    }
}
