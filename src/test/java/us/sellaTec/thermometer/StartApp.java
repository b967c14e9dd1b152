/*
 * Plays the device by turning GPS on with a last known position near 51.51, -0.13 and sending a
 * battery broadcast. It then walks the screens in the order a user would: the launch screen, the
 * permission grant, the house ad if one was chosen, and the thermometer. Each screen is opened
 * from the intent the previous one started, and the server is stopped at the end.
 */
package us.sellaTec.thermometer;

import static org.robolectric.Shadows.shadowOf;
import static us.sellaTec.thermometer.Replacements.text;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, as its users meet it; run by the README's start
 * command only. It plays the host's and the device's part and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Opens whatever screen the intent names, found by class name, so the walk needs no advance
     * knowledge of which screen comes next.
     */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        HttpServer server = Replacements.start(Replacements.AD, Replacements.KEYS);
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                TemperatureShowingTest.location(51.51, -0.13));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 300 means a 30 °C battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));

        final FirstActivity first = (FirstActivity) open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The click is made only once the launch screen has settled its ads.
        Replacements.waitFor(() -> first.myAds != null);
        System.out.println("Launch screen: button \"" + text(first, R.id.first_ok) + "\"");
        first.findViewById(R.id.first_ok).performClick();
        // As in FirstActivityTest, whatever the click itself started is dropped, so the permission
        // result decides the next screen.
        shadowOf(first).clearNextStartedActivities();
        shadowOf(app).grantPermissions(FirstActivityTest.LOCATION);
        first.onRequestPermissionsResult(1, FirstActivityTest.LOCATION, FirstActivityTest.GRANTED);

        Activity screen = open(shadowOf(first).getNextStartedActivity());
        // The ad screen appears only when the launch screen chose an ad. Closing it leads on to
        // the thermometer.
        if (screen instanceof AccountAdvertisements) {
            System.out.println("House ad: " + text(screen, R.id.ads_app_title) + " - " + text(screen, R.id.ads_app_desc));
            screen.findViewById(R.id.ads_closing).performClick();
            screen = open(shadowOf(screen).getNextStartedActivity());
        }
        final Activity thermometer = screen;
        // The outside text is filled only after the weather answer arrives from the background.
        Replacements.waitFor(() -> !text(thermometer, R.id.outside).isEmpty());
        System.out.println("Thermometer: " + text(screen, R.id.thermo) + " " + text(screen, R.id.unit) + " inside; "
                + text(screen, R.id.outside) + "; " + text(screen, R.id.humidity) + "; " + text(screen, R.id.battery));
        Replacements.stop(server);
    }
}
