package com.velbenor.velocity.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.velbenor.velocity.R;
import com.velbenor.velocity.activities.StationsActivity;
import com.velbenor.velocity.beans.Station;
import com.velbenor.velocity.util.DataUtil;
import com.velbenor.velocity.util.DistanceUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
     Monitors a station and displays its available stands in an ongoing notification.

     1) To stop the service, two ways possible :
          - click the button "Stop" in the notification
          - wait for the configured timeout (60 min by default)

     2) If the intent action is "UPDATE", search for the closest stands available around the current one.

     3) Notifications will get vibration if no stands available
 */
public class StationMonitorService extends Service {

    /**
     * Defaults are strings because both settings are read with getString and parsed with
     * Integer.valueOf.
     */
    private static final String DEFAULT_UPDATES_FREQUENCY_VALUE_SEC = "30";
    private static final String DEFAULT_MAX_DURATION_VALUE_MINUTE   = "60";
    /**
     * One fixed ID, so each refresh replaces the same notification and both STOP and onDestroy
     * cancel it.
     */
    private static final int NOTIFICATION_ID                        = 1; // unique notification
    /**
     * The what of the delayed refresh messages; the messages that starts queue keep 0.
     */
    private static final int REFRESH_MESSAGE                        = 1;

    public static final String INT_EXTRA_INTENT_STATION_NUMBER = "int_station_number";
    public static final String STR_EXTRA_INTENT_CITY           = "str_city";

    private Intent mIntentStopService;
    private Intent mIntentChangeStation;
    private NotificationManager mNotificationManager;
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;

    /**
     * These fields are written in onStartCommand and read by refreshes on the handler thread.
     */
    Station mStation;
    String  mCity;
    Integer mStationNumber;
    Long shutdownTime;
    /**
     * Set by an UPDATE start and cleared by the next refresh, which switches station once.
     */
    boolean mFindClosestStandAvailable;
    /** Handler thread for processed requests meant to be run on a background thread */
    private HandlerThread mThread;

    @Override
    public IBinder onBind(Intent intent) {
        // no communication between components, we just want to execute our background process !
        throw null;
    }

