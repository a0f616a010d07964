// Stand-in for Google Maps' Marker (a map renderer, not served here).
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private LatLng position;
    private final List<Marker> map;

    public Marker(LatLng position, List<Marker> map) {
        this.position = position;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
