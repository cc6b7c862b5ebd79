/* Stand-in for the weather provider and the IP lookup service, which can't be reached here: a JDK
 * HttpServer on loopback that the app reaches through the JVM's http.proxyHost/http.proxyPort.
 * Every answer is computed from its request: the location key from the coordinates, the weather
 * from the key's location and the time, the IP lookup's place from this server's own settings
 * (system properties stub.ip.lat, stub.ip.lon, stub.ip.city, stub.ip.country). */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class StubServer {
    private static final String[] CONDITIONS = {"Sunny", "Partly cloudy", "Cloudy", "Showers", "Rain", "Thunderstorms"};
    private final HttpServer server;

    /** Starts on a free loopback port and points this JVM's HTTP proxy at it. */
    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // Only plain http requests follow http.proxyHost; https requests use https.proxyHost,
        // which is left unset, and stop leaves both properties in place.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        String body;
        int status = 200;
        try {
            if (path.equals("/json")) {
                body = String.format(Locale.US, "{\"status\":\"success\",\"lat\":%s,\"lon\":%s,\"city\":\"%s\",\"country\":\"%s\"}",
                        System.getProperty("stub.ip.lat", "45.76"), System.getProperty("stub.ip.lon", "4.84"),
                        System.getProperty("stub.ip.city", "Lyon"), System.getProperty("stub.ip.country", "France"));
            } else if (!query.matches("(.*&)?apikey=[^&]+.*")) {
                status = 401;
                body = "{\"message\":\"api key missing\"}";
            } else if (path.equals("/locations/v1/cities/geoposition/search")) {
                String[] point = param(query, "q").split(",");
                double lat = Double.parseDouble(point[0]), lon = Double.parseDouble(point[1]);
                // The key is the point in hundredths of a degree, so 45.76,4.84 gives 4576_484,
                // and the weather paths parse it back. A key of any other form makes the parse
                // fail and answers 400.
                body = String.format(Locale.US, "{\"key\":\"%d_%d\",\"name\":\"%.2f%s %.2f%s\"}",
                        Math.round(lat * 100), Math.round(lon * 100),
                        Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
            } else {
                String[] key = path.substring(path.lastIndexOf('/') + 1).split("_");
                double lat = Integer.parseInt(key[0]) / 100.0, lon = Integer.parseInt(key[1]) / 100.0;
                long now = System.currentTimeMillis() / 1000;
                if (path.startsWith("/currentconditions/v1/")) {
                    body = hour(lat, lon, now).replace("}", ",\"humidity\":" + (40 + Math.floorMod((int) (lat * 7 + lon * 3), 50)) + "}");
                } else if (path.startsWith("/forecasts/v1/hourly/12hour/")) {
                    StringBuilder list = new StringBuilder();
                    for (int i = 1; i <= 12; i++) {
                        list.append(i > 1 ? "," : "").append(hour(lat, lon, (now / 3600 + i) * 3600));
                    }
                    body = "[" + list + "]";
                } else if (path.startsWith("/forecasts/v1/daily/5day/")) {
                    StringBuilder list = new StringBuilder();
                    for (int i = 0; i < 5; i++) {
                        long day = (now / 86400 + i) * 86400;
                        list.append(i > 0 ? "," : "").append(String.format(Locale.US,
                                "{\"date\":%d,\"text\":\"%s\",\"min\":%.1f,\"max\":%.1f}", day, condition(lat, lon, day),
                                temperature(lat, lon, day + 4 * 3600), temperature(lat, lon, day + 14 * 3600)));
                    }
                    body = "[" + list + "]";
                } else {
                    status = 404;
                    body = "{\"message\":\"unknown path\"}";
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"message\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static String hour(double lat, double lon, long time) {
        return String.format(Locale.US, "{\"time\":%d,\"text\":\"%s\",\"temp\":%.1f}", time,
                condition(lat, lon, time), temperature(lat, lon, time));
    }

    /** Colder away from the equator, warmest at 15:00 local solar time. */
    private static double temperature(double lat, double lon, long time) {
        double solarHour = (time % 86400) / 3600.0 + lon / 15;
        return 28 - 0.45 * Math.abs(lat) + 6 * Math.sin(2 * Math.PI * (solarHour - 9) / 24);
    }

    /** One condition for each place and day. */
    private static String condition(double lat, double lon, long time) {
        return CONDITIONS[Math.floorMod((int) Math.round(lat) * 31 + (int) Math.round(lon) * 17 + (int) (time / 86400), CONDITIONS.length)];
    }
}
