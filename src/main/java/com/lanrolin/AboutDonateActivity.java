/*
 * Shows the about_donate layout as its whole screen and keeps no state; the settings' donate entry
 * opens it.
 */
package com.lanrolin;

import android.app.Activity;
import android.os.Bundle;

/**
 * A short text about the app and how to donate, opened from the settings.
 */
public class AboutDonateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_donate);
    }
}
