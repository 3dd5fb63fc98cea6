// Stand-in for Google Maps' UiSettings: only dragging is simulated, so only the scroll switch has an effect.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean scrollGesturesEnabled;

    UiSettings(boolean scrollGesturesEnabled) {
        this.scrollGesturesEnabled = scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
