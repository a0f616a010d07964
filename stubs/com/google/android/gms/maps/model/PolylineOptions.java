// Stand-in for Google Maps' PolylineOptions (a map renderer, not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {

    private final ArrayList<LatLng> points = new ArrayList<>();
    /**
     * Width and color have no getters here, unlike Google Maps.
     */
    private float width;
    private int color;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
