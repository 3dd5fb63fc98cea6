// Stand-in for Google Play services' FusedLocationProviderClient: fixes come from Android's LocationManager GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Each GPS fix reaches the callback as a one-location result, on the given looper. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Asking again with the same callback replaces its earlier request.
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
