// Stand-in for Google Maps' Polyline: a line drawn on the map view until removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> polylines;
    private final View mapView;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /** Made by GoogleMap.addPolyline, which also adds it to the map's list. */
    public Polyline(PolylineOptions options, List<Polyline> polylines, View mapView) {
        this.polylines = polylines;
        this.mapView = mapView;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        polylines.remove(this);
        mapView.invalidate();
    }
}
