package com.torlafen.skijourney;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Name:    ConnectToRunKeeperActivity
 * Access:  public
 *
 * Imports the skiing activities of a RunKeeper account as journeys. Started plainly (history
 * menu), it opens RunKeeper's sign-in page in the browser. The sign-in redirects to
 * skijourney://runkeeper?code=..., which the manifest's intent filter brings back here (onNewIntent,
 * or onCreate when started anew); the code is then traded for an access token, the activity feed is
 * read and each skiing activity not imported yet is stored as a journey.
 */
public class ConnectToRunKeeperActivity extends ActionBarActivity {

	private static final String TAG = "ConnectToRunKeeper";

	/** The activity type taken: runs and lifts are only found in downhill skiing. */
	private static final String SKIING_TYPE = "Downhill Skiing";

	/** RunKeeper's start_time, the activity's local time, e.g. "Sat, 11 Jan 2025 09:30:00". */
	private static final String START_TIME_PATTERN = "EEE, d MMM yyyy HH:mm:ss";

	private SkiJourneyDataSource datasource;

	/**
	 * Method Name : onCreate
	 * Class : ConnectToRunKeeperActivity
	 * @param savedInstanceState : Type: Bundle
			The Saved InstanceState
	 * Access : protected
	 * Return : void
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		datasource = new SkiJourneyDataSource(this);
		datasource.open();

		if (getIntent().getData() != null) {
			importFromRunKeeper(getIntent().getData());
		} else {
			Uri authorize = Uri.parse(getString(R.string.runkeeper_authorize_url)).buildUpon()
					.appendQueryParameter("client_id", getString(R.string.runkeeper_client_id))
					.appendQueryParameter("response_type", "code")
					.appendQueryParameter("redirect_uri", getString(R.string.runkeeper_redirect_uri))
					.build();
			startActivity(new Intent(Intent.ACTION_VIEW, authorize));
		}
	}//onCreate

	/**
	 * Method Name : onNewIntent
	 * Class : ConnectToRunKeeperActivity
	 * @param intent : Type: Intent
			The sign-in's redirect, back to this singleTask activity
	 * Access : protected
	 * Return : void
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.getData() != null) {
			importFromRunKeeper(intent.getData());
		}
	}//onNewIntent

	@Override
	protected void onDestroy() {
		super.onDestroy();
		datasource.close();
	}//onDestroy

	/**
	 * Method Name : importFromRunKeeper
	 * Class : ConnectToRunKeeperActivity
	 * @param redirect : Type: Uri
			skijourney://runkeeper?code=...
	 * Access : private
	 * Return : void
	 */
	private void importFromRunKeeper(Uri redirect) {
		final String code = redirect.getQueryParameter("code");
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.import_from_runkeeper), getString(R.string.please_wait), true);
		// The network and the database are worked on this thread; the views only on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message;
				boolean isImported = false;
				try {
					String token = getAccessToken(code);
					if (token == null) {
						message = getString(R.string.runkeeper_refused);
					} else {
						message = String.format(getString(R.string.runkeeper_imported), importNewSkiingActivities(token));
						isImported = true;
					}
				} catch (Exception e) {
					Log.w(TAG, "RunKeeper import failed: " + e.toString());
					message = getString(R.string.runkeeper_error);
				}

				final String text = message;
				final boolean showHistory = isImported;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{progress.dismiss();}catch(Exception e){Log.w(TAG, "Error dismissing dialog" + e.toString());}
						Toast.makeText(ConnectToRunKeeperActivity.this, text, Toast.LENGTH_LONG).show();
						if (showHistory) {
							// A new history, since the one that started the import listed the journeys before it.
							Intent i = new Intent(ConnectToRunKeeperActivity.this, JourneyHistoryActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
						finish();
					}//run
				});
			}//run
		}).start();
	}//importFromRunKeeper

	/**
	 * Method Name : getAccessToken
	 * Class : ConnectToRunKeeperActivity
	 * @param code : Type: String
			The code the sign-in gave
	 * Access : private
	 * Return : String, the access token, or null when the code is refused
	 */
	private String getAccessToken(String code) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(getString(R.string.runkeeper_token_url));
		List<NameValuePair> form = new ArrayList<NameValuePair>(5);
		form.add(new BasicNameValuePair("grant_type", "authorization_code"));
		form.add(new BasicNameValuePair("code", code));
		form.add(new BasicNameValuePair("client_id", getString(R.string.runkeeper_client_id)));
		form.add(new BasicNameValuePair("client_secret", getString(R.string.runkeeper_client_secret)));
		form.add(new BasicNameValuePair("redirect_uri", getString(R.string.runkeeper_redirect_uri)));
		post.setEntity(new UrlEncodedFormEntity(form));

		HttpResponse response = client.execute(post);
		String answer = EntityUtils.toString(response.getEntity());
		if (response.getStatusLine().getStatusCode() != 200) {
			Log.w(TAG, "Token refused: " + answer);
			return null;
		}
		return new JSONObject(answer).getString("access_token");
	}//getAccessToken

	/**
	 * Method Name : getWithToken
	 * Class : ConnectToRunKeeperActivity
	 * @param uri : Type: String
			A path of the API, e.g. /fitnessActivities
	 * @param token : Type: String
			The access token
	 * Access : private
	 * Return : String, the JSON answer
	 */
	private String getWithToken(String uri, String token) throws IOException {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(getString(R.string.runkeeper_api_url) + uri);
		get.setHeader("Authorization", "Bearer " + token);

		HttpResponse response = client.execute(get);
		String answer = EntityUtils.toString(response.getEntity());
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("RunKeeper answered " + response.getStatusLine() + " for " + uri);
		}
		return answer;
	}//getWithToken

	/**
	 * Method Name : importNewSkiingActivities
	 * Class : ConnectToRunKeeperActivity
	 * @param token : Type: String
			The access token
	 * Access : private
	 * Return : int, the number of journeys stored
	 */
	private int importNewSkiingActivities(String token) throws Exception {
		Gson gson = new Gson();
		int imported = 0;
		// The feed comes in pages; "next" is the path of the following one, absent on the last.
		String page = "/fitnessActivities";
		while (page != null) {
			FitnessActivityFeed feed = gson.fromJson(getWithToken(page, token), FitnessActivityFeed.class);
			for (Item item : feed.Items) {
				if (SKIING_TYPE.equals(item.Type) && !datasource.isRunKeeperActivityPresent(item.Uri)) {
					FitnessActivity activity = gson.fromJson(getWithToken(item.Uri, token), FitnessActivity.class);
					if (storeJourney(item.Uri, activity)) {
						imported++;
					}
				}
			}
			page = feed.Next;
		}
		return imported;
	}//importNewSkiingActivities

	/**
	 * Method Name : storeJourney
	 * Class : ConnectToRunKeeperActivity
	 * @param uri : Type: String
			The activity's uri, kept as the journey's RunKeeperID
	 * @param activity : Type: FitnessActivity
			The activity with its path
	 * Access : private
	 * Return : boolean, false for an activity without a path (entered by hand)
	 */
	private boolean storeJourney(String uri, FitnessActivity activity) throws Exception {
		if (activity.Path == null || activity.Path.isEmpty()) {
			return false;
		}
		long start = new SimpleDateFormat(START_TIME_PATTERN, Locale.US).parse(activity.StartTime).getTime();

		Journey journey = new Journey();
		// The area is set before the points, so the segments found on the way are matched to its lifts and runs.
		Path first = activity.Path.get(0);
		SkiArea area = datasource.GetCurrentSkiArea(SkiHelpers.GetLocation(new SkiLocation(first.Latitude, first.Longitude, first.Altitude)));
		journey.CurrentSkiArea = area != null ? area : new SkiArea();

		for (Path point : activity.Path) {
			SkiLocation loc = new SkiLocation(point.Latitude, point.Longitude, point.Altitude);
			loc.Time = start + Math.round(point.Timestamp * 1000);
			journey.addLocationFromRunKeeper(loc);
		}
		journey.StartTime = start;
		journey.stopJourney();
		journey.Titre = journey.CurrentSkiArea.Name;
		journey.RunKeeperID = uri;
		datasource.createJourney(journey);
		return true;
	}//storeJourney
}
