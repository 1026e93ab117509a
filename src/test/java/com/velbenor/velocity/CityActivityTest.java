/*
 * Drives the city choice screen against the API that TestSupport.startApi serves. It covers the
 * cities it lists, storing the chosen city and opening the stations screen, recovering when the
 * screen is recreated mid-load, and skipping the choice once a city is stored.
 */
package com.velbenor.velocity;

import static com.velbenor.velocity.TestSupport.app;
import static com.velbenor.velocity.TestSupport.nextStartedActivity;
import static com.velbenor.velocity.TestSupport.text;
import static com.velbenor.velocity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.velbenor.velocity.activities.CityActivity;
import com.velbenor.velocity.activities.StationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CityActivityTest {

    @Test
    public void choosingACityStoresItAndOpensTheStations() throws Exception {
        TestSupport.startApi();
        CityActivity activity = Robolectric.buildActivity(CityActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.cities_list);
        // The adapter is set only once the load has finished.
        waitFor(() -> list.getAdapter() != null);

        // Each row reads as code / commercial name from the row's two text lines; the expected
        // order is alphabetical by code.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, android.R.id.text1) + " / " + text(row, android.R.id.text2));
        }
        assertEquals(Arrays.asList("AUBEVILLE / Velaube", "BRENNE / Brenne Velo", "CORVEL / CorvelCycle"), rows);
        // The load's progress dialog is still the latest dialog, but it has been dismissed.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.city_research_progress_dialog), shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());

        // Position 2 is the third row, CORVEL, so both its code and its commercial name must be
        // stored.
        shadowOf(list).performItemClick(2);
        SharedPreferences settings = app().getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        assertEquals("CORVEL", settings.getString("city_selected", null));
        assertEquals("CorvelCycle", settings.getString("service_name", null));
        assertEquals(StationsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The city screen finishes, so leaving the stations screen does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationDuringTheLoadTakesItsDialogDownAndLoadsAgain() throws Exception {
        // The paused executor holds the load's AsyncTask work, so the recreate below happens while
        // the first load is still pending.
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        TestSupport.startApi();
        ActivityController<CityActivity> controller = Robolectric.buildActivity(CityActivity.class).setup();
        Dialog firstLoad = ShadowDialog.getLatestDialog();

        // The first activity's dialog must come down with it. runAll then releases the held work,
        // and the new activity's list must still fill with all three cities.
        controller.recreate();
        assertFalse(firstLoad.isShowing());
        network.runAll();
        final ListView list = controller.get().findViewById(R.id.cities_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    @Test
    public void aStoredCitySkipsTheChoice() {
        // With a city already stored, the screen starts the stations screen and finishes without
        // showing its list.
        TestSupport.storeCity("CORVEL", "CorvelCycle");
        CityActivity activity = Robolectric.buildActivity(CityActivity.class).setup().get();

        assertEquals(StationsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.cities_list));
    }
}
