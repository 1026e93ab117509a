/*
 * Shows the settings screen loaded from the fragment_settings XML and wires up two of its
 * preferences by key. The "change city" entry opens CityActivity with a flag extra, and the
 * "version" entry shows the installed package's versionName as its summary.
 */
package com.velbenor.velocity.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.velbenor.velocity.R;
import com.velbenor.velocity.activities.CityActivity;

public class FragmentSettings extends PreferenceFragment {

    private static final String PREF_CHANGE_CITY = "PREF_CHANGE_CITY";
    private static final String PREF_VERSION     = "PREF_VERSION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.fragment_settings);

        // Built once in onCreate and reused on every click. The extra's key is the text of the
        // action_settings string resource, with the value true.
        final Intent citySelectionIntent = new Intent(getActivity(), CityActivity.class);
        citySelectionIntent.putExtra(getActivity().getString(R.string.action_settings), true);

        // Change city preference
        Preference prefChangeCity = findPreference(PREF_CHANGE_CITY);
        // findPreference returns null when the key is absent from the XML, so both keys must stay
        // in fragment_settings.
        prefChangeCity.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(citySelectionIntent);
                // Returning true marks the click as handled.
                return true;
            }
        });

        // Application version
        String version = "";
        Preference prefVersion = findPreference(PREF_VERSION);

        try {
            // Flags 0 asks for no extra package details; only versionName is read.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the lookup failed, the summary is set to the empty string.
        prefVersion.setSummary(version);
    }
}
