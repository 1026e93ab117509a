/*
 * Robolectric tests of StationsActivity, run against the local API replacement that TestSupport
 * starts. Most tests begin with loadedStations. It stores the city AUBEVILLE with service name
 * Velaube, sets a GPS fix and waits until six stations are in the collection. The tests then drive
 * the action bar, menu, dialogs and sync chronometer. Two tests replay a configuration change
 * through rotate: one after the load, and one while the load is held in a paused executor.
 */
package com.velbenor.velocity;

import static com.velbenor.velocity.TestSupport.app;
import static com.velbenor.velocity.TestSupport.loadedStations;
import static com.velbenor.velocity.TestSupport.nextStartedActivity;
import static com.velbenor.velocity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;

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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StationsActivityTest {

    @Test
    public void loadsTheCitysStationsUnderThreeTabs() throws Exception {
        // Passing no intent means the activity starts from the stored city alone, and get() is
        // reached only once six stations have arrived.
        StationsActivity activity = loadedStations(null).get();

        ActionBar bar = activity.getSupportActionBar();
        // The title is the service name that startedStations stored with the city, not the city
        // code.
        assertEquals("Velaube", bar.getTitle());
        assertEquals(3, bar.getTabCount());
        assertEquals("Map", bar.getTabAt(0).getText());
        assertEquals("Favourites", bar.getTabAt(1).getText());
        assertEquals("Around me", bar.getTabAt(2).getText());

        // This latest dialog is the load's progress dialog, and the load has finished by now, so
        // it must be hidden.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.stations_research_progress_dialog), shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());
        // Distances come from the GPS provider's last known location
        assertEquals("135 m", activity.getStationsCollection().get("101").getStringDistance());
        Chronometer timer = chronometer(activity.getWindow().getDecorView());
        // The timer was restarted when the stations arrived, so fewer than ten seconds have passed
        // and the text starts with 00:0.
        assertTrue(timer.getText().toString().startsWith("Last sync: 00:0"));
        // The base is an elapsedRealtime value, so it must be positive and not in the future.
        assertTrue(timer.getBase() > 0 && timer.getBase() <= SystemClock.elapsedRealtime());

        // Tabs and pages stay in step both ways
        ViewPager pager = activity.findViewById(R.id.pager);
        // Moving each side once checks both directions: the tab drives the pager, then the pager
        // drives the tab.
        bar.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void aFailedLoadClosesItsDialog() throws Exception {
        // NOWHERE is not a contract in data.json, so the API answers 404 and the load fails.
        TestSupport.startedStations("NOWHERE", null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // waitFor lets the background request end and its result reach the main looper, and it
        // fails after 15 seconds.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void withoutAStoredCityTheUserChoosesOne() throws Exception {
        // Only the API and permissions are set up, so no city is stored when setup() runs the
        // whole create-to-resume sequence.
        TestSupport.startApi();
        StationsActivity activity = Robolectric.buildActivity(StationsActivity.class).setup().get();

        assertEquals(CityActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshLoadsAgainAndRestartsTheTimer() throws Exception {
        final StationsActivity activity = loadedStations(null).get();
        long firstBase = chronometer(activity.getWindow().getDecorView()).getBase();
        // Clearing first makes the size check below prove that a new load refilled the collection.
        activity.getStationsCollection().clear();
        // Advancing the looper clock by five seconds lets the restarted timer's base be told apart
        // from the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> activity.getStationsCollection().size() == 6);
        // The new base is at least 5000 ms later because elapsedRealtime moved forward by that
        // idle.
        assertTrue(chronometer(activity.getWindow().getDecorView()).getBase() >= firstBase + 5000);
    }

    @Test
    public void helpOpensTheForumInABrowser() throws Exception {
        StationsActivity activity = loadedStations(null).get();
        shadowOf(activity).clickMenuItem(R.id.action_help_suggestion);

        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(app().getString(R.string.forum_address)), browser.getData());
    }

    @Test
    public void rotationKeepsTheStationsAndTheTimerWithoutALoad() throws Exception {
        ActivityController<StationsActivity> controller = loadedStations(null);
        long base = chronometer(controller.get().getWindow().getDecorView()).getBase();
        // If no new load opens a dialog, this same object is still the latest one after rotation.
        Dialog lastLoad = ShadowDialog.getLatestDialog();

        StationsActivity recreated = rotate(controller);
        // Half a second of looper time gives any load that the recreated activity might start a
        // chance to show its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(6, recreated.getStationsCollection().size());
        assertSame(lastLoad, ShadowDialog.getLatestDialog());
        assertEquals(base, chronometer(recreated.getWindow().getDecorView()).getBase());
    }

    @Test
    public void rotationDuringTheFirstLoadLoadsAgainAndReleasesTheOldScreen() throws Exception {
        // The paused executor holds the AsyncTask work until runAll, so the rotation happens while
        // the first load is pending.
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        ActivityController<StationsActivity> controller = TestSupport.startedStations("AUBEVILLE", null);
        Dialog firstLoad = ShadowDialog.getLatestDialog();

        StationsActivity recreated = rotate(controller);
        assertFalse(firstLoad.isShowing());
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The destroyed activity must no longer be registered for location updates.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(controller.get()));
        network.runAll();
        final ViewGroup map = (ViewGroup) StationTabsTest.mapFragment(recreated).getView();
        waitFor(() -> map.getChildCount() == 6);
    }

    /** A configuration change as the system makes it (ActivityController.recreate() would run
     * onPostResume, and with it onResumeFragments, twice). */
    private static StationsActivity rotate(ActivityController<StationsActivity> controller) {
        // One bundle collects the saved state and is then handed to every restoring step of the
        // new activity.
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        // This runs between saving state and destroy, in the order the system uses for a
        // configuration change.
        controller.get().onRetainNonConfigurationInstance();
        controller.destroy();
        return Robolectric.buildActivity(StationsActivity.class)
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible().get();
    }

    /**
     * Depth-first search that returns the first Chronometer met in child order, or null if the
     * tree has none.
     */
    static Chronometer chronometer(View view) {
        if (view instanceof Chronometer) {
            return (Chronometer) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Chronometer found = chronometer(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
