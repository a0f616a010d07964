/*
 * Lists the ski areas of one region and lets the user view, edit, delete or share the selected
 * one. onCreate opens the data source, loads the areas, fills in each area's journey count, run
 * count and last visit, and binds the list to the inner adapter. A row click stores its position
 * in mSelected. The toolbar actions read mSelected, and getView uses it to shade that row. The
 * data source stays open from onCreate until onDestroy, and the adapter and the activity share one
 * ArrayList, so list edits only need a notifyDataSetChanged.
 */
package com.torlafen.skijourney;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SkiAreasActivity extends ActionBarActivity {

    private static final String TAG = "SkiAreasActivity";

    private ListView ListSkiAreas;
    private ArrayList<SkiArea> skiAreas;
    private SkiAreaListAdapter adapter;
    private SkiJourneyDataSource dataSource;

    /**
     * Position of the highlighted row, or -1 when no row is chosen. While it is -1, the view,
     * edit, delete and share actions do nothing and report the click as unhandled.
     */
    private int mSelected = -1;

   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ski_areas);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerName.APP_TRACKER).enableAdvertisingIdCollection(true);

        // The source must be open before the queries below run; onDestroy is the only place that
        // closes it.
        dataSource = new SkiJourneyDataSource(this);
        dataSource.open();

        // Only areas whose region matches this literal are loaded. The loop then fills three
        // totals with one query each, so it costs three queries per area.
        skiAreas = dataSource.getAllSkiAreasFromRegion("CANADA/QU\u00c9BEC");
        for(int ii = 0; ii < skiAreas.size(); ii++){
            skiAreas.get(ii).TotalJourneys = dataSource.getTotalJourneys(skiAreas.get(ii).ID);
            skiAreas.get(ii).TotalRuns     = dataSource.getTotalRuns(skiAreas.get(ii).ID);
            skiAreas.get(ii).LastVisit     = dataSource.getLastVisit(skiAreas.get(ii).ID);
        }
        // The adapter keeps this same list object rather than a copy, which is why deleteSkiArea
        // can edit skiAreas directly and then just notify.
        adapter = new SkiAreaListAdapter(SkiAreasActivity.this, skiAreas);

        ListSkiAreas = (ListView) findViewById(R.id.listSkiAreas);
        ListSkiAreas.setAdapter(adapter);

        Toolbar tb = (Toolbar) this.findViewById(R.id.skiarea_toolbar);
        tb.setTitle("");
        // Each action reads the row at mSelected and returns true once it has acted. Any other
        // item falls to the default case, which also returns true.
        tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean retval = false;
                switch (item.getItemId()) {
                    case R.id.action_view_skiarea:
                        if (mSelected != -1) {
                            // handle view item
                            Object o = ListSkiAreas.getItemAtPosition(mSelected);
                            SkiArea area = (SkiArea) o;
                            Intent intent  = new Intent(SkiAreasActivity.this, SkiAreaStatsActivity.class);
                            // The stats and edit screens receive the area's database ID under the
                            // key "ID", not its list position.
                            intent.putExtra("ID", area.ID);
                            startActivity(intent);
                            retval = true;
                        }
                        break;

                    case R.id.action_edit_skiarea:
                        if (mSelected != -1) {
                            // handle edit item
                            Object o = ListSkiAreas.getItemAtPosition(mSelected);
                            SkiArea area = (SkiArea) o;
                            Intent intent  = new Intent(SkiAreasActivity.this, EditSkiAreaActivity.class);
                            intent.putExtra("ID", area.ID);
                            startActivity(intent);
                            retval = true;
                        }
                        break;

                    case R.id.action_delete_skiarea:
                        if (mSelected != -1) {
                            // handle delete item
                            Object o = ListSkiAreas.getItemAtPosition(mSelected);
                            final SkiArea area = (SkiArea) o;
                            // An area may be deleted only when the data source reports it unused;
                            // otherwise a toast is shown and no dialog opens. The delete itself
                            // runs only when the user presses Ok.
                            if(dataSource.isSkiAreaUnused(area.ID)){
                                AlertDialog.Builder adb = new AlertDialog.Builder(SkiAreasActivity.this);
                                adb.setTitle(getResources().getString(R.string.delete));
                                adb.setMessage(getString(R.string.are_you_sure_delete_ski_area));
                                adb.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
                                adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteSkiArea(area);
                                    }
                                });
                                adb.show();
                            } else {
                                Toast.makeText(SkiAreasActivity.this, getString(R.string.cannot_delete_area), Toast.LENGTH_SHORT).show();
                            }
                            // Set even when deletion was refused, because showing the toast counts
                            // as handling the click.
                            retval = true;
                        }
                        break;

                    case R.id.action_share_skiarea:
                        if (mSelected != -1) {
                            // handle share item
                            Object o = ListSkiAreas.getItemAtPosition(mSelected);
                            SkiArea area = (SkiArea) o;

                            String extension = ".skijourneyarea";
                            // For an area named Summit with ID 7, this gives
                            // Summit_7.skijourneyarea, so two areas with the same name still get
                            // different files.
                            String filename = area.Name + "_" + area.ID + extension;
                            exportSkiArea(filename, area);
                            retval = true;
                        }
                        break;

                    default:
                        retval = true;
                        break;
                }

                return retval;
            }
        });
        // Items come from menu_skiarea_toolbar, which is separate from the action bar menu built
        // in onCreateOptionsMenu.
        tb.inflateMenu(R.menu.menu_skiarea_toolbar);

        ListSkiAreas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Notifying the adapter makes getView repaint every visible row, so the old
                // selection loses its shade and the new one gains it.
                view.setSelected(true);
                mSelected = position;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Writes the area as XML with the Simple XML Persister into Documents/SkiJourney on shared
     * storage, then offers the file through the share chooser. A failed write is told in a toast
     * and nothing is shared.
     */
    private void exportSkiArea(String filename, SkiArea area){
        // The result of mkdirs is ignored, so a folder that could not be created shows up only
        // when the write below fails.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+"/SkiJourney");
        dir.mkdirs();
        File file = new File(dir, filename);

        try {
            Serializer serializer = new Persister();
            serializer.write(area, file);
            // Reached only after write returns normally; any exception from the write skips
            // sharing.
            openShareDialog(file.getAbsolutePath());
        } catch (FileNotFoundException e1) {
            Toast.makeText(this, R.string.error_sharing_ski_area, Toast.LENGTH_LONG).show();
        } catch (IOException e1) {
            Toast.makeText(this, R.string.error_sharing_ski_area, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_sharing_ski_area, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps the file as a file URI stream extra in an ACTION_SEND intent with a wildcard type, and
     * lets the user pick the receiving app from a chooser titled share_ski_area_xml.
     */
    void openShareDialog(String filePath) {
        File file = new File(filePath);
        final Intent parentIntent = new Intent(Intent.ACTION_SEND);
        parentIntent.setType("*/*");
        parentIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + file.getAbsolutePath().toString() ) );
        startActivity(Intent.createChooser(parentIntent, getString(R.string.share_ski_area_xml)));
    }

    /**
     * Removes the area from the shared list first; remove(Object) matches by equals, and the
     * caller passes the object taken from this list. It then deletes the database row by ID and
     * refreshes the rows.
     */
    private void deleteSkiArea(SkiArea skiArea){
        skiAreas.remove(skiArea);
        dataSource.deleteSkiArea(skiArea.ID);
        // the removed row can no longer be the selection
        mSelected = -1;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataSource.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ski_areas, menu);
        return true;
    }

    /**
     * Caches a row's child views in the row's tag, so each lookup runs once per inflated row
     * rather than on every bind.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView liftNbView;
        TextView runNbView;
        TextView txtAreaTotalJourneys;
        TextView txtAreaTotalRuns;
        TextView txtAreaLastVisit;
        LinearLayout listRowSkiAreas;
    }

    private class SkiAreaListAdapter extends BaseAdapter {

        private ArrayList<SkiArea> listData;
        private LayoutInflater layoutInflater;

        public SkiAreaListAdapter(Context context, ArrayList<SkiArea> listData) {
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
            // The position doubles as the ID, so an item's ID changes when a row above it is
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its holder in its tag. Only new rows are inflated and
            // have their views looked up.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_row_skiareas, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.txtSkiAreaName);
                holder.liftNbView = (TextView) convertView.findViewById(R.id.txtNbLifts);
                holder.runNbView = (TextView) convertView.findViewById(R.id.txtNbRuns);
                holder.txtAreaTotalJourneys = (TextView) convertView.findViewById(R.id.txtAreaTotalJourneys);
                holder.txtAreaTotalRuns = (TextView) convertView.findViewById(R.id.txtAreaTotalRuns);
                holder.txtAreaLastVisit = (TextView) convertView.findViewById(R.id.txtAreaLastVisit);
                holder.listRowSkiAreas = (LinearLayout) convertView.findViewById(R.id.listRowSkiAreas);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The background is set on every bind because a recycled view may still carry the
            // shade of the row it showed before.
            if(position == mSelected){
                holder.listRowSkiAreas.setBackgroundColor(Color.argb(30, 0, 0, 0));
            } else {
                holder.listRowSkiAreas.setBackgroundColor(Color.argb(255, 255, 255, 255));
            }


            holder.nameView.setText(listData.get(position).Name);
            // This block and the three below use the plural word only for counts above 1. Counts
            // of 0 and 1 both get the singular string, and 2 gets the plural.
            String liftNoun = getString(R.string.lift_singular);
            if(listData.get(position).Lifts.size() > 1){
                liftNoun = getString(R.string.lifts_plural);
            }

            holder.liftNbView.setText(String.format("%d %s", listData.get(position).Lifts.size(), liftNoun));

            String runNoun = getString(R.string.run_singular);
            if(listData.get(position).Runs.size() > 1){
                runNoun = getString(R.string.runs_plural);
            }

            holder.runNbView.setText(String.format("%d %s", listData.get(position).Runs.size(), runNoun));

            String journeyNoun = getString(R.string.journey_singular);
            if(listData.get(position).TotalJourneys > 1){
                journeyNoun = getString(R.string.journeys_plural);
            }
            holder.txtAreaTotalJourneys.setText(String.format("%d %s", listData.get(position).TotalJourneys, journeyNoun));

            String totalRunNoun = getString(R.string.total_run_singular);
            if(listData.get(position).TotalRuns > 1){
                totalRunNoun = getString(R.string.total_runs_plural);
            }
            holder.txtAreaTotalRuns.setText(String.format("%d %s", listData.get(position).TotalRuns, totalRunNoun));

            // A LastVisit of 0 means no visit is known. Any other value is formatted by
            // GetReadableTime with the pattern yyyy-MM-dd.
            if(listData.get(position).LastVisit != 0){
                holder.txtAreaLastVisit.setText(String.format("%s %s", getString(R.string.last_visite), SkiHelpers.GetReadableTime(listData.get(position).LastVisit, "yyyy-MM-dd")));
            } else {
                holder.txtAreaLastVisit.setText(getString(R.string.last_visit_unknown));
            }


            return convertView;
        }
    }
}
