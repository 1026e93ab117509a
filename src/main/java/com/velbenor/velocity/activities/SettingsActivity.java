package com.velbenor.velocity.activities;

import android.app.Activity;
import android.os.Bundle;

import com.velbenor.velocity.fragments.FragmentSettings;

/**
 * Shows the settings. FragmentSettings is a framework PreferenceFragment, so it goes through the
 * framework fragment manager.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentSettings()).commit();
    }
}
