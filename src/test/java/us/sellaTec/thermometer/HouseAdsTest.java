/*
 * Tests the house-ad screen that sits between the launch screen and the thermometer: which ad it
 * shows, with what text and images, and where its buttons and missing data lead. Ads come from the
 * replacement server started in each test. When the server offers none, they come from
 * FirstActivity's built-in arrays, which are read by a shared index. A JVM-wide URL handler sends
 * the app's https store-page check to a local server whose port the test sets. stopServer undoes
 * the server, the proxy properties and that port after each test.
 */
package us.sellaTec.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.sellaTec.thermometer.Replacements.text;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    /**
     * Volatile because the URL handler reads it on whatever thread opens the connection, not only
     * the test thread. It is reset after each test so one test's port does not carry into the
     * next.
     */
    private static volatile int storePort;

    static {
        // The store page check asks https; point it at the local server.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Keeps the path and query of the https URL but sends them over plain http to the
                // local port. NO_PROXY bypasses the http.proxyHost that Replacements sets. The
                // factory can be set only once per JVM, which is why it sits in a static block.
                // Other protocols get null and keep their usual handlers.
                return new URL("http", "127.0.0.1", storePort, url.getFile()).openConnection(Proxy.NO_PROXY);
            }
        });
    }

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) Replacements.stop(server);
        storePort = 0;
    }

    /**
     * Waits until the launch screen has its ads, grants location ahead of the click so the click
     * moves straight on, and fails unless the started screen is the ad screen. The wait lasts at
     * most about five seconds.
     */
    private static Intent adOpenedByStart() throws InterruptedException {
        final FirstActivity activity = Robolectric.setupActivity(FirstActivity.class);
        Replacements.waitFor(() -> activity.myAds != null);
        shadowOf(activity.getApplication()).grantPermissions(FirstActivityTest.LOCATION);
        activity.findViewById(R.id.first_ok).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountAdvertisements.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ImageView image(AccountAdvertisements activity, int id) {
        return activity.findViewById(id);
    }

    private static AccountAdvertisements show(Intent intent) {
        return Robolectric.buildActivity(AccountAdvertisements.class, intent).setup().get();
    }

    private static String next(AccountAdvertisements activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theAdServersAdIsShownWithTheSavedImages() throws Exception {
        server = Replacements.start(Replacements.AD);
        AccountAdvertisements ad = show(adOpenedByStart());
        assertEquals("Sample app", text(ad, R.id.ads_app_title));
        assertEquals("A sample house ad from the replacement ad server", text(ad, R.id.ads_app_desc));
        assertEquals(48, ((BitmapDrawable) image(ad, R.id.ads_app_icon).getDrawable()).getBitmap().getWidth());
        assertEquals(96, ((BitmapDrawable) image(ad, R.id.ads_image).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void withoutTheServersAdABuiltInAdIsShownWhenItsStorePageAnswers() throws Exception {
        // An ad folder named none gives the server no ad to hand out, so the app must fall back to
        // a built-in ad.
        server = Replacements.start(Paths.get("none"));
        server.createContext("/store", exchange -> {
            // A 200 with length -1 sends headers only, with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        storePort = server.getAddress().getPort();
        AccountAdvertisements ad = show(adOpenedByStart());
        // The shown title gives the index into the parallel built-in arrays. An index of -1 would
        // mean the title comes from none of them.
        int selected = Arrays.asList(FirstActivity.ads_titles).indexOf(text(ad, R.id.ads_app_title));
        assertTrue(selected >= 0);
        assertEquals(FirstActivity.ads_description[selected], text(ad, R.id.ads_app_desc));
        assertEquals(FirstActivity.ads_icons[selected], shadowOf(image(ad, R.id.ads_app_icon).getDrawable()).getCreatedFromResId());
        assertEquals(FirstActivity.ads_promos[selected], shadowOf(image(ad, R.id.ads_image).getDrawable()).getCreatedFromResId());
    }

    /**
     * Builds the ad screen's intent by hand from entry 1 of the built-in arrays, skipping the
     * launch screen.
     */
    private static Intent builtInAd() {
        return new Intent(RuntimeEnvironment.getApplication(), AccountAdvertisements.class)
                .putExtra("package", FirstActivity.ads_packages[1]).putExtra("title", FirstActivity.ads_titles[1])
                .putExtra("icon", FirstActivity.ads_icons[1]).putExtra("promo", FirstActivity.ads_promos[1]);
    }

    @Test
    public void installOpensTheStorePageAndCloses() {
        AccountAdvertisements ad = show(builtInAd());
        ad.findViewById(R.id.ads_ok).performClick();
        assertEquals("market://details?id=" + FirstActivity.ads_packages[1],
                shadowOf(ad).getNextStartedActivity().getData().toString());
        assertTrue(ad.isFinishing());
    }

    @Test
    public void closeOpensTheThermometer() {
        AccountAdvertisements ad = show(builtInAd());
        ad.findViewById(R.id.ads_closing).performClick();
        assertEquals(TemperatureShowing.class.getName(), next(ad));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void noExtrasOrNoSavedImagesOpenTheThermometer() {
        AccountAdvertisements ad = show(new Intent(RuntimeEnvironment.getApplication(), AccountAdvertisements.class));
        assertEquals(TemperatureShowing.class.getName(), next(ad));

        // An icon of 0 names no resource, which the screen treats like missing images.
        ad = show(builtInAd().putExtra("icon", 0));
        assertEquals(TemperatureShowing.class.getName(), next(ad));
        assertTrue(ad.isFinishing());
    }
}
