// Stand-in for the real bus arrival web API ("BusArrivalv2"), which can't be had here: a small HTTP
// server on 127.0.0.1 that computes the next buses at a stop from the seed routes in
// /firebase-seed.json (first/last bus of the day type, a fixed headway from the origin, a fixed
// speed along the route's cumulative distance) and the clock, in the JSON BusArrivalParser reads.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BusArrivalServer {
    /**
     * Tests may set this to run the schedule at another time (real time + offset). Arrival times are
     * still sent on the real clock, like the Date header the JDK adds, so the app's minutes match.
     */
    public static long clockOffsetMs = 0;

    static final int HEADWAY_MIN = 10;
    static final double MIN_PER_KM = 3.0; // 20 km/h
    private static final ZoneOffset LOCAL = ZoneOffset.ofHours(8);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final String[] LOADS = {"SEA", "SEA", "SDA", "SEA", "LSD"};
    private static final String[] TYPES = {"SD", "DD", "SD", "BD"};
    private static final Map<Integer, BusArrivalServer> running = new HashMap<>();

    private final int port;
    private final HttpServer server;
    private final JsonObject stops, routes, services;

    /** One upcoming bus at the stop: its time there and the JSON the feed gives for it. */
    private record Bus(long at, JsonObject json) {}

    /** Starts a server on 127.0.0.1:port, or returns the one this JVM already runs there. */
    public static BusArrivalServer start(int port) throws IOException {
        synchronized (running) {
            BusArrivalServer s = running.get(port);
            if (s == null) {
                s = new BusArrivalServer(port);
                running.put(port, s);
            }
            return s;
        }
    }

    private BusArrivalServer(int port) throws IOException {
        this.port = port;
        try (Reader in = new InputStreamReader(BusArrivalServer.class.getResourceAsStream("/firebase-seed.json"),
                StandardCharsets.UTF_8)) {
            JsonObject db = JsonParser.parseReader(in).getAsJsonObject();
            stops = db.getAsJsonObject("BusStop");
            routes = db.getAsJsonObject("BusRoute");
            services = db.getAsJsonObject("BusService");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/BusArrivalv2", this::handle);
        server.start();
    }

    public void stop() {
        synchronized (running) {
            server.stop(0);
            running.remove(port);
        }
    }

    /**
     * No request header is read, so no account key is checked; the real feed answers a request
     * that lacks a valid key with an error instead of arrivals.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = arrivals(query.getOrDefault("BusStopCode", ""), query.get("ServiceNo"),
                System.currentTimeMillis() + clockOffsetMs)
                .toString().getBytes(StandardCharsets.UTF_8);
        // The JDK server adds the Date header the parser needs by itself.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The feed for one stop (all services, or only serviceNo when given) at schedule time now. */
    JsonObject arrivals(String stopCode, String serviceNo, long now) {
        Map<String, List<Bus>> byService = new TreeMap<>();
        Map<String, String> operators = new HashMap<>();
        JsonObject stop = stops.has(stopCode) ? stops.getAsJsonObject(stopCode) : new JsonObject();
        for (String routeKey : stop.has("routes") ? stop.getAsJsonObject("routes").keySet() : List.<String>of()) {
            JsonObject here = routes.getAsJsonObject(routeKey);
            String no = here.get("service").getAsString();
            JsonObject service = services.getAsJsonObject(no + "-" + here.get("direction").getAsInt());
            if (serviceNo != null && !serviceNo.equals(no)) {
                continue;
            }
            List<JsonObject> route = new ArrayList<>();
            for (String key : service.getAsJsonObject("routes").keySet()) {
                route.add(routes.getAsJsonObject(key));
            }
            route.sort(Comparator.comparingInt(r -> r.get("sequence").getAsInt()));
            // Buses ending their trip here take no one on: the last stop of a route is left out.
            if (here.get("sequence").getAsInt() == route.get(route.size() - 1).get("sequence").getAsInt()) {
                continue;
            }
            operators.put(no, service.get("operator").getAsString());
            List<Bus> buses = byService.computeIfAbsent(no, k -> new ArrayList<>());
            long toHere = Math.round(here.get("distance").getAsDouble() * MIN_PER_KM * 60000);
            JsonObject origin = route.get(0);
            // Service days that began yesterday or today; a last bus before the first runs past midnight.
            for (int day = -1; day <= 0; day++) {
                LocalDate date = Instant.ofEpochMilli(now).atOffset(LOCAL).toLocalDate().plusDays(day);
                DayOfWeek dow = date.getDayOfWeek();
                String times = origin.get(dow == DayOfWeek.SUNDAY ? "sunTime" : dow == DayOfWeek.SATURDAY ? "satTime" : "wdTime").getAsString();
                if (times.startsWith("-")) {
                    continue;
                }
                String[] firstLast = times.split(",");
                long first = epochMs(date, firstLast[0]), last = epochMs(date, firstLast[1]);
                if (last < first) {
                    last += 86400000L;
                }
                if (now < first) {
                    continue;
                }
                for (int trip = 0; first + trip * HEADWAY_MIN * 60000L <= last; trip++) {
                    long departs = first + trip * HEADWAY_MIN * 60000L;
                    if (departs + toHere >= now) {
                        buses.add(new Bus(departs + toHere, bus(service, route, departs, departs + toHere, trip, now)));
                    }
                }
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, List<Bus>> entry : byService.entrySet()) {
            List<Bus> buses = entry.getValue();
            // A service with no bus still to come here is not running now, and the feed leaves it out.
            if (buses.isEmpty()) {
                continue;
            }
            buses.sort(Comparator.comparingLong(Bus::at));
            JsonObject service = new JsonObject();
            service.addProperty("ServiceNo", entry.getKey());
            service.addProperty("Operator", operators.get(entry.getKey()));
            String[] names = {"NextBus", "NextBus2", "NextBus3"};
            for (int i = 0; i < names.length; i++) {
                service.add(names[i], i < buses.size() ? buses.get(i).json() : bus(null, null, 0, 0, 0, now));
            }
            list.add(service);
        }
        // The feed object has only BusStopCode and Services; the real feed also carries an
        // odata.metadata field.
        JsonObject feed = new JsonObject();
        feed.addProperty("BusStopCode", stopCode);
        feed.add("Services", list);
        return feed;
    }

    /** One NextBus object, all fields strings; service == null gives the empty "no bus" object. */
    private static JsonObject bus(JsonObject service, List<JsonObject> route, long departs, long at, int trip, long now) {
        String lat = "", lng = "";
        if (service != null && departs <= now) {
            // Position from the distance travelled so far, between the two stops around it.
            double km = (now - departs) / 60000.0 / MIN_PER_KM;
            for (int i = 1; i < route.size(); i++) {
                double from = route.get(i - 1).get("distance").getAsDouble(), to = route.get(i).get("distance").getAsDouble();
                if (km <= to || i == route.size() - 1) {
                    double f = to > from ? Math.min(1, Math.max(0, (km - from) / (to - from))) : 0;
                    lat = String.valueOf(Math.round(lerp(route.get(i - 1), route.get(i), "stopLat", f) * 1e6) / 1e6);
                    lng = String.valueOf(Math.round(lerp(route.get(i - 1), route.get(i), "stopLong", f) * 1e6) / 1e6);
                    break;
                }
            }
        }
        JsonObject bus = new JsonObject();
        bus.addProperty("OriginCode", service == null ? "" : service.get("originCode").getAsString());
        bus.addProperty("DestinationCode", service == null ? "" : service.get("destinationCode").getAsString());
        bus.addProperty("EstimatedArrival", service == null ? "" : ISO.format(Instant.ofEpochMilli(at - clockOffsetMs).atOffset(LOCAL)));
        bus.addProperty("Latitude", lat);
        bus.addProperty("Longitude", lng);
        // Always 1 here, even at a stop a loop service passes twice; the real feed counts a bus's
        // second pass there as visit 2.
        bus.addProperty("VisitNumber", service == null ? "" : "1");
        // Load, Feature and Type cycle with the trip number instead of coming from a vehicle, so
        // Feature is empty on trips 2, 5, 8 and so on.
        bus.addProperty("Load", service == null ? "" : LOADS[trip % LOADS.length]);
        bus.addProperty("Feature", service == null || trip % 3 == 2 ? "" : "WAB");
        bus.addProperty("Type", service == null ? "" : TYPES[trip % TYPES.length]);
        return bus;
    }

    private static double lerp(JsonObject a, JsonObject b, String field, double f) {
        return a.get(field).getAsDouble() + (b.get(field).getAsDouble() - a.get(field).getAsDouble()) * f;
    }

    private static long epochMs(LocalDate date, String hhmm) {
        LocalTime time = LocalTime.of(Integer.parseInt(hhmm.substring(0, 2)) % 24, Integer.parseInt(hhmm.substring(2, 4)));
        return date.atTime(time).toInstant(LOCAL).toEpochMilli();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Bus arrival stand-in on http://127.0.0.1:" + port + "/BusArrivalv2?BusStopCode=<code>[&ServiceNo=<no>]");
    }
}
