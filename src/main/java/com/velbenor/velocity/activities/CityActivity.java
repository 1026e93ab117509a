package com.velbenor.velocity.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.velbenor.velocity.R;
import com.velbenor.velocity.beans.City;
import com.velbenor.velocity.util.DataUtil;
import com.velbenor.velocity.util.SharedPreferencesWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Entry screen for choosing a city. It is skipped when a city is already stored in the settings,
 * unless it was opened from Settings to change the city.
 */
public class CityActivity extends Activity {

    private View mMainLayout;
    private SharedPreferencesWrapper mSettings;
    private AsyncTaskActivity mAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Saving a reference for the SharedPreferences wrapper
        mSettings = new SharedPreferencesWrapper(this, getResources().getString(R.string.main_settings));

        // Retrieves the current city set to 'null' by default
        String cityRegistered = mSettings.getString(getResources().getString(R.string.city_selected));

        // Checks if this activity has been launched from the parent Activity "Settings" ==> "Change city"
        boolean isFromSettings = getIntent().getBooleanExtra(getString(R.string.action_settings), Boolean.FALSE);

        // If the city is already registered in the settings && the user didn't hit "change city" from Settings
        if(cityRegistered != null && !isFromSettings){

            Log.d("VELOCITY", "The city is already registered : " + cityRegistered);

            // Launching the next activity, the StationsActivity
            Intent i = new Intent(CityActivity.this, StationsActivity.class);
            startActivity(i);

            // Finishing here keeps this screen off the back stack, so Back from StationsActivity
            // does not return to it.
            finish();
        } else {

            // The layout is inflated into mMainLayout before the task starts because
            // updateActivityView finds the list view through that field.
            Log.d("VELOCITY", "The city is not registered");

            // The city is not registered yet


            // Inflating the current layout
            mMainLayout = RelativeLayout.inflate(this, R.layout.activity_city, null);

            // Launching the AsyncTaskActivity to retrieve all the cities that have the velocity service
            mAsyncTask = new AsyncTaskActivity(this);
            mAsyncTask.execute();

            // Displaying our current activity on the screen
            setContentView(mMainLayout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running (the screen was rotated) takes its dialog down with this instance
        if (mAsyncTask != null) {
            mAsyncTask.mProgressDialog.dismiss();
        }
    }

    /**
     *
     * CLASS : AsyncTaskActivity
     *
     * Task executed in background in order to get the list of cities having the velocity service
     *
     */
    private class AsyncTaskActivity extends AsyncTask<Void, Void, List<City>> {


        // Progress dialog for downloading data
        ProgressDialog mProgressDialog;

        /**
         * The activity is the context for the progress dialog and is used to start
         * StationsActivity and finish this screen.
         */
        Activity mActivity;

        public AsyncTaskActivity(Activity activity){
            mActivity = activity;
        }

        /**
         * Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so the user
         * waits until the list is shown.
         */
        @Override
        protected void onPreExecute() {

            // Initializes progress dialog
            mProgressDialog = new ProgressDialog(mActivity);

            // Sets dialog message
            mProgressDialog.setMessage(getString(R.string.city_research_progress_dialog));

            // Displays the progress dialogue
            mProgressDialog.show();

            // The dialog is not cancellable
            mProgressDialog.setCancelable(Boolean.FALSE);

        }

        /**
         *
         * The method executed in a background thread in order to retrieve the list
         * of cities handling the velocity service
         *
         */
        @Override
        protected List<City> doInBackground(Void... params) {

            // Retrieves the cities
            return retrieveCitiesAvailable();

        }


        /**
         *
         * After the doInBackground() method has returned the list of cities, the app updates
         * its UI to display the cities in a List View
         *
         */
        @Override
        protected void onPostExecute(List<City> cities) {

            // Updates the UI to display the list of cities, none if the request failed
            updateActivityView(cities != null ? cities : new ArrayList<City>());
        }


        /**
         *
         *  Method responsible for retrieving the cities having the velocity service
         *
         */
        private List<City> retrieveCitiesAvailable() {
            // Runs on the worker thread, so it must not touch any view.
            return DataUtil.retrieveCitiesList(mActivity);
        }

        /**
         * Runs on the UI thread. cities must not be null; an empty list gives an empty ListView.
         */
        private void updateActivityView(final List<City> cities) {

            // Each map's keys "text1" and "text2" are bound to android.R.id.text1 and text2 of
            // simple_list_item_2, so the keys here and in the adapter must match.
            List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

            // Cycles through each city and adds it
            // to the list displayed in the Listview
            for (int index = 0 ; index < cities.size(); index++) {

                // Gets the current city
                City currentCity = cities.get(index);

                // An HashMap is created that will be displayed in the ListView
                HashMap<String, String> row = new HashMap<String, String>();

                // Set city name
                row.put("text1", currentCity.getName());
                // Set service name for that city
                row.put("text2", currentCity.getCommericalName());

                //Adds list item to the array
                list.add(row);
            }
            // SimpleAdapter allows us to add two lines that will be displayed for each row in the ListView
            ListAdapter citiesAdapter = new SimpleAdapter
                    (mActivity, list, android.R.layout.simple_list_item_2, new String[]{"text1", "text2"}, new int[]{android.R.id.text1, android.R.id.text2});

            // Adding all the cities to the listView
            final ListView citiesListAdapterView = (ListView) mMainLayout.findViewById(R.id.cities_list);
            // Rows were added in the same order as cities, so a clicked position is also the index
            // in cities.
            citiesListAdapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    City selectedCity = cities.get(position);

                    // Saving in the application settings the city selected by user
                    mSettings.putString(mActivity.getResources().getString(R.string.city_selected), selectedCity.getName());

                    // ... and its service name associated
                    mSettings.putString(mActivity.getResources().getString(R.string.service_name), selectedCity.getCommericalName());

                    // We now need to launch the new activity : the StationsActivity
                    Intent i = new Intent(mActivity, StationsActivity.class);
                    // StationsActivity reads city_selected to load stations and service_name for
                    // its title, so both are stored before it starts.
                    mActivity.startActivity(i);

                    // ... and finish this activity in order not to allow the user to come back on it
                    mActivity.finish();

                }
            });

            citiesListAdapterView.setAdapter(citiesAdapter);
            // The dialog closes only after the adapter is set, so the list is filled once it
            // disappears.
            mProgressDialog.dismiss();

        }

    }
}
