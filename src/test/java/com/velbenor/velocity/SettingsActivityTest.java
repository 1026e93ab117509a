/*
 * Checks the settings screen. It is opened from the stations menu, shows the app version, and its
 * first row leads to the city choice. Its station monitor frequency, set through the preference
 * dialog, decides how often the monitor service posts a fresh notification.
 */
package com.velbenor.velocity;

import static com.velbenor.velocity.TestSupport.loadedStations;
import static com.velbenor.velocity.TestSupport.nextStartedActivity;
import static com.velbenor.velocity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.velbenor.velocity.activities.CityActivity;
import com.velbenor.velocity.activities.SettingsActivity;
import com.velbenor.velocity.activities.StationsActivity;
import com.velbenor.velocity.sync.StationMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsShowTheVersionAndChangeTheCity() throws Exception {
        StationsActivity stations = loadedStations(null).get();
        shadowOf(stations).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = nextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        PreferenceFragment settings = settings(settingsIntent);
        // The version preference shows the app version as its summary.
        assertEquals("1.0", settings.findPreference("PREF_VERSION").getSummary());

        // Row 0 of the preference list opens the city choice, which stays open and loads the three
        // cities.
        shadowOf(preferenceList(settings)).performItemClick(0);
        CityActivity city = Robolectric.buildActivity(CityActivity.class, nextStartedActivity()).setup().get();
        final ListView cities = city.findViewById(R.id.cities_list);
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 3);
        assertFalse(city.isFinishing());
    }

    @Test
    public void theMonitorRefreshesAtTheFrequencySetOnTheScreen() throws Exception {
        TestSupport.startApi();
        PreferenceFragment settings = settings(null);
        // Row 1 opens the frequency preference's edit dialog. Its text is set to 5 and OK stores
        // it, and idling the main looper lets that click finish.
        shadowOf(preferenceList(settings)).performItemClick(1);
        EditTextPreference frequency = (EditTextPreference) settings.findPreference(
                settings.getString(R.string.pref_station_monitor_frequency_key));
        frequency.getEditText().setText("5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ServiceController<StationMonitorService> monitor = StationMonitorServiceTest.watch("CORVEL", 202);
        // The monitor posts once at start. Clearing every notification means only a refresh can
        // bring one back.
        waitFor(() -> StationMonitorServiceTest.notification() != null);
        TestSupport.app().getSystemService(NotificationManager.class).cancelAll();
        // With 5 stored, moving the clock 5 s must make the monitor refresh.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // The refresh thread posts on its own: the clock stays at 5 s while it is awaited
        for (int i = 0; i < 1000 && StationMonitorServiceTest.notification() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(StationMonitorServiceTest.notification());
        monitor.destroy();
    }

    /**
     * SettingsActivity puts its fragment in android.R.id.content, so it is looked up there.
     */
    private static PreferenceFragment settings(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static ListView preferenceList(PreferenceFragment settings) {
        // A PreferenceFragment shows its rows in a ListView with id android.R.id.list.
        return settings.getView().findViewById(android.R.id.list);
    }
}
