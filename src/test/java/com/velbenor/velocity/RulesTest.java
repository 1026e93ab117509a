/*
 * Checks the rules the screens build on, mostly without a screen. They cover which map marker a
 * station gets, availability colours and distance text, the distance formula and rounding, and the
 * sort orders of stations and cities. They also cover the choice of nearby stations and reading
 * the API through DataUtil. Stations are parsed from JSON shaped like the API's, so they carry
 * only the fields set there.
 */
package com.velbenor.velocity;

import static com.velbenor.velocity.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.velbenor.velocity.activities.StationsActivity;
import com.velbenor.velocity.adapters.ClosestStationAdapter;
import com.velbenor.velocity.beans.City;
import com.velbenor.velocity.beans.Station;
import com.velbenor.velocity.enums.MapMarkerEnum;
import com.velbenor.velocity.fragments.FragmentAroundMe;
import com.velbenor.velocity.util.DataUtil;
import com.velbenor.velocity.util.DistanceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void markersGoByStatusThenSingleBikeOrStandThenRate() throws Exception {
        TestSupport.startApi();
        // The markers are made from the resources of the stations screen
        Robolectric.buildActivity(StationsActivity.class).create();

        // A closed station gets its marker whatever its counts. An open one with no bikes is
        // empty, and one with no free stand is full.
        assertMarker(MapMarkerEnum.STATION_CLOSED, station("CLOSED", 10, 5, 5));
        assertMarker(MapMarkerEnum.STATION_EMPTY, station("OPEN", 10, 10, 0));
        assertMarker(MapMarkerEnum.STATION_FULL, station("OPEN", 10, 0, 10));
        // One bike out of ten gives the same marker as 3 of 50, and one free stand out of ten the
        // same as 47 bikes of 50. Other open stations go by their bikes against their stands: 14
        // of 25 gives STATION_50, 57 of 100 gives STATION_56.
        assertMarker(MapMarkerEnum.STATION_06, station("OPEN", 10, 9, 1));
        assertMarker(MapMarkerEnum.STATION_93, station("OPEN", 10, 1, 9));
        assertMarker(MapMarkerEnum.STATION_06, station("OPEN", 50, 47, 3));
        assertMarker(MapMarkerEnum.STATION_12, station("OPEN", 20, 18, 2));
        assertMarker(MapMarkerEnum.STATION_50, station("OPEN", 25, 11, 14));
        assertMarker(MapMarkerEnum.STATION_56, station("OPEN", 100, 43, 57));
        assertMarker(MapMarkerEnum.STATION_87, station("OPEN", 100, 7, 93));
        assertMarker(MapMarkerEnum.STATION_93, station("OPEN", 50, 3, 47));
    }

    @Test
    public void availabilityColoursAndDistanceText() {
        Station station = station("OPEN", 10, 5, 5);
        // Counts give colours as follows: 0 is red, 1 to 3 are orange, 4 is green.
        assertEquals(android.R.color.holo_red_light, station.getColorIdOfValue(0));
        assertEquals(android.R.color.holo_orange_light, station.getColorIdOfValue(1));
        assertEquals(android.R.color.holo_orange_light, station.getColorIdOfValue(3));
        assertEquals(android.R.color.holo_green_light, station.getColorIdOfValue(4));

        // Before a distance is set the text is empty. 999.6 rounds to 1000 and still reads in
        // metres, and 1000 itself stays in metres, while 1549 reads as 1.5 km.
        assertEquals("", station.getStringDistance());
        station.setDistanceFromUser(999.6);
        assertEquals("1000 m", station.getStringDistance());
        station.setDistanceFromUser(1000);
        assertEquals("1000 m", station.getStringDistance());
        station.setDistanceFromUser(1549);
        assertEquals("1.5 km", station.getStringDistance());
    }

    @Test
    public void distancesAndRounding() {
        // One degree of latitude gives about 111189 metres; with a null unit the same distance
        // comes out as 69.09, that length in miles.
        assertEquals(111189, DistanceUtil.calculateDistance(new LatLng(45, 3), new LatLng(46, 3),
                DistanceUtil.DistanceUnit.METERS), 1);
        assertEquals(69.09, DistanceUtil.calculateDistance(new LatLng(45, 3), new LatLng(46, 3), null), 0.01);
        // The same point: rounding puts its cosine above 1 at this latitude
        assertEquals(0, DistanceUtil.calculateDistance(new LatLng(46.488, 3.315), new LatLng(46.488, 3.315),
                DistanceUtil.DistanceUnit.METERS), 0);
        // Rounding goes half up: 1.25 to one place gives 1.3, and 1.5 to none gives 2.0. A
        // negative number of places throws.
        assertEquals(1.3, DistanceUtil.round(1.25, 1), 0);
        assertEquals(2.0, DistanceUtil.round(1.5, 0), 0);
        try {
            DistanceUtil.round(1.25, -1);
            throw new AssertionError("negative places must throw");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void stationsSortByDistanceAndCitiesByUpperCasedName() {
        Station far = station("OPEN", 10, 5, 5), near = station("OPEN", 10, 5, 5), middle = station("OPEN", 10, 5, 5);
        far.setDistanceFromUser(900);
        near.setDistanceFromUser(20);
        middle.setDistanceFromUser(300);
        List<Station> stations = new ArrayList<Station>(Arrays.asList(far, near, middle));
        // Nearest first by distance from the user. The other comparator orders by distance from
        // another point, smallest first, so far at 5 leads.
        Collections.sort(stations, Station.StationComparator.DISTANCE_FROM_USER);
        assertEquals(Arrays.asList(near, middle, far), stations);
        far.setDistanceFromOther(5);
        near.setDistanceFromOther(50);
        middle.setDistanceFromOther(30);
        Collections.sort(stations, Station.StationComparator.DISTANCE_FROM_OTHER);
        assertSame(far, stations.get(0));

        List<City> cities = new ArrayList<City>(Arrays.asList(city("corvel"), city("Aubeville"), city("brenne")));
        Collections.sort(cities);
        // Names come back upper-cased, and cities compare by that form, so "lyon" and "LYON"
        // compare equal.
        assertEquals("AUBEVILLE", cities.get(0).getName());
        assertEquals("CORVEL", cities.get(2).getName());
        assertEquals(0, city("lyon").compareTo(city("LYON")));
    }

    @Test
    public void aroundMeKeepsTheNearestStationsWithWhatTheUserNeeds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Station> stations = new ArrayList<Station>();
        // Distances fall as the index rises, from 1000 m for station 0 to 860 m for station 14, so
        // higher numbers are nearer.
        for (int i = 0; i < 15; i++) {
            // Stations 0, 2, 4... have no bike, 1, 3, 5... no stand
            Station station = station("OPEN", 10, i % 2 == 0 ? 10 : 0, i % 2 == 0 ? 0 : 10);
            station.setNumber(i);
            station.setDistanceFromUser(1000 - i * 10);
            stations.add(station);
        }
        // For bikes the seven odd stations qualify, and 13 is nearest. For stands the eight even
        // ones qualify, with 14 first and 0 last at index 7.
        ClosestStationAdapter bikes = new ClosestStationAdapter(activity, stations, FragmentAroundMe.GoToEntity.BIKE);
        assertEquals(7, bikes.getCount());
        assertEquals(13, bikes.getItem(0).getNumber());
        ClosestStationAdapter stands = new ClosestStationAdapter(activity, stations, FragmentAroundMe.GoToEntity.STAND);
        assertEquals(14, stands.getItem(0).getNumber());
        assertEquals(0, stands.getItem(7).getNumber());

        // At most eleven stations are kept
        for (Station station : stations) {
            station.setAvailableBikes(5);
        }
        // With five bikes at all fifteen stations every one qualifies, so the count shows the cap
        // rather than the filter.
        assertEquals(11, new ClosestStationAdapter(activity, stations, FragmentAroundMe.GoToEntity.BIKE).getCount());
    }

    @Test
    public void dataUtilReadsTheApiAndGivesNullOnAFailedRequest() throws Exception {
        TestSupport.startApi();
        // The API's cities come back ordered by code, as indexes 0 and 2 show.
        List<City> cities = DataUtil.retrieveCitiesList(app());
        assertEquals("AUBEVILLE", cities.get(0).getName());
        assertEquals("CorvelCycle", cities.get(2).getCommericalName());
        assertEquals(6, DataUtil.retrieveStationsList(app(), "AUBEVILLE").size());
        assertEquals(3, DataUtil.retrieveStationsList(app(), "CORVEL").size());
        Station lycee = DataUtil.retrieveStationInfo(app(), 202, "CORVEL");
        assertEquals("LYCEE", lycee.getName());
        assertEquals(47.204, lycee.getLatitude(), 1e-9);
        assertEquals(12, lycee.getAvailableBikeStands());

        // An unknown city, or a station number not in the city, gives null.
        assertNull(DataUtil.retrieveStationsList(app(), "NOWHERE"));
        assertNull(DataUtil.retrieveStationInfo(app(), 101, "CORVEL"));
    }

    private static void assertMarker(MapMarkerEnum expected, Station station) {
        // Compared by bitmap identity, so a MapMarkerEnum value must hand out the same bitmap
        // object each time.
        assertSame(expected.getMarker().getBitmap(), station.getMarkerForMaps().getBitmap());
    }

    /**
     * Builds a Station the way Gson reads the API, from the keys name, status, bike_stands,
     * available_bike_stands and available_bikes and a fixed position.
     */
    private static Station station(String status, int stands, int freeStands, int bikes) {
        return new Gson().fromJson("{\"name\":\"S\",\"status\":\"" + status + "\",\"bike_stands\":" + stands
                + ",\"available_bike_stands\":" + freeStands + ",\"available_bikes\":" + bikes
                + ",\"position\":{\"lat\":46.5,\"lng\":3.3}}", Station.class);
    }

    private static City city(String name) {
        City city = new City();
        city.setName(name);
        return city;
    }
}
