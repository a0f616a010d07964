/*
 * Background task that fetches ski areas whose latitude and longitude fall strictly inside a box.
 * It queries a mobile service table and converts each result to a SkiArea. It runs in
 * doInBackground, so blocking on execute().get() holds up the worker thread, not the UI thread. On
 * success it returns a list, which may be empty; on failure it returns null.
 */
package com.torlafen.skijourney;

import android.os.AsyncTask;
import android.util.Log;

import com.microsoft.windowsazure.mobileservices.MobileServiceList;
import com.microsoft.windowsazure.mobileservices.table.MobileServiceTable;

import java.util.ArrayList;

public class GetOnlineSkiAreas extends AsyncTask<Double,Void,ArrayList<SkiArea>> {

    @Override
    protected ArrayList<SkiArea> doInBackground(Double... params)
    {
        // The parameters must be passed in the order minLat, maxLat, minLon, maxLon. Fewer than
        // four, or a null value, fails here, outside the try block.
        double minLat = params[0];
        double maxLat = params[1];
        double minLon = params[2];
        double maxLon = params[3];

        ArrayList<SkiArea> areas = new ArrayList<SkiArea>();

        // Relies on the static client in MainMenu already existing; this call is also outside the
        // try block.
        MobileServiceTable<SkiArea.AzureSkiArea> mSkiAreaTable = MainMenu.mClient.getTable(SkiArea.AzureSkiArea.class);

        //Query to get the ski areas
        try {
            // Comparisons are strict, so an area lying exactly on an edge is left out. For
            // example, with minLat 60, an area at latitude 60.0 is not returned.
            MobileServiceList<SkiArea.AzureSkiArea> results =
                    mSkiAreaTable.where().field("Latitude").gt(minLat)
                            .and().field("Latitude").lt(maxLat)
                            .and().field("Longitude").gt(minLon)
                            .and().field("Longitude").lt(maxLon)
                            .execute().get();

            for(SkiArea.AzureSkiArea item : results)
            {
                areas.add(item.ToSkiArea());
                Log.i(TAG, "Online ski Area: " + item.Name);
            }

        } catch (Exception e) {
            // A failed lookup returns null, so it is not taken for an empty area list.
            Log.e(TAG, "Online ski area lookup failed", e);
            areas = null;
        }
        return areas;
    }

    private static final String TAG = "GetOnlineSkiAreas";

}
