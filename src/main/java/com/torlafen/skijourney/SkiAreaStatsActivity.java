/*
 * Shows the runs recorded at one ski area, sorted either by top speed or by date, each row giving
 * the start date and time, the run name and the top speed. onCreate reads the area ID from the
 * intent, opens SkiJourneyDataSource and loads the area. Each sort action then queries the data
 * source again and sets a new adapter on the list. The data source stays open for the activity's
 * life and is closed in onDestroy, and the unit preference read once in onCreate governs every
 * row.
 */
package com.torlafen.skijourney;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SkiAreaStatsActivity extends ActionBarActivity {

    private final String TAG = "SkiAreaStats";

    private SkiArea area;
    private SkiAreaRunStatsAdapter adapter;
    private ListView ListSkiAreaStats;
    private Boolean isMetric = true;
    private SkiJourneyDataSource dataSource;
    private ArrayList<SkiSegment> runs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ski_area_stats);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerName.APP_TRACKER).enableAdvertisingIdCollection(true);

        ListSkiAreaStats = (ListView) findViewById(R.id.listSkiAreaStats);

        // pref_unit_system defaults to "1"; only the value "2" switches to imperial units.
        if(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_unit_system", "1").equals("2")) isMetric = false;


        String areaID = getIntent().getStringExtra("ID");

        // Opened here and closed in onDestroy, so the sort methods can query it at any time while
        // the activity exists.
        dataSource = new SkiJourneyDataSource(this);
        dataSource.open();

        area = dataSource.getSkiArea(areaID);

        this.setTitle("Stats: " + area.Name);

        // The list starts out sorted by top speed.
        setListByMaxSpeed();
    }

    /**
     * Takes a View so it can serve as a layout click handler; orderByMaxSpeed has the same shape.
     */
    public void orderByDate(View v)
    {
        setListByDate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dataSource.close();
    }

    public void orderByMaxSpeed(View v)
    {
        setListByMaxSpeed();
    }

    /**
     * Fetches a fresh list for this area and binds a new adapter instead of re-sorting the old
     * list; setListByDate does the same with the date query.
     */
    private void setListByMaxSpeed()
    {
        runs = dataSource.getRunsByMaxSpeed(area.ID);
        adapter = new SkiAreaRunStatsAdapter(this, runs);
        ListSkiAreaStats.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setListByDate()
    {
        runs = dataSource.getRunsByDate(area.ID);
        adapter = new SkiAreaRunStatsAdapter(this, runs);
        ListSkiAreaStats.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ski_area_stats, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Opens EditSkiAreaActivity for this area, passing its ID under the same "ID" key this
        // activity reads; the event then still goes on to the superclass.
        if(id == R.id.action_edit_area)
        {
            if(area == null) return true;
            Intent intent = new Intent(this, EditSkiAreaActivity.class);
            intent.putExtra("ID", area.ID);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * An inner class rather than a static one, so its rows can read the enclosing area and
     * isMetric.
     */
    private class SkiAreaRunStatsAdapter extends BaseAdapter {


        private LayoutInflater layoutInflater;
        private ArrayList<SkiSegment> listData;

        public SkiAreaRunStatsAdapter(Context context, ArrayList<SkiSegment> listData){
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

                convertView = layoutInflater.inflate(R.layout.list_ski_area_run_stats, parent, false);
                holder = new BaseViewHolder();
                holder.txtSkiAreaRunDate = (TextView) convertView.findViewById(R.id.txtSkiAreaStatsDate);
                holder.txtSkiAreaRunMaxSpeed = (TextView) convertView.findViewById(R.id.txtSkiAreaStatsMaxSpeed);
                holder.txtSkiAreaRunName = (TextView) convertView.findViewById(R.id.txtSkiAreaStatsRunName);

                convertView.setTag(holder);
            } else {
                holder = (BaseViewHolder) convertView.getTag();
            }

            // A run whose ID matches no run of the area keeps the text Unidentified.
            String runName = "Unidentified";
            SkiRun run = area.GetSkiRun(listData.get(position).RunOrLiftId);

            if(run!=null) runName = run.Name;

            holder.txtSkiAreaRunDate.setText(SkiHelpers.GetReadableTime(listData.get(position).StartTime, "yyyy-MM-dd HH:mm"));

            // Speeds are rounded to whole numbers here: 12 m/s shows as 43 km/h or 27 mph.
            if(isMetric) holder.txtSkiAreaRunMaxSpeed.setText(String.format("%.0f km/h", listData.get(position).MaxSpeed*3.6));
            else holder.txtSkiAreaRunMaxSpeed.setText(String.format("%.0f mph", listData.get(position).MaxSpeed*2.25));

            holder.txtSkiAreaRunName.setText(runName);


            return convertView;
        }
    }

    /**
     * Caches the three text views of one row for reuse.
     */
    private static class BaseViewHolder {

        TextView txtSkiAreaRunDate;
        TextView txtSkiAreaRunName;
        TextView txtSkiAreaRunMaxSpeed;
    }
}
