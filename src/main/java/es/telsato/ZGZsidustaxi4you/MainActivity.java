/*
 * MainActivity keeps the Manager singleton's permission codes and GPS position up to date while it
 * is in the foreground. onCreate records the permission states and stores a Firebase Messaging
 * token and a launch extra in the "preferences" store. It also builds the location callback, so
 * that callback must exist before startLocationUpdates runs. onResume starts fused location
 * updates when location is granted and asks for any missing permission, and onPause stops the
 * updates. Each fix writes its coordinates into Manager.gpsLocation and, while no address is held,
 * asks SidusHelper for a street, which arrives through getStreet tagged "GPS".
 */
package es.telsato.ZGZsidustaxi4you;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements SidusHelper.SyncAppGetStreetFromGPS so it can pass itself as the receiver of street
 * lookups started from the location callback.
 */
@SuppressWarnings("ALL")
public class MainActivity extends AppCompatActivity implements SidusHelper.SyncAppGetStreetFromGPS {

    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;

    /**
     * Tags the request made from the permission dialog; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    // bunch of location related apis
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationCallback locationCallback;
    /**
     * Passed to startResolutionForResult; onActivityResult only forwards to super, so the outcome
     * of the settings dialog is not read here.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    // whether the permission dialog has already been shown
    private boolean askedPermissions = false;

    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private static final String KEY_LOCATION = "location";

    private Bundle test;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        notificacion();

        // onSaveInstanceState always writes "Manager" as true, so any recreation from saved state
        // finishes this instance and relaunches it with the same intent.
        if(savedInstanceState != null && savedInstanceState.keySet() != null && savedInstanceState.keySet().contains("Manager")){
            if(savedInstanceState.getBoolean("Manager")) {
                finish();
                startActivity(getIntent());
            }
        }

        // LOCATION gets the fine-location result only when neither check is denied. For example,
        // fine granted with coarse denied is recorded as PERMISSION_DENIED.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_DENIED) {
            Manager.getManager().permissions.LOCATION = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION );
        }else {
            Manager.getManager().permissions.LOCATION = PackageManager.PERMISSION_DENIED;
        }
        // CALL keeps the raw check result, which onResume and requestPermissions compare against
        // GRANTED and DENIED.
        Manager.getManager().permissions.CALL = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE );

        Manager.getManager().toolbar.setToolbar(findViewById(R.id.toolbar));
        Manager.getManager().loadColors(this,this.getResources());
        // Runs after the toolbar is registered and loadColors has run, so the refresh uses the
        // colors just loaded.
        Manager.getManager().refreshToolbarColors();



        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // commit writes synchronously. If the extra is absent, getString returns null, and
            // putString with null removes the key.
            this.getApplicationContext().getSharedPreferences("preferences",MODE_PRIVATE).edit()
                    .putString("hola", extras.getString("hola")).commit();
        }

        // initialize the necessary libraries
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);


        // Runs for each batch of fixes delivered by requestLocationUpdates. A null result leaves
        // Manager untouched.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Each fix overwrites the previous one, so the last location in the batch is what
                // Manager keeps.
                for (Location location : locationResult.getLocations()) {
                    Manager.getManager().gpsLocation.latitude = location.getLatitude();
                    Manager.getManager().gpsLocation.longitude = location.getLongitude();
                }

                // A street lookup starts only while the address is empty. Once getStreet fills it,
                // later fixes move only the coordinates and the stored address stays as first
                // resolved.
                if (Manager.getManager().gpsLocation == null || Manager.getManager().gpsLocation.address.isEmpty()) {
                    SidusHelper.AppGetStreetFromGPS(MainActivity.this.getApplicationContext(), Manager.getManager().gpsLocation.latitude, Manager.getManager().gpsLocation.longitude, "GPS", MainActivity.this);
                }

            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground for code that reads Manager; onPause sets it back to
        // true.
        Manager.getManager().isBackgrounded = false;
        if (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
        // Runs even when updates have just started, so a missing call permission alone still leads
        // to the dialog.
        if (Manager.getManager().permissions.LOCATION != PackageManager.PERMISSION_GRANTED ||  Manager.getManager().permissions.CALL != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Manager.getManager().isBackgrounded = true;
        // Updates run only between onResume and onPause, which keeps GPS off while the activity is
        // hidden.
        stopLocationUpdates();
    }

    /**
     * Restores the GPS coordinates saved by {@link #onSaveInstanceState}
     * and restarts the activity if the manager state was saved.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) throws IOException, ClassNotFoundException {
        if (savedInstanceState != null) {
            // Reads the same "location" and "Manager" keys that onSaveInstanceState writes. A
            // saved "Manager" key causes a relaunch just as in onCreate.
            if (savedInstanceState.keySet().contains("location")) {
                Location s = savedInstanceState.getParcelable("location");
                Manager.getManager().gpsLocation.latitude = s.getLatitude();
                Manager.getManager().gpsLocation.longitude = s.getLongitude();
            }
            if (savedInstanceState.keySet().contains("Manager")) {
                finish();
                startActivity(getIntent());
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the values you need from your Activity.
        Location location = new Location("");
        location.setLatitude(Manager.getManager().gpsLocation.latitude);
        location.setLongitude(Manager.getManager().gpsLocation.longitude);
        // The empty provider name only fills the Location constructor; only latitude and longitude
        // are restored from it.
        savedInstanceState.putParcelable("location", location);
        savedInstanceState.putBoolean("Manager", true);

        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }




    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Returns true only when fine location, coarse location and phone calls are all granted.
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) &&
                PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
    }

    private void requestPermissions() {
        // The dialog cannot be cancelled, so the button is the only way out. The flag is set as it
        // shows, so the dialog appears at most once per activity instance.
        if (askedPermissions) {
            return;
        }
        askedPermissions = true;
        String message = "";
        // Builds the message from the denied parts. If only CALL is denied, it reads call text, a
        // blank line, then the footer. If both are denied, the order is location, call, then
        // footer.
        if (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_DENIED) {
            message += getString(R.string.permission_location);
        }
        if (Manager.getManager().permissions.CALL == PackageManager.PERMISSION_DENIED) {
            if (!message.isEmpty()) message += "\n\n";
            message += getString(R.string.permission_call);
        }
        if (!message.isEmpty())
            message += "\n\n" + getString(R.string.permission_foot);
        // The dialog shows even when the message is empty, because the caller also fires on states
        // that are not exactly DENIED.
        new AlertDialog.Builder(this)
                .setTitle(R.string.PERMISSION_REQUESTTITLE_MESSAGE)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.PERMISSION_REQUESTBUTTON_MESSAGE, (dialog, id) -> {
                    // Lists only the permissions not yet granted. Location asks for
                    // ACCESS_FINE_LOCATION alone, which matches what onRequestPermissionsResult
                    // stores.
                    ArrayList<String> requests = new ArrayList<>();
                    if (Manager.getManager().permissions.LOCATION != PackageManager.PERMISSION_GRANTED) {
                        requests.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    if (Manager.getManager().permissions.CALL != PackageManager.PERMISSION_GRANTED) {
                        requests.add(android.Manifest.permission.CALL_PHONE);
                    }
                    // Android answers through onRequestPermissionsResult under
                    // REQUEST_PERMISSIONS_REQUEST_CODE.
                    ActivityCompat.requestPermissions(this, requests.toArray(new String[0]), REQUEST_PERMISSIONS_REQUEST_CODE);
                })
                .create()
                .show();
    }




    /**
     * Initiating location updates
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.

        locationRequest = LocationRequest.create();
        // Asks for a fix every 15 s at high accuracy, and accepts them as often as every 5 s when
        // other apps obtain them.
        locationRequest.setInterval(15000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();

        // The device's location settings are checked first; updates are requested only if the
        // check succeeds.
        if (PackageManager.PERMISSION_GRANTED == Manager.getManager().permissions.LOCATION) {
            settingsClient.checkLocationSettings(locationSettingsRequest)
                    .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            // The listener is bound to the activity and so runs on the main
                            // thread, which means myLooper delivers fixes on the main looper.
                            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // The status code decides the path. Any code other than the two cases
                            // below is dropped without notice.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                // Opens the system dialog that lets the user switch location on;
                                // its result returns under REQUEST_CHECK_SETTINGS.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        // Show the dialog that lets the user fix the location settings.
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException sie) {
                                    }
                                    break;
                                // The settings cannot be changed from a dialog here, so only a
                                // long toast tells the user.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be " +
                                            "fixed here. Fix in Settings.";
                                    Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        // Removing location updates
        fusedLocationClient
                .removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are matched by permission name, not by position, because the array holds only
        // the permissions that were actually requested.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        Manager.getManager().permissions.LOCATION = grantResults[i];
                        // A fresh location grant starts updates at once instead of waiting for the
                        // next onResume.
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            startLocationUpdates();
                    }
                    // CALL stores the raw result, so a denial stays recorded and keeps onResume
                    // asking (the dialog itself shows once per instance).
                    if (Manifest.permission.CALL_PHONE.equals(permissions[i])) {
                        Manager.getManager().permissions.CALL = grantResults[i];
                    }
                }
        }
    }

    private void notificacion(){
        // Fetches the messaging token asynchronously. A failed task leaves any earlier
        // "FirebaseToken" value in place.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if(!task.isSuccessful()){
                return;
            }
                String token = task.getResult();
                this.getApplicationContext().getSharedPreferences("preferences",MODE_PRIVATE).edit()
                    .putString("FirebaseToken", token).commit();
        });
    }

    @Override
    public void getStreet(String origin, String address, String shortAddress, Double latitude, Double longitude, String city, String number) {
        // Only results tagged "GPS", the origin passed from the location callback, update
        // gpsLocation; results with any other origin are ignored here.
        if (origin.equalsIgnoreCase("GPS")) {
            Manager.getManager().gpsLocation.address = address;
            Manager.getManager().gpsLocation.shortAddress = shortAddress;
            Manager.getManager().gpsLocation.city = city;
            Manager.getManager().gpsLocation.latitude = latitude;
            Manager.getManager().gpsLocation.longitude = longitude;
            Manager.getManager().gpsLocation.number = number;
        }
    }
}
