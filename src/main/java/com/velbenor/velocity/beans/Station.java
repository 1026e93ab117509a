/*
 * Holds one station's data: number, name, coordinates, stand total, available bikes and stands,
 * status, address and last update time. It also has two distances that callers set. Derived values
 * build on these fields: the share of stands holding a bike, a color resource for a count, a map
 * marker chosen from status and availability, and a readable distance. StationComparator sorts
 * stations by either distance.
 */
package com.velbenor.velocity.beans;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.velbenor.velocity.enums.MapMarkerEnum;
import com.velbenor.velocity.util.DistanceUtil;

import java.util.Comparator;
import java.util.Locale;

/**
 * A bike sharing station, with its availability and its distances.
 * 
 */
public final class Station {
    
    private int number;
    private String name;
    /**
     * Must be non-null before any latitude or longitude getter or setter is called, since each of
     * them reads or writes through it.
     */
    private Position position;
    private int bike_stands;
    private int available_bike_stands;
    private int available_bikes;
    private String status;
    private String address;
    private long last_update;
    
    /**
     * Set only through its setter and 0.0 until then; getStringDistance treats 0 as "no distance"
     * and returns an empty string.
     */
    private double distanceFromUser;
    private double distanceFromOther;
    
    public int getNumber() {
        return number;
    }
    
    public void setNumber(int number) {
        this.number = number;
    }
    
