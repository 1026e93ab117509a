package com.velbenor.velocity.util;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DistanceUtil {

    /**
     * METERS is the only constant. Any other value, such as null, leaves the result in miles.
     */
    public static enum DistanceUnit {
        METERS
    };

    /**
     * Calculate the distance between 2 points on a Map.
     * @param from  the first point
     * @param to    the second point
     * @param unit  unit of distance
     * @return the distance, in meters if requested, in miles otherwise
     */
    public static double calculateDistance(LatLng from, LatLng to, DistanceUnit unit) {
        double theta = from.longitude - to.longitude;
        double dist = Math.sin(deg2rad(from.latitude)) * Math.sin(deg2rad(to.latitude)) + Math.cos(deg2rad(from.latitude)) * Math.cos(deg2rad(to.latitude)) * Math.cos(deg2rad(theta));
        // Rounding can put two equal points a hair above 1, where acos gives NaN
        dist = Math.acos(Math.min(1, dist));
        dist = rad2deg(dist);
        // One degree of arc is 60 nautical miles, and ×1.1515 converts to statute miles. For
        // example, 1° gives 69.09 miles, which is about 111,189 m after ×1609.344.
        dist = dist * 60 * 1.1515;

        if (DistanceUnit.METERS.equals(unit)) {
            dist = dist * 1.609344 * 1000;
        }

        return dist;
    }


    /**
     * Convert degree to radian
     */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Convert radian to degree
     */
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Round a double value to the desired precision.
     * @param value value to round
     * @param places precision
     * @return the rounded value
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        // new BigDecimal(double) keeps the exact binary value. So 2.675 with places=2 gives 2.67,
        // because the stored value is slightly below 2.675.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);

        return bd.doubleValue();
    }
}
