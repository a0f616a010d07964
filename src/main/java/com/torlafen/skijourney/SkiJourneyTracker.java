/*
 * Runs as a bound service that gathers fused location fixes while tracking is on, filters them,
 * and feeds accepted fixes that carry an altitude into a shared Journey. Clients bind through a
 * Messenger and register their own reply Messenger. They then send start, stop, reset and save
 * requests, which IncomingHandler routes to the private methods, and the service answers by
 * sending message codes to every registered client. The journey, the best fix, the tracking flags
 * and the status text live in static fields that other classes read directly. Tuning values come
 * from shared preferences and are refreshed when they change, which rebuilds the location client
 * if it is connected.
 */
package com.torlafen.skijourney;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SkiJourneyTracker extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Binder returned by onBind; requests sent to it are dispatched to IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Reply Messengers of registered clients; sendMessageToUI walks this list and drops any client
     * whose send throws RemoteException. Duplicates are not filtered, so a client registered twice
     * gets each message twice.
     */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final int ONGOING_NOTIFICATION_ID = 1001;

    /**
     * IncomingHandler acts on codes 0, 1, 5, 10, 11 and 12; sendMessageToUI is called with 4, 6,
     * 13, 14, 15 and 999. Clients receive only the code in msg.what.
     */
    public final static int
        MSG_START_TRACKING = 0,
        MSG_STOP_TRACKING = 1,
        MSG_LOCATION_UPDATED = 2,
        MSG_SKIAREA_UPDATED = 3,
        MSG_NEW_SEGMENT = 4,
        MSG_SAVE_JOURNEY = 5,
        MSG_UNKNOWN_SKIAREA = 6,
        MSG_REGISTER_CLIENT = 10,
        MSG_UNREGISTER_CLIENT = 11,
        MSG_RESET_JOURNEY = 12,
        MSG_JOURNEY_ENDED = 13,
        MSG_JOURNEY_CLEARED = 14,
        MSG_TRACKING_STOPPED = 15,
        MSG_ERROR_CONNECTION = 999;

    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_STOPPED = 2;
    public static int currentState = STATE_IDLE;

    public static final int RUN = 0;
    public static final int LIFT = 1;

    private SensorManager mSensorManager;
    private static final String TAG = "SkiJourneyTracker";

    private GoogleApiClient mGoogleApiClient;

    /**
     * Static so activities can read the live journey without binding; the constructor and
     * resetJourney each assign a new Journey.
     */
    public static Journey CurrentJourney;
    /**
     * Last accepted fix; isBetterLocation compares each new reading against it and replaces it
     * when the reading wins.
     */
    public static Location bestLocation;
    public static boolean isTracking;
    public static boolean isRunning;
    public static ConnectionResult apiConnectionResult;
    /**
     * Status text for display, set from string resources by onCreate, isBetterLocation and
     * onLocationChanged.
     */
    public static String GPSStatus = "";
    /**
     * Set on the first accepted fix so the ski area lookup runs once per journey; resetJourney
     * clears it.
     */
    private static boolean isSkiAreaIdentified = false;
    /**
     * When false, saveTempJourney writes nothing.
     */
    public static boolean IsSaveEnabled = true;

    private static Context appContext;
    /**
     * Tuning values parsed from string preferences. The intervals are in milliseconds and the
     * displacement in metres, as the LocationRequest setters take them; the last five are passed
     * to Journey.setPrefs.
     */
    public int INTERVAL;
    public int MAXINTERVAL;
    public int MIN_DISPLACEMENT;
    public int ALTITUDETRIGGER;
    public int SEGMENT_MIN_LENGTH;
    public double SLOPE_PERCENTILE;
    public int SLOPE_DISTANCE;
    public int ALTITUDE_AVERAGE;

    //Sensors 6 = Pressure Sensor
    private Sensor mPressure;
    private SkiJourneyDataSource dataSource;

    /**
     * Segment count last reported to clients; onLocationChanged sends MSG_NEW_SEGMENT when the
     * journey's count differs from it.
     */
    private int NumberOfSegments;


    /**
     * Reads preferences here rather than in onCreate, through MyApplication's context. If that
     * context is null, every tuning field keeps its default of zero, and those zeros are still
     * passed to setPrefs.
     */
    public SkiJourneyTracker()
    {
        CurrentJourney = new Journey();
        NumberOfSegments = 0;

        appContext = MyApplication.getContext();

        if(appContext != null) {
            // Keeps onSharedPreferenceChanged in step with later edits; onDestroy unregisters it.
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
            SP.registerOnSharedPreferenceChangeListener(this);
            // Values are stored as strings, so a non-numeric entry throws NumberFormatException
            // out of the constructor.
            INTERVAL = Integer.parseInt(SP.getString("gps_min_interval", "4000"));
            MAXINTERVAL = Integer.parseInt(SP.getString("gps_max_interval", "16000"));
            MIN_DISPLACEMENT = Integer.parseInt(SP.getString("min_displacement", "5"));
            ALTITUDETRIGGER = Integer.parseInt(SP.getString("min_segment_delta", "60"));
            SEGMENT_MIN_LENGTH = Integer.parseInt(SP.getString("min_segment_length", "300"));
            // Stored as a whole percent and turned into a fraction, e.g. 92 becomes 0.92.
            SLOPE_PERCENTILE = Integer.parseInt(SP.getString("slope_percentile", "92")) / 100.0;
            SLOPE_DISTANCE = Integer.parseInt(SP.getString("slope_distance", "40"));
            ALTITUDE_AVERAGE = Integer.parseInt(SP.getString("altitude_smoothing_factor", "5"));
        }
        else
            Log.e(TAG, "No Application Context");
        CurrentJourney.setPrefs(ALTITUDETRIGGER, SEGMENT_MIN_LENGTH, SLOPE_PERCENTILE, SLOPE_DISTANCE, ALTITUDE_AVERAGE);
        isRunning = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Opened once per service instance and closed in onDestroy; both the ski area lookup and
        // periodic saves go through it.
        dataSource = new SkiJourneyDataSource(this);
        dataSource.open();
        GPSStatus = getString(R.string.no_gps_fix);

    }

    /**
     * Registers this service for pressure readings only when the device reports a pressure sensor.
     */
    private void checkSensors(){
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
            mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            mSensorManager.registerListener(this, mPressure, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Fixes are ignored unless tracking is on. An accepted fix first triggers the one-time ski
     * area lookup. It is added to the journey only when it has a non-zero altitude, so a fix
     * without altitude can still replace bestLocation but never reaches the track.
     */
    @Override
    public void onLocationChanged(Location location) {

        if(isTracking && (CurrentJourney != null)) {
            //Save Location and refresh UI only if location better and altitude valid;
            if (isBetterLocation(location)) {

                // The flag is set before the lookup, so a null result is not retried. Clients get
                // MSG_UNKNOWN_SKIAREA instead, and saveTempJourney skips every save because it
                // needs a ski area.
                if(isSkiAreaIdentified == false) {
                    isSkiAreaIdentified = true;
                    CurrentJourney.CurrentSkiArea = dataSource.GetCurrentSkiArea(location);
                    if(CurrentJourney.CurrentSkiArea != null)
                    {

                    }

                    if(CurrentJourney.CurrentSkiArea == null){
                        sendMessageToUI(MSG_UNKNOWN_SKIAREA);
                    }
                }

                // A zero altitude is treated the same as a missing one.
                if(location.hasAltitude() && location.getAltitude() != 0) {
                    CurrentJourney.addLocation(location);
                    bestLocation = location;

                    //Saves the journey every 180 track points.
                    if(CurrentJourney.Tracks.size() % 180 == 0){
                        // Runs when Tracks.size() is a multiple of 180 right after the append,
                        // e.g. at 180 and at 360 points.
                        saveTempJourney();
                    }
                }
                else{
                    GPSStatus = getString(R.string.no_altitude);
                }
            }

            // Compares counts instead of watching for additions. A drop in count, such as after
            // resetJourney, also sends MSG_NEW_SEGMENT and brings NumberOfSegments back in line.
            if(CurrentJourney.Segments.size() != NumberOfSegments){
                sendMessageToUI(MSG_NEW_SEGMENT);
                //Make sure we use the total number of segments and not the ones found in iteration
                NumberOfSegments = CurrentJourney.Segments.size();
            }

        }
    }

    /**
     * Removes updates and disconnects only if tracking was on. The flags, the foreground state and
     * MSG_TRACKING_STOPPED are handled on every call, so stopping twice notifies clients twice.
     * The journey itself is kept.
     */
    private void stopTracking(){
        if (isTracking) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }

        isTracking = false;
        MyApplication app = (MyApplication) getApplication();
        app.isTracking = false;

        stopForeground(true);
        sendMessageToUI(MSG_TRACKING_STOPPED);
    }

    /**
     * Each call builds a new client, after releasing a connected one. Updates are requested in
     * onConnected once the connection succeeds. The ongoing notification keeps the service in the
     * foreground, and tapping it opens TrackingActivity.
     */
    private void startTracking(){
        // Removing updates before disconnecting stops the old client from calling this listener.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect is asynchronous and is followed by onConnected or onConnectionFailed. isTracking
        // is set true below before either can run, so the first fixes are not dropped.
        mGoogleApiClient.connect();

        MyApplication app = (MyApplication) getApplication();
        app.isTracking = true;
        isTracking = true;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher_white)
                        .setContentTitle("Ski Journey")
                        .setOngoing(true)
                        .setShowWhen(false)
                        .setContentText(getString(R.string.tracking_notification));
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, TrackingActivity.class);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,0);

        mBuilder.setContentIntent(resultPendingIntent);
        // Uses the same id on each call, so a restart replaces the notification instead of adding
        // a second one.
        startForeground(ONGOING_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Replaces the journey with an empty one that uses the current tuning values, and re-arms the
     * ski area lookup. bestLocation, NumberOfSegments and tracking state are left unchanged, and
     * the old journey is not saved here.
     */
    private void resetJourney(){
        CurrentJourney = new Journey();
        CurrentJourney.setPrefs(ALTITUDETRIGGER, SEGMENT_MIN_LENGTH, SLOPE_PERCENTILE, SLOPE_DISTANCE, ALTITUDE_AVERAGE);

        isSkiAreaIdentified = false;

        sendMessageToUI(MSG_JOURNEY_CLEARED);
    }

    /**
     * Writes a snapshot titled with the area name, e.g. an area named Alpe gives "[LIVE @ Alpe]".
     */
    private void saveTempJourney(){
        if((CurrentJourney.CurrentSkiArea != null) && IsSaveEnabled)
        {
            CurrentJourney.Titre = String.format("[LIVE @ %s]", CurrentJourney.CurrentSkiArea.Name);
            dataSource.createJourney(CurrentJourney);
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     */
    boolean isBetterLocation(Location location) {
        // Has side effects: an accepted reading becomes bestLocation here, and GPSStatus is
        // updated on every call.
        boolean returnValue = false;
        // A new location is always better than no location
        if (bestLocation == null) {
            bestLocation = location;
            returnValue = true;
            GPSStatus = getString(R.string.first_location);
        }
        else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - bestLocation.getTime();
            // A reading more than MAXINTERVAL ms after the current best is accepted whatever its
            // accuracy. For example, with the default 16000, a fix 20000 ms later wins even if it
            // is less accurate.
            boolean isSignificantlyNewer = timeDelta > MAXINTERVAL;
            if(!isSignificantlyNewer){
                GPSStatus = getString(R.string.less_than_interval);
            }

            if (isSignificantlyNewer) {
                // If more than the maximum interval has passed since the current location, use the new location
                bestLocation = location;
                GPSStatus = getString(R.string.good);
                returnValue = true;
            }
            else
            {
                // Within the interval, a reading wins only if its accuracy radius is no larger; a
                // smaller radius is better. For example, against a best of 10 m, a reading of 8 m
                // gives -2 and is accepted, 10 m gives 0 and is accepted, and 12 m is rejected.
                boolean isMoreAccurate = ((location.getAccuracy() - bestLocation.getAccuracy()) <= 0.0);

                if(!isMoreAccurate){
                    GPSStatus = getString(R.string.hoping_for_better);
                }

                if(isMoreAccurate)
                {
                    bestLocation = location;
                    GPSStatus = getString(R.string.good);
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    /**
     * A new Message and Bundle are built for every client; clients read journey details from the
     * static fields, not from the message.
     */
    private void sendMessageToUI(int msgType) {

        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Bundle b = new Bundle();
                b.putString("str1", "");
                Message msg = Message.obtain(null, msgType);
                msg.setData(b);

                mClients.get(i).send(msg);



            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent is not read, so tracking starts only when a client sends MSG_START_TRACKING.
        return START_STICKY;
    }

    /**
     * When binding to the service, we return an interface to our messenger
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences SP, String key){
        if(key.equals("gps_min_interval")) {
            INTERVAL = Integer.parseInt(SP.getString("gps_min_interval", "4000"));
        }

        if(key.equals("gps_max_interval")) {
            MAXINTERVAL = Integer.parseInt(SP.getString("gps_max_interval", "16000"));

        }

        if(key.equals("min_displacement")) {
            MIN_DISPLACEMENT = Integer.parseInt(SP.getString("min_displacement", "5"));

        }

        if(key.equals("min_segment_delta")) {
            ALTITUDETRIGGER = Integer.parseInt(SP.getString("min_segment_delta", "60"));

        }

        if(key.equals("min_segment_length")) {
            SEGMENT_MIN_LENGTH = Integer.parseInt(SP.getString("min_segment_length", "300"));

        }

        if(key.equals("slope_percentile")) {
            SLOPE_PERCENTILE = Integer.parseInt(SP.getString("slope_percentile", "92")) / 100.0;
        }

        if(key.equals("slope_distance")) {
            SLOPE_DISTANCE = Integer.parseInt(SP.getString("slope_distance", "40"));

        }

        if(key.equals("altitude_smoothing_factor")) {
            ALTITUDE_AVERAGE = Integer.parseInt(SP.getString("altitude_smoothing_factor", "5"));
        }

        CurrentJourney.setPrefs(ALTITUDETRIGGER, SEGMENT_MIN_LENGTH, SLOPE_PERCENTILE, SLOPE_DISTANCE, ALTITUDE_AVERAGE);

        // Only a connected client is rebuilt; startTracking builds a new one, whose onConnected
        // applies the new interval and displacement.
        if(isTracking && mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();

            this.startTracking();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Request values are read from the fields at this moment, so a changed preference takes
        // effect only after a reconnect.
        LocationRequest mLocationRequest = LocationRequest.create();

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(MIN_DISPLACEMENT);
        mLocationRequest.setInterval(INTERVAL);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only a resolvable failure is stored in apiConnectionResult and reported with
        // MSG_ERROR_CONNECTION. Either way, isTracking stays true.
        if (connectionResult.hasResolution()) {
            Toast.makeText(this, "Google Play Service connection Error, sorry.", Toast.LENGTH_SHORT).show();
            apiConnectionResult = connectionResult;
            sendMessageToUI(MSG_ERROR_CONNECTION);
        }
        else
        {
            Toast.makeText(this, "Location services connection failed with code " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(isTracking){
            stopForeground(true);
        }
        // Tracking ends with the service: its client stops sending fixes.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        isTracking = false;
        isRunning = false;
        MyApplication app = (MyApplication) getApplication();
        app.isTracking = false;

        // The default preferences are per package, so this reaches the same instance the
        // constructor registered with.
        appContext = MainMenu.getAppContext();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(appContext);
        SP.unregisterOnSharedPreferenceChangeListener(this);

        // Pairs with the open in onCreate.
        dataSource.close();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float pressure = event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Handler of incoming messages from clients.
     */
    private static final class IncomingHandler extends Handler {
        /**
         * Weak reference so the handler, held by the Messenger binder, does not keep a destroyed
         * service alive.
         */
        private final WeakReference<SkiJourneyTracker> mService;

        IncomingHandler(SkiJourneyTracker service) {
            mService = new WeakReference<SkiJourneyTracker>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SkiJourneyTracker service = mService.get();
            switch (msg.what) {
                case MSG_START_TRACKING:
                    service.startTracking();
                    break;
                case MSG_STOP_TRACKING:
                    service.stopTracking();
                    break;
                case MSG_REGISTER_CLIENT:
                    // The client must set replyTo; that Messenger receives every later
                    // notification.
                    service.mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Messenger equality compares the underlying binder, so a different Messenger
                    // object for the same client handler is still removed.
                    service.mClients.remove(msg.replyTo);
                    break;
                case MSG_RESET_JOURNEY:
                    service.resetJourney();
                    break;
                case MSG_SAVE_JOURNEY:
                    //Fix last segment of the journey
                    CurrentJourney.stopJourney();
                    // Tracking is not stopped here. Clients get MSG_NEW_SEGMENT and then
                    // MSG_JOURNEY_ENDED, in that order.
                    service.sendMessageToUI(MSG_NEW_SEGMENT);
                    service.sendMessageToUI(MSG_JOURNEY_ENDED);
                    break;
                default:
                    break;
            }
        }
    }
}
