// Stand-in for Google Play services' LocationSettingsRequest: the settings check only looks at the GPS provider.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        // The requests are not kept: any of them is satisfied by an enabled GPS provider.
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
