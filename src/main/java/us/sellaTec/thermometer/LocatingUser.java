/*
 * Checks whether the device's location settings meet a high-accuracy location request and, when
 * they do not, gives the user a way to change them. The constructor builds the settings client and
 * the settings request once. turnGPSOn then runs the check. On success it calls the listener with
 * true. On a resolvable failure it opens the resolution screen for result under GPS_REQ_ID and
 * does not call the listener.
 */
package us.sellaTec.thermometer;

import android.app.Activity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocatingUser {
    // answered in TemperatureShowing.onActivityResult as GPS_REQ_ID
    private static final int GPS_REQ_ID = 1001;

    private Activity activity;
    private SettingsClient settingsClient;
    private LocationSettingsRequest locationSettingsRequest;

    public LocatingUser(Activity activity) {
        this.activity = activity;
        // The settings client and the request are built once here and reused by every call to
        // turnGPSOn.
        settingsClient = LocationServices.getSettingsClient(activity);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();
    }

    /**
     * The listener only ever hears true. On failure it is never called, and a failure that is not
     * resolvable ends with nothing shown at all.
     */
    public void turnGPSOn(final onGpsListener onGpsListener) {
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsRequest>() {
                    @Override
                    public void onSuccess(LocationSettingsRequest request) {
                        onGpsListener.gpsStatus(true);
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof ResolvableApiException) {
                            ((ResolvableApiException) e).startResolutionForResult(activity, GPS_REQ_ID);
                        }
                    }
                });
    }

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }
}
