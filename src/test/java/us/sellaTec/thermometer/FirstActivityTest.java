/*
 * Drives the launch screen under Robolectric while playing the system's part: it grants or refuses
 * location, removes the network or presses back, then checks which screen, toast or dialog
 * follows. LOCATION and GRANTED are shared with the other test classes, which use them to get past
 * the permission step in the same way.
 */
package us.sellaTec.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    /**
     * Fine location comes first, and the request test checks only that first entry of the
     * permissions the activity asked for.
     */
    static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Runs parallel to LOCATION: one granted result per permission, in the same order.
     */
    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    @Test
    public void startAsksForLocationThenOpensTheThermometer() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        activity.findViewById(R.id.first_ok).performClick();
        assertEquals(LOCATION[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drops anything the click itself started, so the check below sees only what the
        // permission result starts.
        shadowOf(activity).clearNextStartedActivities();

        // The shadow application is granted the permissions as well, so any later permission check
        // by the app agrees with the result passed in below.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1, LOCATION, GRANTED);
        assertEquals(TemperatureShowing.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationRefusedStaysOnTheLaunchScreen() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        activity.onRequestPermissionsResult(1, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineAsksToTurnOnTheInternet() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device counts as offline. This must be set before the
        // activity is created, because the toast is read right after setup.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.setupActivity(FirstActivity.class);
        assertEquals("Turn on INTERNET to use all features", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstLaunchAsksForAStarRating() {
        Robolectric.setupActivity(FirstActivity.class);
        // The rating dialog is the latest alert dialog once setup is done, and its RatingBar view
        // tells it apart from other dialogs.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(dialog);
        assertTrue(dialog.getView() instanceof RatingBar);
    }

    @Test
    public void backClosesTheLaunchScreenWhenNoAdIsReady() {
        FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        // InterstitialAd here always reports that no ad is loaded, so back takes the path without
        // an ad.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
