/*
 * Backs the favorites list: each row shows a station's name, bike and free-stand counts colored by
 * Station.getColorIdOfValue, its distance and three buttons. The maps button asks Google Maps for
 * bike navigation to the station's coordinates. The monitor button passes the station to
 * StationsActivity.prepareStationMonitorService. The remove button deletes the station's
 * preference entry and drops its row. The adapter is also the touch listener of those buttons,
 * tinting their background while pressed; addToList and removeToList change the list and call
 * notifyDataSetChanged so the view redraws.
 */
package com.velbenor.velocity.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velbenor.velocity.R;
import com.velbenor.velocity.activities.StationsActivity;
import com.velbenor.velocity.beans.Station;
import com.velbenor.velocity.util.SharedPreferencesWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for display a list of favorite stations.
 * 
 */
public class FavoriteStationsAdapter extends BaseAdapter implements View.OnTouchListener {
    
    private Activity mActivity;
    /**
     * Favorites storage; the remove button deletes the entry keyed by the station number as a
     * string.
     */
    private SharedPreferencesWrapper mSettings;
    private LayoutInflater mInflater;
    
    private List<Station> mListFavoriteStations;
    
    public FavoriteStationsAdapter(Activity activity, List<Station> listFavoriteStations, SharedPreferencesWrapper settings) {
        super();
        mActivity = activity;
        mInflater = activity.getLayoutInflater();
        mSettings = settings;

        // A null argument gives an empty list; otherwise the caller's list object itself is kept,
        // so addToList and removeToList change that list too.
        if (listFavoriteStations == null) {
            mListFavoriteStations = new ArrayList<Station>();
        } else {
            mListFavoriteStations = listFavoriteStations;
        }
    }
    
    @Override
    public int getCount() {
        return mListFavoriteStations.size();
    }
    
    @Override
    public Station getItem(int position) {
        return mListFavoriteStations.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return getItem(position).getNumber();
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and view lookups run only for new rows; a recycled row brings its ViewHolder
        // through the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_favorite_stations, parent, false);
            holder = new ViewHolder();
            holder.mName = (TextView) convertView.findViewById(R.id.adapter_favorite_stations_name);
            holder.mAvailableBikes = (TextView) convertView.findViewById(R.id.adapter_favorite_stations_bikes);
            holder.mAvailableStands = (TextView) convertView.findViewById(R.id.adapter_favorite_stations_stands);
            holder.mDistance = (TextView) convertView.findViewById(R.id.adapter_favorite_stations_distance);
            holder.mButtonMaps = (Button) convertView.findViewById(R.id.adapter_favorite_stations_maps);
            holder.mButtonMonitor = (Button) convertView.findViewById(R.id.adapter_favorite_stations_monitor);
            holder.mButtonRemove = (ImageButton) convertView.findViewById(R.id.adapter_favorite_remove_station);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Final so the click listeners below can capture the station bound to this row.
        final Station station = getItem(position);
        
        if (station != null) {
            holder.mName.setText(station.getName());
            holder.mAvailableBikes.setText(String.valueOf(station.getAvailableBikes()));
            holder.mAvailableBikes.setBackgroundColor(mActivity.getResources().getColor(
                    station.getColorIdOfValue(station.getAvailableBikes())));
            holder.mAvailableStands.setText(String.valueOf(station.getAvailableBikeStands()));
            holder.mAvailableStands.setBackgroundColor(mActivity.getResources().getColor(
                    station.getColorIdOfValue(station.getAvailableBikeStands())));
            holder.mDistance.setText(station.getStringDistance());
            
            // The touch listener only tints; because onTouch returns false, the click listener
            // still fires.
            holder.mButtonMaps.setOnTouchListener(this);
            holder.mButtonMaps.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The URI carries latitude, longitude and mode=b, and setPackage limits the
                    // intent to the Google Maps app; when no activity handles it, startActivity
                    // throws ActivityNotFoundException, which is caught so the click does nothing.
                    Uri destination = Uri
                            .parse("google.navigation:q=" + station.getLatitude() + "," + station.getLongitude() + "&mode=b");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, destination);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    try {
                        mActivity.startActivity(mapIntent);
                    } catch (ActivityNotFoundException e) {
                        // No maps application: nothing to open
                    }
                }
            });
            
            holder.mButtonMonitor.setOnTouchListener(this);
            // Requires the hosting activity to be a StationsActivity; any other activity makes the
            // click throw ClassCastException.
            holder.mButtonMonitor.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    ((StationsActivity) mActivity).prepareStationMonitorService(station);
                }
            });
            
            holder.mButtonRemove.setOnTouchListener(this);
            holder.mButtonRemove.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The preference entry is removed first, then the row at the position this row
                    // had when it was bound.
                    mSettings.remove(String.valueOf(station.getNumber()));
                    removeToList(position);
                }
            });
        }
        
        return convertView;
    }
    
    /**
     * contains relies on equals; Station defines none, so this compares references, and a separate
     * object with the same station number is added again.
     */
    public void addToList(Station station) {
        if (!mListFavoriteStations.contains(station)) {
            mListFavoriteStations.add(station);
            super.notifyDataSetChanged();
        }
    }
    
    /**
     * List.remove throws IndexOutOfBoundsException when the position is outside the list.
     */
    public void removeToList(int position) {
        mListFavoriteStations.remove(position);
        super.notifyDataSetChanged();
    }
    
    /**
     * Simulate a ripple effect on the hit
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        // The holo_blue_dark tint is drawn over the existing background with SRC_ATOP, and
        // invalidate forces the redraw.
        case MotionEvent.ACTION_DOWN:
            // Set the color to simulate the pressed state
            v.getBackground().setColorFilter(mActivity.getResources().getColor(android.R.color.holo_blue_dark),
                    PorterDuff.Mode.SRC_ATOP);
            v.invalidate();
            break;

        // UP and CANCEL both restore the background, so a gesture the system cancels still clears
        // the tint.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Restore original color
            v.getBackground().clearColorFilter();
            v.invalidate();
            break;

        default:
            break;
        }
        // Returning false leaves the event unconsumed, so the button's own press and click
        // handling still run.
        return false;
    }
    
    /**
     * Simple Helper class holding the views of a row, to avoid looking them up again.
     */
    static class ViewHolder {
        
        public TextView mName;
        public TextView mAvailableBikes;
        public TextView mAvailableStands;
        public TextView mDistance;
        public Button mButtonMaps;
        public Button mButtonMonitor;
        public ImageButton mButtonRemove;
    }
}