    public String getName() {
        // Upper-cases with French locale rules; a null name throws NullPointerException.
        return name.toUpperCase(Locale.FRANCE);
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public double getLatitude() {
        return position.lat;
    }
    
    public void setLatitude(double latitude) {
        this.position.lat = latitude;
    }
    
    public double getLongitude() {
        return position.lng;
    }
    
    public void setLongitude(double longitude) {
        this.position.lng = longitude;
    }
    
    public int getBikeStands() {
        return bike_stands;
    }
    
    public void setBikeStands(int bikeStands) {
        this.bike_stands = bikeStands;
    }
    
    public int getAvailableBikeStands() {
        return available_bike_stands;
    }
    
    public void setAvailableBikeStands(int availableBikeStands) {
        this.available_bike_stands = availableBikeStands;
    }
    
    public int getAvailableBikes() {
        return available_bikes;
    }
    
    public void setAvailableBikes(int availableBikes) {
        this.available_bikes = availableBikes;
    }
    
    public String getAddress() {
        // Lower-cases with French locale rules; a null address throws NullPointerException.
        return address.toLowerCase(Locale.FRANCE);
    }
    
    public void setAddress(String address) {
        this.address = address;
    }
    
    public long getLastUpdate() {
        return last_update;
    }
    
    public void setLastUpdate(long lastUpdate) {
        this.last_update = lastUpdate;
    }
    
    public boolean isOpen() {
        // Exact, case-sensitive match on "OPEN"; a null status counts as not open.
        return "OPEN".equals(status);
    }
    
    public float getAvailableBikesRate() {
        // Float division, so 10 bikes of 40 stands gives 0.25; with 0 stands the result is NaN for
        // 0 bikes and Infinity otherwise.
        return getAvailableBikes() / (float) getBikeStands();
    }
    
    public double getDistanceFromUser() {
        return distanceFromUser;
    }
    
    public void setDistanceFromUser(double distanceFromUser) {
        this.distanceFromUser = distanceFromUser;
    }
    
    public double getDistanceFromOther() {
        return distanceFromOther;
    }
    
    public void setDistanceFromOther(double distanceFromOther) {
        this.distanceFromOther = distanceFromOther;
    }
    
    /**
     * The position of the station.
     */
    class Position {
        
        private double lat;
        private double lng;

        public Position() {}
    }
    
    public int getColorIdOfValue(int value) {
        // 0 maps to red and 1 to 3 to orange; every other value, including a negative one, maps to
        // green.
        if (value == 0) {
            return android.R.color.holo_red_light;
        } else if (value > 0 && value <= 3) {
            return android.R.color.holo_orange_light;
        } else {
            return android.R.color.holo_green_light;
        }
    }
    
    public BitmapDescriptor getMarkerForMaps() {
        BitmapDescriptor marker;
        
        // Order matters: closed status wins over everything, then empty, then full, then the
        // single bike or single stand cases, and only then the rate bands.
        if (!isOpen()) {
            marker = MapMarkerEnum.STATION_CLOSED.getMarker();
        } else if (getAvailableBikes() == 0) {
            marker = MapMarkerEnum.STATION_EMPTY.getMarker();
        } else if (getAvailableBikeStands() == 0) {
            marker = MapMarkerEnum.STATION_FULL.getMarker();
        } else if (getAvailableBikes() == 1) { //Special cases for a single available bike or stand.
            marker = MapMarkerEnum.STATION_06.getMarker();
        } else if (getAvailableBikeStands() == 1) {
            marker = MapMarkerEnum.STATION_93.getMarker();
        } else if (getAvailableBikesRate() <= 0.06f) { //Else, calculate the marker "fullness" based on the rate of available bikes.
            marker = MapMarkerEnum.STATION_06.getMarker();
        } else if (getAvailableBikesRate() <= 0.12f) {
            marker = MapMarkerEnum.STATION_12.getMarker();
        } else if (getAvailableBikesRate() <= 0.18f) {
            marker = MapMarkerEnum.STATION_18.getMarker();
        } else if (getAvailableBikesRate() <= 0.25f) {
            marker = MapMarkerEnum.STATION_25.getMarker();
        } else if (getAvailableBikesRate() <= 0.31f) {
            marker = MapMarkerEnum.STATION_31.getMarker();
        } else if (getAvailableBikesRate() <= 0.37f) {
            marker = MapMarkerEnum.STATION_37.getMarker();
        } else if (getAvailableBikesRate() <= 0.43f) {
            marker = MapMarkerEnum.STATION_43.getMarker();
        } else if (getAvailableBikesRate() <= 0.56f) {
            marker = MapMarkerEnum.STATION_50.getMarker();
        } else if (getAvailableBikesRate() <= 0.62f) {
            marker = MapMarkerEnum.STATION_56.getMarker();
        } else if (getAvailableBikesRate() <= 0.68f) {
            marker = MapMarkerEnum.STATION_62.getMarker();
        } else if (getAvailableBikesRate() <= 0.75f) {
            marker = MapMarkerEnum.STATION_68.getMarker();
        } else if (getAvailableBikesRate() <= 0.81f) {
            marker = MapMarkerEnum.STATION_75.getMarker();
        } else if (getAvailableBikesRate() <= 0.87f) {
            marker = MapMarkerEnum.STATION_81.getMarker();
        } else if (getAvailableBikesRate() <= 0.93f) {
            marker = MapMarkerEnum.STATION_87.getMarker();
        } else if (getAvailableBikesRate() > 0.93f) {
            marker = MapMarkerEnum.STATION_93.getMarker();
        } else {
            marker = MapMarkerEnum.STATION_50.getMarker();
        }
        
        return marker;
    }
    
    public String getStringDistance() {
        // Exactly 0 is shown as an empty string rather than "0 m".
        if (this.distanceFromUser == 0) {
            return "";
        } else if (this.distanceFromUser > 1000) {
            return DistanceUtil.round(this.distanceFromUser / 1000, 1) + " km";
        } else {
            // Rounded with zero decimals, then cast to int so the text shows no fractional part.
            return (int) DistanceUtil.round(this.distanceFromUser, 0) + " m";
        }
    }
    
    /**
     * Each constant is a ready Comparator for Collections.sort. Double.compare sorts ascending,
     * with NaN after every number.
     */
    public enum StationComparator implements Comparator<Station> {
        
        DISTANCE_FROM_USER() {
            
            @Override
            public int compare(Station lhs, Station rhs) {
                return Double.compare(lhs.getDistanceFromUser(), rhs.getDistanceFromUser());
            }
        },
        DISTANCE_FROM_OTHER() {
            
            @Override
            public int compare(Station lhs, Station rhs) {
                return Double.compare(lhs.getDistanceFromOther(), rhs.getDistanceFromOther());
            }
        };
    }
}
