package ru.lanvolor.player.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.lanvolor.player.R;

/** The "push" switch that NewsService reads, kept in the default SharedPreferences. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
