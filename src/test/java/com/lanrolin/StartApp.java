/*
 * Drives the app under Robolectric through the Phone helper and prints to standard output instead
 * of asserting, so it fails only when opening the app or its settings throws; the view dump comes
 * first, then the settings tree.
 */
package com.lanrolin;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by name (mvn test -Dtest=StartApp): opens the app as the launcher would on a
 * phone with its card in, prints what the screen shows, then opens the settings from the menu
 * and prints their titles.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Phone phone = new Phone();
        LanrolinActivity activity = phone.open();
        System.out.println("== " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());

        PreferenceFragment settings = phone.settings();
        System.out.println("== " + activity.getString(R.string.settings));
        printTitles(settings.getPreferenceScreen(), "");
    }

    /**
     * Walks the view tree depth first, each parent before its children, printing only TextViews
     * that are shown, which includes Button and other TextView subclasses.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        // The instanceof test sits in the loop condition, so a view that is not a group runs the
        // loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void printTitles(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Each nesting level adds two spaces of indent; a null summary prints nothing rather
            // than "(null)".
            System.out.println(indent + preference.getTitle()
                    + (preference.getSummary() == null ? "" : " (" + preference.getSummary() + ")"));
            if (preference instanceof PreferenceGroup) printTitles((PreferenceGroup) preference, indent + "  ");
        }
    }
}
