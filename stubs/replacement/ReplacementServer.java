// Small working replacement for two servers that can't be reached here, in one HTTP server that
// is reached as the app's HTTP proxy (http.proxyHost, http.proxyPort):
// - the weather service's current weather (/data/2.5/weather?lat=..&lon=..&APPID=..), answered for
//   the nearest place in a table of places (places.csv), and 401 for a key it was not given;
// - the house-ad server, whose files are served from a folder (ad/), and 404 for what it lacks.
package replacement;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReplacementServer {
    public static HttpServer start(Path places, final Path ads, final String... keys) throws IOException {
        final List<String[]> table = new ArrayList<>();
        for (String line : Files.readAllLines(places)) {
            if (!line.startsWith("#")) table.add(line.split(","));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            int status = 200;
            byte[] body;
            if (uri.getPath().equals("/data/2.5/weather")) {
                Map<String, String> query = new HashMap<>();
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
                }
                if (Arrays.asList(keys).contains(query.get("APPID"))) {
                    body = weather(nearest(table, Double.parseDouble(query.get("lat")),
                            Double.parseDouble(query.get("lon"))));
                } else {
                    status = 401;
                    body = "{\"cod\":401,\"message\":\"Invalid API key.\"}".getBytes(StandardCharsets.UTF_8);
                }
            } else {
                Path file = ads.resolve(uri.getPath().substring(1));
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String[] nearest(List<String[]> table, double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : table) {
            double dLat = Double.parseDouble(place[1]) - lat;
            double dLon = (Double.parseDouble(place[2]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static byte[] weather(String[] place) {
        // Only coord, main.temp, main.humidity, name and cod are written here, while the public
        // current-weather response also carries other fields such as weather, wind and sys.
        return String.format(Locale.ROOT, "{\"coord\":{\"lon\":%s,\"lat\":%s},"
                        + "\"main\":{\"temp\":%.2f,\"humidity\":%s},\"name\":\"%s\",\"cod\":200}",
                place[2], place[1], Double.parseDouble(place[3]), place[4], place[0])
                .getBytes(StandardCharsets.UTF_8);
    }
}
