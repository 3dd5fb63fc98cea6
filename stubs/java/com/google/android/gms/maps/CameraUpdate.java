// Stand-in for Google Maps' CameraUpdate: a camera target resolved against the map view when applied.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition resolve(View mapView) {
        if (bounds == null) {
            return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        }
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        int width = mapView.getWidth(), height = mapView.getHeight();
        if (width == 0 || height == 0) {
            // Not laid out yet: fit the bounds to the screen instead.
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        double west = GoogleMap.worldX(bounds.southwest.longitude), east = GoogleMap.worldX(bounds.northeast.longitude);
        double north = GoogleMap.worldY(bounds.northeast.latitude), south = GoogleMap.worldY(bounds.southwest.latitude);
        // Pixels across the whole world at zoom 0; a span of 0 gives an infinite zoom, capped below.
        double world = 256 * metrics.density;
        double zoomX = Math.log(Math.max(1, width - 2 * padding) / ((east - west) * world)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height - 2 * padding) / ((south - north) * world)) / Math.log(2);
        float fit = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        return new CameraPosition(new LatLng(GoogleMap.latitude((north + south) / 2), GoogleMap.longitude((west + east) / 2)), fit);
    }
}
