/*
 * Tests the thermometer screen with Robolectric playing the device. Before each test a 30 °C
 * battery broadcast is sent and GPS is on. Tests that need outdoor readings start the replacement
 * server with weather keys, grant location, give a position and wait for the outside text. Inside
 * readings come from the battery or an added ambient sensor, and the unit comes from the saved
 * degrees preference. The background image reflects the outdoor temperature band. The GPS-off test
 * follows the settings request through its result code back into location tracking.
 */
package us.sellaTec.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.sellaTec.thermometer.Replacements.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TemperatureShowingTest {
    /**
     * These are fresh for each test, because Robolectric gives each test its own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private HttpServer server;

    @Before
    public void device() {
        // 300 tenths of a degree is a 30 °C battery, the source of the inside reading when there
        // is no ambient sensor.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        // GPS being on makes the settings check succeed. The GPS-off test turns it off after this.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopServer() {
        if (server != null) Replacements.stop(server);
    }

    private TemperatureShowing launch() {
        return Robolectric.setupActivity(TemperatureShowing.class);
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The current time makes this the newest fix, since the last-location lookup keeps the fix
        // with the latest time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private TemperatureShowing outsideAt(double latitude, double longitude, String... keys) throws Exception {
        // Everything the outdoor reading needs is in place before launch. The wait then allows
        // about five seconds for the answer.
        server = Replacements.start(Replacements.AD, keys);
        shadowOf(app).grantPermissions(FirstActivityTest.LOCATION);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
        final TemperatureShowing activity = launch();
        Replacements.waitFor(() -> !text(activity, R.id.outside).isEmpty());
        return activity;
    }

    private static int background(Activity activity) {
        return shadowOf(activity.findViewById(R.id.background).getBackground()).getCreatedFromResId();
    }

    @Test
    public void insideFromTheBatteryWithoutAnAmbientSensor() {
        TemperatureShowing activity = launch();
        // The battery's 30 °C gives an inside figure of 25 or 26, and both are accepted.
        assertTrue(text(activity, R.id.thermo).matches("2[56]"));
        assertEquals("°C", text(activity, R.id.unit));
        assertEquals("Battery: 30°C", text(activity, R.id.battery));
    }

    @Test
    public void insideFromTheAmbientSensor() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(sensors).addSensor(sensor);
        TemperatureShowing activity = launch();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{21.4f}).build());
        // A reading of 21.4 is shown as the whole number 21.
        assertEquals("21", text(activity, R.id.thermo));
    }

    @Test
    public void theSavedUnitIsShown() {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("degrees", "f").commit();
        TemperatureShowing activity = launch();
        assertEquals("°F", text(activity, R.id.unit));
        // 30 °C in Fahrenheit is 30 × 9 / 5 + 32 = 86.0.
        assertEquals("Battery: 86.0°F", text(activity, R.id.battery));

        // Relaunching after changing the saved unit shows that the preference is read on each
        // start.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("degrees", "k").commit();
        activity = launch();
        assertEquals("K", text(activity, R.id.unit));
        // 30 + 273.15 = 303.15 K.
        assertEquals("Battery: 303.15K", text(activity, R.id.battery));
    }

    @Test
    public void outsideTemperatureAndHumidityForTheLocation() throws Exception {
        // The expected readings are what the replacement server answers for this spot, and 9 °C
        // falls in the cold band.
        TemperatureShowing activity = outsideAt(51.5, -0.1, Replacements.KEYS);
        assertEquals("Outside: 9°C", text(activity, R.id.outside));
        assertEquals("Humidity: 81%", text(activity, R.id.humidity));
        assertEquals(R.drawable.cold, background(activity));
    }

    @Test
    public void theThirdKeyStillGivesTheReadingAndTenDegreesIsMedium() throws Exception {
        // Only the third key is given to the server, so a reading here shows the app gets through
        // with that key. 10 °C already counts as medium, not cold.
        TemperatureShowing activity = outsideAt(53.3, -6.3, Replacements.KEYS[2]);
        assertEquals("Outside: 10°C", text(activity, R.id.outside));
        assertEquals("Humidity: 76%", text(activity, R.id.humidity));
        assertEquals(R.drawable.medium, background(activity));
    }

    @Test
    public void fullHumidityIsShownWhole() throws Exception {
        assertEquals("Humidity: 100%", text(outsideAt(60.39, 5.32, Replacements.KEYS), R.id.humidity));
    }

    @Test
    public void gpsOffAsksForLocationSettingsThenTracksTheLocation() throws Exception {
        server = Replacements.start(Replacements.AD, Replacements.KEYS);
        shadowOf(app).grantPermissions(FirstActivityTest.LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        final TemperatureShowing activity = launch();
        // With GPS off, the settings check fails as resolvable, and the location settings screen
        // is started for result with LocatingUser's code 1001.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        assertEquals(1001, request.requestCode);

        // GPS is turned on before the result arrives, as a user coming back from settings would
        // have done.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The new fix reaches the updates the screen registered on the GPS provider, and 30 °C
        // there gives the hot background.
        shadowOf(locationManager).simulateLocation(location(30.0, 31.2));
        Replacements.waitFor(() -> !text(activity, R.id.outside).isEmpty());
        assertEquals("Outside: 30°C", text(activity, R.id.outside));
        assertEquals(R.drawable.hot, background(activity));
    }

    @Test
    public void offlineShowsNoInternetAndItsButtonCloses() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TemperatureShowing activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before checking that the screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheScreenWhenNoAdIsReady() {
        TemperatureShowing activity = launch();
        // InterstitialAd here never reports a loaded ad, so back goes straight to finishing.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
