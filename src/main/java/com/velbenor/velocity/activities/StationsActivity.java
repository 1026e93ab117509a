package com.velbenor.velocity.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Chronometer;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.velbenor.velocity.R;
import com.velbenor.velocity.adapters.TabsAdapter;
import com.velbenor.velocity.beans.Station;
import com.velbenor.velocity.dialogs.StationMonitorAlertDialog;
import com.velbenor.velocity.enums.TabStationsActivityEnum;
import com.velbenor.velocity.fragments.FragmentFavoriteStations;
import com.velbenor.velocity.fragments.FragmentMap;
import com.velbenor.velocity.sync.StationMonitorService;
import com.velbenor.velocity.util.DataUtil;
import com.velbenor.velocity.util.DistanceUtil;
import com.velbenor.velocity.util.SharedPreferencesWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen. It has one tab per TabStationsActivityEnum value in a ViewPager and loads stations
 * in the background. It takes one network location fix, and it receives favorite and monitor
 * callbacks from fragments and dialogs.
 */
public class StationsActivity extends AppCompatActivity implements LocationListener, FragmentMap.OnAddStationToFavoriteListener, StationMonitorAlertDialog.OnStationMonitorServiceListener{

    // ------------------------------------------------------------------------------------------
    //                                       ATTRIBUTES
    // ------------------------------------------------------------------------------------------

    private SharedPreferencesWrapper mSettings;

    private ViewPager mViewPager;
    private TabsAdapter mTabsAdapter;

    /**
     * Keys are station numbers as strings, for example "42". The map is cleared and refilled after
     * each successful load.
     */
    private Map<String, Station> mStationCollection = new HashMap<String, Station>();
    /**
     * Static so they outlive the activity instance. They are set in
     * onRetainCustomNonConfigurationInstance and consumed in onResumeFragments of the recreated
     * activity.
     */
    private static Map<String, Station> STATIONS_SAVE;
    private static boolean IS_ORIENTATION_CHANGE = false;

    private Location mLastLocation;
    private Chronometer lastSyncTimer;
    /**
     * Chronometer base in elapsedRealtime milliseconds, kept across recreation and used once in
     * onCreateOptionsMenu.
     */
    private static Long CHRONO_TIME;

    /**
     * The application context, set at each creation and returned by getContext(). Holding it and
     * not the instance lets a destroyed activity be collected.
     */
    private static Context mContext = null;

    // The minimum distance to change Updates in meters
    private static final float MIN_DISTANCE = 50;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME = 30;

    // Declaring a Location Manager
    private LocationManager mLocationManager;

    // The latest station load started by this instance
    private AsyncTaskActivity mAsyncTask;

    // ------------------------------------------------------------------------------------------
    //                                   END OF ATTRIBUTES
    // ------------------------------------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Logging event
        Log.d("VELOCITY","Creation of StationActivity");

        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        setContentView(R.layout.activity_stations);

        mSettings = new SharedPreferencesWrapper(this, getResources().getString(R.string.main_settings));

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // The mask limits the change to DISPLAY_SHOW_HOME, which is cleared; other display
            // options keep their values.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

            // Retrieves the service name
            String serviceName = mSettings.getString(getResources().getString(R.string.service_name));
            actionBar.setTitle(serviceName);

            mViewPager = (ViewPager) findViewById(R.id.pager);
            mTabsAdapter = new TabsAdapter(this, mViewPager);

            // retrieves the different tabs that will be displayed in the Action Bar
            TabStationsActivityEnum[] tabs = TabStationsActivityEnum.values();
            // Tabs are added in enum declaration order, so a tab's index equals its constant's
            // ordinal(). The TAB_MAP and TAB_FAVORITE lookups rely on this.
            for (TabStationsActivityEnum tab : tabs) {
                mTabsAdapter.addTab(actionBar.newTab(),
                        tab.getClassName(),
                        null, getString(tab.getTitleResIs()) );
            }

