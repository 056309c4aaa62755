package com.lanravik.miniboard.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanravik.miniboard.R;

/**
 * The settings screen: draw and slideshow timeouts in seconds, and auto-connect.
 */
public class PreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
