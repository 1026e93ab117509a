/*
 * Exercises the tabs of the stations screen once loadedStations has loaded AUBEVILLE's stations
 * from the API. The checks cover the map tab with its markers, the bar for a tapped station and
 * the dashed layout. They also cover the favourites and around-me lists, and starting the station
 * monitor with or without its dialog. The helpers reach into the pager's fragments: tab finds a
 * tab's fragment, mapFragment the map inside FragmentMap, and marker a marker view by its title.
 */
package com.velbenor.velocity;

import static com.velbenor.velocity.TestSupport.app;
import static com.velbenor.velocity.TestSupport.backgroundColor;
import static com.velbenor.velocity.TestSupport.color;
import static com.velbenor.velocity.TestSupport.loadedStations;
import static com.velbenor.velocity.TestSupport.nextStartedActivity;
import static com.velbenor.velocity.TestSupport.tab;
import static com.velbenor.velocity.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.velbenor.velocity.activities.StationsActivity;
import com.velbenor.velocity.dialogs.StationMonitorAlertDialog;
import com.velbenor.velocity.enums.MapMarkerEnum;
import com.velbenor.velocity.fragments.FragmentAroundMe;
import com.velbenor.velocity.fragments.FragmentFavoriteStations;
import com.velbenor.velocity.fragments.FragmentMap;
import com.velbenor.velocity.sync.StationMonitorService;
import com.velbenor.velocity.util.MapLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationTabsTest {

    @Test
    public void mapShowsAMarkerPerStationAndATapShowsItsBar() throws Exception {
        StationsActivity activity = loadedStations(null).get();
        View mapTab = tab(activity, FragmentMap.class).getView();
        SupportMapFragment mapFragment = mapFragment(activity);
        ViewGroup surface = (ViewGroup) mapFragment.getView();
        // The map view holds one child per marker, so six children mean one marker for each of the
        // six stations.
        assertEquals(6, surface.getChildCount());
        // A full station and a closed one get their status markers, compared by their shared
        // bitmap.
        assertSame(MapMarkerEnum.STATION_FULL.getMarker().getBitmap(), icon(marker(surface, "GARE CENTRALE")));
        assertSame(MapMarkerEnum.STATION_CLOSED.getMarker().getBitmap(), icon(marker(surface, "HOTEL DE VILLE")));
        // The station bar stays hidden until a marker is tapped.
        assertEquals(View.INVISIBLE, mapTab.findViewById(R.id.current_station_action_bar).getVisibility());

        // Only the first network fix moves the camera
        TestSupport.setLocation(LocationManager.NETWORK_PROVIDER, 46.51, 3.29);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46.51, camera(mapFragment).latitude, 1e-9);
        // A second fix, a second later and elsewhere, must leave the camera at 46.51.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.setLocation(LocationManager.NETWORK_PROVIDER, 46.40, 3.20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46.51, camera(mapFragment).latitude, 1e-9);

        // Tapping a marker shows the bar: ten bikes, and ten stands coloured green since there are
        // four or more. The station is 135 m from the fix at 46.51, 3.29. The tap also moves the
        // camera, to longitude 3.30.
        marker(surface, "PLACE DU MARCHE").performClick();
        assertEquals(View.VISIBLE, mapTab.findViewById(R.id.current_station_action_bar).getVisibility());
        assertEquals("PLACE DU MARCHE", text(mapTab, R.id.current_station_name));
        assertEquals("10", text(mapTab, R.id.current_station_bikes));
        assertEquals("10", text(mapTab, R.id.current_station_stands));
        assertEquals(color(android.R.color.holo_green_light), backgroundColor(mapTab, R.id.current_station_stands));
        assertEquals("135 m", text(mapTab, R.id.current_station_distance));
        assertEquals(3.30, camera(mapFragment).longitude, 1e-9);
    }

    @Test
    public void theMapSitsInTheDashedMapLayout() throws Exception {
        StationsActivity activity = loadedStations(null).get();
        MapLayout layout = (MapLayout) mapFragment(activity).getView().getParent();
        // A ViewGroup skips its own drawing while willNotDraw is set, so the layout must clear it
        // for its rectangles to be drawn.
        assertFalse(layout.willNotDraw());

        final List<String> rects = new ArrayList<String>();
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 300);
        // The canvas subclass records only drawRect calls whose paint has a dash effect, as
        // left,top,right,bottom.
        layout.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getPathEffect() instanceof DashPathEffect) {
                    rects.add((int) left + "," + (int) top + "," + (int) right + "," + (int) bottom);
                }
            }
        });
        // For 400 by 300 the layout draws the top-left quarter, then the bottom-right quarter,
        // then the whole area.
        assertEquals(Arrays.asList("0,0,200,150", "200,150,400,300", "0,0,400,300"), rects);
    }

    @Test
    public void theBarAddsToFavouritesAndNavigates() throws Exception {
        StationsActivity activity = loadedStations(null).get();
        View mapTab = tab(activity, FragmentMap.class).getView();
        marker((ViewGroup) mapFragment(activity).getView(), "QUAI NORD").performClick();

        // Favourites are kept in preferences named after the city, keyed by station number as text
        // with value 1. The favourites tab updates at once.
        mapTab.findViewById(R.id.button_add_to_favorite).performClick();
        SharedPreferences favourites = app().getSharedPreferences("AUBEVILLE", Context.MODE_PRIVATE);
        assertEquals(1, favourites.getInt("105", 0));
        assertEquals(1, tab(activity, FragmentFavoriteStations.class).getFavoriteStationsAdapter().getCount());
        assertEquals("Station 105 added to favourites", ShadowToast.getTextOfLatestToast());

        mapTab.findViewById(R.id.button_go_to_maps).performClick();
        assertNavigationTo(nextStartedActivity(), "46.51,3.31");

        // Without the maps application the tap opens nothing, here and in a favourite's row
        shadowOf(app()).checkActivities(true);
        // checkActivities(true) makes a start with no matching activity throw, so these two taps
        // pass only if the app keeps that from escaping.
        mapTab.findViewById(R.id.button_go_to_maps).performClick();
        ListView list = tab(activity, FragmentFavoriteStations.class).getView().findViewById(R.id.list_favorite_stations);
        list.getAdapter().getView(0, null, list).findViewById(R.id.adapter_favorite_stations_maps).performClick();
    }

    @Test
    public void favouritesListTheCitysStoredStationsByDistance() throws Exception {
        // Stations 105 and 101 are stored as favourites along with 999.
        app().getSharedPreferences("AUBEVILLE", Context.MODE_PRIVATE).edit()
                .putInt("105", 1).putInt("101", 1).putInt("999", 1).commit();
        StationsActivity activity = loadedStations(null).get();
        ListView list = tab(activity, FragmentFavoriteStations.class).getView().findViewById(R.id.list_favorite_stations);

        // 999 is no station of the load: it is left out
        assertEquals(2, list.getAdapter().getCount());
        // Rows sort by distance, so 101 at 135 m comes first. Its ten bikes are green, and the
        // second row's bikes orange, one to three.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("PLACE DU MARCHE", text(first, R.id.adapter_favorite_stations_name));
        assertEquals("10", text(first, R.id.adapter_favorite_stations_bikes));
        assertEquals(color(android.R.color.holo_green_light), backgroundColor(first, R.id.adapter_favorite_stations_bikes));
        assertEquals("135 m", text(first, R.id.adapter_favorite_stations_distance));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("QUAI NORD", text(second, R.id.adapter_favorite_stations_name));
        assertEquals(color(android.R.color.holo_orange_light), backgroundColor(second, R.id.adapter_favorite_stations_bikes));

        second.findViewById(R.id.adapter_favorite_stations_maps).performClick();
        assertNavigationTo(nextStartedActivity(), "46.51,3.31");

        // Tapping a row switches to the map page and shows that station's bar.
        shadowOf(list).performItemClick(1);
        assertShownOnTheMap(activity, "QUAI NORD");

        // The first row still refers to 101; removing it deletes that key and shrinks the list to
        // one.
        first.findViewById(R.id.adapter_favorite_remove_station).performClick();
        assertFalse(app().getSharedPreferences("AUBEVILLE", Context.MODE_PRIVATE).contains("101"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aroundMeListsTheNearestStationsWithStandsOrBikes() throws Exception {
        StationsActivity activity = loadedStations(null).get();
        View aroundMe = tab(activity, FragmentAroundMe.class).getView();
        ListView list = aroundMe.findViewById(R.id.list_closest_stations);
        View bikeButton = aroundMe.findViewById(R.id.go_to_closest_bike);
        View standButton = aroundMe.findViewById(R.id.go_to_closest_stand);

        // The tab starts by listing stations for stands, nearest first, with the stand button
        // highlighted. QUAI NORD shows its 17 free stands.
        assertEquals(Arrays.asList("PLACE DU MARCHE", "PARC DES TILLEULS", "QUAI NORD", "UNIVERSITE"), names(list));
        assertEquals("17", text(list.getAdapter().getView(2, null, list), R.id.adapter_closest_stations));
        assertEquals(R.drawable.btn_default_normal_yellow, shadowOf(standButton.getBackground()).getCreatedFromResId());

        // Switching to bikes swaps the button backgrounds and the list. GARE CENTRALE, full and so
        // absent before, now appears, and QUAI NORD shows its 3 bikes with the bike logo.
        bikeButton.performClick();
        assertEquals(Arrays.asList("PLACE DU MARCHE", "GARE CENTRALE", "QUAI NORD", "UNIVERSITE"), names(list));
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("3", text(row, R.id.adapter_closest_stations));
        assertEquals(R.drawable.bike_logo, shadowOf(((ImageView) row.findViewById(R.id.adapter_closest_stations_img))
                .getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_default_normal_yellow, shadowOf(bikeButton.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_default_normal_disable, shadowOf(standButton.getBackground()).getCreatedFromResId());

        // Tapping a row opens that station on the map tab.
        shadowOf(list).performItemClick(1);
        assertShownOnTheMap(activity, "GARE CENTRALE");
    }

    @Test
    public void watchingAStationAsksOnceThenStartsTheMonitor() throws Exception {
        StationsActivity activity = loadedStations(null).get();
        View mapTab = tab(activity, FragmentMap.class).getView();
        marker((ViewGroup) mapFragment(activity).getView(), "GARE CENTRALE").performClick();

        // The first watch shows the dialog. Ticking its box stores hide_service_monitor_dialog at
        // once, before OK is pressed.
        mapTab.findViewById(R.id.button_watch_station).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = monitorDialog(activity);
        dialog.findViewById(R.id.station_watcher_checkbox).performClick();
        assertTrue(app().getSharedPreferences("main_settings", Context.MODE_PRIVATE)
                .getBoolean("hide_service_monitor_dialog", false));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // GARE CENTRALE is station 102.
        assertMonitorStartedFor(activity, 102);

        // Checked: the next watch starts at once
        mapTab.findViewById(R.id.button_watch_station).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog fragment is added this time, yet the service still starts.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StationMonitorAlertDialog"));
        assertMonitorStartedFor(activity, 102);
    }

    @Test
    public void cancellingTheDialogOfAFavouriteStillStartsTheMonitor() throws Exception {
        app().getSharedPreferences("AUBEVILLE", Context.MODE_PRIVATE).edit().putInt("106", 1).commit();
        StationsActivity activity = loadedStations(null).get();
        ListView list = tab(activity, FragmentFavoriteStations.class).getView().findViewById(R.id.list_favorite_stations);

        list.getAdapter().getView(0, null, list).findViewById(R.id.adapter_favorite_stations_monitor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog still starts the monitor for favourite 106.
        monitorDialog(activity).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertMonitorStartedFor(activity, 106);
    }

    /**
     * The dialog fragment is added under this tag, and the dialog it holds is an AppCompat
     * AlertDialog.
     */
    private static AlertDialog monitorDialog(StationsActivity activity) {
        return (AlertDialog) ((StationMonitorAlertDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("StationMonitorAlertDialog")).getDialog();
    }

    private static void assertMonitorStartedFor(StationsActivity activity, int number) {
        // Each call takes the next started service intent, so a second call checks a second start.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(StationMonitorService.class.getName(), service.getComponent().getClassName());
        assertEquals("AUBEVILLE", service.getStringExtra("str_city"));
        assertEquals(number, service.getIntExtra("int_station_number", -1));
    }

    static void assertShownOnTheMap(StationsActivity activity, String name) {
        // The map is the pager's first page, so being shown on the map means page 0 with the bar
        // naming the station.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        View mapTab = tab(activity, FragmentMap.class).getView();
        assertEquals(View.VISIBLE, mapTab.findViewById(R.id.current_station_action_bar).getVisibility());
        assertEquals(name, text(mapTab, R.id.current_station_name));
    }

    private static void assertNavigationTo(Intent intent, String latLng) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A google.navigation URI sent to the Google Maps package, whose mode=b asks for cycling
        // directions.
        assertEquals("google.navigation:q=" + latLng + "&mode=b", intent.getDataString());
        assertEquals("com.google.android.apps.maps", intent.getPackage());
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.adapter_closest_stations_name));
        }
        return names;
    }

    static SupportMapFragment mapFragment(StationsActivity activity) {
        // The map is a child fragment of FragmentMap, with id R.id.map.
        return (SupportMapFragment) tab(activity, FragmentMap.class).getChildFragmentManager().findFragmentById(R.id.map);
    }

    private static LatLng camera(SupportMapFragment mapFragment) {
        // getMap returns the map directly, so the camera target can be read without a callback.
        GoogleMap map = mapFragment.getMap();
        return map.getCameraPosition().target;
    }

    private static View marker(ViewGroup surface, String title) {
        // Markers are matched by a content description equal to the title; a missing one fails the
        // test.
        for (int i = 0; i < surface.getChildCount(); i++) {
            if (title.equals(surface.getChildAt(i).getContentDescription())) {
                return surface.getChildAt(i);
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static Bitmap icon(View marker) {
        // Each marker view is an ImageView holding a BitmapDrawable, whose bitmap is the marker
        // icon.
        return ((BitmapDrawable) ((ImageView) marker).getDrawable()).getBitmap();
    }
}
