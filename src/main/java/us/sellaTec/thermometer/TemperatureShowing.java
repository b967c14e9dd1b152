/*
 * Shows three temperatures in one full-screen activity: outside from a weather web service queried
 * at the device's location, inside from an ambient temperature sensor or, when there is none,
 * estimated from the battery, and the battery's own temperature. Startup runs in this order:
 * connectivity check, location permission, GPS check via LocatingUser, then the last known
 * location or live updates. Each location fix starts a chain of up to three download tasks, each
 * falling back to the next when parsing fails. The outside reading also picks a cold, medium or
 * hot colour theme. Each display method re-reads the "degrees" preference (c, f or k) to choose
 * units, and interstitial ads are shown on back press and after a permission refusal.
 */
package us.sellaTec.thermometer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

public class TemperatureShowing extends AppCompatActivity {
    /**
     * True when the inside reading comes from InsideFromBatteryReceiver instead of the sensor;
     * onPause uses it to decide which of the two to unregister.
     */
    private boolean battery = false;
    private InsideFromBatteryReceiver insideFromBatteryReceiver;
    BatteryTemperatureReceiver batteryTemperatureReceiver;

    private LinearLayout background;

    TextView outside;
    final String DEGREE = "\u00b0";
    TextView humidity;
    TextView inside;
    TextView batt;

    TextView units;
    /**
     * Last inside or battery value in Celsius, written by the sensor listener and by both battery
     * receivers, so it holds whichever wrote last.
     */
    private float tmp = 0;

    private InterstitialAd mInterstitialAd;

    //GPS tracking
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Filled by initialize or trackLocation just before a download task starts; the tasks read
     * these fields on their background thread, and they stay 0.0 until a fix arrives.
     */
    private double wayLatitude = 0.0, wayLongitude = 0.0;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    private SensorManager mySensorManager;
    private Sensor AmbientTemperatureSensor;

