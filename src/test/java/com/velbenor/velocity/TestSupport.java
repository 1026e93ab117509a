package com.velbenor.velocity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velbenor.velocity.activities.StationsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Helpers shared by the tests: the API replacement, the stored city and waiting for the app's
 * background work.
 */
final class TestSupport {

    /** The user's place: near Aubeville's "Place du Marche" station (101). */
    static final double USER_LAT = 46.4990, USER_LNG = 3.3010;

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the API replacement and grants what Android grants at install for this target SDK. */
    static void startApi() throws Exception {
        apistub.ApiServer.start();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void storeCity(String city, String serviceName) {
        app().getSharedPreferences(app().getString(R.string.main_settings), Context.MODE_PRIVATE).edit()
                .putString(app().getString(R.string.city_selected), city)
                .putString(app().getString(R.string.service_name), serviceName).commit();
    }

    /** A fix from the provider, delivered to its listeners and kept as its last known location. */
    static void setLocation(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** StationsActivity of that city, started as the system starts it, its load begun. */
    static ActivityController<StationsActivity> startedStations(String city, Intent intent) throws Exception {
        startApi();
        storeCity(city, "Velaube");
        setLocation(LocationManager.GPS_PROVIDER, USER_LAT, USER_LNG);
        // On a device the window shows and the menu is made long before any answer comes back; here
        // the answer can come first, so the window is shown before the resume that starts the load.
        ActivityController<StationsActivity> controller = Robolectric.buildActivity(StationsActivity.class, intent)
                .create().start().postCreate(null).visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.resume();
    }

    /** StationsActivity of Aubeville, started as the system starts it, once its stations are loaded. */
    static ActivityController<StationsActivity> loadedStations(Intent intent) throws Exception {
        final ActivityController<StationsActivity> controller = startedStations("AUBEVILLE", intent);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.get().getStationsCollection().size() == 6;
            }
        });
        return controller;
    }

    /** The activity's tab fragment of that class. */
    static <T> T tab(StationsActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int backgroundColor(View root, int id) {
        return ((ColorDrawable) root.findViewById(id).getBackground()).getColor();
    }

    static int color(int id) {
        return app().getResources().getColor(id);
    }

    static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
