/*
 * Shows the tracking_map_fragment layout. The empty public constructor lets the framework recreate
 * the fragment, and attachToRoot false leaves attaching the view to the fragment manager.
 */
package com.torlafen.skijourney;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class tracking_map_fragment extends Fragment {
    public tracking_map_fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tracking_map_fragment, container, false);

    }
}