    private final SensorEventListener AmbientTemperatureSensorListener
            = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The listener is registered only for the ambient sensor, so this check just filters
            // any other event type.
            if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                // For TYPE_AMBIENT_TEMPERATURE the first value is the room temperature in degrees
                // Celsius, which showTemperatureInside expects.
                tmp = event.values[0];
                showTemperatureInside(tmp);
            }
        }
    };

    /**
     * Bar colours are set only on API 21 and above because setStatusBarColor and
     * setNavigationBarColor start there; the background drawable is applied on every version.
     */
    private void setHot() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(
                    R.color.colorPrimary));
            getWindow().setNavigationBarColor(getResources().getColor(
                    R.color.colorPrimaryDark));
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(this,
                            R.color.colorPrimaryDark)));
        }
        background.setBackgroundResource(R.drawable.hot);

    }

    /**
     * Same steps as setHot with the cold palette; chosen by showTemperature when the outside
     * reading is below 10 °C.
     */
    private void setCold() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(
                    R.color.colorPrimaryCold));
            getWindow().setNavigationBarColor(getResources().getColor(
                    R.color.colorPrimaryDarkCold));
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(this,
                            R.color.colorPrimaryDarkCold)));
        }
        background.setBackgroundResource(R.drawable.cold);
    }

    /**
     * Medium palette, chosen for outside readings from 10 °C up to but not including 25 °C.
     */
    private void setMedium() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(
                    R.color.colorPrimaryNormal));
            getWindow().setNavigationBarColor(getResources().getColor(
                    R.color.colorPrimaryDarkNormal));
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(this,
                            R.color.colorPrimaryDarkNormal)));
        }
        background.setBackgroundResource(R.drawable.medium);
    }

    /**
     * Tries the AdMob interstitial first and falls back to the Unity "video" placement only when
     * no interstitial is loaded; if neither is ready, nothing is shown.
     */
    private void ads() {
        // Ads are shown only once the clock passes this fixed epoch-millisecond instant; before it
        // the method does nothing.
        final long DATE = 1560448800000L;
        if (System.currentTimeMillis() > DATE) {

            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                // The cast to ShowAdPlacementContent is valid only for SHOW_AD content, so other
                // placement types are skipped.
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show(this, null);
                }
            }
        }
    }

    /**
     * Holds the activity as a Context so anonymous listeners and the dialog builder can use it
     * without qualifying this.
     */
    Context c = this;

    /**
     * When an ad can be shown, leaving is deferred: the activity finishes from the ad's close or
     * finish callback instead of through the default back handling. In every other branch the
     * default back behaviour runs at once.
     */
    @Override
    public void onBackPressed() {

        final long DATE = 1560448800000L;
        if (System.currentTimeMillis() > DATE) {
            if (mInterstitialAd.isLoaded()) {

                // This listener takes the place of the one set in onCreate, so closing this ad
                // finishes the activity instead of loading another one.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        finish();

                    }
                });
                mInterstitialAd.show();

            } else if (UnityMonetization.isReady("video")) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show(this, new IShowAdListener() {
                        @Override
                        public void onAdStarted(String placementId) {

                        }

                        @Override
                        public void onAdFinished(String placementId, UnityAds.FinishState state) {
                            // Runs for any FinishState, so a skipped or failed video also closes
                            // the activity.
                            finish();
                        }
                    });
                } else {
                    super.onBackPressed();
                }


            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }


    }

    /**
     * A network that is still connecting counts as online; no active network at all gives false.
     */
    public boolean isOnline() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume because onPause releases the listener or receiver set up here.
        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        AmbientTemperatureSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        if (AmbientTemperatureSensor != null) {
            mySensorManager.registerListener(AmbientTemperatureSensorListener, AmbientTemperatureSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            // No ambient sensor: estimate the room temperature from the battery
            insideFromBatteryReceiver = new InsideFromBatteryReceiver();
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
            // battery state right after registration and the inside reading appears without
            // waiting for a change.
            registerReceiver(insideFromBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            battery = true;
        }

        // Registered whether or not the sensor exists, so the battery line is always fed; it
        // listens to the same broadcast as the inside estimator.
        batteryTemperatureReceiver = new BatteryTemperatureReceiver();
        registerReceiver(batteryTemperatureReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every registration made in onResume is undone here, so the two methods must stay paired.
        unregisterReceiver(batteryTemperatureReceiver);
        if (battery) {
            unregisterReceiver(insideFromBatteryReceiver);
        } else {
            mySensorManager.unregisterListener(AmbientTemperatureSensorListener);
        }
    }

    /**
     * Loaded in onCreate; all three show methods read it, so none of them may run before onCreate
     * has set it.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.temperature_showing);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        // First load; the listener below keeps an ad loaded after each close.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        // Reloads after every close so the next call to ads or onBackPressed finds an ad ready.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());


            }
        });
        UnityMonetization.initialize(this, "YOUR_UNITY_GAME_ID", null, false);
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        background = findViewById(R.id.background);

        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        units = findViewById(R.id.unit);
        // Defaults to "c"; any other stored value leaves the unit label as the layout defines it.
        String degrees = prefs.getString("degrees", "c");
        if (degrees.equals("c")) {

            units.setText("\u00b0C");
        }
        if (degrees.equals("f")) {
            units.setText("\u00b0F");
        }
        if (degrees.equals("k")) {
            units.setText("K");
        }
        outside = findViewById(R.id.outside);
        inside = findViewById(R.id.thermo);
        humidity = findViewById(R.id.humidity);
        batt = findViewById(R.id.battery);

        // Offline, the dialog's button closes the activity and no location or download is
        // attempted, although onResume still starts the sensor and battery readings.
        if (!isOnline()) {
            new AlertDialog.Builder(c)
                    .setTitle("No Internet")
                    .setMessage("App requires Internet access to show outside temperature. Please turn on the Internet and open app again")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {

            // Runtime permissions exist from API 23; the answer arrives in
            // onRequestPermissionsResult, which continues with checkGPS.
            if (Build.VERSION.SDK_INT > 22) {
                String[] permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
                if (!hasPermissions(c, permissions)) {
                    requestPermissions(permissions, PERMISS_REQ_ID);
                } else {
                    checkGPS();

                }
            } else {
                checkGPS();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback exists only if trackLocation ran, so both checks are needed before removing
        // updates.
        if (mFusedLocationClient != null && locationCallback != null)
            mFusedLocationClient.removeLocationUpdates(locationCallback);
    }

    private boolean isGPS = false;

    /**
     * Continues to initialize only when LocatingUser reports GPS enabled; a later RESULT_OK for
     * GPS_REQ_ID in onActivityResult takes the same path.
     */
    private void checkGPS() {
        new LocatingUser(TemperatureShowing.this).turnGPSOn(new LocatingUser.onGpsListener() {

            @Override
            public void gpsStatus(boolean isGPSEnable) {
                isGPS = isGPSEnable;
                if (isGPS)
                    initialize();
            }
        });

    }

    private void initialize() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Without either location permission the method returns silently, leaving the outside
        // reading hidden.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {

            @Override
            public void onSuccess(Location location) {
                // No cached fix gives a null location, so live updates are requested instead.
                if (location != null) {
                    wayLatitude = location.getLatitude();
                    wayLongitude = location.getLongitude();

                    new DownloadDataFromInternet().execute();


                } else {
                    trackLocation();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only GPS_REQ_ID is handled; results for other request codes are ignored.
        switch (requestCode) {
            case GPS_REQ_ID:
                if (Activity.RESULT_OK == resultCode) {
                    isGPS = true;
                    initialize();
                }
                break;
        }
    }

    /**
     * Requests high-accuracy updates every 20 seconds and stops them after the first usable fix,
     * so at most one batch of downloads normally starts from here.
     */
    private void trackLocation() {

        locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(20 * 1000);

        locationCallback = new LocationCallback() {


            @Override
            public void onLocationResult(LocationResult locationResult) {

                if (locationResult == null) {
                    return;
                }
                // Every non-null location in a batch starts its own download, since removing
                // updates does not end this loop.
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        wayLatitude = location.getLatitude();
                        wayLongitude = location.getLongitude();

                        new DownloadDataFromInternet().execute();

                        if (mFusedLocationClient != null)
                            mFusedLocationClient.removeLocationUpdates(locationCallback);
                    }
                }
            }
        };

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // A null Looper means the callback runs on the calling thread's looper, here the main
        // thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult.
     */
    private static final int PERMISS_REQ_ID = 1;
    /**
     * Request code checked in onActivityResult for the GPS settings result.
     */
    private static final int GPS_REQ_ID = 1001;

    /**
     * Below API 23, or with a null context or array, permissions count as granted; otherwise the
     * first permission not granted returns false, and an empty list returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grants are checked by re-querying the permissions named in the callback rather than
        // reading grantResults; a refusal shows an ad instead of locating.
        if (requestCode == PERMISS_REQ_ID && hasPermissions(c, permissions)) {
            checkGPS();
        } else {
            ads();
        }

    }

    /**
     * Reads humidity from the raw response without a JSON parser; any exception leaves the
     * humidity label unchanged.
     */
    private void parseHumidity(String result) {
        try {


            // The key text "humidity": is 11 characters long, so this takes the three characters
            // after it: "humidity":65, gives "65," and "humidity":100} gives "100".
            String tempData = result.substring(result.indexOf("\"humidity\":") + 11, result.indexOf("\"humidity\":") + 14);
            // Cuts at the first comma or closing brace, so "65," becomes "65" while "100" stays
            // whole.
            tempData = tempData.split("[,}]")[0];
            setHumidity(tempData);
        } catch (Exception e) {

        }


    }

    private void setHumidity(String result) {
        humidity.setText("Humidity: " + result + "%");

    }

    /**
     * Scales, rounds to a long and scales back: round(21.349, 1) gives 213.49, then 213, then
     * 21.3. Negative places throw.
     */
    public double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    // result is in Kelvin, as returned by the weather service
    private void showTemperature(double result) {
        // -999 marks a failed fetch; the outside label then stays as it was, hidden until a valid
        // reading arrives.
        if (result != -999) {
            outside.setVisibility(View.VISIBLE);
            String degrees = prefs.getString("degrees", "c");


            // Kelvin to Celsius, one decimal: 295.15 K gives 22.0.
            double celsius = round((result - 273.15), 1);

            // Below 10 is cold, 10 up to below 25 is medium, 25 and above is hot.
            if (celsius < 10) {
                setCold();
            } else {
                if (celsius < 25) {
                    setMedium();
                } else {
                    setHot();

                }
            }
            if (degrees.equals("c")) {
                // Rounds the one-decimal value to a whole degree, so 21.6 shows as 22.
                int cR = (int) Math.round(celsius);


                outside.setText("Outside: " + cR + DEGREE + "C");
            }
            if (degrees.equals("f")) {
                outside.setText("Outside: " + CalcFahr((float) celsius) + DEGREE + "F");

            }
            if (degrees.equals("k")) {

                // Kelvin is printed exactly as parsed, without rounding.
                outside.setText("Outside: " + result + "K");
            }


        }
    }

    /**
     * Input is Celsius; the text carries no unit because the separate units label shows it.
     */
    private void showTemperatureInside(double result) {
        if (result != -999) {
            inside.setVisibility(View.VISIBLE);
            int ValueTemp = (int) Math.round(result);
            String degrees = prefs.getString("degrees", "c");
            if (degrees.equals("c")) {
                inside.setVisibility(View.VISIBLE);
                inside.setText("" + ValueTemp);

            }
            if (degrees.equals("f")) {

                inside.setText("" + CalcFahr((float) result));
                inside.setVisibility(View.VISIBLE);

            }
            if (degrees.equals("k")) {

                // Kelvin is printed without rounding, so 21.5 °C appears with all its decimals.
                inside.setText("" + (result + 273.15));
                inside.setVisibility(View.VISIBLE);

            }

        }
    }

    /**
     * Same unit handling as the inside reading, but the text includes its own prefix and unit.
     */
    private void showBatteryTemperature(double result) {
        if (result != -999) {
            batt.setVisibility(View.VISIBLE);
            int ValueTemp = (int) Math.round(result);
            String degrees = prefs.getString("degrees", "c");


            if (degrees.equals("c")) {

                batt.setText("Battery: " + ValueTemp + DEGREE + "C");
            }
            if (degrees.equals("f")) {

                batt.setText("Battery: " + CalcFahr((float) result) + DEGREE + "F");

            }
            if (degrees.equals("k")) {

                batt.setText("Battery: " + (result + 273.15) + "K");

            }

        }
    }


    /**
     * Converts to Fahrenheit with one decimal: 21.3 gives 70.34, times 10 is 703.4, rounded to
     * 703, then 70.3.
     */
    private String CalcFahr(float Celsius) {
        return "" + Math.round((float) (Celsius * 1.8 + 32) * 10f) / 10f;
    }

    /**
     * First of three download tasks that differ only in API key and in what they do when parsing
     * fails.
     */
    private class DownloadDataFromInternet extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... args) {
            // Coordinates are formatted with %s, so 51.5 and -0.12 appear as written; they are
            // read when the task runs, not when it was created.
            String urlString = String.format("http://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&APPID=", wayLatitude, wayLongitude);
            urlString += "YOUR_OPENWEATHERMAP_API_KEY_1";
            try {
                URL url = new URL(urlString);
                // On IOException null is returned; the parse in onPostExecute then throws, and the
                // catch moves on to the next task.
                return downloadUrl(url);
            } catch (IOException e) {
                return null;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            try {
                // Takes the text between "temp": (7 characters) and the next comma, so
                // "temp":291.4, gives 291.4 K.
                double tempData = Double.parseDouble(result.substring(result.indexOf("\"temp\":") + 7, result.indexOf(",", result.indexOf("\"temp\":"))));
                showTemperature(tempData);
                parseHumidity(result);
            } catch (Exception e) {

                // Any failure, including a null or unparsable response, retries with the second
                // key.
                new DownloadDataFromInternet2().execute();
            }
            super.onPostExecute(result);
        }

        /**
         * Joins lines without separators, which the substring parsing tolerates; the reader is
         * closed even when reading fails.
         */
        private String downloadUrl(URL url) throws IOException {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
            String temp, response = "";
            try {
                while ((temp = bufferedReader.readLine()) != null) {
                    response += temp;
                }
            } finally {
                bufferedReader.close();
            }
            return response;
        }

    }

    /**
     * Second attempt, run only after the first task's parsing fails; same request with a different
     * key.
     */
    private class DownloadDataFromInternet2 extends AsyncTask<String, String, String> {
        protected String doInBackground(String... args) {

            String urlString = String.format("http://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&APPID=", wayLatitude, wayLongitude);
            urlString += "YOUR_OPENWEATHERMAP_API_KEY_2";

            try {
                URL url = new URL(urlString);
                return downloadUrl(url);
            } catch (IOException e) {
                return null;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            try {
                double tempData = Double.parseDouble(result.substring(result.indexOf("\"temp\":") + 7, result.indexOf(",", result.indexOf("\"temp\":"))));
                showTemperature(tempData);
                parseHumidity(result);
            } catch (Exception e) {


                // Second failure passes on to the third and last attempt.
                new DownloadDataFromInternet3().execute();
            }

        }

        private String downloadUrl(URL url) throws IOException {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
            String temp, response = "";
            try {
                while ((temp = bufferedReader.readLine()) != null) {
                    response += temp;
                }
            } finally {
                bufferedReader.close();
            }
            return response;
        }
    }

    /**
     * Last attempt in the chain; it has no further fallback.
     */
    private class DownloadDataFromInternet3 extends AsyncTask<String, String, String> {
        protected String doInBackground(String... args) {

            String urlString = String.format("http://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&APPID=", wayLatitude, wayLongitude);
            urlString += "YOUR_OPENWEATHERMAP_API_KEY_3";

            try {
                URL url = new URL(urlString);
                return downloadUrl(url);
            } catch (IOException e) {
                return null;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            try {
                double tempData = Double.parseDouble(result.substring(result.indexOf("\"temp\":") + 7, result.indexOf(",", result.indexOf("\"temp\":"))));
                showTemperature(tempData);
                parseHumidity(result);
            } catch (Exception e) {


                // Passing the -999 marker ends the chain with the outside label left unchanged.
                showTemperature(-999);
            }

        }

        private String downloadUrl(URL url) throws IOException {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
            String temp, response = "";
            try {
                while ((temp = bufferedReader.readLine()) != null) {
                    response += temp;
                }
            } finally {
                bufferedReader.close();
            }
            return response;
        }
    }

    /**
     * Estimates the room temperature from the battery when no ambient sensor exists, writing into
     * the shared tmp field.
     */
    class InsideFromBatteryReceiver extends BroadcastReceiver {
        private int temp = -100;

        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius; a broadcast without it yields 0.
            temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

            if (temp != -100) {

                // battery temperature is in tenths of a degree; offset to approximate the room
                tmp = (temp / 10f - 4 - (new Random().nextInt(2)));
                // Example: an extra of 312 gives 31.2 minus 4 minus 0 or 1, so 27.2 or 26.2, shown
                // in Celsius as 27 or 26.
                showTemperatureInside(tmp);
            }


        }
    }

    /**
     * Feeds the battery line from every battery broadcast, whether or not the ambient sensor
     * exists.
     */
    class BatteryTemperatureReceiver extends BroadcastReceiver {
        private int temp = -100;

        @Override
        public void onReceive(Context context, Intent intent) {
            temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

            if (temp != -100) {

                // Tenths to degrees: 312 becomes 31.2, shown in Celsius as "Battery: 31°C".
                tmp = temp / 10f;
                showBatteryTemperature(tmp);
            }


        }
    }

}
