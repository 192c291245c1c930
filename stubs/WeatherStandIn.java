/*
 * Stand-in for the Open-Meteo forecast service (https://api.open-meteo.com/v1/forecast) that
 * DialWeather calls. No outside weather server can be reached here, so this small HTTPS server
 * answers in its place from a table of places it keeps in a data file (CSV: name, latitude,
 * longitude, temperature in °C, WMO weather code; '#' starts a comment, an empty value is a
 * missing reading and is answered as null). For the latitude and longitude asked it picks the
 * nearest place (great-circle distance) and returns, in Open-Meteo's JSON shape,
 * current.temperature_2m and current.weather_code for the fields asked in `current`. Missing or
 * bad parameters get 400 with {"error":true,"reason":...}; an unreadable data file gets 500. The
 * data file is read on every request, so edits show at once. Each request is logged on stdout.
 *
 * The app's URL stays as it is: a JVM reaches this server through the hosts file and trust store
 * that stubs/tls.sh writes (api.open-meteo.com -> 127.0.0.2; the release stand-in has 127.0.0.1).
 *
 * Run from the project root (JDK 17 source launcher; port 443 needs root):
 *   bash stubs/tls.sh target/tls
 *   java stubs/WeatherStandIn.java [--bind 127.0.0.2] [--port 443]
 *       [--data stubs/weather-places.csv] [--keystore target/tls/server.p12]
 * The key store password is "changeit", as tls.sh makes it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherStandIn {

    /** One row of the data file; a null temperature or code is a missing reading. */
    record Place(String name, double lat, double lon, Double temp, Integer code) {}

    /** A request the service refuses (400) or a data file it cannot read (500). */
    static class Failure extends Exception {
        final int status;
        Failure(int status, String reason) { super(reason); this.status = status; }
    }

    /** The `current` variables this stand-in holds data for. */
    static final Set<String> KNOWN_CURRENT = Set.of("temperature_2m", "weather_code");

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new LinkedHashMap<>(Map.of(
            "--bind", "127.0.0.2", "--port", "443",
            "--data", "stubs/weather-places.csv", "--keystore", "target/tls/server.p12"));
        for (int i = 0; i < args.length; i += 2) {
            if (!opt.containsKey(args[i]) || i + 1 >= args.length) {
                System.err.println("usage: java stubs/WeatherStandIn.java [--bind A] [--port P] [--data CSV] [--keystore P12]");
                System.exit(2);
            }
            opt.put(args[i], args[i + 1]);
        }
        Path data = Path.of(opt.get("--data"));
        readPlaces(data); // fail at start on a missing or broken file

        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(opt.get("--keystore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        InetSocketAddress at = new InetSocketAddress(
            InetAddress.getByName(opt.get("--bind")), Integer.parseInt(opt.get("--port")));
        HttpsServer server = HttpsServer.create(at, 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> handle(ex, data));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("weather stand-in on https://" + opt.get("--bind") + ":" + opt.get("--port")
            + " with " + data);
    }

    static void handle(HttpExchange ex, Path data) throws IOException {
        int status;
        String body;
        String note;
        try {
            if (!ex.getRequestURI().getPath().equals("/v1/forecast")) throw new Failure(404, "Not Found");
            if (!ex.getRequestMethod().equals("GET")) throw new Failure(405, "Method Not Allowed");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            double lat = coordinate(q, "latitude", 90);
            double lon = coordinate(q, "longitude", 180);
            Place p = nearest(readPlaces(data), lat, lon);
            body = forecast(p, q);
            status = 200;
            note = p.name();
        } catch (Failure f) {
            status = f.status;
            body = "{\"error\":true,\"reason\":" + str(f.getMessage()) + "}";
            note = f.getMessage();
        }
        // Logged before answering, so a client that has its answer finds its request in the log.
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + note);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    /** Last value wins for a repeated key, as an empty query gives an empty map. */
    static Map<String, String> query(String raw) throws Failure {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                q.put(k, v);
            } catch (IllegalArgumentException e) {
                throw new Failure(400, "Malformed query string");
            }
        }
        return q;
    }

    static double coordinate(Map<String, String> q, String key, double limit) throws Failure {
        String v = q.get(key);
        if (v == null || v.isBlank()) throw new Failure(400, "Parameter '" + key + "' is required");
        double d;
        try {
            d = Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "Cannot read '" + v + "' as a number for key " + key);
        }
        if (!Double.isFinite(d) || Math.abs(d) > limit) {
            String name = key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1);
            throw new Failure(400, name + " must be in range of -" + (int) limit + " to " + (int) limit
                + "°. Given: " + v + ".");
        }
        return d;
    }

    static List<Place> readPlaces(Path data) throws Failure {
        List<String> lines;
        try {
            lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new Failure(500, "data file unreadable: " + e);
        }
        List<Place> places = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            try {
                if (f.length != 5) throw new IllegalArgumentException("5 fields expected");
                places.add(new Place(f[0].strip(), Double.parseDouble(f[1].strip()), Double.parseDouble(f[2].strip()),
                    f[3].isBlank() ? null : Double.valueOf(f[3].strip()),
                    f[4].isBlank() ? null : Integer.valueOf(f[4].strip())));
            } catch (IllegalArgumentException e) {
                throw new Failure(500, "data file " + data + " line " + (n + 1) + ": " + e.getMessage());
            }
        }
        if (places.isEmpty()) throw new Failure(500, "data file " + data + " holds no places");
        return places;
    }

    static Place nearest(List<Place> places, double lat, double lon) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : places) {
            double d = distance(lat, lon, p.lat(), p.lon());
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** Great-circle angle between two points (haversine), enough to compare distances. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Open-Meteo's answer for one place. `timezone` may be absent (GMT), "auto" (GMT here: the
     * table holds no zones) or a zone id; `current` lists the variables wanted, each of which must
     * be known. The time is now in that zone, down to the 15-minute step.
     */
    static String forecast(Place p, Map<String, String> q) throws Failure {
        String tzParam = q.getOrDefault("timezone", "GMT");
        ZoneId zone;
        try {
            zone = tzParam.equalsIgnoreCase("auto") ? ZoneId.of("GMT") : ZoneId.of(tzParam);
        } catch (RuntimeException e) {
            throw new Failure(400, "Invalid timezone");
        }
        Set<String> wanted = new LinkedHashSet<>();
        String cur = q.get("current");
        if (cur != null && !cur.isBlank()) {
            for (String v : cur.split(",")) {
                String name = v.strip();
                if (!KNOWN_CURRENT.contains(name)) {
                    throw new Failure(400, "Cannot initialize WeatherVariable from invalid String value "
                        + name + " for key current");
                }
                wanted.add(name);
            }
        }
        ZonedDateTime now = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES);
        now = now.minusMinutes(now.getMinute() % 15);
        StringBuilder s = new StringBuilder();
        s.append("{\"latitude\":").append(num(p.lat())).append(",\"longitude\":").append(num(p.lon()))
            .append(",\"generationtime_ms\":0.05,\"utc_offset_seconds\":").append(now.getOffset().getTotalSeconds())
            .append(",\"timezone\":").append(str(zone.getId()))
            .append(",\"timezone_abbreviation\":").append(str(zone.getId()))
            .append(",\"elevation\":0.0");
        if (!wanted.isEmpty()) {
            StringBuilder units = new StringBuilder("{\"time\":\"iso8601\",\"interval\":\"seconds\"");
            StringBuilder values = new StringBuilder("{\"time\":")
                .append(str(now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")))).append(",\"interval\":900");
            for (String v : wanted) {
                boolean temp = v.equals("temperature_2m");
                units.append(',').append(str(v)).append(':').append(str(temp ? "°C" : "wmo code"));
                Object val = temp ? (p.temp() == null ? null : num(p.temp())) : p.code();
                values.append(',').append(str(v)).append(':').append(val);
            }
            s.append(",\"current_units\":").append(units).append('}')
                .append(",\"current\":").append(values).append('}');
        }
        return s.append('}').toString();
    }

    static String num(double d) { return String.format(Locale.ROOT, "%.1f", d); }

    static String str(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
