/*
 * Drives the settings screen: the check interval, the extra zip slots, and the help and donate
 * entries. Tests open the app, put zips into the app folder and change preferences as the user
 * would, then read the stored values from the default preferences and the preferences' summaries.
 */
package com.lanrolin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Set;

import static com.lanrolin.Phone.OLD_ROM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Phone phone = new Phone();
    /**
     * The default preferences, where the settings screen stores its values.
     */
    private final SharedPreferences settingPrefs = PreferenceManager.getDefaultSharedPreferences(phone.app);

    /**
     * Opens the app with a.zip and b.zip in its folder.
     */
    private void openWithExtraZips() throws Exception {
        phone.open();
        // Stored by onCreate, so open must come first.
        String dirPath = phone.fileInfo().getString("dirPath", "");
        Phone.zip(new File(dirPath, "a.zip"), "a", "a");
        Phone.zip(new File(dirPath, "b.zip"), "b", "b");
    }

    @Test
    public void theSettingsScheduleChecksChooseExtraZipsAndOpenHelpAndDonate() throws Exception {
        openWithExtraZips();
        phone.pick(Phone.zip(new File(Environment.getExternalStorageDirectory(), "Download/" + OLD_ROM), "a", "b"));
        SettingsFragment settings = phone.settings();

        ListPreference checkEvery = (ListPreference) settings.findPreference("pref_check_every");
        checkEvery.setValue("3h");
        // The summary shows the chosen entry's text, not its value.
        assertEquals("3 hours", checkEvery.getSummary());
        // Changing the interval sends a broadcast addressed to SetAlarmBroadcastReceiver; only its
        // target is checked.
        assertTrue(shadowOf(phone.app).getBroadcastIntents().stream().anyMatch(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(SetAlarmBroadcastReceiver.class.getName())));

        ListPreference firstZip = (ListPreference) settings.findPreference("pref_install_additional_zip");
        // The choices are "none" and the zips in the app folder, in any order.
        assertEquals(Set.of("none", "a.zip", "b.zip"), Set.of(firstZip.getEntryValues()));
        firstZip.setValue("a.zip");
        // Choosing a first extra zip adds a slot for a second one.
        assertNotNull(settings.findPreference("pref_install_additional_zip_2"));

        // The listener is called directly, with null for the preference.
        settings.findPreference("pref_help").getOnPreferenceClickListener().onPreferenceClick(null);
        assertEquals("http://www.appsite.example", shadowOf(phone.app).getNextStartedActivity().getDataString());
        settings.findPreference("pref_donate").getOnPreferenceClickListener().onPreferenceClick(null);
        Intent donate = shadowOf(phone.app).getNextStartedActivity();
        // The donate intent is launched by hand, since Robolectric starts no activity on its own.
        ViewGroup content = Robolectric.buildActivity(AboutDonateActivity.class, donate).setup().get()
                .findViewById(android.R.id.content);
        // The text sits in the first view inside the layout's root.
        assertEquals(phone.app.getString(R.string.about_donate_text),
                ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aDeletedExtraZipIsDroppedAndTheLaterOnesMoveUp() throws Exception {
        openWithExtraZips();
        settingPrefs.edit().putString("pref_install_additional_zip", "a.zip")
                .putString("pref_install_additional_zip_2", "b.zip").commit();
        SettingsFragment settings = phone.settings();
        // Two chosen zips show a third slot.
        assertNotNull(settings.findPreference("pref_install_additional_zip_3"));
        // The first extra zip leaves the folder while the settings are open.
        new File(phone.fileInfo().getString("dirPath", ""), "a.zip")
                .delete();

        // Pause and resume make the settings look at the folder again.
        phone.screen.pause().resume();

        assertEquals("b.zip", settingPrefs.getString("pref_install_additional_zip", ""));
        // b.zip moves into the first slot, and the second falls back to none.
        assertEquals("none", settingPrefs.getString("pref_install_additional_zip_2", ""));
        assertEquals("b.zip", settings.findPreference("pref_install_additional_zip").getSummary());
        // With one zip chosen, the third slot goes away.
        assertNull(settings.findPreference("pref_install_additional_zip_3"));
    }
}
