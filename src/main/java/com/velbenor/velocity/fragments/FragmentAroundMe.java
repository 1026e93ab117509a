/*
 * Lists stations for the "around me" tab, rebuilt from the activity's station collection for the
 * resource the user picks, bike or stand. Two buttons set the shared mCurrentEntity, rebuild the
 * list through displayClosestStations, highlight themselves and dim the other. updateIUFragment
 * lets outside callers rebuild the list with the current choice. Tapping a row takes the station
 * at that position in the adapter's list and asks the activity to move the map camera onto it.
 */
package com.velbenor.velocity.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velbenor.velocity.R;
import com.velbenor.velocity.activities.StationsActivity;
import com.velbenor.velocity.adapters.ClosestStationAdapter;
import com.velbenor.velocity.beans.Station;

import java.util.Collection;

/**
 * The fragment displayed when the user select the
 * "Around me" tab of stations list view
 */
public class FragmentAroundMe extends Fragment implements StationsTabFragment {

    /**
     * Button used to set the resource needed by the user
     * (set to {@link GoToEntity#STAND} by default)
     */
    private Button mGoToClosestBikeButton;
    /**
     * Paired with the bike button: each click highlights the clicked one and dims the other.
     */
    private Button mGoToClosestStandButton;

    /**
     * The list view which display the list of closest
     * station according to the current resource needed
     */
    private ListView mListClosestStationView;

    /**
     * The current resource needed
     */
    private GoToEntity mCurrentEntity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mMainLayout = inflater.inflate(R.layout.fragment_around_me, container, false);

        mListClosestStationView = (ListView) mMainLayout.findViewById(R.id.list_closest_stations);
        mListClosestStationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's own station list, not the raw collection, so
                // it only holds while that list matches the rows shown.
                Station currentStation = ((ClosestStationAdapter) mListClosestStationView.getAdapter()).getListClosestStations().get(position);
                ((StationsActivity) getActivity()).setCameraPositionOnStation(currentStation);
            }
        });

        mGoToClosestBikeButton = (Button) mMainLayout.findViewById(R.id.go_to_closest_bike);
        mGoToClosestBikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentEntity = GoToEntity.BIKE;
                displayClosestStations(mCurrentEntity);

                mGoToClosestBikeButton.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_default_normal_yellow));
                mGoToClosestStandButton.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_default_normal_disable));
            }
        });

        mGoToClosestStandButton = (Button) mMainLayout.findViewById(R.id.go_to_closest_stand);
        mGoToClosestStandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentEntity = GoToEntity.STAND;
                displayClosestStations(mCurrentEntity);

                mGoToClosestStandButton.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_default_normal_yellow));
                mGoToClosestBikeButton.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_default_normal_disable));
            }
        });

        // STAND must be set before updateIUFragment, or its null check would skip the first fill
        // and the list would stay empty until a button is tapped.
        mCurrentEntity = GoToEntity.STAND;
        updateIUFragment();


        return mMainLayout;
    }

    @Override
    public void updateIUFragment() {
        // Null means onCreateView has not run yet, so the list view is not found and the fill is
        // skipped.
        if(mCurrentEntity != null) {
            displayClosestStations(mCurrentEntity);
        }
    }

    /**
     * Fill the closest station list according to the resource needed
     *
     * @param entity the needed resource by the user
     */
    private void displayClosestStations(GoToEntity entity) {
        // A new adapter is built on every call from the map's values and the chosen entity, so
        // nothing from the previous choice carries over.
        Collection<Station> stationsList = ((StationsActivity) getActivity()).getStationsCollection().values();
        ClosestStationAdapter closestStationAdapter = new ClosestStationAdapter(getActivity(), stationsList, entity);
        mListClosestStationView.setAdapter(closestStationAdapter);
    }

    /**
     * Enumerate of the different resource needed by the users
     */
    public enum GoToEntity {
        BIKE,
        STAND
    }


}
