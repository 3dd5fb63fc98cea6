// Stand-in for Google Maps' GoogleMapOptions: only dragging is simulated, so only the scroll switch is kept.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    boolean scrollGesturesEnabled = true;

    // The MapView's lifecycle calls do nothing here, whichever lifecycle drives them.
    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycleInFragment) {
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }
}
