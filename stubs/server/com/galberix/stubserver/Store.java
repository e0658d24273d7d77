// Stand-in for the servers' data: the in-memory state of the stub server (users, tokens, OTPs,
// rides and bookings, coupons, notification settings), the places file and the rate tables.
package com.galberix.stubserver;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Store {

    public static final class User {
        public String mobile, email, password, name, authToken;
        public boolean verified;
    }

    public static final class Place {
        public String id, name, address, city, country;
        public double lat, lng;
        public List<String> types;
    }

    /** A provider's cab category and its rates (Rs). */
    public record Rate(String provider, String pkg, String category, String display, double base, double perKm, double perMin,
                       double speedKmh, String cities) {
        boolean serves(String city) {
            return cities.equals("*") || (city != null && cities.contains(city));
        }
    }

    public record Coupon(String code, String services, int percent, int maxOff, int perUser) {
    }

    /** A booked ride with a driver who moves each time the ride is tracked. */
    public static final class Ride {
        public String id, txnId, provider, category, owner, mobile, address, destination, city, otp, coupon, cancelReason;
        public double pickLat, pickLng, driverLat, driverLng, fare;
        public Double dropLat, dropLng;
        public String status = "ACCEPTED"; // ACCEPTED, ARRIVED, IN_PROGRESS, COMPLETED, CANCELLED, FAILED
        public String driverName, driverNumber, cabNumber, cabModel, cabColor, pickupTime;
        public double speedKmh;
        public long created = System.currentTimeMillis();
    }

    public static final List<Rate> RATES = List.of(
            new Rate("ola", "com.olacabs.customer", "micro", "Micro", 50, 6, 1, 24, "*"),
            new Rate("ola", "com.olacabs.customer", "mini", "Mini", 80, 8, 1, 26, "*"),
            new Rate("ola", "com.olacabs.customer", "prime", "Prime", 100, 11, 1.5, 28, "*"),
            new Rate("ola", "com.olacabs.customer", "share", "Share", 30, 5, 0.5, 22, "New Delhi,Mumbai,Bengaluru"),
            new Rate("ola", "com.olacabs.customer", "auto", "Auto", 25, 8, 1, 20, "New Delhi,Bengaluru"),
            new Rate("uber", "com.ubercab", "uberGO", "UberGO", 50, 7, 1, 25, "*"),
            new Rate("uber", "com.ubercab", "uberX", "UberX", 80, 9, 1.5, 27, "*"),
            new Rate("jugnoo", "product.clicklabs.jugnoo", "auto", "Auto", 20, 7, 0.5, 20, "New Delhi,Chandigarh"),
            new Rate("easy", "com.selfdrive.activity", "sedan", "Sedan", 100, 12, 1, 26, "New Delhi"),
            new Rate("mega", "com.megacabs.customer", "sedan", "Sedan", 120, 13, 1, 26, "New Delhi,Mumbai"),
            new Rate("autoncab", "autoncab.com", "auto", "Auto", 25, 8, 1, 20, "New Delhi"),
            new Rate("meru", "com.winit.merucab", "sedan", "Sedan", 90, 12, 1, 26, "Mumbai"));

    /** Outstation vendors: vendor, cab type, model, seats, Rs per km, min km per day. */
    public static final String[][] OUTSTATION = {
            {"AHA", "Hatchback", "Indica", "4", "9", "250"}, {"AHA", "Sedan", "Dzire", "4", "11", "250"}, {"AHA", "Suv", "Innova", "6", "14", "250"},
            {"GMC", "Sedan", "Etios", "4", "10.5", "300"}, {"GMC", "Suv", "Xylo", "6", "13", "300"},
            {"RODER", "Hatchback", "Wagon R", "4", "8.5", "250"}, {"RODER", "Sedan", "Dzire", "4", "10", "250"}, {"RODER", "Tempo", "Tempo Traveller", "12", "20", "250"},
            {"BMS", "Sedan", "Etios", "4", "11.5", "250"}, {"BMS", "Suv", "Innova", "6", "15", "250"}, {"BMS", "Tempo", "Tempo Traveller", "12", "21", "300"}};

    public static final List<String> OUTSTATION_VENDORS = List.of("AHA", "GMC", "RODER", "BMS");
    static final String[] DRIVER_NAMES = {"Ramesh Kumar", "Suresh Singh", "Mahesh Yadav", "Vijay Sharma", "Anil Verma", "Rakesh Gupta"};
    static final String[] CAB_MODELS = {"Swift Dzire", "Toyota Etios", "Hyundai Xcent", "Maruti Ertiga", "Bajaj RE"};
    static final String[] COLORS = {"White", "Silver", "Grey", "Yellow"};

    public final Map<String, User> users = new LinkedHashMap<>();           // by mobile
    public final Map<String, String> otps = new LinkedHashMap<>();          // mobile -> last OTP
    public final Map<String, String> notifications = new LinkedHashMap<>(); // deviceId -> "Y"/"N"
    public final Map<String, String> gcmTokens = new LinkedHashMap<>();     // deviceId -> GCM token
    public final Map<String, Ride> rides = new LinkedHashMap<>();           // provider rides by id
    public final Map<String, Map<String, Object>> bookings = new LinkedHashMap<>();   // my-bookings records by id
    public final Map<String, Map<String, Object>> outstation = new LinkedHashMap<>(); // outstation quotes/bookings by id
    public final Map<String, Coupon> coupons = new LinkedHashMap<>();
    public final Map<String, Integer> couponUse = new LinkedHashMap<>();    // code + "|" + user -> times used
    public final Map<String, String> olaAccessTokens = new LinkedHashMap<>(); // access token -> user mobile
    public final Map<String, String> appTokens = new LinkedHashMap<>();     // provider -> app token
    public final Map<String, Double> surge = new LinkedHashMap<>();         // city -> surge multiplier
    public final List<Place> places;
    public int minVersionCode = 0;
    public int uberBookingAllowed = 1; // 0: the Uber list and home cards send taps to the Uber app instead of the in-app ride request
    public String fallbackOla = "N"; // "Y": the cab list sends Ola taps to the Ola app instead of in-app booking
    public int latestVersionCode = 0;  // apps below it are offered an upgrade (below minVersionCode they must upgrade)
    private final Random random = new Random();
    private int seq = 1000;

    Store() {
        places = loadPlaces();
        for (String p : new String[]{"uber", "ola", "jugnoo"}) appTokens.put(p, p + "-" + token().substring(0, 16));
        for (Coupon c : new Coupon[]{new Coupon("FIRST50", "ola,jugnoo,mega,easy", 50, 75, 1), new Coupon("JUGNOO20", "jugnoo", 20, 40, 3),
                new Coupon("RIDE10", "ola,mega,easy", 10, 50, 5), new Coupon("OUT10", "AHA,GMC,RODER,BMS", 10, 500, 2)})
            coupons.put(c.code(), c);
    }

    private static List<Place> loadPlaces() {
        try (InputStream in = Store.class.getResourceAsStream("places.json")) {
            byte[] b = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/server/com/galberix/stubserver/places.json"));
            return Arrays.asList(new Gson().fromJson(new String(b, StandardCharsets.UTF_8), Place[].class));
        } catch (Exception e) {
            throw new IllegalStateException("places.json not found on the class path nor under stubs/server", e);
        }
    }

    // ---------------------------------------------------------------- ids, tokens, users

    public String nextId(String prefix) {
        return prefix + (++seq);
    }

    public String token() {
        return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
    }

    public String newOtp(String mobile) {
        String otp = String.valueOf(1000 + random.nextInt(9000));
        otps.put(mobile, otp);
        System.out.println("[stub-server] OTP for " + mobile + ": " + otp);
        return otp;
    }

    public User byToken(String authToken) {
        if (authToken == null) return null;
        for (User u : users.values()) if (authToken.equals(u.authToken)) return u;
        return null;
    }

    public User byLogin(String login) {
        for (User u : users.values()) if (login.equals(u.mobile) || login.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    /** The app's tokens as the server sends them: one extra character at index 2, which the app drops. */
    public Map<String, Object> sentTokens() {
        return StubServer.obj("id_1", pad(appTokens.get("uber")), "id_2", pad(appTokens.get("ola")), "id_3", pad(appTokens.get("jugnoo")));
    }

    private static String pad(String t) {
        return t.substring(0, 2) + "x" + t.substring(2);
    }

    /** Checks a coupon for a service and cab type; returns null when valid, else the reason. */
    public String couponProblem(String code, String service, String userKey) {
        Coupon c = code == null ? null : coupons.get(code.toUpperCase());
        if (c == null) return "Invalid coupon code";
        if (service == null || !Arrays.asList(c.services().toLowerCase().split(",")).contains(service.toLowerCase()))
            return "Coupon " + c.code() + " is not valid for " + service;
        if (couponUse.getOrDefault(c.code() + "|" + userKey, 0) >= c.perUser()) return "Coupon " + c.code() + " already used";
        return null;
    }

    public double applyCoupon(String code, String userKey, double fare) {
        Coupon c = coupons.get(code.toUpperCase());
        couponUse.merge(c.code() + "|" + userKey, 1, Integer::sum);
        return fare - Math.min(c.maxOff(), fare * c.percent() / 100.0);
    }

    public List<Map<String, Object>> couponsFor(String service) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Coupon c : coupons.values())
            if (Arrays.asList(c.services().toLowerCase().split(",")).contains(service.toLowerCase()))
                l.add(StubServer.obj("name", c.code(), "message", c.percent() + "% off up to Rs " + c.maxOff()));
        return l;
    }

    // ---------------------------------------------------------------- geography

    public static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Road distance: straight-line distance times a detour factor. */
    public static double roadKm(double lat1, double lng1, double lat2, double lng2) {
        return km(lat1, lng1, lat2, lng2) * 1.3;
    }

    public static int minutes(double km, double speedKmh) {
        return (int) Math.ceil(km / speedKmh * 60);
    }

    /** The city whose centre is nearest within 60 km, or null. */
    public Place cityAt(double lat, double lng) {
        Place best = null;
        for (Place p : places)
            if (p.types.contains("locality") && km(lat, lng, p.lat, p.lng) < 60 && (best == null || km(lat, lng, p.lat, p.lng) < km(lat, lng, best.lat, best.lng)))
                best = p;
        return best;
    }

    public Place city(String name) {
        if (name == null) return null;
        for (Place p : places) if (p.types.contains("locality") && (p.name.equalsIgnoreCase(name) || p.address.toLowerCase().startsWith(name.toLowerCase()))) return p;
        return null;
    }

    public Place place(String id) {
        for (Place p : places) if (p.id.equals(id)) return p;
        return null;
    }

    /** Nearby cabs of one category around a point; stable for a given point. */
    public List<double[]> cabsAround(Rate r, double lat, double lng) {
        // Nearby cabs are not live vehicle positions. They come from a random generator seeded by
        // the category and the point rounded to three decimals, so the same request always gives
        // the same 2 to 4 cabs, each within 0.025 degrees of the point.
        Random rnd = new Random((r.provider() + r.category()).hashCode() * 31L + Math.round(lat * 1000) * 7919 + Math.round(lng * 1000));
        List<double[]> l = new ArrayList<>();
        for (int i = 0, n = 2 + rnd.nextInt(3); i < n; i++)
            l.add(new double[]{lat + (rnd.nextDouble() - 0.5) * 0.05, lng + (rnd.nextDouble() - 0.5) * 0.05});
        return l;
    }

    public double surgeFor(String city) {
        return city == null ? 1.0 : surge.getOrDefault(city, 1.0);
    }

    /** Fare in Rs for a trip of the given road distance. */
    public static int fare(Rate r, double km, double surge) {
        // Fares use only the fixed rate table and the stored city surge. For example, Mini over 10
        // road km at 26 km/h takes ceil(10 / 26 * 60) = 24 minutes, so the fare is 80 + 8 * 10 + 1
        // * 24 = 184 Rs at surge 1.0.
        return (int) Math.round((r.base() + r.perKm() * km + r.perMin() * minutes(km, r.speedKmh())) * surge);
    }

    // ---------------------------------------------------------------- rides

    /** Books a ride: a driver from the nearest cab of the category is assigned. */
    public Ride book(Rate r, double lat, double lng, Double dropLat, Double dropLng, String owner) {
        Ride ride = new Ride();
        ride.id = nextId(r.provider().toUpperCase().substring(0, 3));
        ride.provider = r.provider();
        ride.category = r.category();
        ride.owner = owner;
        ride.pickLat = lat;
        ride.pickLng = lng;
        ride.dropLat = dropLat;
        ride.dropLng = dropLng;
        ride.speedKmh = r.speedKmh();
        Place city = cityAt(lat, lng);
        ride.city = city == null ? null : city.city;
        double[] nearest = null;
        for (double[] c : cabsAround(r, lat, lng)) if (nearest == null || km(lat, lng, c[0], c[1]) < km(lat, lng, nearest[0], nearest[1])) nearest = c;
        ride.driverLat = nearest[0];
        ride.driverLng = nearest[1];
        if (!r.serves(ride.city)) ride.status = "FAILED";
        // Driver name, phone, plate, model, colour and trip OTP are made up at booking time rather
        // than taken from a real assigned driver. The name follows the id counter, so consecutive
        // bookings get different names.
        int n = seq % DRIVER_NAMES.length;
        ride.driverName = DRIVER_NAMES[n];
        ride.driverNumber = "98" + (10000000 + random.nextInt(89999999));
        ride.cabNumber = "DL 1C " + (1000 + random.nextInt(9000));
        ride.cabModel = r.category().equals("auto") ? "Bajaj RE" : CAB_MODELS[n % (CAB_MODELS.length - 1)];
        ride.cabColor = COLORS[n % COLORS.length];
        ride.otp = String.valueOf(1000 + random.nextInt(9000));
        double km = dropLat == null ? 0 : roadKm(lat, lng, dropLat, dropLng);
        ride.fare = fare(r, km, surgeFor(ride.city));
        rides.put(ride.id, ride);
        return ride;
    }

    /** One tracking step: the driver moves toward the pickup, then toward the drop. */
    public void advance(Ride ride) {
        switch (ride.status) {
            case "ACCEPTED":
                if (move(ride, ride.pickLat, ride.pickLng)) ride.status = "ARRIVED";
                break;
            case "ARRIVED":
                ride.status = "IN_PROGRESS";
                break;
            case "IN_PROGRESS":
                if (ride.dropLat == null || move(ride, ride.dropLat, ride.dropLng)) ride.status = "COMPLETED";
                break;
            default:
        }
    }

    private static boolean move(Ride ride, double lat, double lng) {
        double d = km(ride.driverLat, ride.driverLng, lat, lng);
        double step = Math.max(0.3, d * 0.35);
        if (d <= step || d < 0.05) {
            ride.driverLat = lat;
            ride.driverLng = lng;
            return true;
        }
        ride.driverLat += (lat - ride.driverLat) * step / d;
        ride.driverLng += (lng - ride.driverLng) * step / d;
        return false;
    }

    /** Minutes until the driver reaches the pickup (0 once there). */
    public int eta(Ride ride) {
        return ride.status.equals("ACCEPTED") ? Math.max(1, minutes(roadKm(ride.driverLat, ride.driverLng, ride.pickLat, ride.pickLng), ride.speedKmh)) : 0;
    }

    public boolean cancel(Ride ride, String reason) {
        if (!ride.status.equals("ACCEPTED") && !ride.status.equals("ARRIVED")) return false;
        ride.status = "CANCELLED";
        ride.cancelReason = reason;
        return true;
    }

    /**
     * Saves a Jugnoo, Mega or Easy ride as a my-bookings record (the app reports Ola's itself). Mega
     * and Easy keep it pending ("P") until a status check finds the driver they assigned.
     */
    public void record(Ride ride, String sourceAddress, String destination) {
        boolean pending = ride.provider.equals("mega") || ride.provider.equals("easy");
        Map<String, Object> b = StubServer.obj("bookingId", ride.id, "cabService", ride.provider, "cabType", ride.category, "cabModel", ride.cabModel,
                "cabNumber", ride.cabNumber, "driverName", pending ? null : ride.driverName, "driverNumber", pending ? null : ride.driverNumber,
                "bookingStatus", pending ? "P" : "B",
                "pickupLat", ride.pickLat, "pickupLng", ride.pickLng, "destLat", ride.dropLat, "destLong", ride.dropLng,
                "sourceAddress", sourceAddress, "sourceCity", ride.city, "destinationName", destination, "otp", ride.otp,
                "time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(ride.created)),
                "trackingAvailable", true, "owner", ride.mobile);
        bookings.put(ride.id, b);
    }
}
