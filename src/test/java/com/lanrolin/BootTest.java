/*
 * Boots the phone after states that a user's steps build up: a finished install, a failed install
 * and the scheduled update checks. Each test drives the app through Phone, then sends the boot
 * broadcast and reads the notifications, the "fileInfo" preferences and the alarms. The update
 * server runs as a separate process on a temporary releases folder, and /system/build.prop on the
 * machine gives the running version; tearDown removes both, since both outlive a test.
 */
package com.lanrolin;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

import static com.lanrolin.Phone.NEW_ROM;
import static com.lanrolin.Phone.OLD_ROM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does at boot: the end of a recovery install, and the scheduled update checks.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by updateDownloaded or by a test; null when a test starts no server.
     */
    private Process server;
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        if (server != null) server.destroy();
        Phone.removeBuildProp();
    }

    private void boot() {
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so idle delivers the boot broadcast before the test
        // checks its effects.
        phone.idle();
    }

    /**
     * The stand-in server with both releases, the older one picked and the update downloaded.
     */
    private File updateDownloaded() throws Exception {
        File releases = Phone.releases(folder.newFolder());
        server = Phone.server(releases);
        phone.open();
        // Picking the older release makes the server's newer one the update.
        phone.pick(new File(releases, OLD_ROM));
        phone.click(R.id.downloadButton);
        // The download tap only starts a service; it runs here, on the test thread.
        phone.runServices();
        // Returned so that a test can add newer releases to the folder the server reads.
        return releases;
    }

    @Test
    public void afterTheInstallOfTheUpdateTheAppOffersToDeleteThePreviousZip() throws Exception {
        updateDownloaded();
        // Sticky, so the app reads 90 of 100 whenever it checks; below 20 percent the install is
        // refused, as RecoveryInstallTest shows.
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        phone.click(R.id.installZipButton);
        // Yes to both questions, so the install service is started.
        phone.answer(true);
        phone.answer(true);
        phone.runServices();
        // Destroying the screen plays the reboot into recovery, and also unregisters its status
        // receiver.
        phone.screen.pause().stop().destroy();
        // The running version now matches the newer release's build.prop, as after an install that
        // worked.
        Phone.buildProp("11-20140201-falcon");

        boot();

        assertTrue(phone.notificationTexts().contains(
                phone.app.getString(R.string.update_completed_delete_previous_notification)));
        // The boot clears the started flag once it has judged the install.
        assertFalse(phone.fileInfo().contains("recoveryInstallStarted"));
        phone.open();
        assertEquals(View.GONE, phone.activity.findViewById(R.id.installZipButton).getVisibility());
        // Yes to the question, asked on opening after the update, whether to delete the previous
        // zip.
        phone.answer(true);
        File dir = new File(phone.fileInfo().getString("dirPath", ""));
        // The yes removes only the older zip and its stored name; the newer zip stays.
        assertFalse(new File(dir, OLD_ROM).exists());
        assertTrue(new File(dir, NEW_ROM).exists());
        assertFalse(phone.fileInfo().contains("previousZipName"));
    }

    @Test
    public void aFailedClockworkModInstallIsReported() throws Exception {
        phone.open();
        phone.pick(Phone.zip(new File(Environment.getExternalStorageDirectory(), "Download/" + NEW_ROM), "a", "b"));
        // as the install leaves it, and the recovery's log after it failed
        phone.fileInfo().edit().putBoolean("recoveryInstallStarted", true).commit();
        File log = new File(Environment.getExternalStorageDirectory(), "clockworkmod/recovery.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), ("Installing update...\nError processing ROM Manager script. Please verify that you are "
                + "performing the backup, restore, or ROM installation from ROM Manager v4.4.0.0 or higher.\n").getBytes());
        // The running version is still the older one, so the install did not take.
        Phone.buildProp("11-20140101-falcon");

        phone.open();
        // Opening the app reads the recovery's log on the card and names the cause in a toast.
        assertTrue(phone.toasted(R.string.recovery_clockworkmod_not_supported));

        boot();
        // At boot the same failure is reported as the first notification.
        assertEquals(phone.app.getString(R.string.recovery_install_failed), phone.notificationTexts().get(0));
    }

    @Test
    public void theScheduledCheckRunsAtTheChosenIntervalAndNotifiesANewUpdate() throws Exception {
        File releases = updateDownloaded();
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("pref_check_for_updates", true)
                .putString("pref_check_every", "6h").commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));

        // the update is applied, so checks run at the chosen interval
        boot();
        // With the update applied, the boot schedules repeating checks at the chosen 6 hours.
        assertEquals(AlarmManager.INTERVAL_HOUR * 6, alarms.peekNextScheduledAlarm().interval);
        ((ListPreference) phone.settings().findPreference("pref_check_every")).setValue("12h");
        // The preference change is handled through the main looper, so idle runs it first.
        phone.idle();
        // The new interval replaces the alarm rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarms.peekNextScheduledAlarm().interval);

        // the server gets a newer release
        server.destroy();
        // Its build.prop gives a version newer than the one installed.
        Phone.zip(new File(releases, "cm-11-20140301-falcon.zip"), "system/build.prop", "ro.modversion=11-20140301-falcon");
        // A new server process, so Phone.server sets the proxy port again.
        server = Phone.server(releases);
        // Firing the alarm by hand starts the check service, which runServices then runs.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        phone.runServices();
        assertEquals("cm-11-20140301-falcon.zip", phone.fileInfo().getString("updateZipName", ""));
        assertTrue(phone.notificationTexts().contains(phone.app.getString(R.string.update_available_notification)));
        // with an update found, a check a day
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void withTheCheckTurnedOffNoAlarmIsLeft() throws Exception {
        phone.open();
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("pref_check_for_updates", true).commit();
        boot();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
        // The boot schedules one alarm when the check is on, even with no update applied.
        assertEquals(1, alarms.getScheduledAlarms().size());

        ((CheckBoxPreference) phone.settings().findPreference("pref_check_for_updates")).setChecked(false);
        // Lets the change listener, run on the main looper, cancel the alarm before the check
        // below.
        phone.idle();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
