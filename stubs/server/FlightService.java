// Stand-in server for the app's flight, search and account services, written for tests and tries.
//
// Run from the project root:  java stubs/server/FlightService.java [port] [dataFile]
// The app reaches it as an HTTP proxy, so requests carry absolute URIs such as
// "POST http://feed.example/flights"; replies are dispatched on host + path.
// Flights fly out along their heading from the positions in the data file and back again, in 5 second steps.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class FlightService {

    static final double EARTH_KM = 6371.0;
    static final double KT_KMH = 1.852;
    static final long STEP_MS = 5000;
    static final int TRAIL_STEPS = 60;
    static final int SHUTTLE_STEPS = 120;
    static final int MAX_HITS = 20;
    static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static class Airline { String icao, iata, name; }

    static class Airport { String icao, iata, name, city, country; double lat, lon, utc; }

    static class Country { String name; double lat, lng, north, south, west, east; }

    static class Favourite { String name; double lat, lon, zoom; }

    static class Account {
        final String email;
        volatile String password, type, receipt, product;
        final List<Favourite> favourites = Collections.synchronizedList(new ArrayList<>());
        Account(String email, String password, String type) {
            this.email = email;
            this.password = password;
            this.type = type;
        }
    }

    static class Flight {
        int id, delay;
        String callsign, number, airline, reg, type, modeS, squawk, source, org, dst, station, photographer;
        double lat, lon, alt, speed, heading, vrate;
        LocalTime dep, arr;
    }

    /** Where a flight is at one step. */
    static class Fix { int fch; double lat, lon, alt, heading, vrate; }

    static class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;
        NotFound(String message) { super(message); }
    }

    final Map<String, Airline> airlines = new LinkedHashMap<>();
    final Map<String, Airport> airports = new LinkedHashMap<>();
    final List<Country> countries = new ArrayList<>();
    final Map<Integer, Flight> flights = new TreeMap<>();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> account email, "" for guests
    final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    final List<Map<String, String>> coverage = Collections.synchronizedList(new ArrayList<>());
    final AtomicInteger feedbackIds = new AtomicInteger();
    volatile long startMillis = System.currentTimeMillis(); // reset when the server starts listening

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        String file = args.length > 1 ? args[1] : "stubs/server/world.txt";
        FlightService service = new FlightService();
        service.load(file);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        service.startMillis = System.currentTimeMillis();
        server.start();
        System.out.println("FlightService ready on 127.0.0.1:" + port);
        System.out.flush();
    }

    // ---------------------------------------------------------------- data file

    void load(String file) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            try {
                readRecord(f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + " line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        for (Flight f : flights.values()) {
            if (!airports.containsKey(f.org) || !airports.containsKey(f.dst) || !airlines.containsKey(f.airline))
                throw new IllegalArgumentException("flight " + f.id + " names an unknown airport or airline");
        }
    }

    void readRecord(String[] f) {
        switch (f[0]) {
            case "airline": {
                need(f, 4);
                Airline a = new Airline();
                a.icao = f[1]; a.iata = f[2]; a.name = f[3];
                airlines.put(a.icao, a);
                break;
            }
            case "airport": {
                need(f, 9);
                Airport a = new Airport();
                a.icao = f[1]; a.iata = f[2]; a.name = f[3]; a.city = f[4]; a.country = f[5];
                a.lat = d(f[6]); a.lon = d(f[7]); a.utc = d(f[8]);
                airports.put(a.icao, a);
                break;
            }
            case "country": {
                need(f, 8);
                Country c = new Country();
                c.name = f[1]; c.lat = d(f[2]); c.lng = d(f[3]);
                c.north = d(f[4]); c.south = d(f[5]); c.west = d(f[6]); c.east = d(f[7]);
                countries.add(c);
                break;
            }
            case "flight": {
                need(f, 23);
                Flight x = new Flight();
                x.id = Integer.parseInt(f[1]); x.callsign = f[2]; x.number = f[3]; x.airline = f[4];
                x.reg = f[5]; x.type = f[6]; x.modeS = f[7]; x.squawk = f[8]; x.source = f[9];
                x.lat = d(f[10]); x.lon = d(f[11]); x.alt = d(f[12]); x.speed = d(f[13]);
                x.heading = d(f[14]); x.vrate = d(f[15]); x.org = f[16]; x.dst = f[17];
                x.dep = LocalTime.parse(f[18], HHMM); x.arr = LocalTime.parse(f[19], HHMM);
                x.delay = Integer.parseInt(f[20]); x.station = f[21]; x.photographer = f[22];
                flights.put(x.id, x);
                break;
            }
            case "account": {
                need(f, 4);
                accounts.put(f[1].toLowerCase(Locale.ROOT), new Account(f[1], f[2], f[3]));
                break;
            }
            case "favourite": {
                need(f, 6);
                Account a = accounts.get(f[1].toLowerCase(Locale.ROOT));
                if (a == null) throw new IllegalArgumentException("favourite before its account " + f[1]);
                Favourite fav = new Favourite();
                fav.name = f[2]; fav.lat = d(f[3]); fav.lon = d(f[4]); fav.zoom = d(f[5]);
                a.favourites.add(fav);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record kind " + f[0]);
        }
    }

    static void need(String[] f, int count) {
        if (f.length != count) throw new IllegalArgumentException(f[0] + " needs " + count + " fields, has " + f.length);
    }

    static double d(String s) { return Double.parseDouble(s); }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = "";
                if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            }
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            host = host.toLowerCase(Locale.ROOT);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if ((host.equals("photos.example") || host.equals("logos.example")) && path.endsWith(".png")) {
                boolean logo = host.equals("logos.example");
                send(ex, 200, "image/png", png(path, logo ? 64 : 160, logo ? 64 : 120));
                return;
            }
            String query = uri.getRawQuery();
            Map<String, String> p = form(query == null ? "" : query);
            p.putAll(form(body));
            String json = route(host + path, p, body);
            if (json == null) throw new NotFound("Not found");
            send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } catch (NotFound e) {
            sendJson(ex, 404, map("error", e.getMessage()));
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, map("error", "Bad request: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, map("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    String route(String route, Map<String, String> p, String body) {
        switch (route) {
            case "feed.example/flights": return json(flightsIn(boundary(p.get("params"))));
            case "feed.example/airports/get": return json(airportsIn(boundary(p.get("params"))));
            case "feed.example/trails": return json(trail(p.get("fid")));
            case "api.flight-data.example/flight": return json(info(p.get("fid")));
            case "api.flight-data.example/flights": return json(search(p));
            case "api.flight-data.example/airports/search": return json(findAirports(p.get("q_airports")));
            case "api.flight-service.example/api/airlines/get_airlines": return json(findAirlines(p.get("q_airline")));
            case "api.flight-data.example/aircraft/search": return json(findAircraft(p.get("q_aircrafts")));
            case "api.flight-data.example/countries/search": return json(findCountries(p.get("q_country")));
            case "api.flight-data.example/flights/search": return json(findFlights(p.get("q_flights")));
            case "api.flight-service.example/countries/searchLatLng": return json(countryBox(p.get("q_country")));
            case "dev1.flight-service.example/api/aircrafts/get_nearby_flights": return json(nearby(p));
            case "accounts.example/APIv1/guest_init": return json(map("token", newToken("")));
            case "accounts.example/APIv1/auth": return json(auth(p));
            case "staging.example/APIv1/app_signup": return json(signup(p));
            case "www.flight-service.example/APIv1/elite_auth": return json(eliteAuth(p));
            case "www.flight-service.example/APIv1/add_coverage": return json(addCoverage(p));
            case "www.flight-service.example/app_ios_process_feedback.php": return json(addFeedback(p));
            case "www.flight-service.example/APIv1/get_news": return json(events(null));
            case "www.flight-service.example/APIv1/airport_events": return json(events(opt(p, "codes")));
            default: return null;
        }
    }

    /** Reads a=b&c=d, each value URL-decoded. */
    static Map<String, String> form(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : text.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // a stray '%' that is not an escape: keep the text as it came
            }
            out.put(key, value);
        }
        return out;
    }

    static String opt(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static void sendJson(HttpExchange ex, int status, Object value) {
        try {
            send(ex, status, "application/json", json(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the client has gone
        }
    }

    /** A one-colour placeholder picture; the colour comes from the path. */
    static byte[] png(String path, int width, int height) throws IOException {
        int rgb = (path.hashCode() * 0x9E3779B1 >>> 8) & 0xFFFFFF;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- movement

    int currentStep() {
        return (int) ((System.currentTimeMillis() - startMillis) / STEP_MS);
    }

    /**
     * The flight's state after the given number of steps since server start: it flies out along
     * its heading for SHUTTLE_STEPS steps, then back the same way, and so on.
     */
    static Fix fixAt(Flight f, int step) {
        Fix x = new Fix();
        x.fch = step;
        int phase = step % (2 * SHUTTLE_STEPS);
        boolean back = phase > SHUTTLE_STEPS;
        double hours = (back ? 2 * SHUTTLE_STEPS - phase : phase) * STEP_MS / 3600000.0;
        double km = f.speed * KT_KMH * hours;
        double[] p = destination(f.lat, f.lon, f.heading, km);
        x.lat = p[0];
        x.lon = p[1];
        x.heading = km < 0.01 ? f.heading : (bearing(x.lat, x.lon, f.lat, f.lon) + (back ? 360 : 180)) % 360;
        // climb or descend at the vertical rate, then level off
        x.alt = f.alt + f.vrate * hours * 60;
        x.vrate = back ? -f.vrate : f.vrate;
        double top = Math.max(f.alt, 38000), bottom = Math.min(f.alt, 3000);
        if ((f.vrate > 0 && x.alt >= top) || (f.vrate < 0 && x.alt <= bottom)) {
            x.alt = Math.max(bottom, Math.min(top, x.alt));
            x.vrate = 0;
        }
        return x;
    }

    Fix now(Flight f) {
        return fixAt(f, currentStep());
    }

    static double[] destination(double lat, double lon, double heading, double km) {
        double d = km / EARTH_KM, t = Math.toRadians(heading);
        double la1 = Math.toRadians(lat), lo1 = Math.toRadians(lon);
        double la2 = Math.asin(Math.sin(la1) * Math.cos(d) + Math.cos(la1) * Math.sin(d) * Math.cos(t));
        double lo2 = lo1 + Math.atan2(Math.sin(t) * Math.sin(d) * Math.cos(la1), Math.cos(d) - Math.sin(la1) * Math.sin(la2));
        double lonDeg = (Math.toDegrees(lo2) + 540) % 360 - 180;
        return new double[] { Math.toDegrees(la2), lonDeg };
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double la1 = Math.toRadians(lat1), la2 = Math.toRadians(lat2), dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** "north,south,west,east"; west greater than east means the box crosses 180. */
    static double[] boundary(String text) {
        if (text == null) throw new IllegalArgumentException("params missing");
        String[] s = text.split(",");
        if (s.length != 4) throw new IllegalArgumentException("params needs north,south,west,east");
        return new double[] { d(s[0].trim()), d(s[1].trim()), d(s[2].trim()), d(s[3].trim()) };
    }

    static boolean inside(double[] b, double lat, double lon) {
        if (lat > b[0] || lat < b[1]) return false;
        return b[2] <= b[3] ? lon >= b[2] && lon <= b[3] : lon >= b[2] || lon <= b[3];
    }

    // ---------------------------------------------------------------- flights

    Flight flight(String fid) {
        try {
            return fid == null ? null : flights.get(Integer.valueOf(fid.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The map feed format, keyed by "fid". */
    Map<String, Object> feedEntry(Flight f, Fix x) {
        return map("fid", f.id, "fsr", f.source, "fch", x.fch, "far", f.reg, "fat", f.type, "fn1", f.callsign,
                "fal", Math.round(x.alt), "fgs", Math.round(f.speed), "fhd", round(x.heading, 1),
                "lat", round(x.lat, 5), "lng", round(x.lon, 5), "org1", f.org, "dst1", f.dst,
                "fn2", f.number, "org2", airports.get(f.org).iata, "dst2", airports.get(f.dst).iata);
    }

    Map<String, Object> flightsIn(double[] box) {
        Map<String, Object> out = new LinkedHashMap<>();
        int step = currentStep();
        for (Flight f : flights.values()) {
            Fix x = fixAt(f, step);
            if (inside(box, x.lat, x.lon)) out.put(String.valueOf(f.id), feedEntry(f, x));
        }
        return out;
    }

    List<Object> airportsIn(double[] box) {
        List<Object> out = new ArrayList<>();
        for (Airport a : airports.values()) {
            if (inside(box, a.lat, a.lon)) out.add(list(a.icao, a.iata, a.name, a.country, a.lat, a.lon));
        }
        return out;
    }

    Map<String, Object> trail(String fid) {
        Flight f = flight(fid);
        if (f == null) throw new NotFound("Flight not found");
        int step = currentStep();
        List<Object> points = new ArrayList<>();
        for (int s = Math.max(0, step - TRAIL_STEPS + 1); s <= step; s++) {
            Fix x = fixAt(f, s);
            points.add(list(round(x.lat, 5), round(x.lon, 5), Math.round(x.alt), s));
        }
        return map("fid", f.id, "trail", points);
    }

    Map<String, Object> info(String fid) {
        Flight f = flight(fid);
        if (f == null) return map("error", "Flight not found");
        Fix x = now(f);
        Airport org = airports.get(f.org), dst = airports.get(f.dst);
        double flown = distanceKm(org.lat, org.lon, x.lat, x.lon);
        double left = distanceKm(x.lat, x.lon, dst.lat, dst.lon);
        long progress = flown + left < 0.001 ? 0 : Math.max(0, Math.min(100, Math.round(100 * flown / (flown + left))));
        String photos = "http://photos.example/" + f.reg;
        Map<String, Object> details = map(
                "fn1", f.callsign, "fn2", f.number, "fsq", f.squawk, "fvr", String.valueOf(Math.round(x.vrate)),
                "fhd", num(round(x.heading, 1)), "fms", f.modeS, "usr", f.station, "pt1", f.photographer,
                "org2", org.iata, "dst2", dst.iata, "org3", org.city + " (" + org.name + ")",
                "dst3", dst.city + " (" + dst.name + ")", "fal", String.valueOf(Math.round(x.alt)),
                "fgs", String.valueOf(Math.round(f.speed)), "fpg", String.valueOf(progress), "lk1", photos,
                "org4", f.dep.format(HHMM), "dst4", f.arr.format(HHMM),
                "org5", f.dep.plusMinutes(f.delay).format(HHMM), "dst5", f.arr.plusMinutes(f.delay).format(HHMM),
                "org6", num(org.utc), "dst6", num(dst.utc),
                "ptn1", photos + "/1.png", "ptn2", photos + "/2.png", "co1", f.airline);
        return map(String.valueOf(f.id), details);
    }

    /** Search by airline code or by one flight (id, callsign or IATA number). */
    Map<String, Object> search(Map<String, String> p) {
        Map<String, Object> out = new LinkedHashMap<>();
        int step = currentStep();
        String airline = opt(p, "airline"), wanted = opt(p, "flightid");
        for (Flight f : flights.values()) {
            boolean hit;
            if (p.containsKey("airline")) {
                hit = f.airline.equalsIgnoreCase(airline) || airlines.get(f.airline).iata.equalsIgnoreCase(airline);
            } else {
                hit = String.valueOf(f.id).equals(wanted) || f.callsign.equalsIgnoreCase(wanted) || f.number.equalsIgnoreCase(wanted);
            }
            if (hit) out.put(String.valueOf(f.id), feedEntry(f, fixAt(f, step)));
        }
        if (out.isEmpty()) throw new NotFound("No flights found");
        return out;
    }

    Map<String, Object> nearby(Map<String, String> p) {
        double lat = d(opt(p, "lat")), lng = d(opt(p, "lng"));
        double radius = p.containsKey("radius") ? d(opt(p, "radius")) : 50;
        int step = currentStep();
        List<Object[]> hits = new ArrayList<>();
        for (Flight f : flights.values()) {
            Fix x = fixAt(f, step);
            double km = distanceKm(lat, lng, x.lat, x.lon);
            if (km <= radius) hits.add(new Object[] { km, f, x });
        }
        hits.sort(Comparator.comparingDouble(h -> (Double) h[0]));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object[] h : hits) {
            Flight f = (Flight) h[1];
            Fix x = (Fix) h[2];
            out.put(String.valueOf(f.id), map("uid", f.id, "src", f.source, "far", f.reg, "fat", f.type,
                    "fnicao", f.callsign, "fal", Math.round(x.alt), "fgs", Math.round(f.speed), "fhd", round(x.heading, 1),
                    "lat", round(x.lat, 5), "lng", round(x.lon, 5), "forgicao", f.org, "fdsticao", f.dst,
                    "coicao", f.airline, "fniata", f.number, "forgiata", airports.get(f.org).iata,
                    "fdstiata", airports.get(f.dst).iata, "dist", round((Double) h[0], 1)));
        }
        return out;
    }

    // ---------------------------------------------------------------- autocomplete

    static String key(String k) {
        if (k == null || k.trim().isEmpty()) throw new IllegalArgumentException("search text missing");
        return k.trim().toLowerCase(Locale.ROOT);
    }

    static boolean starts(String value, String k) { return value.toLowerCase(Locale.ROOT).startsWith(k); }

    static boolean has(String value, String k) { return value.toLowerCase(Locale.ROOT).contains(k); }

    Map<String, Object> findAirports(String q) {
        String k = key(q);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Airport a : airports.values()) {
            if (out.size() >= MAX_HITS) break;
            if (starts(a.icao, k) || starts(a.iata, k) || starts(a.city, k) || has(a.name, k))
                out.put(a.icao, map("icao", a.icao, "iata", a.iata, "airport", a.name, "lat", a.lat, "lng", a.lon));
        }
        return out;
    }

    Map<String, Object> findAirlines(String q) {
        String k = key(q);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Airline a : airlines.values()) {
            if (out.size() >= MAX_HITS) break;
            if (!starts(a.icao, k) && !starts(a.iata, k) && !has(a.name, k)) continue;
            int flying = 0;
            for (Flight f : flights.values()) if (f.airline.equals(a.icao)) flying++;
            out.put(a.icao, map("coicao", a.icao, "coiata", a.iata, "airline", a.name, "flt_by", flying,
                    "url", "http://logos.example/public/img/map/airline_logos/" + a.icao + ".png"));
        }
        return out;
    }

    Map<String, Object> findAircraft(String q) {
        String k = key(q).replace("-", "");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Flight f : flights.values()) {
            if (out.size() >= MAX_HITS) break;
            if (has(f.reg.replace("-", ""), k) || has(f.type, k))
                out.put(String.valueOf(f.id), map("uid", f.id, "fat", f.type, "far", f.reg));
        }
        return out;
    }

    Map<String, Object> findFlights(String q) {
        String k = key(q);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Flight f : flights.values()) {
            if (out.size() >= MAX_HITS) break;
            if (has(f.callsign, k) || has(f.number, k))
                out.put(String.valueOf(f.id), map("uid", f.id, "fn", f.callsign, "fni", f.number,
                        "org", f.org, "orgi", airports.get(f.org).iata, "dst", f.dst, "dsti", airports.get(f.dst).iata));
        }
        return out;
    }

    Country country(String q) {
        String k = key(q);
        for (Country c : countries) if (c.name.equalsIgnoreCase(k)) return c;
        for (Country c : countries) if (starts(c.name, k)) return c;
        for (Country c : countries) if (has(c.name, k)) return c;
        return null;
    }

    Map<String, Object> findCountries(String q) {
        String k = key(q);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Country c : countries) {
            if (out.size() >= MAX_HITS) break;
            if (has(c.name, k)) out.put(String.valueOf(out.size()), map("country", c.name));
        }
        return out;
    }

    Map<String, Object> countryBox(String q) {
        Country c = country(q);
        if (c == null) throw new NotFound("Country not found");
        return map("center", map("lat", c.lat, "lng", c.lng),
                "bounds", map("northeast", map("lat", c.north, "lng", c.east), "southwest", map("lat", c.south, "lng", c.west)));
    }

    // ---------------------------------------------------------------- accounts

    String newToken(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return token;
    }

    Account account(String email) {
        return accounts.get(email.trim().toLowerCase(Locale.ROOT));
    }

    Map<String, Object> auth(Map<String, String> p) {
        Account a = account(opt(p, "u"));
        if (a == null || !a.password.equals(p.getOrDefault("p", "")))
            return map("success", false, "error", "Wrong email or password");
        List<Object> favs = new ArrayList<>();
        synchronized (a.favourites) {
            for (Favourite f : a.favourites) favs.add(list(0, 0, f.name, f.lat, f.lon, f.zoom));
        }
        return map("success", true, "token", newToken(a.email), "account_type", a.type, "favorites", favs);
    }

    Map<String, Object> signup(Map<String, String> p) {
        String email = opt(p, "email"), password = p.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) return map("success", false, "error", "Email and password are required");
        Account fresh = new Account(email, password, "free");
        if (accounts.putIfAbsent(email.toLowerCase(Locale.ROOT), fresh) != null)
            return map("success", false, "error", "An account with this email already exists");
        return map("success", true, "token", newToken(email), "favorites", list());
    }

    /** Elite sign in, or with a receipt the record of a purchase that makes the account elite. */
    Map<String, Object> eliteAuth(Map<String, String> p) {
        String email = opt(p, "email"), password = p.getOrDefault("password", "");
        Map<String, Object> wrong = map("success", false, "error", "Wrong email or password");
        if (email.isEmpty()) return wrong;
        if (!opt(p, "receipt").isEmpty() && !opt(p, "product_id").isEmpty()) {
            Account a = accounts.computeIfAbsent(email.toLowerCase(Locale.ROOT), e -> new Account(email, password, "free"));
            synchronized (a) {
                if (!a.password.equals(password)) return wrong;
                a.receipt = opt(p, "receipt");
                a.product = opt(p, "product_id");
                a.type = "elite_feeder";
            }
            return map("success", true, "type", "elite_feeder");
        }
        Account a = account(email);
        if (a == null || !a.password.equals(password)) return wrong;
        if (a.type.equals("elite") || a.type.equals("elite_feeder")) return map("success", true, "type", a.type);
        return map("success", false, "error", "Account is not Elite");
    }

    Map<String, Object> addCoverage(Map<String, String> p) {
        if (!tokens.containsKey(opt(p, "token"))) return map("error", "Invalid token");
        if (opt(p, "firstname").isEmpty()) return map("error", "Name is required");
        coverage.add(new LinkedHashMap<>(p));
        return map("success", true);
    }

    Map<String, Object> addFeedback(Map<String, String> p) {
        int id = feedbackIds.incrementAndGet();
        Map<String, String> entry = new LinkedHashMap<>(p);
        entry.put("id", String.valueOf(id));
        feedback.add(entry);
        return map("success", true, "id", id);
    }

    // ---------------------------------------------------------------- news

    /** One takeoff event per flight, newest first; codes (ICAO or IATA, comma separated) filter by airport. */
    List<Object> events(String codes) {
        List<String> wanted = new ArrayList<>();
        if (codes != null) {
            for (String c : codes.split(",")) if (!c.trim().isEmpty()) wanted.add(c.trim().toUpperCase(Locale.ROOT));
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<Flight> chosen = new ArrayList<>();
        for (Flight f : flights.values()) {
            Airport org = airports.get(f.org), dst = airports.get(f.dst);
            if (codes == null || wanted.contains(org.icao) || wanted.contains(org.iata)
                    || wanted.contains(dst.icao) || wanted.contains(dst.iata)) chosen.add(f);
        }
        chosen.sort(Comparator.comparing((Flight f) -> today.atTime(f.dep).plusMinutes(f.delay)).reversed());
        List<Object> out = new ArrayList<>();
        for (Flight f : chosen) {
            Airport org = airports.get(f.org), dst = airports.get(f.dst);
            String takeoff = today.atTime(f.dep).plusMinutes(f.delay).format(STAMP);
            out.add(list(f.id, f.number, "", takeoff, airlines.get(f.airline).name, org.lat, org.lon,
                    dst.icao, org.icao, "", "", org.name, dst.name, f.source, "", org.iata, dst.iata));
        }
        return out;
    }

    // ---------------------------------------------------------------- JSON

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static List<Object> list(Object... values) {
        List<Object> l = new ArrayList<>();
        Collections.addAll(l, values);
        return l;
    }

    static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    /** A number without trailing zeros: 51.0 gives "51", 5.50 gives "5.5". */
    static String num(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "null";
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else if (v instanceof Boolean || v instanceof Integer || v instanceof Long) {
            sb.append(v);
        } else if (v instanceof Number) {
            sb.append(num(((Number) v).doubleValue()));
        } else if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sb.append(',');
            }
            close(sb, '}');
        } else if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                write(sb, o);
                sb.append(',');
            }
            close(sb, ']');
        } else {
            quote(sb, v.toString());
        }
    }

    /** Ends an object or array, replacing the comma after its last member. */
    static void close(StringBuilder sb, char end) {
        if (sb.charAt(sb.length() - 1) == ',') sb.setLength(sb.length() - 1);
        sb.append(end);
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
