package com.velbenor.velocity.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velbenor.velocity.R;
import com.velbenor.velocity.activities.StationsActivity;
import com.velbenor.velocity.adapters.FavoriteStationsAdapter;
import com.velbenor.velocity.beans.Station;
import com.velbenor.velocity.util.SharedPreferencesWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The fragment displayed when the user select the
 * "Favorite stations" tab of stations list view
 * It display the list of stations marked as favorite by the user
 */
public class FragmentFavoriteStations extends Fragment implements StationsTabFragment, AdapterView.OnItemClickListener {

    /**
     * The adapter used to fill the {@link #mFavoriteStationsListAdapterView} component
     */
    private FavoriteStationsAdapter mFavoriteStationsAdapter;

    /**
     * The component reference to list view used to build the list of favorite stations selected by the user
     */
    private ListView mFavoriteStationsListAdapterView;

    /**
     * The file which contains the list of station marked as favorite by the user
     */
    private SharedPreferencesWrapper mFavoriteStations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("VELOCITY", "Creation of favorite stations tab");
        super.onCreate(savedInstanceState);
        //Retrieve the current city store by the user
        SharedPreferencesWrapper mSettings = new SharedPreferencesWrapper(getActivity(), getActivity().getResources().getString(R.string.main_settings));
        // The favorites file is named after the city read here, once. Because the instance is
        // retained, a rotation does not read it again.
        String selectedCity = mSettings.getString(getActivity().getResources().getString(R.string.city_selected));

        //Get files which contains favorites station
        mFavoriteStations = new SharedPreferencesWrapper(getActivity(), selectedCity);
        // A retained instance skips onCreate on configuration changes, so mFavoriteStations keeps
        // the same file.
        setRetainInstance(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("VELOCITY", "Creation of favorite stations tab view");
        super.onCreate(savedInstanceState);
        View mMainLayout = inflater.inflate(R.layout.fragment_favorite_stations, container, false);

        mFavoriteStationsListAdapterView = (ListView) mMainLayout.findViewById(R.id.list_favorite_stations);
        mFavoriteStationsListAdapterView.setOnItemClickListener(this);
        return mMainLayout;
    }

    @Override
    public void onResume() {
        Log.d("VELOCITY", "Resuming favorite stations tab");
        super.onResume();
    }

    /**
     * Needs onCreateView to have run, because the list view is filled at the end.
     */
    @Override
    public void updateIUFragment() {
        Log.d("VELOCITY", "Update information on favorite stations tab");

        //Retrieve the list of favorites station
        Set<String> mFavoriteStationsNumberList = mFavoriteStations.getAll().keySet();
        List<Station> favoriteStationList = new ArrayList<>();

        //Convert the list of string containing the favorites stations into a list of {@link Station}
        for (String stationNumber : mFavoriteStationsNumberList) {
            Station currentStation = ((StationsActivity) getActivity()).getStationsCollection().get(stationNumber);
            // A stored number with no station in the current collection is dropped from the list,
            // not shown.
            if (currentStation != null) {
                favoriteStationList.add(currentStation);
            }
        }

        //Sort the list according to distance from user
        Collections.sort(favoriteStationList, Station.StationComparator.DISTANCE_FROM_USER);

        //Build the adapter for the favorite stations view
        mFavoriteStationsAdapter = new FavoriteStationsAdapter(getActivity(),
                favoriteStationList,
                mFavoriteStations);

        //Fill the list
        mFavoriteStationsListAdapterView.setAdapter(mFavoriteStationsAdapter);
        mFavoriteStationsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d("VELOCITY", "onFavoriteStationItemClick event triggered");
        // Rows exist only after updateIUFragment has set this adapter, so the field is non-null
        // whenever a row can be clicked.
        Station station = mFavoriteStationsAdapter.getItem(position);
        ((StationsActivity) getActivity()).setCameraPositionOnStation(station);
    }

    /**
     * Returns null until updateIUFragment has run once.
     */
    public FavoriteStationsAdapter getFavoriteStationsAdapter() {
        return mFavoriteStationsAdapter;
    }
}
