/*
 * Runs the station monitor service against the API and checks the notification it posts under id
 * 1. It covers the notification's text and actions, the Stop action that ends the service, and the
 * Nearest action a full station offers. It also checks that a second start keeps one refresh loop,
 * and the cases in which the service stops itself. watch starts the service for a city and station
 * number, and notification reads what is posted.
 */
package com.velbenor.velocity;

import static com.velbenor.velocity.TestSupport.app;
import static com.velbenor.velocity.TestSupport.loadedStations;
import static com.velbenor.velocity.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.velbenor.velocity.activities.StationsActivity;
import com.velbenor.velocity.sync.StationMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StationMonitorServiceTest {

    /**
     * Every test here needs the API, so it is started before each one.
     */
    @Before
    public void startApi() throws Exception {
        TestSupport.startApi();
    }

    @Test
    public void keepsTheWatchedStationInAnOngoingNotificationUntilStop() throws Exception {
        ServiceController<StationMonitorService> controller = watch("AUBEVILLE", 101);
        waitFor(() -> notification() != null);

        Notification notification = notification();
        assertEquals("PLACE DU MARCHE", notification.extras.getString(Notification.EXTRA_TITLE));
        // Station 101 has ten free stands. The notification stays ongoing and, with stands free,
        // does not vibrate.
        assertEquals("10 available stands", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNull(notification.vibrate);
        assertEquals(1, notification.actions.length);
        assertEquals("Stop", notification.actions[0].title);
        assertEquals(StationsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The Stop action's intent comes back as a second start command; it must cancel the
        // notification and stop the service.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertNull(notification());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void aFullStationOffersTheNearestOneWithFreeStands() throws Exception {
        ServiceController<StationMonitorService> controller = watch("AUBEVILLE", 102);
        waitFor(() -> notification() != null);
        Notification full = notification();
        // Station 102 has no free stand, so the notification vibrates with five 1000 ms entries
        // and adds a second action.
        assertEquals("0 available stands", full.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Nearest", full.actions[1].title);
        assertArrayEquals(new long[]{1000, 1000, 1000, 1000, 1000}, full.vibrate);

        // Firing Nearest switches the watch to station 101, the nearest with free stands. It also
        // opens the stations screen with a DISPLAY_STATION intent carrying that number.
        controller.withIntent(shadowOf(full.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        waitFor(() -> "PLACE DU MARCHE".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        Intent display = shadowOf(app()).getNextStartedActivity();
        assertEquals("DISPLAY_STATION", display.getAction());
        assertEquals(101, display.getIntExtra("station_number", -1));
        controller.destroy();

        // The stations screen shows that station on the map once it has loaded
        StationTabsTest.assertShownOnTheMap(loadedStations(display).get(), "PLACE DU MARCHE");
    }

    @Test
    public void aSecondStartKeepsOneRefreshLoop() throws Exception {
        // The first start is at 0 s and the second at 10 s. Each start posts at once, so
        // notifications are cleared to see only refreshes.
        ServiceController<StationMonitorService> controller = watch("CORVEL", 202);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        waitFor(() -> notification() != null);
        notifications.cancelAll();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        controller.startCommand(0, 2);
        waitFor(() -> notification() != null);
        notifications.cancelAll();

        // The first start's refresh would be due now, 30 s after it: only the second start's runs
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // Half a second of real time lets a refresh thread post if one were due; none may.
        Thread.sleep(500);
        assertNull(notification());
        // At 40 s, 30 s after the second start, its refresh must post.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        waitFor(() -> notification() != null);
        controller.destroy();
    }

    @Test
    public void stopsAfterTheMaxDurationOnABadFrequencyAnUnknownStationOrARestartWithoutIntent() throws Exception {
        // A maximum duration of 0 stops the service after its first post. Station 201 has one free
        // stand, so the text is singular.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.pref_station_monitor_max_duration_key), "0").commit();
        final ServiceController<StationMonitorService> timedOut = watch("CORVEL", 201);
        waitFor(() -> shadowOf(timedOut.get()).isStoppedBySelf());
        assertEquals("1 available stand", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        timedOut.destroy();

        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear()
                .putString(app().getString(R.string.pref_station_monitor_frequency_key), "often").commit();
        final ServiceController<StationMonitorService> badFrequency = watch("CORVEL", 202);
        waitFor(() -> shadowOf(badFrequency.get()).isStoppedBySelf());
        assertEquals("12 available stands", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        badFrequency.destroy();

        // Station 999 is not in CORVEL, so the service stops without posting.
        final ServiceController<StationMonitorService> unknown = watch("CORVEL", 999);
        waitFor(() -> shadowOf(unknown.get()).isStoppedBySelf());
        assertNull(notification());
        unknown.destroy();

        // A sticky restart: the system brings no intent
        ServiceController<StationMonitorService> restarted = Robolectric.buildService(StationMonitorService.class).create();
        // With no intent there is no station to watch, and the service stops itself at once.
        restarted.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        restarted.destroy();
    }

    /**
     * The extras str_city and int_station_number name the station. The first start command uses
     * start id 1, and later commands in these tests pass 2.
     */
    static ServiceController<StationMonitorService> watch(String city, int number) {
        Intent intent = new Intent(app(), StationMonitorService.class);
        intent.putExtra("str_city", city);
        intent.putExtra("int_station_number", number);
        return Robolectric.buildService(StationMonitorService.class, intent).create().startCommand(0, 1);
    }

    static Notification notification() {
        // The notification posted under id 1, or null when none is showing.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }
}
