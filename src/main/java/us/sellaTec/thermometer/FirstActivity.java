/*
 * Runs the app's start screen. It sets up the rating prompt, an AdMob interstitial, Unity
 * monetization and Flurry, then prepares an optional house-ad intent in myAds that the start
 * button opens instead of TemperatureShowing. With a network, ShowFullscreenHouseAds downloads a
 * '?'-separated ad text and two images in the background. If that fails, or the advertised package
 * is already installed, openBuiltInAds picks a bundled promotion and CheckPackageOnline confirms
 * its store page answers HTTP 200 before filling myAds. On API 23+ location permissions are
 * requested before moving on, and a denial shows a paid ad instead.
 */
package us.sellaTec.thermometer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.kila.apprater_dialog.lars.AppRater;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class FirstActivity extends AppCompatActivity {
    Button start;
    /**
     * Epoch milliseconds compared with System.currentTimeMillis(); until the clock passes it,
     * ads() and onBackPressed show no paid ads.
     */
    public static final long time = 1560448800000l;
    public static final String flurryID =
            "YOUR_FLURRY_API_KEY",        //Flurry
            admobID =
                    "ca-app-pub-0000000000000000~0000000000",
            admobAdsID =
                    "ca-app-pub-0000000000000000/0000000000",                      //Admob ads
            unityID =
                    "YOUR_UNITY_GAME_ID";                          //UnityAds


    /**
     * Index into the parallel ads_* arrays, set by openBuiltInAds and read later in
     * CheckPackageOnline.onPostExecute, so the five arrays must keep the same length and order.
     */
    public int offlineAdSelected = 0;
    private InterstitialAd mInterstitialAd;

    public static final int[] ads_icons = {
            R.drawable.ad_icon_thermometer,
            R.drawable.ad_icon_number_locator,
            R.drawable.ad_icon_tv_remote
            };

    public static final int[] ads_promos = {
            R.drawable.ad_promo_thermometer,
            R.drawable.ad_promo_number_locator,
            R.drawable.ad_promo_tv_remote
            };

    public static final String[] ads_packages = {
            "us.B3S.Thermometer",/* Thermometer */
            "us.FunTiming.NumberLocator",
            "us.remote.control.tv.television.toolmakers"};

    public static final String[] ads_titles = {
            "Thermometer",/* Thermometer */
            "Number locator",
            "TV remote"};

    public static final String[] ads_description = {
        "Measure temperature in your room using mobile phone!",/* Thermometer */
        "Enter phone number and locate your friends on the map",
        "Control TV using your phone as remote controller!"};

    /**
     * Stays null until a background task prepares a house ad; the start button and the permission
     * result open TemperatureShowing while it is null.
     */
    Intent myAds = null;
    private SharedPreferences prefs;
    /**
     * The activity itself; ShowFullscreenHouseAds casts it to Activity to check isFinishing from
     * the task.
     */
    Context context = this;

    /**
     * Prefers a loaded AdMob interstitial, otherwise the Unity "video" placement if it is ready
     * and of type SHOW_AD; if neither is available nothing is shown.
     */
    private void ads() {
        // Ads are only shown after the fixed start time
        if(System.currentTimeMillis()>time) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else if (UnityMonetization.isReady("video")) {
                final PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show(FirstActivity.this, null);
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        // After the start time, a ready Unity video replaces the normal back action and the
        // activity finishes when the ad finishes; every other case falls through to the default
        // back handling.
        if(System.currentTimeMillis()>time) {
            if (UnityMonetization.isReady("video")) {
                final PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show(FirstActivity.this, new IShowAdListener() {
                        @Override
                        public void onAdStarted(String placementId) {
                        }
                        @Override
                        public void onAdFinished(String placementId, UnityAds.FinishState result) {
                            FirstActivity.this.finish();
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        new AppRater.StarBuilder(this, getPackageName()).showDefault()
                .minimumNumberOfStars(4)
                .daysToWait(0)
                .timesToLaunch(1)
                .appLaunched();

        MobileAds.initialize(this,
                admobID);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(admobAdsID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloading on close keeps a fresh interstitial ready for the next ads() call; isLoaded
        // stays false until that load completes.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        UnityMonetization.initialize(this, unityID, null, false);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, flurryID);

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        setContentView(R.layout.first_activity);

        start = findViewById(R.id.first_ok);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Greater than 22 means API 23 and up, where location permissions must be granted
                // at runtime; older versions go straight on.
                if (Build.VERSION.SDK_INT > 22) {
                    String[] PERMISSIONS = {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    };
                    if (!hasPermissions(context, PERMISSIONS)) {
                        // Request code 1 must match the check in onRequestPermissionsResult.
                        requestPermissions(PERMISSIONS, 1);
                    } else {
                        if (myAds != null)
                            startActivity(myAds);
                        else
                            startActivity(new Intent(getApplicationContext(), TemperatureShowing.class));
                    }
                } else {
                    if (myAds != null)
                        startActivity(myAds);
                    else
                        startActivity(new Intent(getApplicationContext(), TemperatureShowing.class));
                }
            }
        });

        // The house-ad task runs only with a connection; offline, myAds stays null, so start opens
        // the temperature screen directly.
        if(isNetworkAvailable()){
            new ShowFullscreenHouseAds().execute("");
        }else
            Toast.makeText(context,"Turn on INTERNET to use all features",Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true below API 23 or when context or permissions is null. Otherwise it returns false
     * at the first permission not granted, e.g. fine granted but coarse denied gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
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
        // Re-checks the same permissions rather than reading grantResults. Any denial, or another
        // request code, shows a paid ad and stays on this screen.
        if (requestCode == 1 && hasPermissions(context, permissions)) {
            if (myAds != null)
                startActivity(myAds);
            else
                startActivity(new Intent(getApplicationContext(), TemperatureShowing.class));
        }else{
            ads();
        }

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, hence the null check.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * True only for a package that is installed and enabled; a disabled package counts as absent
     * and can still be promoted.
     */
    public boolean isPackageInstalled(String packagename) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packagename, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openBuiltInAds(){
        // nextInt(length) gives 0 to 2 for the three bundled entries.
        offlineAdSelected = new Random().nextInt(ads_icons.length);
        // An already installed app is not promoted; a paid ad is shown instead and myAds stays as
        // it was.
        if(!isPackageInstalled(ads_packages[offlineAdSelected])) {
            new CheckPackageOnline().execute(ads_packages[offlineAdSelected]);
        } else {
            ads();
        }
    }
    /**
     * Fetches the store page for the package and returns its HTTP status, or 0 on any exception,
     * with a 15 s connect and 10 s read timeout. Only a 200 builds myAds, so a package without a
     * reachable listing is not advertised.
     */
    private class CheckPackageOnline extends AsyncTask <String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            try {
                URL url = new URL("https://play.google.com/store/apps/details?id=" + params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setReadTimeout(10000 );
                urlConnection.setConnectTimeout(15000 );
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput( true );
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
                return responseCode;
            }catch (Exception p){
                return 0;
            }
        }
        @Override
        protected void onPostExecute(Integer integer) {
            if(integer==200) {
                myAds =  new Intent(getApplicationContext(), AccountAdvertisements.class);

                myAds.putExtra("package", ads_packages[offlineAdSelected]);
                myAds.putExtra("title", ads_titles[offlineAdSelected]);
                myAds.putExtra("description", ads_description[offlineAdSelected]);
                // Bundled ids are nonzero, so AccountAdvertisements shows these resources rather
                // than the saved files.
                myAds.putExtra("icon", ads_icons[offlineAdSelected]);
                myAds.putExtra("promo",ads_promos[offlineAdSelected]);
            }
        }
    }


    /**
     * doInBackground returns true when the download failed or the advertised package is already
     * installed, and false when a fresh remote ad is ready to use.
     */
    public class ShowFullscreenHouseAds extends AsyncTask<String, Void, Boolean> {
        String adData = null;
        private String packageName;
        private Bitmap backgroundBitmap;
        private Bitmap ad_icon;
        @Override
        protected Boolean doInBackground(String... params){
            boolean exception = true;
            adData = null;
            try {
                adData=downloadUrl(new URL("http://ads.example/fullscreenad.html"));
                exception = false;
            } catch (Exception p){

            }

            try {
                // Expected format is package?title?description, so "com.x.app?Title?Desc" gives
                // "com.x.app". If the download failed, adData is null and split throws, which the
                // catch swallows, leaving the result true.
                packageName = adData.split("\\?")[0];
                if(isPackageInstalled(packageName)){
                    exception=true;
                } else if (!((Activity) context).isFinishing()) {
                    // Skips the image downloads when the activity is already finishing.
                    if (adData != null && !((Activity) context).isFinishing()) {
                        backgroundBitmap = getBitmapFromURL
                                ("http://ads.example/fullscreenad.jpg" );
                        ad_icon = getBitmapFromURL
                                ("http://ads.example/fullscreenad_icon_rectangle.jpg" );
                    }
                }
            } catch (Exception | Error p) {

            }


            return exception;
        }
        /**
         * Returns null on any connection or decoding failure.
         */
        public Bitmap getBitmapFromURL(String link) {
            try {
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (Exception e) {
                return null;
            }
        }
        /**
         * Unlike the outer method, counts a disabled package as installed, since getPackageInfo
         * succeeds for it.
         */
        private boolean isPackageInstalled(String packagename) {
            try {
                context.getPackageManager().getPackageInfo(packagename, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // A failed or unusable download falls back to a bundled promotion, unless the
                // activity is finishing.
                if (result || adData==null) {
                    if (((Activity) context).isFinishing()) {
                    } else {
                        openBuiltInAds();
                    }
                }else {
                    if (((Activity) context).isFinishing()) {
                    } else {
                        // Downloaded ad data has the form "package?title?description"
                        myAds = new Intent(getApplicationContext(), AccountAdvertisements.class);
                        myAds.putExtra("package", adData.split("\\?")[0]);
                        // Fewer than three '?'-separated parts makes this index throw; the catch
                        // below then resets myAds to null.
                        myAds.putExtra("title", adData.split("\\?")[1]);
                        myAds.putExtra("description", adData.split("\\?")[2]);
                        // Writes the images to the internal files that AccountAdvertisements reads
                        // when no drawable ids are passed. A null bitmap makes
                        // createImageFromBitmap return null without writing; that return value is
                        // ignored, so myAds is still set.
                        createImageFromBitmap(ad_icon, "icon");
                        createImageFromBitmap(backgroundBitmap,"promo");
                    }
                }
            } catch (Exception | Error p){
                myAds = null;
            }
        }
        /**
         * Joins lines with no separator, so line breaks in the response vanish; "a?b" then "?c"
         * becomes "a?b?c".
         */
        private String downloadUrl(URL myurl) throws IOException {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(myurl.openStream()));
            String inputLine;
            String html="";
            try {
                while ((inputLine = in.readLine()) != null)
                    html = html + inputLine;
            } finally {
                in.close();
            }
            return html;

        }
    }



    /**
     * Compresses the bitmap to JPEG at quality 100 in memory, then writes it to a private internal
     * file. Returns the filename on success, or null on any exception, including a null bitmap.
     */
    public String createImageFromBitmap(Bitmap bitmap, String filename) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            FileOutputStream fo = openFileOutput(filename, Context.MODE_PRIVATE);
            fo.write(bytes.toByteArray());
            // remember close file output
            fo.close();
        } catch (Exception e) {
            filename = null;
        }
        return filename;
    }
}
