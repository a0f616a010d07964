/*
 * Shows the tracking_gps_fragment layout. Inflating with attachToRoot false leaves it to the
 * fragment manager to add the view to the container.
 */
package com.torlafen.skijourney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class tracking_gps_fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tracking_gps_fragment, container, false);
    }
}
