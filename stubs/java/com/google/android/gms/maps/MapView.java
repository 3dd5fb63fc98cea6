// Stand-in for Google Maps' MapView: no tiles, it paints a plain background with the map's polylines and markers, and pans on drag.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {

    private final GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options);
    }

    /** The map reaches the callback from the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        map.handler.post(() -> callback.onMapReady(map));
    }

    // There is no map engine to start, stop or save, so these have nothing to do.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /** Pending ready, idle and animation-end calls are dropped. */
    public void onDestroy() {
        map.handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouchEvent(event);
    }
}
