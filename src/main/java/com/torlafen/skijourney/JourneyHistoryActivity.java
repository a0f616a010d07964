package com.torlafen.skijourney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Name:    JourneyHistoryActivity
 * Access:  public
 */
public class JourneyHistoryActivity extends ActionBarActivity {
	/**
	 * Keeps a row's TextViews in the view tag so recycled rows skip findViewById.
	 */
	private static class RunViewHolder {
		TextView nameView;
		TextView dateView;
		TextView areaName;
	}//RunViewHolder

	private JourneyAdapter adapter;
	private SkiJourneyDataSource dataSource;
	private ArrayList<Journey> journeys;

	/**
	 * Set from the "IsPremium" intent extra, which defaults to false when absent.
	 */
	private boolean mIsPremium = false;

	ListView listJourneys;

	private static final String TAG = "JourneyHistoryActivity";

	/**
	 * Method Name : onCreate
	 * Class : JourneyHistoryActivity
	 * @param savedInstanceState : Type: Bundle
			The Saved InstanceState
	 * Access : protected
	 * Return : void
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journey_history);

		// [START shared_tracker]
		// Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        Tracker t = application.getTracker(
                MyApplication.TrackerName.APP_TRACKER);
		t.enableAdvertisingIdCollection(true);
		// [END shared_tracker]

		String uri = "";
		if(getIntent() != null && getIntent().getData() != null){
			uri = getIntent().getData().getPath();
		}
		mIsPremium = getIntent().getBooleanExtra("IsPremium", false);

		// Stays open for the activity's lifetime and is closed in onDestroy. The adapter, the
		// click handlers and the merge dialog all use it.
		dataSource = new SkiJourneyDataSource(this);
		dataSource.open();

		final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.processing_data), getResources().getString(R.string.please_wait), true);
		// Stubs load off the UI thread. Views may only be touched on the UI thread, so UpdateList
		// is posted back with runOnUiThread.
		Thread thread = new Thread(new Runnable()   {
				/**
				 * Method Name : run
				 * Access : public
				 * Return : void
				 */
				@Override
				public void run() {
					// do the thing that takes a long time

					// Fill the list view with journeys. When the screen is closed first, onDestroy
					// has closed the data source and there is nothing left to show.
					try {
						JourneyHistoryActivity.this.journeys = dataSource.getAllJourneyStubs();
					} catch (IllegalStateException e) {
						return;
					}

					runOnUiThread(new Runnable() {
						/**
						 * Method Name : run
						 * Access : public
						 * Return : void
						 */
						@Override
						public void run() {
							UpdateList();
							// UpdateList runs before the dismiss. A failed dismiss is only logged,
							// so the list still shows.
							try{progress.dismiss();}catch(Exception e){Log.w(TAG, "Error dismissing dialog" + e.toString());}
						}//run
					});
					}
				});
		thread.start();
	}//onCreate

	/**
	 * Method Name : UpdateList
	 * Class : JourneyHistoryActivity
	 * Access : private
	 * Return : void
	 */
	private void UpdateList(){
		// The JourneyAdapter constructor also assigns the activity's journeys field. The adapter
		// reads that field on every call, so replacing the list later shows up after
		// notifyDataSetChanged.
		adapter = new JourneyAdapter(JourneyHistoryActivity.this, journeys);
		listJourneys = (ListView)findViewById(R.id.listJourneyHistory);
		listJourneys.setAdapter(adapter);
		listJourneys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * Method Name : onItemClick
			 * @param parent : Type: AdapterView<?>
					The adapter view
			 * @param view : Type: View
					The view
			 * @param position : Type: int
					The position of the clicked item
			 * @param id : Type: long
					The row id of the clicked item
			 * Access : public
			 * Return : void
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows come from getItem, which returns Journey objects, so this cast holds.
				Object o = listJourneys.getItemAtPosition(position);
				final Journey j = (Journey)o;
				
				showJourneyEditor(j.ID);
			}//onItemClick
		});

		listJourneys.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			/**
			 * Method Name : onItemLongClick
			 * @param parent : Type: AdapterView<?>
					The adapter view
			 * @param view : Type: View
					The view
			 * @param position : Type: int
					The position of the clicked item
			 * @param id : Type: long
					The row id of the clicked item
			 * Access : public
			 * Return : boolean
			 */
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object o = listJourneys.getItemAtPosition(position);
				final Journey j = (Journey)o;
				
				AlertDialog.Builder adb=new AlertDialog.Builder(JourneyHistoryActivity.this);  
		    	adb.setTitle(getResources().getString(R.string.warning));  
		    	adb.setMessage(getString(R.string.are_you_sure_delete_journey));  
		    	adb.setNegativeButton(JourneyHistoryActivity.this.getResources().getString(R.string.btn_cancel), null);  
		    	adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		    	{  
		    		/**
		    		 * Method Name : onClick
		    		 * @param dialog : Type: DialogInterface
							The dialog
		    		 * @param which : Type: int
							The button that was clicked
		    		 * Access : public
		    		 * Return : void
		    		 */
		    		@Override
		    		public void onClick(DialogInterface dialog, int which)   
		    		{  
		    			deleteJourney(j);  
		    		}
		    	} );  
		    	adb.show();
				   
				// Returning true consumes the long press, so onItemClick does not also open the
				// editor.
				return true;
			}//onItemLongClick
		});
	}//UpdateList
	
	/**
	 * Method Name : onDestroy
	 * Class : JourneyHistoryActivity
	 * Access : protected
	 * Return : void
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Close the database
		dataSource.close();
	}//onDestroy

	/**
	 * Method Name : deleteJourney
	 * Class : JourneyHistoryActivity
	 * @param j : Type: Journey
			The journey to delete
	 * Access : private
	 * Return : void
	 */
	private void deleteJourney(Journey j){		
		// The journey is deleted from the database first. The same object is then removed from the
		// in-memory list that backs the adapter.
		dataSource.deleteJourney(j.ID);
		
		// Update list view
		journeys.remove(j);
		adapter.notifyDataSetChanged();
	}//deleteJourney


	/**
	 * Method Name : showJourneyEditor
	 * Class : JourneyHistoryActivity
	 * @param journeyID : Type: String
			The journeyID
	 * Access : private
	 * Return : void
	 */
	private void showJourneyEditor(String journeyID){
		Intent i = new Intent(this, JourneySummaryActivity.class);
		i.putExtra("ID", journeyID);
		startActivity(i);
	}//showJourneyEditor

	/**
	 * Method Name : onCreateOptionsMenu
	 * Class : JourneyHistoryActivity
	 * @param menu : Type: Menu
			The menu
	 * Access : public
	 * Return : boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_journey_history, menu);
		return true;
	}

	/**
	 * Method Name : onOptionsItemSelected
	 * Class : JourneyHistoryActivity
	 * @param item : Type: MenuItem
			The item
	 * Access : public
	 * Return : boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.import_from_runkeeper) {
			Intent i = new Intent(this, ConnectToRunKeeperActivity.class);
			startActivity(i);
		}

		if(id == R.id.action_merge_journeys){
			// Search if we have 2 journey for the same day
			long day = 18 * 60 * 60 * 1000;
			boolean isFound = false;
			// Each unordered pair is checked once because j starts at i+1. A dialog is shown for
			// every matching pair, so three close journeys give three dialogs.
			for(int i = 0; i < journeys.size(); i++){
				// Comparing i with journeys j = i + 1;
				Journey j1 = journeys.get(i);
				for(int j = i + 1; j < journeys.size(); j++ ){
					Journey j2 = journeys.get(j);
					
					if(Math.abs(j1.StartTime - j2.StartTime) < day){
						isFound = true;
						// The earlier journey is passed first to mergeJourneys. With equal start
						// times, id2 goes first.
						final boolean isOrderRight = j1.StartTime < j2.StartTime;//j1 Before j2
						// The order and IDs are copied into finals so the callback merges the pair
						// found here, whatever the loops do afterward.
						final String id1 = j1.ID;
						final String id2= j2.ID;
						AlertDialog.Builder adb=new AlertDialog.Builder(JourneyHistoryActivity.this);
						adb.setTitle(getString(R.string.same_day_journeys));
						adb.setMessage(String.format(getString(R.string.would_you_like_merge), j1.Titre, j2.Titre));
						adb.setNegativeButton(getString(R.string.btn_cancel), null);
						adb.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
				    		/**
				    		 * Method Name : onClick
				    		 * @param dialog : Type: DialogInterface
									The dialog
				    		 * @param which : Type: int
									The button that was clicked
				    		 * Access : public
				    		 * Return : void
				    		 */
				    		@Override
				    		public void onClick(DialogInterface dialog, int which)
				    		{
								if(isOrderRight){
									dataSource.mergeJourneys(id1, id2);
								}else{
									dataSource.mergeJourneys(id2, id1);
								}
				    			// Reassigning the field is enough, since the adapter reads
				    			// journeys directly.
				    			journeys = dataSource.getAllJourneyStubs();
				    			adapter.notifyDataSetChanged();
				    		}//onClick
				    	} );
				    	adb.show();
					}//if
				}//for j
			}//for i

			if(!isFound){
				Toast.makeText(this, getString(R.string.no_mergable_journeys), Toast.LENGTH_SHORT).show();
			}
		}//if 
		
		// Neither branch returns early, so every item also reaches the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Class JourneyAdapter
	 */
	private class JourneyAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		/**
		 * Constructor for the JourneyAdapter
		 * @param context : Type: Context
				The context
		 * @param data : Type: ArrayList<Journey>
				The journeys to show
		 */
		public JourneyAdapter(Context context, ArrayList<Journey> data) {
			JourneyHistoryActivity.this.journeys = data;
			layoutInflater = LayoutInflater.from(context);
		}

		/**
		 * Method Name : getCount
		 * Class : JourneyHistoryActivity$JourneyAdapter
		 * Access : public
		 * Return : int
		 */
		@Override
		public int getCount() {
			// Reads the activity's current journeys field, not a list held by the adapter.
			return journeys.size();
		}

		/**
		 * Method Name : getItem
		 * Class : JourneyHistoryActivity$JourneyAdapter
		 * @param position : Type: int
				The position
		 * Access : public
		 * Return : Object
		 */
		@Override
		public Object getItem(int position) {
			return journeys.get(position);
		}

		/**
		 * Method Name : getItemId
		 * Class : JourneyHistoryActivity$JourneyAdapter
		 * @param position : Type: int
				The position
		 * Access : public
		 * Return : long
		 */
		@Override
		public long getItemId(int position) {
			// The position doubles as the row id. Ids shift after a delete or merge.
			return position;
		}

		/**
		 * Method Name : getView
		 * Class : JourneyHistoryActivity$JourneyAdapter
		 * @param position : Type: int
				The position
		 * @param convertView : Type: View
				The convertView
		 * @param parent : Type: ViewGroup
				The parent
		 * Access : public
		 * Return : View
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RunViewHolder holder;

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_row_journeys, parent, false);

				holder = new RunViewHolder();
				holder.nameView = (TextView)convertView
						.findViewById(R.id.txtJourneyName);
				holder.dateView = (TextView)convertView
						.findViewById(R.id.txtJourneyDate);
				holder.areaName = (TextView)convertView
						.findViewById(R.id.txtJourneyArea);

				convertView.setTag(holder);
			} else {
				holder = (RunViewHolder) convertView.getTag();
			}

			// The area name is shown only when it differs from the title, so a journey named after
			// its area doesn't show the name twice. This makes one database lookup per row bind.
			String skiAreaName = dataSource.getSkiAreaName(journeys.get(position).SkiAreaID);
			if(!skiAreaName.equals(journeys.get(position).Titre)){
				holder.areaName.setText(skiAreaName);
			}else {
				holder.areaName.setText("");
			}

			holder.nameView.setText(journeys.get(position).Titre);
			holder.dateView.setText(SkiHelpers.GetReadableTime(journeys.get(position).StartTime, "yyyy-MM-dd HH:mm"));

			return convertView;
		}

	}
}
