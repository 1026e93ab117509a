/*
 * Builds the rows for the stations nearest the user. The constructor copies the given stations,
 * sorts them by distance from the user with the nearest first, and keeps only those with a bike or
 * a free stand, depending on the GoToEntity. It stops after eleven matches. getCount, getItem,
 * getItemId and getView read only that filtered list. Each row shows the station name, a bike or
 * stand icon, the matching count with a background from Station.getColorIdOfValue, and the
 * formatted distance.
 */
package com.velbenor.velocity.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbenor.velocity.R;
import com.velbenor.velocity.beans.Station;
import com.velbenor.velocity.fragments.FragmentAroundMe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Custom adapter for display a list of closest stations.
 * 
 */
public class ClosestStationAdapter extends BaseAdapter {
    
    /**
     * Kept for its resources: drawables for the icon and color values for the count background.
     */
    private Activity mActivity;
    private LayoutInflater mInflater;
    
    /**
     * Built once in the constructor and not modified by this class afterwards;
     * getListClosestStations hands out this same list object.
     */
    private List<Station> mListClosestStations;
    /**
     * Drives both the filter and which count is shown; a null or other entity matches neither
     * filter condition, so the list ends up empty.
     */
    private FragmentAroundMe.GoToEntity mEntity;

    /**
     * Constructor for this Adapter.<br>
     * This will immediately sort the list by distance from the user, and keep only the stations having
     * bikes or stands available, depending on the GoToEntity (BIKE/STAND).
     * 
     * @param activity the Activity needed for the inflater.
     * @param stationsList the list of stations to filter and display.
     * @param entity the type of entity user is looking for.
     */
    public ClosestStationAdapter(Activity activity, Collection<Station> stationsList, FragmentAroundMe.GoToEntity entity) {
        super();
        mActivity = activity;
        mInflater = activity.getLayoutInflater();
        mEntity = entity;
        
        // Sorting a copy leaves the order of the caller's collection untouched.
        List<Station> tmpStationsList = new ArrayList<Station>(stationsList);
        Collections.sort(tmpStationsList, Station.StationComparator.DISTANCE_FROM_USER);
        
        mListClosestStations = new ArrayList<Station>();
        
        // Stations are visited nearest first, so the ones kept are the closest that qualify; a
        // station with zero of the wanted item is skipped but does not end the scan.
        for (Station currentStation : tmpStationsList) {
            if ((currentStation.getAvailableBikes() != 0 && FragmentAroundMe.GoToEntity.BIKE.equals(entity))
                    || (currentStation.getAvailableBikeStands() != 0 && FragmentAroundMe.GoToEntity.STAND.equals(entity))) {
                mListClosestStations.add(currentStation);
            }
            
            // Checked after each candidate, so the loop ends right after the eleventh station is
            // added: with 20 qualifying stations, sizes 1 to 10 continue and size 11 breaks,
            // giving 11 rows.
            if (mListClosestStations.size() > 10) {
                break;
            }
        }
    }
    
    public List<Station> getListClosestStations() {
        return mListClosestStations;
    }
    
    @Override
    public int getCount() {
        return mListClosestStations.size();
    }
    
    @Override
    public Station getItem(int position) {
        return mListClosestStations.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The station number serves as the row id, so ids follow stations rather than positions.
        return getItem(position).getNumber();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row brings its ViewHolder through the tag, so inflation and findViewById run
        // only for new rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_closest_station, parent, false);
            holder = new ViewHolder();
            holder.mName = (TextView) convertView.findViewById(R.id.adapter_closest_stations_name);
            holder.mClosestStationImg = (ImageView) convertView.findViewById(R.id.adapter_closest_stations_img);
            holder.mClosestStation = (TextView) convertView.findViewById(R.id.adapter_closest_stations);
            holder.mDistance = (TextView) convertView.findViewById(R.id.adapter_closest_stations_distance);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        Station station = getItem(position);
        
        if (station != null) {
            holder.mName.setText(station.getName());
            // Any entity other than BIKE takes the stand branch; the count picks the background,
            // e.g. 0 gives red, 2 orange and 5 green.
            if (FragmentAroundMe.GoToEntity.BIKE.equals(mEntity)) {
                holder.mClosestStationImg.setBackground(mActivity.getResources().getDrawable(R.drawable.bike_logo));
                holder.mClosestStation.setText(String.valueOf(station.getAvailableBikes()));
                holder.mClosestStation.setBackgroundColor(mActivity.getResources().getColor(
                        station.getColorIdOfValue(station.getAvailableBikes())));
            } else {
                holder.mClosestStationImg.setBackground(mActivity.getResources().getDrawable(R.drawable.stand_logo));
                holder.mClosestStation.setText(String.valueOf(station.getAvailableBikeStands()));
                holder.mClosestStation.setBackgroundColor(mActivity.getResources().getColor(
                        station.getColorIdOfValue(station.getAvailableBikeStands())));
            }
            // getStringDistance returns an empty string when the distance is 0, so the label then
            // ends after the colon.
            holder.mDistance.setText("Distance : " + station.getStringDistance());
        }
        
        return convertView;
    }
    
    /**
     * Simple Helper class holding the views of a row, to avoid looking them up again.
     */
    static class ViewHolder {
        
        public TextView mName;
        public ImageView mClosestStationImg;
        public TextView mClosestStation;
        public TextView mDistance;
    }
}
