package com.velbenor.velocity.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbenor.velocity.R;
import com.velbenor.velocity.activities.StationsActivity;
import com.velbenor.velocity.beans.Station;
import com.velbenor.velocity.util.SharedPreferencesWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The fragment displayed when the user select the
 * "Map" tab of stations list view
 * It display a Google Map and all the station marker
 */
public class FragmentMap extends Fragment implements OnMapReadyCallback, StationsTabFragment, GoogleMap.OnMarkerClickListener, View.OnTouchListener {

    private OnAddStationToFavoriteListener mActivty;

    private View mMainLayout;

    private Station mCurrentStation;

    private RelativeLayout mStationInfoLayout;

    private GoogleMap mGoogleMap;

    private Map<Marker, Station> eventMarkerMap;

    private View mCurrentStationActionBar;

    private SharedPreferencesWrapper mFavoriteStations;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnAddStationToFavoriteListener, and other code also
        // casts it to StationsActivity.
        mActivty = (OnAddStationToFavoriteListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("VELOCITY", "Creation of map tab");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("VELOCITY", "Creation of map tab view");
        super.onCreate(savedInstanceState);
        mMainLayout = inflater.inflate(R.layout.fragment_map, container, false);

        //Store the actionBar into a variable and hide it at the beginning
        //It's used to display an animation when user select a Station Marker in the maps
        mCurrentStationActionBar = mMainLayout.findViewById(R.id.current_station_action_bar);
        // INVISIBLE rather than GONE keeps the bar laid out, so onMarkerClick can read its
        // measured height for the slide-in.
        mCurrentStationActionBar.setVisibility(View.INVISIBLE);

        //Retrieve the component layout
        mStationInfoLayout = (RelativeLayout) mMainLayout.findViewById(R.id.info_selected_station);

        //Get the ref of the map and set listener
        SupportMapFragment mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        //mGoogleMap is instantiated using mMapFragment.getMap()
        mMapFragment.getMapAsync(this);
        // onMapReady and updateIUFragment use this field, not the map passed to the callback.
        mGoogleMap = mMapFragment.getMap();
        mGoogleMap.setOnMarkerClickListener(this);

        //Retrieve all button of the common station action bar
        Button mButtonAddToFavorite = (Button) mMainLayout.findViewById(R.id.button_add_to_favorite);
        mButtonAddToFavorite.setOnTouchListener(this);
        mButtonAddToFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected station stays null until a marker or a list row selects one.
                if (mCurrentStation != null) {
                    //Store the list of favorite station into file
                    mFavoriteStations = new SharedPreferencesWrapper(getActivity(), ((StationsActivity) getActivity()).getCurrentCity());
                    //Store the info for the current station
                    mFavoriteStations.putInteger(String.valueOf(mCurrentStation.getNumber()), 1);

                    //Register the current station into the favorite stations view
                    mActivty.addStationToFavorite(mCurrentStation);

                }
            }
        });

        Button mButtonGoToGMaps = (Button) mMainLayout.findViewById(R.id.button_go_to_maps);
        mButtonGoToGMaps.setOnTouchListener(this);
        mButtonGoToGMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentStation != null) {
                    //Launch Google Maps Apk
                    Uri destination = Uri.parse("google.navigation:q=" + mCurrentStation.getLatitude() + ","
                            + mCurrentStation.getLongitude() + "&mode=b");

                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, destination);
                    // Restricting the intent to the Google Maps package makes startActivity throw
                    // ActivityNotFoundException if that app is not installed.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    try {
                        startActivity(mapIntent);
                    } catch (ActivityNotFoundException e) {
                        // No maps application: nothing to open
                    }
                }

            }
        });

        Button mButtonMonitorStation = (Button) mMainLayout.findViewById(R.id.button_watch_station);
        mButtonMonitorStation.setOnTouchListener(this);
        mButtonMonitorStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentStation != null) {
                    ((StationsActivity) getActivity()).prepareStationMonitorService(mCurrentStation);
                }
            }
        });

        //Construct a StationViewHolder to be able to update station info
        StationViewHolder stationViewHolder = new StationViewHolder();
        stationViewHolder.mName = (TextView) mStationInfoLayout.findViewById(R.id.current_station_name);
        stationViewHolder.mAvailableBikes = (TextView) mStationInfoLayout.findViewById(R.id.current_station_bikes);
        stationViewHolder.mAvailableStands = (TextView) mStationInfoLayout.findViewById(R.id.current_station_stands);
        stationViewHolder.mDistance = (TextView) mStationInfoLayout.findViewById(R.id.current_station_distance);
        // The holder is stored as the root view's tag so updateCurrentStationInfo can reach the
        // text views without looking them up again.
        mMainLayout.setTag(stationViewHolder);

        return mMainLayout;
    }

    @Override
    public void onResume() {
        Log.d("VELOCITY", "Resuming map tab");
        super.onResume();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The my-location layer needs location permission to be granted, otherwise it throws
        // SecurityException. The first marker fill happens here.
        mGoogleMap.setMyLocationEnabled(true);
        updateIUFragment();
    }

    /**
     * Listener attached to geolocalisation.
     * Handle change of location and update map camera according to it.
     *
     * @param location the current user location
     */
    public void onLocationChanged(Location location) {
        // When the activity was opened with the DISPLAY_STATION action, location updates do not
        // move the camera, so the requested station stays in view.
        if (getActivity() != null && getActivity().getIntent() != null && "DISPLAY_STATION".equals(getActivity().getIntent().getAction())) {
            return;
        }
        // Zoom 15 is the same level setCameraPositionOnStation uses.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.f);
        mGoogleMap.moveCamera(cameraUpdate);
    }

    @Override
    public void updateIUFragment() {
        Log.d("VELOCITY", "Update information on map tab");

        //Clear map marker
        mGoogleMap.clear();
        //Reset map-marker & station correspondence map
        eventMarkerMap = new HashMap<>();

        Map<String, Station> stationsMap = ((StationsActivity) getActivity()).getStationsCollection();

        //Add all stations to the map
        for (Station currentStation : stationsMap.values()) {
            LatLng latLng = new LatLng(currentStation.getLatitude(), currentStation.getLongitude());
            Marker currentMarker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(currentStation.getName())
                    .icon(currentStation.getMarkerForMaps()));
            eventMarkerMap.put(currentMarker, currentStation);
        }

        //If a station was currently selected, update his information
        if (mCurrentStation != null) {
            // The selected station is looked up again by its number so the bar shows fresh counts.
            // If the station has disappeared, the selection becomes null and the bar keeps its old
            // text.
            mCurrentStation = stationsMap.get(String.valueOf(mCurrentStation.getNumber()));
            if (mCurrentStation != null) {
                updateCurrentStationInfo(mCurrentStation);
            }
        }

        ((StationsActivity) getActivity()).refreshAllTabsFragmentsExceptMap();
    }

    public void setCameraPositionOnStation(Station station) {
        mCurrentStation = station;
        updateCurrentStationInfo(station);
        // Animates the camera, whereas location updates jump it with moveCamera.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(station.getLatitude(), station.getLongitude()), 15.f));
    }

    /**
     * Update information displayed on the current station action bar
     *
     * @param station the current station
     */
    private void updateCurrentStationInfo(Station station) {
        StationViewHolder stationViewHolder = (StationViewHolder) mMainLayout.getTag();
        stationViewHolder.mName.setText(station.getName());
        // Prefixing "" turns the int into text; setText(int) would treat the number as a resource
        // id.
        stationViewHolder.mAvailableBikes.setText("" + station.getAvailableBikes());
        stationViewHolder.mAvailableBikes.setBackgroundColor(getActivity().getResources().getColor(station.getColorIdOfValue(station.getAvailableBikes())));
        stationViewHolder.mAvailableStands.setText("" + station.getAvailableBikeStands());
        stationViewHolder.mAvailableStands.setBackgroundColor(getActivity().getResources().getColor(station.getColorIdOfValue(station.getAvailableBikeStands())));
        stationViewHolder.mDistance.setText(station.getStringDistance());

        mStationInfoLayout.setVisibility(View.VISIBLE);
        mCurrentStationActionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Listener attached to marker in the google map
     * When an user select one marker, it display an information bar
     * on the top of the map
     *
     * @param marker the marker clicked
     * @return true
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        // Markers come only from updateIUFragment, so each one has an entry in eventMarkerMap.
        setCameraPositionOnStation(eventMarkerMap.get(marker));

        // The bar starts shifted down by its own height and slides up into place over 300 ms with
        // an overshoot.
        float offsetY = mCurrentStationActionBar.getHeight();
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, offsetY, 0.0f);
        anim.setDuration(300);
        anim.setInterpolator(getActivity(), android.R.anim.anticipate_overshoot_interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCurrentStationActionBar.animate().alpha(1).setDuration(50);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mCurrentStationActionBar.startAnimation(anim);

        // Returning true consumes the click, so the map's default marker behaviour does not run.
        return true;
    }

    /**
     * Listener attached to custom button in the current station action bar.
     * Change the color filter when user touch the button to help to
     * provide visual feedback to the user
     *
     * @param v     the current view clicked
     * @param event the type of action on the view
     * @return false to continue to dispatch event to other listener
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            //Touch down code
            case MotionEvent.ACTION_DOWN:
                // SRC_ATOP darkens only the button's painted pixels while it is pressed; ACTION_UP
                // or ACTION_CANCEL removes the tint.
                v.getBackground().setColorFilter(getResources().getColor(R.color.transparent_black), PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            //Touch up code, or a touch that slides off the button
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.getBackground().clearColorFilter();
                v.invalidate();
                break;
        }
        return false;
    }

    /**
     * Implement by the activity to transmit information
     * user want to add a station into the favorite station list
     */
    public interface OnAddStationToFavoriteListener {

        /**
         * Call when user want to add a station into the favorite stations view
         * Indirectly define that the station is favorite
         *
         * @param station the current station selected by user
         */
        void addStationToFavorite(Station station);
    }

    /**
     * View holder of the text views displaying the current station information
     */
    static class StationViewHolder {
        public TextView mName;
        public TextView mAvailableBikes;
        public TextView mAvailableStands;
        public TextView mDistance;
    }
}
