/*
 * Installs through recovery as a user would and checks what is left on disk. install picks a ROM
 * zip, chooses a.zip and b.zip as extra zips, sets the battery and confirms the first question;
 * each test then answers the second and runs the services, or stops there. Files the install
 * writes as root land under the PHONE_ROOT folder, which the tests clear first and read
 * afterwards: the recovery scripts under cache/recovery and the reboot command in reboot.
 */
package com.lanrolin;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.lanrolin.Phone.OLD_ROM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoveryInstallTest {

    private final Phone phone = new Phone();
    /**
     * Taken from the environment, so the run must set PHONE_ROOT.
     */
    private final File phoneRoot = new File(System.getenv("PHONE_ROOT"));

    /**
     * Picks a ROM zip, chooses two extra zips, then taps install and confirms the first question.
     */
    private void install(String rom, int batteryLevel) throws Exception {
        phone.open();
        // Picked from Download, yet the scripts name it in the app folder, where the picked zip
        // ends up.
        phone.pick(Phone.zip(new File(Environment.getExternalStorageDirectory(), "Download/" + rom), "a", "b"));
        // Set after the pick and before the install tap, which reads them.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("pref_install_additional_zip", "a.zip")
                .putString("pref_install_additional_zip_2", "b.zip").commit();
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_SCALE, 100));
        phone.click(R.id.installZipButton);
        // The first question lists each extra zip on a line of its own.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("\na.zip\nb.zip"));
        phone.answer(true);
    }

    @Test
    public void installingWritesTheRecoveryScriptsAndRebootsIntoRecovery() throws Exception {
        // Clears files that an earlier run left, so each check sees only this install's.
        Utils.deleteDir(phoneRoot);
        install(OLD_ROM, 80);
        // The second yes starts the install; runServices then runs it, with the su from stubs
        // first on PATH.
        phone.answer(true);
        phone.runServices();

        File recovery = new File(phoneRoot, "cache/recovery");
        // the emulated card's user 0 folder, as ClockworkMod sees it
        String dir = "/sdcard/0/" + MyApp.LANROLIN_DIR_NAME + "/";
        String script = new String(Files.readAllBytes(new File(recovery, "extendedcommand").toPath()));
        // The ROM comes first, then the extra zips in the order of their settings.
        assertTrue(script.contains("install_zip(\"" + dir + OLD_ROM + "\");\ninstall_zip(\"" + dir + "a.zip\");\n"
                + "install_zip(\"" + dir + "b.zip\");\n"));
        assertTrue(new File(recovery, "postinstall.sh").exists());
        // This script names the card as /sdcard without the user folder, unlike the one above.
        assertEquals("install /sdcard/" + MyApp.LANROLIN_DIR_NAME + "/" + OLD_ROM,
                Files.readAllLines(new File(recovery, "openrecoveryscript").toPath()).get(0));
        // Holds a single line, the recovery mode the phone reboots into.
        assertEquals(Arrays.asList("recovery"), Files.readAllLines(new File(phoneRoot, "reboot").toPath()));
        // The temporary script and folder are gone after the install.
        assertFalse(new File(phone.app.getFilesDir(), "install.sh").exists());
        assertFalse(new File(phone.app.getFilesDir(), "tempRecovery").exists());
        assertTrue(phone.fileInfo().getBoolean("recoveryInstallStarted", false));
    }

    @Test
    public void theZipsNameAndTheWipeSettingShapeTheScripts() throws Exception {
        Utils.deleteDir(phoneRoot);
        // Turning the cache wipe off leaves postinstall.sh with only sync.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("pref_wipe_cache", false).commit();
        // A sibling folder, legacy, takes the place of emulated/0 as the card; the ROM picked
        // below is named as a release whose scripts use /emmc as the card's root.
        ShadowEnvironment.setExternalStorageDirectory(new File(Environment.getExternalStorageDirectory().getParentFile(), "legacy").toPath());
        // a Galaxy S II's CM 10.1 addresses its zips under /emmc
        install("cm-10.1-20130601-i9100.zip", 80);
        phone.answer(true);
        phone.runServices();

        File recovery = new File(phoneRoot, "cache/recovery");
        assertTrue(new String(Files.readAllBytes(new File(recovery, "extendedcommand").toPath()))
                .contains("install_zip(\"/emmc/legacy/" + MyApp.LANROLIN_DIR_NAME + "/cm-10.1-20130601-i9100.zip\");"));
        assertEquals(Arrays.asList("#!/sbin/busybox sh", "sync"), Files.readAllLines(new File(recovery, "postinstall.sh").toPath()));
        // No dalvik wipe either while the cache wipe is off.
        assertFalse(Files.readAllLines(new File(recovery, "openrecoveryscript").toPath()).contains("wipe dalvik"));
    }

    @Test
    public void underTwentyPercentBatteryNothingIsInstalled() throws Exception {
        // Nothing under phoneRoot is read here, so it is not cleared.
        install(OLD_ROM, 15);

        assertTrue(phone.toasted(R.string.low_battery_install_error));
        // The refusal also sets showRecoveryNotice in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean("showRecoveryNotice", false));
        // No service was started, so nothing ran as root.
        assertEquals(null, shadowOf(phone.app).getNextStartedService());
    }

    @Test
    public void aFailedRootScriptIsReportedAndHidesTheProgressDialog() throws Exception {
        Utils.deleteDir(phoneRoot);
        // the phone's /cache/recovery can't be written
        new File(phoneRoot, "cache").mkdirs();
        // A file, not a folder, at that path.
        new File(phoneRoot, "cache/recovery").createNewFile();
        install(OLD_ROM, 80);
        phone.answer(true);
        // Kept before the services run, to check afterwards that the failure dismissed it.
        Dialog progress = ShadowDialog.getLatestDialog();
        phone.runServices();

        // Only the start of the toast is checked; the error details after it vary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(phone.app.getString(R.string.error_starting_recovery_install)));
        assertFalse(progress.isShowing());
        // The flag stays unset after the failure.
        assertFalse(phone.fileInfo().contains("recoveryInstallStarted"));
    }
}