            // A limit equal to the tab count keeps every page created, so each tab's fragment
            // stays available for refreshes.
            mViewPager.setOffscreenPageLimit(tabs.length);

        }

        // Initializing the Location Manager
        mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // Updates come from the network provider, at most every MIN_TIME ms and MIN_DISTANCE
        // meters. onLocationChanged removes the listener after the first fix.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        // Retrieving the timer object that displays the "last update" info
        lastSyncTimer = (Chronometer) menu.findItem(R.id.last_sync_timer).getActionView();
        lastSyncTimer.setFormat(getString(R.string.timer_last_sync));
        lastSyncTimer.setTextColor(getResources().getColor(R.color.light_green));
        lastSyncTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // Restoring the timer base if it was saved before a configuration change
        if(CHRONO_TIME != null){
            // Restoring the old base keeps the elapsed time counting from the last sync instead of
            // restarting at zero.
            lastSyncTimer.setBase(CHRONO_TIME);
            lastSyncTimer.start();
            // Cleared so a later menu creation does not reuse a stale base.
            CHRONO_TIME = null;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // GetItemId() retrieves the current item ID which is
        // defined in the resources folder / menu
        int id = item.getItemId();
        switch (id) {

            // The refresh button has been clicked
            case R.id.action_refresh:
                retrieveInfoStations();
                break;
            // The settings button has been clicked
            case R.id.action_settings:

                // Navigating to the Settings activity
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;

            // The help-suggestion button has been clicked
            case R.id.action_help_suggestion:

                // Launching the Forum : retrieving the URL address
                String url = getString(R.string.forum_address);

                // Launching the browser
                Intent i_help_suggestion = new Intent(Intent.ACTION_VIEW);
                i_help_suggestion.setData(Uri.parse(url));
                startActivity(i_help_suggestion);

                break;

        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }

    /**
     *
     * Method overridden to save Activity specific data before
     * destroying activity.
     *
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Called when the activity is destroyed for a configuration change. The static fields
        // carry state to the next instance, and lastSyncTimer must already have been set by
        // onCreateOptionsMenu. A load still running is cancelled in onDestroy, so the next
        // instance loads again.
        IS_ORIENTATION_CHANGE = mAsyncTask == null || mAsyncTask.getStatus() == AsyncTask.Status.FINISHED;
        STATIONS_SAVE = getStationsCollection();

        CHRONO_TIME = lastSyncTimer.getBase();

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Before the first fix the listener is still registered
        mLocationManager.removeUpdates(this);
        // A load still running goes with this instance, and its dialog with it
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask.mProgressDialog.dismiss();
        }
    }


    /**
     *
     * Called when the fragments of the activity are resumed: restores the saved
     * stations after a configuration change, or retrieves them otherwise
     *
     */
    @Override
    protected void onResumeFragments() {

        // Logging event
        Log.d("VELOCITY","Resuming all tabs fragment");

        super.onResumeFragments();

        // After a configuration change the saved stations are reused without a new download. The
        // flag is reset so later resumes download again.
        if (IS_ORIENTATION_CHANGE) {

            // Restoring the stations collection
            mStationCollection = STATIONS_SAVE;

            // Force all fragments to refresh
            refreshAllTabsFragments();
            IS_ORIENTATION_CHANGE = false;
        } else {

            // Making request to retrieve info stations
            retrieveInfoStations();

        }

    }


    /**
     *
     *  Method responsible for retrieving the information about stations
     *
     */

    public void retrieveInfoStations(){

        // Executing an Async Task in order not to lock the UI Thread
        mAsyncTask = new AsyncTaskActivity(this);
        mAsyncTask.execute();

    }


    /**
     *
     * This methods refresh all the information displayed
     * by the fragments of the activity
     *
     */
    private void refreshAllTabsFragments() {


        // Registered fragments are indexed by tab position.
        for (int index = 0 ; index < mTabsAdapter.getRegisteredFragments().size() ; ++index) {
            mTabsAdapter.getRegisteredFragment(index).updateIUFragment();
        }

    }

    /**
     *
     * This methods refresh all the information displayed
     * by the fragments of the activity except for the FragmentMap
     *
     */
    public void refreshAllTabsFragmentsExceptMap() {

        // Updates the UI of all fragments
        for (int index = 0 ; index < mTabsAdapter.getRegisteredFragments().size() ; ++index) {

            // The map tab is skipped by comparing its position with TAB_MAP.ordinal().
            if(index != TabStationsActivityEnum.TAB_MAP.ordinal())
                mTabsAdapter.getRegisteredFragment(index).updateIUFragment();
        }

    }

    /**
     *
     * Returns the collection of stations, keyed by station number
     *
     */

    public Map<String, Station> getStationsCollection(){
        // Returns the live map, so changes made by callers affect this activity.
        return mStationCollection;
    }


    public String getCurrentCity(){
        SharedPreferencesWrapper settings = new SharedPreferencesWrapper(this, getResources().getString(R.string.main_settings));
        return settings.getString(getResources().getString(R.string.city_selected));
    }


    /**
     *
     * Sets the current camera position centered on the Station position
     *
     * @param station
     */
    public void setCameraPositionOnStation(Station station) {

        // The pager is switched to the map tab before the camera is moved.
        mViewPager.setCurrentItem(TabStationsActivityEnum.TAB_MAP.ordinal());

        // Updates the camera position
        FragmentMap fragmentMap = (FragmentMap) mTabsAdapter.getRegisteredFragment(TabStationsActivityEnum.TAB_MAP.ordinal());
        fragmentMap.setCameraPositionOnStation(station);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;

        FragmentMap fragmentMap = (FragmentMap) mTabsAdapter.getRegisteredFragment(TabStationsActivityEnum.TAB_MAP.ordinal());
        fragmentMap.onLocationChanged(location);

        // Only the first fix is used; later distances come from the GPS last known location.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {


    }

    @Override
    public void onProviderEnabled(String provider) {


    }

    @Override
    public void onProviderDisabled(String provider) {


    }

    @Override
    public void addStationToFavorite(Station station) {
        FragmentFavoriteStations fragmentFavoriteStations = (FragmentFavoriteStations) mTabsAdapter.getRegisteredFragment(TabStationsActivityEnum.TAB_FAVORITE.ordinal());
        fragmentFavoriteStations.getFavoriteStationsAdapter().addToList(station);
        Toast.makeText(this, getResources().getString(R.string.toast_msg_add_favorite,station.getNumber()), Toast.LENGTH_LONG).show();
    }

    /**
     *
     * CLASS : AsyncTaskActivity
     *
     * Task executed in background in order to retrieve the information about each station available
     *
     */
    private class AsyncTaskActivity extends AsyncTask<Void, Void, List<Station>> {

        // Progress dialog for downloading data
        ProgressDialog mProgressDialog;

        Activity mActivity;

        String city;

        public AsyncTaskActivity(Activity activity){
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {

            // Initializes progress dialog
            mProgressDialog = new ProgressDialog(mActivity);

            // Sets dialog message
            mProgressDialog.setMessage(getString(R.string.stations_research_progress_dialog));

            // Displays the progress dialogue
            mProgressDialog.show();

            // Method executed when the user cancels the dialog
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the task with interruption means onPostExecute is not run for it.
                    cancel(true);
                }
            });

            // The city is read on the UI thread and then used by doInBackground.
            city = mSettings.getString(mActivity.getResources().getString(R.string.city_selected));

            // If while launching the async task, we cannot find a city setup
            // We redirect the app to the CityActivitvy in order to retrieve one
            if(city == null){
                // Without a stored city the load is cancelled and the user is sent to
                // CityActivity, and this screen is finished.
                cancel(true);
                Intent i = new Intent(mActivity, CityActivity.class);
                mActivity.startActivity(i);
                mActivity.finish();
            }
        }

        /**
         *
         * The method executed in a background thread in order to retrieve the information
         * about each station
         *
         */
        @Override
        protected List<Station> doInBackground(Void... params) {

            // Runs on the worker thread.
            return DataUtil.retrieveStationsList(mActivity, city);

        }

        /**
         *
         * After the doInBackground() method has returned the list of stations, the app updates
         * the stations collection and refreshes all the tabs
         *
         */
        @Override
        protected void onPostExecute(List<Station> stations) {

            // A null result leaves the previous stations and the timer unchanged.
            if(stations != null){

                // Updates the timer that displays the last time the launches finished
                lastSyncTimer.setBase(SystemClock.elapsedRealtime());
                // The timer restarts from zero at each successful load, showing the time since the
                // last sync.
                lastSyncTimer.start();

                // Clears the previous stations
                mStationCollection.clear();

                // The GPS provider's last known location is used here. If it is null, no distances
                // are set for this load.
                mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                // Cycles through each station,  put it to the map ( key : station number, value : station )
                for (Station currentStation : stations) {

                    // Updates the map
                    mStationCollection.put(String.valueOf(currentStation.getNumber()), currentStation);

                    if (mLastLocation != null) {
                        // Distance from the user to the station, in meters.
                        double distance = DistanceUtil.calculateDistance(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()),
                                new LatLng(currentStation.getLatitude(), currentStation.getLongitude()),
                                DistanceUtil.DistanceUnit.METERS);
                        currentStation.setDistanceFromUser(distance);
                    }

                }

                // Fragments are refreshed only after the map holds every station and its distance.
                refreshAllTabsFragments();

                // An intent with action "DISPLAY_STATION" and an int extra "station_number" opens
                // the map on that station once; the extra is then removed, so later loads leave
                // the tabs and the camera where they are. -1 means the extra is absent.
                if ("DISPLAY_STATION".equals(getIntent().getAction())) {

                    int stationNumber = getIntent().getIntExtra("station_number", -1);
                    if(stationNumber != -1){
                        Station station = mStationCollection.get(String.valueOf(stationNumber));
                        setCameraPositionOnStation(station);
                        getIntent().removeExtra("station_number");
                    }

                }

            }

            // Close progress dialog, whether the load succeeded or not
            mProgressDialog.dismiss();

        }

    }

    /**
     *
     * @param station station shared with the alert dialog
     *
     * Shows the station monitor alert dialog, unless the setting hiding it is checked,
     * in which case the station monitor service is started directly
     */
    public void prepareStationMonitorService(Station station){

        // When the hide setting is true, the dialog is skipped and monitoring starts at once.
        if(!mSettings.getBoolean(getString(R.string.hide_service_monitor_dialog))){
            // Creates a new instance of the class StationMonitorAlertDialog with the given station
            DialogFragment dialog = StationMonitorAlertDialog.newInstance(station);
            dialog.show(this.getSupportFragmentManager(), "StationMonitorAlertDialog");
        } else {
            startStationMonitorService(station);
        }
    }

    public static Context getContext(){
        return mContext;
    }

    @Override
    public void startStationMonitorService(Station station){

        // The service receives the stored city name and the station number under its own extra
        // keys.
        Intent mServiceIntent = new Intent(this, StationMonitorService.class);
        mServiceIntent.putExtra(StationMonitorService.STR_EXTRA_INTENT_CITY, getCurrentCity());
        mServiceIntent.putExtra(StationMonitorService.INT_EXTRA_INTENT_STATION_NUMBER, station.getNumber());
        startService(mServiceIntent);

    }

}
