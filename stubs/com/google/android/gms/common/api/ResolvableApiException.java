// Stand-in for Play services: the location settings need the user; the resolution is the
// system's location settings screen, whose answer comes back to the activity for result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class ResolvableApiException extends Exception {
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
