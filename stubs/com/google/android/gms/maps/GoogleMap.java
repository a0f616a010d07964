// Stand-in for Google Maps' GoogleMap (a map renderer, not served here): draws nothing and keeps
// the markers, lines, map type and camera it is given. With no renderer the map never finishes
// loading, so the loaded callback is only kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;
    private OnMapLoadedCallback loadedCallback;
    final ArrayList<Marker> markers = new ArrayList<>();
    final ArrayList<Polyline> polylines = new ArrayList<>();

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints(), polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }
}
