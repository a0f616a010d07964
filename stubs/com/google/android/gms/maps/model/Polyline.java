// Stand-in for Google Maps' Polyline (a map renderer, not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> map;

    public Polyline(List<LatLng> points, List<Polyline> map) {
        this.points = new ArrayList<>(points);
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
