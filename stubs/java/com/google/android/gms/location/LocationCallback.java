// Stand-in for Google Play services' LocationCallback: receives the fixes asked for with requestLocationUpdates.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
