// Stand-in for Play services location settings: the device's GPS provider, through Android's
// LocationManager; when it is off, the user is asked to turn it on.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public Task<LocationSettingsRequest> checkLocationSettings(LocationSettingsRequest request) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return new Task<>(request, null);
        return new Task<>(null, new ResolvableApiException());
    }
}
