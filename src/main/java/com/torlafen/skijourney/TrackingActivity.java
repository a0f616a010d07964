package com.torlafen.skijourney;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The recording screen. It starts and binds SkiJourneyTracker, sends it the start, stop, save and
 * reset commands, and shows the tracker's static state: the live figures refreshed each second,
 * the track and position on the map, and the segments found so far.
 */
public class TrackingActivity extends ActionBarActivity implements SkiAreaPickerDlg.SkiAreaPickerListener {

    private static final String TAG = "TrackingActivity";
    private static final int REFRESH_INTERVAL = 1000;

    /** The tracker's messenger, null until the service is connected. */
    private Messenger mService = null;
    private boolean mIsBound = false;
    /** Replies from the tracker arrive here. */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    private final Handler refreshHandler = new Handler();

    private SkiJourneyDataSource dataSource;
    /** The stored areas offered by the last picker, in its order. */
    private ArrayList<SkiArea> areas = new ArrayList<SkiArea>();
    /** Set when the journey ended without a ski area: it is stored once one is set. */
    private boolean isJourneyEnding = false;
    private Boolean isMetric = true;

    private TextView TxtSkiArea;
    private TextView TxtGPSStatus;
    private TextView TxtSpeed;
    private TextView TxtAltitude;
    private TextView TxtDirection;
    private TextView TxtDuration;
    private TextView TxtRuns;
    private TextView TxtMaxSpeed;
    private TextView TxtDistance;
    private TextView TxtDownhill;
    private ListView ListSegments;
    private Button BtnStartStop;
    private MapFragment TrackingMap;
    private boolean isMapLoaded = false;
    /** Number of track points drawn on the map, so it is redrawn only when points were added. */
    private int drawnPoints = -1;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A connection that hands no binder leaves nothing to talk to.
            if (service == null)
                return;
            mService = new Messenger(service);
            sendMessageToService(SkiJourneyTracker.MSG_REGISTER_CLIENT);
            refreshSegments();
            updateFigures();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateFigures();
            refreshHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);

        // A <fragment> id names the fragment, so its views are found through its own view.
        View gpsView = getSupportFragmentManager().findFragmentById(R.id.trackingGpsFragment).getView();
        TxtSkiArea = (TextView) gpsView.findViewById(R.id.txtTrackingSkiArea);
        TxtGPSStatus = (TextView) gpsView.findViewById(R.id.txtTrackingGPSStatus);
        TxtSpeed = (TextView) gpsView.findViewById(R.id.txtTrackingSpeed);
        TxtAltitude = (TextView) gpsView.findViewById(R.id.txtTrackingAltitude);
        TxtDirection = (TextView) gpsView.findViewById(R.id.txtTrackingDirection);
        TxtDuration = (TextView) gpsView.findViewById(R.id.txtTrackingDuration);
        TxtRuns = (TextView) gpsView.findViewById(R.id.txtTrackingRuns);
        TxtMaxSpeed = (TextView) gpsView.findViewById(R.id.txtTrackingMaxSpeed);
        TxtDistance = (TextView) gpsView.findViewById(R.id.txtTrackingDistance);
        TxtDownhill = (TextView) gpsView.findViewById(R.id.txtTrackingDownhill);
        View segmentsView = getSupportFragmentManager().findFragmentById(R.id.trackingSegmentsFragment).getView();
        ListSegments = (ListView) segmentsView.findViewById(R.id.listTrackingSegments);
        BtnStartStop = (Button) findViewById(R.id.btnStartStop);

        // The map fragment is a platform fragment inside tracking_map_fragment's layout.
        TrackingMap = (MapFragment) getFragmentManager().findFragmentById(R.id.trackingMap);
        TrackingMap.getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                isMapLoaded = true;
            }
        });

        // A value of "2" selects imperial units, and any other value keeps metric.
        SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (default_prefs.getString("pref_unit_system", "1").equals("2"))
            isMetric = false;

        dataSource = new SkiJourneyDataSource(this);
        dataSource.open();

        // Started as well as bound, so the recording goes on when this screen is closed.
        Intent intent = new Intent(this, SkiJourneyTracker.class);
        startService(intent);
        mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHandler.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onDestroy() {
        if (mIsBound) {
            sendMessageToService(SkiJourneyTracker.MSG_UNREGISTER_CLIENT);
            unbindService(mConnection);
            mIsBound = false;
        }
        dataSource.close();
        super.onDestroy();
    }

    public void startStopTracking(View v) {
        if (SkiJourneyTracker.isTracking)
            sendMessageToService(SkiJourneyTracker.MSG_STOP_TRACKING);
        else
            sendMessageToService(SkiJourneyTracker.MSG_START_TRACKING);
    }

    public void saveJourney(View v) {
        sendMessageToService(SkiJourneyTracker.MSG_SAVE_JOURNEY);
    }

    public void resetJourney(View v) {
        sendMessageToService(SkiJourneyTracker.MSG_RESET_JOURNEY);
    }

    /** Every message carries this screen's messenger, so the tracker can answer it. */
    private void sendMessageToService(int what) {
        if (mService != null) {
            try {
                Message msg = Message.obtain(null, what);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Tracker unreachable", e);
            }
        }
    }

    /** Shows the tracker's live state; nothing but the buttons before the tracker exists. */
    private void updateFigures() {
        BtnStartStop.setText(SkiJourneyTracker.isTracking ? R.string.stop_tracking : R.string.start_tracking);
        TxtGPSStatus.setText(getString(R.string.live_gps_status, SkiJourneyTracker.GPSStatus));

        Journey journey = SkiJourneyTracker.CurrentJourney;
        if (journey == null)
            return;

        TxtSkiArea.setText(journey.getSkiAreaName());
        Location best = SkiJourneyTracker.bestLocation;
        if (best != null) {
            TxtSpeed.setText(getString(R.string.live_speed, readableSpeed(best.getSpeed())));
            TxtAltitude.setText(getString(R.string.live_altitude, readableLength(best.getAltitude())));
        }
        TxtDirection.setText(journey.getDirection());
        TxtDuration.setText(getString(R.string.live_duration, journey.getDurationString()));
        TxtRuns.setText(getString(R.string.live_runs, journey.getNumberOfRuns()));
        TxtMaxSpeed.setText(getString(R.string.live_max_speed, readableSpeed(journey.getMaxSpeed())));
        TxtDistance.setText(getString(R.string.live_distance, readableLength(journey.TotalDistance)));
        TxtDownhill.setText(getString(R.string.live_downhill, readableLength(journey.DownhillDistance)));

        drawTrack(journey);
    }

    /** Speed in m/s shown in km/h (×3.6) or mph (×2.25), as in the segment list. */
    private String readableSpeed(double speed) {
        if (isMetric) return String.format("%.1f km/h", speed * 3.6);
        else return String.format("%.1f mph", speed * 2.25);
    }

    private String readableLength(double metres) {
        if (isMetric) return String.format("%.0f m", metres);
        else return String.format("%.0f ft", metres * 3.28084);
    }

    /** Draws the track as a line and the last point as a marker, again only when points came in. */
    private void drawTrack(Journey journey) {
        if (journey.Tracks.size() == drawnPoints)
            return;
        drawnPoints = journey.Tracks.size();

        GoogleMap map = TrackingMap.getMap();
        map.clear();
        if (drawnPoints == 0)
            return;

        PolylineOptions poly = new PolylineOptions();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (int i = 0; i < drawnPoints; i++) {
            LatLng point = new LatLng(journey.Tracks.get(i).Latitude, journey.Tracks.get(i).Longitude);
            poly.add(point);
            bounds.include(point);
        }
        map.addPolyline(poly);

        SkiLocation last = journey.getLastSkiLocation();
        map.addMarker(new MarkerOptions().position(new LatLng(last.Latitude, last.Longitude)));

        // The camera can only be moved once the map has its size.
        if (isMapLoaded)
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 20));
    }

    /** The list waits for a ski area, which names the rows' lifts and runs. */
    private void refreshSegments() {
        Journey journey = SkiJourneyTracker.CurrentJourney;
        if (journey == null || journey.CurrentSkiArea == null)
            return;
        ListSegments.setAdapter(new SegmentDetailsListAdapter(this, journey.Segments, journey.CurrentSkiArea, isMetric));
    }

    /**
     * Offers the stored areas and "create new". With no stored area the picker would offer
     * nothing, so the name of a new one is asked at once.
     */
    private void showSkiAreaPicker() {
        areas = dataSource.getAllSkiAreasFromRegion("CANADA/QU\u00c9BEC");
        if (areas.size() == 0) {
            askNewSkiAreaName();
            return;
        }
        CharSequence[] names = new CharSequence[areas.size()];
        for (int i = 0; i < areas.size(); i++) {
            names[i] = areas.get(i).Name;
        }
        SkiAreaPickerDlg.newInstance(names, true).show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        SkiAreaPickerDlg dlg = (SkiAreaPickerDlg) dialog;
        setSkiArea(areas.get(dlg.SelectedArea));
    }

    /** The picker's negative button is "create new". */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        askNewSkiAreaName();
    }

    /** Creates and stores an area of the given name with its base at the best location. */
    private void askNewSkiAreaName() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.new_ski_area_name));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        final float scale = this.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (12 * scale + 0.5f);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpAsPixels, 0, dpAsPixels, 0);
        layout.addView(input, lp);
        adb.setView(layout);
        adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Location best = SkiJourneyTracker.bestLocation;
                SkiArea area = new SkiArea(input.getText().toString(), best.getLatitude(), best.getLongitude());
                dataSource.createSkiArea(area);
                setSkiArea(area);
            }
        });
        adb.show();
    }

    private void setSkiArea(SkiArea area) {
        SkiJourneyTracker.CurrentJourney.CurrentSkiArea = area;
        refreshSegments();
        if (isJourneyEnding)
            storeJourney();
    }

    /** A journey is stored with its ski area, so without one the picker comes first. */
    private void onJourneyEnded() {
        if (SkiJourneyTracker.CurrentJourney.CurrentSkiArea == null) {
            isJourneyEnding = true;
            showSkiAreaPicker();
        } else {
            storeJourney();
        }
    }

    /** Stores the ended journey, stops and resets the tracker, and opens the journey's summary. */
    private void storeJourney() {
        isJourneyEnding = false;
        Journey journey = SkiJourneyTracker.CurrentJourney;
        journey.Titre = journey.CurrentSkiArea.Name;
        dataSource.createJourney(journey);

        sendMessageToService(SkiJourneyTracker.MSG_STOP_TRACKING);
        sendMessageToService(SkiJourneyTracker.MSG_RESET_JOURNEY);

        Intent intent = new Intent(this, JourneySummaryActivity.class);
        intent.putExtra("ID", journey.ID);
        startActivity(intent);
    }

    /** Starts the resolution the tracker kept; onActivityResult restarts tracking after it. */
    private void resolveConnectionError() {
        try {
            SkiJourneyTracker.apiConnectionResult.startResolutionForResult(this,
                    SkiJourneyTracker.CONNECTION_FAILURE_RESOLUTION_REQUEST);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Connection resolution failed", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SkiJourneyTracker.CONNECTION_FAILURE_RESOLUTION_REQUEST && resultCode == RESULT_OK)
            sendMessageToService(SkiJourneyTracker.MSG_START_TRACKING);
    }

    /**
     * Handler of the tracker's messages. A weak reference means the handler does not keep the
     * activity alive.
     */
    private static final class IncomingHandler extends Handler {
        private final WeakReference<TrackingActivity> mActivity;

        IncomingHandler(TrackingActivity activity) {
            mActivity = new WeakReference<TrackingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TrackingActivity activity = mActivity.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case SkiJourneyTracker.MSG_NEW_SEGMENT:
                case SkiJourneyTracker.MSG_JOURNEY_CLEARED:
                    activity.refreshSegments();
                    activity.updateFigures();
                    break;
                case SkiJourneyTracker.MSG_TRACKING_STOPPED:
                    activity.updateFigures();
                    break;
                case SkiJourneyTracker.MSG_UNKNOWN_SKIAREA:
                    activity.showSkiAreaPicker();
                    break;
                case SkiJourneyTracker.MSG_JOURNEY_ENDED:
                    activity.onJourneyEnded();
                    break;
                case SkiJourneyTracker.MSG_ERROR_CONNECTION:
                    activity.resolveConnectionError();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
