// Stand-in for Google Play services' LocationSettingsResponse: carries nothing, its arrival means the settings are adequate.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
