/*
 * Loads one ski area from the local data source, using the ID passed in the launching intent, and
 * shows its name, base locations, lifts and runs in three lists. The user can rename lifts, runs
 * and the area itself, delete bases, and tap a lift or run to draw it on a map. Every edit changes
 * the in-memory SkiArea directly, and each adapter reads that area's own lists, so an edit is
 * followed by notifyDataSetChanged to redraw. Nothing is written back until the update menu action
 * calls updateSkiArea. Pressing back asks for confirmation before leaving, because unsaved edits
 * would be lost. The data source is opened in onCreate and closed in onDestroy.
 */
package com.torlafen.skijourney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Implements OnMapReadyCallback so that onMapReady runs once the map requested with getMapAsync in
 * onCreate exists.
 */
public class EditSkiAreaActivity extends ActionBarActivity implements OnMapReadyCallback {
    private static final String TAG = "EditSkiAreaActivity";
    private SkiJourneyDataSource dataSource;
    /**
     * The ski area being edited, or null if no area was loaded. Each method that reads it either
     * checks it for null first or runs only from a listener set up after such a check.
     */
    private SkiArea area;
    private EditText EditSkiAreaName;

    private ListView ListSkiAreaRuns;
    private ListView ListSkiAreaLifts;
    private ListView ListSkiAreaBases;
    
    /**
     * The three adapters wrap the area's own ArrayLists rather than copies, so renames and base
     * removals made through the area appear after notifyDataSetChanged.
     */
    private SkiAreaLiftAdapter liftAdapter;
    private SkiAreaRunAdapter runAdapter;
    private SkiAreaBaseAdapter baseAdapter;

    /**
     * Panels switched between by showSkiAreaRuns and showSkiAreaLifs; making one visible sets the
     * other two to GONE.
     */
    private LinearLayout LayoutEditSkiAreaRuns;
    private LinearLayout LayoutEditSkiAreaLifts;
    private LinearLayout LayoutEditSkiAreaBases;
    private MapFragment RunOrLiftMap;

    /**
     * Position of the highlighted row in the run and lift lists; -1 matches no position, so
     * nothing is highlighted until a row is tapped.
     */
    private int selectedRun = -1;
    private int selectedLift = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById call below, otherwise those lookups find
        // nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ski_area);


        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        // The tracker comes from the application object, so the activity shares it rather than
        // creating its own.
        Tracker mTracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
        mTracker.enableAdvertisingIdCollection(true);


        Intent i = getIntent();
        boolean premium = i.getBooleanExtra("IsPremium",false);

        // The ski area ID passed by the caller; it is the key used to look the area up in the data
        // source.
        String skiAreaId = i.getStringExtra("ID");

        // The data source is opened before the lookup and stays open for the whole activity,
        // because updateSkiArea uses it later; onDestroy closes it.
        dataSource = new SkiJourneyDataSource(this);
        dataSource.open();
        area = dataSource.getSkiArea(skiAreaId);

        EditSkiAreaName = (EditText)findViewById(R.id.editSkiAreaName);

        LayoutEditSkiAreaBases = (LinearLayout)findViewById(R.id.layoutEditSkiAreaBases);
        LayoutEditSkiAreaLifts = (LinearLayout)findViewById(R.id.layoutEditSkiAreaLifts);
        LayoutEditSkiAreaRuns = (LinearLayout)findViewById(R.id.layoutEditSkiAreaRuns);

        RunOrLiftMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.runOrLiftMap));
        // The map loads asynchronously; onMapReady only sets its type, and drawing happens later
        // when a lift or run is tapped.
        RunOrLiftMap.getMapAsync(this);

        // Runs last because it writes into the views found above.
        UpdateDataDisplay();
    }

    /**
     * Fills the name field and title, binds the three lists to new adapters and installs their
     * listeners. With a null area it does nothing, leaving the lists empty and without listeners.
     */
    private void UpdateDataDisplay(){

        if(area != null)
        {
            // Areas
            EditSkiAreaName.setText(area.Name);

            setTitle(area.Name);

            baseAdapter = new SkiAreaBaseAdapter(EditSkiAreaActivity.this,area.BaseLocations);
            liftAdapter = new SkiAreaLiftAdapter(EditSkiAreaActivity.this,area.Lifts);
            runAdapter = new SkiAreaRunAdapter(EditSkiAreaActivity.this,area.Runs);

            ListSkiAreaBases = (ListView)findViewById(R.id.listSkiAreaBases);
            ListSkiAreaLifts = (ListView)findViewById(R.id.listSkiAreaLifts);
            ListSkiAreaRuns = (ListView)findViewById(R.id.listSkiAreaRuns);

            ListSkiAreaBases.setAdapter(baseAdapter);
            ListSkiAreaLifts.setAdapter(liftAdapter);
            ListSkiAreaRuns.setAdapter(runAdapter);

            // Long press renames a lift. Returning true consumes the event, so the normal click
            // listener does not also fire.
            ListSkiAreaLifts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id)
                {
                    @SuppressWarnings("unchecked")
                    Object o = ListSkiAreaLifts.getItemAtPosition(position);
                    SkiLift l = (SkiLift)o;
                    RenameLiftDialog(l);
                    return true;
                }
            });

            // A tap records the row position, redraws the list so only that row is highlighted,
            // and draws the lift on the map.
            ListSkiAreaLifts.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> parent, View view, int position, long id)
                {
                    @SuppressWarnings("unchecked")
                    Object o = ListSkiAreaLifts.getItemAtPosition(position);
                    final SkiLift l = (SkiLift)o;
                    selectedLift = position;
                    liftAdapter.notifyDataSetChanged();

                    DisplayLiftOnMap(l);
                }
            });

            // Same pattern as for lifts: a long press renames, and a tap highlights the run and
            // draws its track.
            ListSkiAreaRuns.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id)
                {
                    @SuppressWarnings("unchecked")
                    Object o = ListSkiAreaRuns.getItemAtPosition(position);
                    SkiRun r = (SkiRun)o;
                    RenameRunDialog(r);
                    return true;
                }
            });

            ListSkiAreaRuns.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> parent, View view, int position, long id)
                {
                    @SuppressWarnings("unchecked")
                    Object o = ListSkiAreaRuns.getItemAtPosition(position);
                    final SkiRun r = (SkiRun)o;

                    selectedRun = position;
                    runAdapter.notifyDataSetChanged();

                    DisplayRunOnMap(r);
                }
            });

            // Long press on a base offers deletion only while the area has at least two bases, so
            // one always remains. With a single base the press is still consumed but nothing
            // happens. For example, with 2 bases the dialog appears, and after one is deleted the
            // last base can no longer be removed.
            ListSkiAreaBases.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id)
                {
                    @SuppressWarnings("unchecked")
                    Object o = ListSkiAreaBases.getItemAtPosition(position);
                    final SkiLocation b = (SkiLocation)o;

                    if(area.BaseLocations.size() >= 2)
                    {
                        AlertDialog.Builder adb = new AlertDialog.Builder(EditSkiAreaActivity.this);
                        adb.setTitle(EditSkiAreaActivity.this.getString(R.string.delete));
                        adb.setMessage(EditSkiAreaActivity.this.getString(R.string.delete_base_question));
                        adb.setNegativeButton(EditSkiAreaActivity.this.getString(R.string.btn_cancel), null);
                        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removal goes through deleteSkiAreaBase, which checks the count
                                // again and refreshes the base list.
                                deleteSkiAreaBase(b);
                            }
                        });
                        adb.show();

                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the data source opened in onCreate, after the superclass has done its own
        // teardown.
        dataSource.close();
    }

    /**
     * Clears the map, then draws base and summit markers joined by a line and fits the camera to
     * both. It draws only when the base latitude and the summit longitude are both nonzero;
     * otherwise the map is left empty.
     */
    private void DisplayLiftOnMap(SkiLift l)
    {
        final GoogleMap map = RunOrLiftMap.getMap();
        map.clear();
        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        if(l.Base.Latitude != 0.0 && l.Summit.Longitude != 0.0)
        {
            PolylineOptions poly = new PolylineOptions();

            LatLng base = new LatLng(l.Base.Latitude, l.Base.Longitude);
            bounds.include(base);
            map.addMarker(new MarkerOptions()
                            .position(base)
                            .title("Base")
                            .flat(true)
                            .draggable(false)
            );
            poly.add(base);

            LatLng summit = new LatLng(l.Summit.Latitude, l.Summit.Longitude);
            bounds.include(summit);
            map.addMarker(new MarkerOptions()
                            .position(summit)
                            .title("Summit")
                            .flat(true)
                            .draggable(false)
            );
            poly.add(summit);

            poly.width(4);
            // An alpha of 127 out of 255 gives a roughly half-transparent yellow line.
            poly.color(Color.argb(127, 255, 255, 0));
            map.addPolyline(poly);


            // The camera move waits for the map-loaded callback, because fitting bounds with
            // padding needs the map view to be laid out. The 20 is padding in pixels around the
            // two points.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 20));
                }
            });
        }
    }

    /**
     * Clears the map and places a marker at every track point, titled with its index starting at
     * "0". The line and the camera fit are added only when there are at least two points. With one
     * point only its marker shows; with none the map stays empty.
     */
    private void DisplayRunOnMap(SkiRun r)
    {
        final GoogleMap map = RunOrLiftMap.getMap();
        map.clear();

        PolylineOptions poly = new PolylineOptions();
        final LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        for(int i = 0; i < r.TrackPoints.size(); i++)
        {
            LatLng c = new LatLng(r.TrackPoints.get(i).Latitude,r.TrackPoints.get(i).Longitude);
            bounds.include(c);
            map.addMarker(new MarkerOptions()
                            .position(c)
                            .title("" + i)
                            .flat(true)
                            .draggable(false)
            );
            poly.add(c);
        }

        // The guard also keeps bounds.build() from running with no points, since building empty
        // LatLngBounds throws.
        if(r.TrackPoints.size() >= 2)
        {
            poly.width(4);
            // A fully opaque blue, so runs stand out from the half-transparent yellow used for
            // lifts.
            poly.color(Color.argb(255, 0, 0, 255));
            map.addPolyline(poly);


            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 20));
                }
            });
        }
    }

    /**
     * Feeds lift names into the lift list. Row IDs are simply positions, and rows are recycled
     * through a view holder kept in each view's tag.
     */
    private class SkiAreaLiftAdapter extends BaseAdapter
    {
        private ArrayList<SkiLift> listData;
        private LayoutInflater layoutInflater;

        public SkiAreaLiftAdapter(Context context, ArrayList<SkiLift> listData)
        {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LiftViewHolder holder;
            // A new row is inflated only when the list offers no recycled view. Its child views
            // are looked up once and cached in the tag, so reused rows skip findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_lift_skiarea, parent, false);
                holder = new LiftViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.txtLiftName);
                holder.list_lift_panel = (LinearLayout)convertView.findViewById(R.id.list_lift_panel);
                convertView.setTag(holder);
            } else {
                holder = (LiftViewHolder) convertView.getTag();
            }

            // Both branches set a color because a recycled row keeps its old background. Without
            // the else branch, a highlight would show up on unrelated rows after scrolling.
            if(position == selectedLift)
            {
                holder.list_lift_panel.setBackgroundColor(Color.argb(30, 0, 0, 0));
            }
            else
            {
                holder.list_lift_panel.setBackgroundColor(Color.argb(255, 255, 255, 255));
            }

            holder.nameView.setText(listData.get(position).Name);

            return convertView;
        }
    }

    /**
     * Shows each base location as latitude and longitude text. It has no selection highlight,
     * unlike the run and lift adapters.
     */
    private class SkiAreaBaseAdapter extends BaseAdapter
    {
        private ArrayList<SkiLocation> listData;
        private LayoutInflater layoutInflater;

        public SkiAreaBaseAdapter(Context context, ArrayList<SkiLocation> listData)
        {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BaseViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_base_skiarea, parent, false);
                holder = new BaseViewHolder();
                holder.latView = (TextView) convertView.findViewById(R.id.txtBaseLat);
                holder.lngView = (TextView) convertView.findViewById(R.id.txtBaseLng);
                convertView.setTag(holder);
            } else {
                holder = (BaseViewHolder) convertView.getTag();
            }

            // Rounds to five decimals, for example 61.123456 becomes "Lat: 61.12346".
            // String.format uses the default locale, so the decimal separator may be a comma.
            holder.latView.setText(String.format("Lat: %.5f", listData.get(position).Latitude));
            holder.lngView.setText(String.format("Lng: %.5f", listData.get(position).Longitude));

            return convertView;
        }
    }

    /**
     * Same structure as the lift adapter, but it reads run names and highlights the row at
     * selectedRun.
     */
    private class SkiAreaRunAdapter extends BaseAdapter
    {
        private ArrayList<SkiRun> listData;
        private LayoutInflater layoutInflater;

        public SkiAreaRunAdapter(Context context, ArrayList<SkiRun> listData)
        {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RunViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_run_skiarea, parent, false);
                holder = new RunViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.txtRunName);
                holder.list_run_panel = (LinearLayout)convertView.findViewById(R.id.list_run_panel);
                convertView.setTag(holder);
            } else {
                holder = (RunViewHolder) convertView.getTag();
            }

            if(position == selectedRun)
            {
                holder.list_run_panel.setBackgroundColor(Color.argb(30, 0, 0, 0));
            }
            else
            {
                holder.list_run_panel.setBackgroundColor(Color.argb(255, 255, 255, 255));
            }

            holder.nameView.setText(listData.get(position).Name);

            return convertView;
        }
    }

    /**
     * Each view holder caches one row's child views so getView can refill a recycled row without
     * searching it again.
     */
    private static class RunViewHolder {
        TextView nameView;
        LinearLayout list_run_panel;
    }

    private static class LiftViewHolder {
        TextView nameView;
        LinearLayout list_lift_panel;
    }

    private static class BaseViewHolder
    {
        TextView latView;
        TextView lngView;
    }

    /**
     * Shows a dialog with a text field filled with the lift's current name. Ok writes the text
     * straight into the SkiLift and refreshes the list; Cancel leaves the lift unchanged. An empty
     * entry is accepted as the new name.
     */
    private void RenameLiftDialog(final SkiLift l)
    {

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.rename_lift));

        final EditText input = new EditText(this);
        // Text input that capitalises the first letter of sentences; the run dialog leaves the
        // field at its default input type.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(l.Name);

        final float scale = this.getResources().getDisplayMetrics().density;
        // Converts a 12dp side margin into pixels, rounding to nearest. For example, density 2.0
        // gives 24.5, which becomes 24 px, and density 1.5 gives 18.5, which becomes 18 px.
        int dpAsPixels = (int) (12*scale + 0.5f);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpAsPixels,0,dpAsPixels,0);
        // The field is wrapped in a LinearLayout because the margins only take effect through the
        // parent's LayoutParams.
        layout.addView(input,lp);
        adb.setView(layout);
        adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                l.Name = input.getText().toString();
                liftAdapter.notifyDataSetChanged();
            }
        });
        adb.show();
    }

    /**
     * Back no longer leaves at once: a warning dialog appears, and only Ok carries out the normal
     * back action. Cancel keeps the activity and its unsaved edits.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.warning));
        adb.setMessage(getString(R.string.all_unsaved_data_be_lost));
        adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Calls the superclass's onBackPressed explicitly; calling this class's override
                // here would just reopen the dialog.
                EditSkiAreaActivity.super.onBackPressed();
            }
        });
        adb.show();
    }

    /**
     * Same dialog as RenameLiftDialog, but it writes to the run and refreshes the run list.
     */
    private void RenameRunDialog(final SkiRun r)
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.rename_run));

        final EditText input = new EditText(this);
        input.setText(r.Name);

        final float scale = this.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (12*scale + 0.5f);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpAsPixels,0,dpAsPixels,0);
        layout.addView(input,lp);
        adb.setView(layout);
        adb.setNegativeButton(EditSkiAreaActivity.this.getResources().getString(R.string.btn_cancel), null);
        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                r.Name = input.getText().toString();
                runAdapter.notifyDataSetChanged();
            }
        });
        adb.show();
    }



    /**
     * Writes the whole edited area through the data source, including the name, lift and run names
     * and removed bases, then starts SkiAreasActivity. With a null area nothing is stored and no
     * navigation happens.
     */
    void updateSkiArea()
    {
        if(area != null)
        {
            dataSource.updateSkiArea(area);
            Intent intent = new Intent(this, SkiAreasActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Checks the two-base minimum again before removing. ArrayList.remove(Object) removes the
     * first element equal to l, and a missing element leaves the list as it was.
     */
    private void deleteSkiAreaBase(SkiLocation l)
    {
        if(area != null)
        {
            if(area.BaseLocations.size() >= 2) {
                area.BaseLocations.remove(l);
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows only the runs panel and clears the map, so a lift drawn earlier does not stay visible
     * over the runs.
     */
    public void showSkiAreaRuns(View v)
    {
        LayoutEditSkiAreaRuns.setVisibility(View.VISIBLE);
        LayoutEditSkiAreaBases.setVisibility(View.GONE);
        LayoutEditSkiAreaLifts.setVisibility(View.GONE);
        GoogleMap map = RunOrLiftMap.getMap();
        map.clear();
    }

    /**
     * Shows only the lifts panel and clears the map for the same reason.
     */
    public void showSkiAreaLifs(View v)
    {
        LayoutEditSkiAreaRuns.setVisibility(View.GONE);
        LayoutEditSkiAreaBases.setVisibility(View.GONE);
        LayoutEditSkiAreaLifts.setVisibility(View.VISIBLE);
        GoogleMap map = RunOrLiftMap.getMap();
        map.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_ski_area, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_rename_skiarea && area != null) {
            // The title follows the new name at once, but the stored record changes only through
            // the update action. With no area loaded there is nothing to rename.
            AlertDialog.Builder adb = new AlertDialog.Builder(EditSkiAreaActivity.this);
            // The dialog is built in the same way as the lift and run rename dialogs: a text field
            // prefilled with the current name, with 12dp side margins.
            adb.setTitle(getResources().getString(R.string.rename_ski_area));

            final EditText input = new EditText(EditSkiAreaActivity.this);
            input.setText(area.Name);

            final float scale = EditSkiAreaActivity.this.getResources().getDisplayMetrics().density;
            int dpAsPixels = (int) (12 * scale + 0.5f);

            LinearLayout layout = new LinearLayout(EditSkiAreaActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dpAsPixels, 0, dpAsPixels, 0);
            layout.addView(input, lp);
            adb.setView(layout);
            adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
            adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    area.Name = input.getText().toString();
                    setTitle(area.Name);
                }
            });
            adb.show();

            // Returns true so the rename item is treated as handled and not passed on.
            return true;
        }
        else if(id == R.id.action_update_skiarea)
        {
            // After updateSkiArea runs, control falls through to the superclass handler below,
            // which returns its own result.
            updateSkiArea();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The hybrid type shows satellite imagery with roads and labels on top.
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }
}
