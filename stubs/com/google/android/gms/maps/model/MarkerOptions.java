// Stand-in for Google Maps' MarkerOptions (a map renderer, not served here).
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;
    /**
     * Title, flat and draggable have no getters here, unlike Google Maps.
     */
    private String title;
    private boolean flat;
    private boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