    @Override
    public void onCreate() {
        // create a thread, since this is the way that Android handles asynchronous processing
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mIntentStopService = new Intent(this, StationMonitorService.class);
        mIntentStopService.setAction("STOP");
        mIntentChangeStation = new Intent(this, StationMonitorService.class);
        mIntentChangeStation.setAction("UPDATE");

        // A dedicated looper thread keeps the network calls made during refreshes off the main
        // thread.
        mThread = new HandlerThread("IntentService [ StationMonitorService ]");
        mThread.start();

        mServiceLooper = mThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Every start, STOP included, queues a message with its intent and start ID. handleMessage
     * then ignores STOP messages.
     */
    public void configure(Intent intent, int startId) {
        // add an Intent request to the background thread job queue
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent: the watched station went with the killed process,
        // so the restart ends like a STOP.
        if (intent == null) {
            intent = mIntentStopService;
        }
        if ("STOP".equals(intent.getAction())) {
            // Clear notification and stop service
            mNotificationManager.cancel(NOTIFICATION_ID);
            stopSelf();
        } else {
            // Read the monitored station and city from the intent
            if (intent.getAction() == null) {
                mCity = intent.getStringExtra(STR_EXTRA_INTENT_CITY);
                mStationNumber = intent.getIntExtra(INT_EXTRA_INTENT_STATION_NUMBER, -1);
            } else if ("UPDATE".equals(intent.getAction())) {
                mFindClosestStandAvailable = true;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Every non-STOP start resets the deadline to now plus the configured minutes. With
            // the default "60", that is one hour after the latest start. A non-numeric value makes
            // Integer.valueOf throw.
            String maxDuration = prefs.getString(getString(R.string.pref_station_monitor_max_duration_key), DEFAULT_MAX_DURATION_VALUE_MINUTE);

            //Calculate run out time
            Calendar shutdownCalendar = Calendar.getInstance();
            shutdownCalendar.add(Calendar.MINUTE, Integer.valueOf(maxDuration));
            shutdownTime = shutdownCalendar.getTimeInMillis();

            Log.d("StationMonitorService", "Starting service for station " + mStationNumber + " (" + mCity + ")");
        }

        // Queued once the station, the city and the deadline are stored, which the refresh reads.
        configure(intent, startId);

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping all threads
        Log.d("StationMonitorService", "Stopping service");
        super.onDestroy();
        mNotificationManager.cancel(NOTIFICATION_ID);
        // Quitting the looper drops pending delayed refresh messages, which ends the refresh loop.
        mServiceHandler.removeCallbacks(mThread);
        mServiceLooper.quit();
        mThread.quit();
    }

    /**
     * Update notification
     */
    private void updateStationNotification() {

        // Switching happens before the fetch below, so that fetch reads the newly chosen station.
        if (mFindClosestStandAvailable) {
            mFindClosestStandAvailable = false;
            retrieveClosestStandAvailable();
        }

        // Retrieve latest updates
        mStation = DataUtil.retrieveStationInfo(this, mStationNumber, mCity);
        // A failed request returns null. The service then stops rather than retrying.
        if (mStation == null) {
            Log.e("StationMonitorService", "Station can't be null here");
            stopSelf();
            return;
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this);
        // Both PendingIntents use request code 0 and FLAG_ONE_SHOT. The content intent opens
        // StationsActivity.
        notificationBuilder
                .setSmallIcon(R.drawable.bike_logo)
                .setContentTitle(mStation.getName())
                .setContentText(getResources().getQuantityString(R.plurals.available_stands, mStation.getAvailableBikeStands(), mStation.getAvailableBikeStands()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, StationsActivity.class), PendingIntent.FLAG_ONE_SHOT))
                .addAction(new NotificationCompat.Action(android.R.drawable.ic_delete, getString(R.string.station_monitor_notification_stop), PendingIntent.getService(this, 0, mIntentStopService, PendingIntent.FLAG_ONE_SHOT)));

        // Only a full station gets the "nearest" action and vibration. The pattern is {wait 1000,
        // on 1000, off 1000, on 1000, off 1000} in ms.
        if (mStation.getAvailableBikeStands() == 0) {
            notificationBuilder
                    .addAction(new NotificationCompat.Action(R.drawable.stand_logo, getString(R.string.station_monitor_notification_nearest), PendingIntent.getService(this, 0, mIntentChangeStation, PendingIntent.FLAG_ONE_SHOT)))
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }


    /**
     * Search for the closest stands available in the current city
     */
    private void retrieveClosestStandAvailable() {
        Log.d("StationMonitorService", "Searching closest stand available");

        List<Station> stationsList = DataUtil.retrieveStationsList(this, mCity);

        if (stationsList != null) {

            // Distances are measured from the previously fetched mStation.
            for (Station currentStation : stationsList) {

                if (currentStation.getAvailableBikeStands() != 0) {

                    double distance = DistanceUtil.calculateDistance(
                            new LatLng(mStation.getLatitude(), mStation.getLongitude()),
                            new LatLng(currentStation.getLatitude(), currentStation.getLongitude()),
                            DistanceUtil.DistanceUnit.METERS);

                    currentStation.setDistanceFromOther(distance);
                } else {
                    // Stations without available stands need to be the last in list
                    currentStation.setDistanceFromOther(999999999d);
                }


            }

            // Sorting is ascending by distance, so index 0 is the nearest station with free
            // stands.
            Collections.sort(stationsList, Station.StationComparator.DISTANCE_FROM_OTHER);

            // Switch to the most closest station available
            mStation = stationsList.get(0);
            mStationNumber = mStation.getNumber();

            // call the activity for station display and change the notification
            Intent intent = new Intent(this, StationsActivity.class);
            intent.setAction("DISPLAY_STATION");
            intent.putExtra("station_number", mStationNumber);
            // NEW_TASK is needed to start an activity from a Service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    /**
     * Handler that is running on a background thread, thereby being asynchronous with
     * other requests
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String updatesFrequency = prefs.getString(getString(R.string.pref_station_monitor_frequency_key), DEFAULT_UPDATES_FREQUENCY_VALUE_SEC);

            Intent intent = (Intent) msg.obj;

            // Delayed refresh messages carry no intent (obj is null), so they pass this check. A
            // STOP message triggers no final refresh.
            if (intent == null || !"STOP".equals(intent.getAction())) {
                Log.d("StationMonitorService", "Updating info for station (refresh in " + updatesFrequency + " sec)");

                // Get and show station information
                updateStationNotification();

                // shutdownTime stays null until the first non-STOP start. The deadline is checked
                // after the refresh, so one last update is shown.
                if (shutdownTime != null && System.currentTimeMillis() >= shutdownTime) {
                    // Timeout reached
                    stopSelf();
                } else {
                    // Schedule the next refresh
                    try {
                        // Frequency is re-read on every tick, so a changed setting applies from
                        // the next cycle. For example, "30" gives 30000 ms. A non-numeric value
                        // lands in the catch and stops the service. A refresh still pending from
                        // an earlier start is dropped, so one refresh loop runs whatever the
                        // number of starts.
                        removeMessages(REFRESH_MESSAGE);
                        sendMessageDelayed(mServiceHandler.obtainMessage(REFRESH_MESSAGE), Integer.valueOf(updatesFrequency) * 1000);
                    } catch (Exception e) {
                        Log.e("VELOCITY", e.getMessage());
                        stopSelf();
                    }
                }

            }
        }
    }
}
