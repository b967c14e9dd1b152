/*
 * Shared helpers for the tests. start runs the replacement server with the places file, an ad
 * folder and weather keys, then routes the JVM's plain HTTP through it. stop clears that routing
 * again. The proxy properties are JVM-wide, so each start must be paired with a stop before the
 * next test runs.
 */
package us.sellaTec.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/** Starts the weather and house-ad replacements from stubs/ and points the app's HTTP at them. */
class Replacements {
    /**
     * Key strings handed to the weather replacement. Tests pass all of them, one of them or none.
     */
    static final String[] KEYS = {
            "YOUR_OPENWEATHERMAP_API_KEY_1", "YOUR_OPENWEATHERMAP_API_KEY_2", "YOUR_OPENWEATHERMAP_API_KEY_3"};
    static final Path AD = Paths.get("stubs/replacement/ad");

    static HttpServer start(Path ads, String... keys) throws IOException {
        HttpServer server = ReplacementServer.start(Paths.get("stubs/replacement/places.csv"), ads, keys);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stop(HttpServer server) {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the app's background tasks have brought what is awaited. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up quietly after 200 rounds of 25 ms, about five seconds, so callers must check
        // the outcome themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
