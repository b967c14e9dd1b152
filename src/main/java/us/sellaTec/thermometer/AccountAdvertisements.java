/*
 * Shows a full-screen promotion for another app, built from intent extras: a package name, a
 * title, a description and optional drawable resource ids for the icon and promo image. When
 * either id is zero, both images are instead decoded from internal files named "icon" and "promo".
 * The install button opens the store listing for the package. Closing the screen, missing extras
 * or an image failure all send the user to TemperatureShowing and end this screen.
 */
package us.sellaTec.thermometer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

public class AccountAdvertisements extends Activity {

    private TextView title;
    private TextView description;
    private TextView install;
    private ImageView icon;
    private ImageView close;
    private ImageView promo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_advertisements);

        close = findViewById(R.id.ads_closing);
        icon = findViewById(R.id.ads_app_icon);
        title = findViewById(R.id.ads_app_title);
        description = findViewById(R.id.ads_app_desc);
        promo = findViewById(R.id.ads_image);
        install = findViewById(R.id.ads_ok);

        // Without extras there is nothing to show, so the else branch at the end goes straight on
        // to the temperature screen.
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {

            // Declared final because the anonymous install listener below captures it.
            final String passedPackage = extras.getString("package");
            String titleText = extras.getString("title");
            String descriptionText = extras.getString("description");
            // A missing key reads as 0 here, which the image check below treats as "no bundled
            // drawable".
            int icon_drawable = extras.getInt("icon",0);
            int promo_drawable = extras.getInt("promo",0);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(),TemperatureShowing.class));
                    finish();
                }
            });

            title.setText(titleText);
            description.setText(descriptionText);

            install.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // If no app handles the market: URI, startActivity throws
                        // ActivityNotFoundException and the catch retries with the https store
                        // page.
                        intent.setData(Uri.parse("market://details?id=" + passedPackage));
                        startActivity(intent);
                    } catch (Exception p) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + passedPackage));
                        startActivity(intent);
                    }
                    // Runs after either store intent has started, so this screen leaves the back
                    // stack once the store opens.
                    finish();
                }
            });

            // No bundled drawables passed: use the images saved to internal storage
            if(icon_drawable==0 || promo_drawable==0){
                // Both streams are closed by try-with-resources even if decoding fails. A missing
                // file throws FileNotFoundException, which skips the ad. If only one id is zero
                // (icon 5, promo 0), both images still come from the files.
                try (InputStream iconFile = openFileInput("icon"); InputStream promoFile = openFileInput("promo")) {
                    icon.setImageBitmap(BitmapFactory.decodeStream(iconFile));
                    promo.setImageBitmap(BitmapFactory.decodeStream(promoFile));
                }catch (Exception | Error p){
                    startActivity(new Intent(getApplicationContext(),TemperatureShowing.class));
                    finish();
                }
            }else{
                try {
                    icon.setImageResource(icon_drawable);
                    promo.setImageResource(promo_drawable);
                }catch (java.lang.Error p){
                    startActivity(new Intent(getApplicationContext(),TemperatureShowing.class));
                    finish();
                }
            }
        }else{
            startActivity(new Intent(getApplicationContext(),TemperatureShowing.class));
            finish();
        }
    }

}
