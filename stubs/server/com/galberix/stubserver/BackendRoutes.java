// Stand-in for the Galberix app's own backend (/api/...): users and OTPs, home cards, cab offers,
// routes, coupons, bookings, notifications, tracking reports and outstation trips.
package com.galberix.stubserver;

import com.galberix.stubserver.StubServer.Bad;
import com.galberix.stubserver.StubServer.Req;
import com.galberix.stubserver.Store.Place;
import com.galberix.stubserver.Store.Rate;
import com.galberix.stubserver.Store.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.galberix.stubserver.StubServer.fail;
import static com.galberix.stubserver.StubServer.obj;
import static com.galberix.stubserver.StubServer.ok;

public class BackendRoutes {

    static void register(StubServer s) {
        Store st = s.store;
        // ---- users
        s.on("POST", "/api/user/register", r -> {
            String mobile = r.req("mobile"), email = r.req("email"), password = r.req("password");
            if (!mobile.matches("\\d{10}")) return fail("Please enter a valid 10 digit mobile number");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid email");
            if (password.length() < 6) return fail("Password must have at least 6 characters");
            if (st.users.containsKey(mobile) || st.byLogin(email) != null) return fail("This mobile number or email is already registered");
            User u = new User();
            u.mobile = mobile;
            u.email = email;
            u.password = password;
            u.name = r.get("username", email.substring(0, email.indexOf('@'))); // a request without a name gets the email's local part
            u.authToken = st.token();
            st.users.put(mobile, u);
            st.newOtp(mobile);
            return ok("Registered. An OTP has been sent to " + mobile, "authToken", u.authToken);
        });
        s.on("POST", "/api/user/login", r -> {
            User u = st.byLogin(r.req("login"));
            if (u == null || !u.password.equals(r.req("password"))) return fail("Invalid login or password");
            return ok("Logged in", "authToken", u.authToken, "userProfile", obj("mobile", u.mobile, "email", u.email, "username", u.name));
        });
        s.on("GET", "/api/user/forgot", r -> {
            String mobile = r.req("mobile");
            if (!st.users.containsKey(mobile)) return fail("No account with mobile " + mobile);
            st.newOtp(mobile);
            return ok("An OTP has been sent to " + mobile);
        });
        s.on("POST", "/api/user/forgot/verify", r -> {
            User u = st.users.get(r.req("mobile"));
            if (u == null || !r.req("otp").equals(st.otps.get(u.mobile))) return fail("Invalid OTP");
            if (r.req("password").length() < 6) return fail("Password must have at least 6 characters");
            u.password = r.req("password");
            st.otps.remove(u.mobile);
            return ok("Password changed");
        });
        s.on("GET", "/api/user/otp", r -> {
            User u = st.byToken(r.req("authToken"));
            String mobile = r.req("mobile");
            if (u == null) return fail("Please login again");
            if (!mobile.matches("\\d{10}")) return fail("Please enter a valid 10 digit mobile number");
            if (st.users.containsKey(mobile) && st.users.get(mobile) != u) return fail("This mobile number is already registered");
            st.newOtp(mobile);
            return ok("An OTP has been sent to " + mobile);
        });
        s.on("GET", "/api/user/verify", r -> {
            User u = st.byToken(r.req("authToken"));
            String mobile = r.req("mobile");
            if (u == null) return fail("Please login again");
            if (!r.req("otp").equals(st.otps.get(mobile))) return fail("Invalid OTP");
            st.otps.remove(mobile);
            st.users.remove(u.mobile);
            u.mobile = mobile;
            u.verified = true;
            st.users.put(mobile, u);
            return ok("Mobile number verified", "authToken", u.authToken);
        });
        s.on("GET", "/api/about", r -> ok("", "aboutUs", "<h3>Galberix</h3><p>One stop for taxi: compare " + Store.RATES.stream().map(Rate::provider)
                .distinct().count() + " cab providers in " + st.places.stream().filter(p -> p.types.contains("locality")).count() + " cities.</p>"));

        // ---- notifications and tracking reports
        s.on("GET", "/api/notifications/register", r -> {
            st.gcmTokens.put(r.req("deviceId"), r.req("gcmToken"));
            st.notifications.putIfAbsent(r.req("deviceId"), "Y");
            return ok("Registered for notifications");
        });
        s.on("GET", "/api/notifications/status", r -> {
            String v = r.req("status");
            if (!v.equals("Y") && !v.equals("N")) throw new Bad("status must be Y or N");
            st.notifications.put(r.req("deviceId"), v);
            if (r.get("gcmToken") != null) st.gcmTokens.put(r.req("deviceId"), r.get("gcmToken"));
            return ok(v.equals("Y") ? "Notifications on" : "Notifications off");
        });
        s.on("GET", "/api/notifications/ack", r -> ok("Received " + r.req("msgId")));
        for (String p : new String[]{"/api/track/event", "/api/track/open", "/api/track/notification"})
            s.on("GET", p, r -> {
                r.req("deviceId");
                boolean old = r.get("versionCode") != null && Integer.parseInt(r.req("versionCode")) < st.minVersionCode;
                return obj("status", 1, "optionalUpgrade", old ? "Y" : "N", "forceUpgrade", old ? "Y" : "N");
            });

        // ---- home, cab lists, routes
        s.on("GET", "/api/home/top", r -> {
            double lat = r.num("lat"), lng = r.num("lng");
            Place city = st.cityAt(lat, lng);
            if (city == null) return fail("We are not in your city yet");
            List<Map<String, Object>> cards = new ArrayList<>();
            for (Map<String, Object> o : offers(st, lat, lng, null, null, null, null)) {
                String p = (String) o.get("cabService");
                if (!p.equals("ola") && !p.equals("uber")) continue;
                cards.add(obj("cabService", p, "productId", o.get("productId"), "cabType", p.equals("uber") ? o.get("productId") : o.get("displayName"),
                        "cabUserDisplayName", o.get("userDisplayName"), "cardCategory", "nearBy", "cardType", "Dynamic",
                        "rateText", "Rs " + o.get("ratePerKm") + "/km", "mainDisplayText", o.get("userDisplayName") + " in " + o.get("estimateTime") + " min",
                        "mainDisplaySubText", "Base fare Rs " + o.get("baseFare"), "estimateTime", o.get("estimateTime"),
                        "imgUrl", s.baseUrl() + "/api/static/" + p + ".png", "currency", "Rs", "colorCode", p.equals("ola") ? "#d4e157" : "#000000",
                        "isDestinationRequired", o.get("displayName").equals("share") ? "Y" : "N", "couponsAvailable", o.get("couponsAvailable"),
                        "coupons", o.get("coupons"), "seats", o.get("seats"), "olaSharePromotionalText", o.get("olaSharePromotionalText")));
            }
            cards.add(obj("cardCategory", "nearBy", "cardType", "Static", "cabService", "", "imgUrl", s.baseUrl() + "/api/static/nearby.png",
                    "mainDisplayText", "Cabs and stops near you", "colorCode", "#4caf50"));
            cards.add(obj("cardCategory", "bestRoute", "cardType", "Static", "cabService", "", "imgUrl", s.baseUrl() + "/api/static/bestroute.png",
                    "mainDisplayText", "Best route to your destination", "colorCode", "#2196f3"));
            return withUpgrade(st, r, ok("", "tokens", st.sentTokens(), "uberBookingAllowed", st.uberBookingAllowed, "data", cards));
        });
        s.on("GET", "/api/home/outstation", r -> {
            Place src = st.cityAt(r.num("lat"), r.num("lng"));
            if (src == null) src = st.city(r.get("city"));
            if (src == null) return fail("No outstation trips from here yet");
            List<Map<String, Object>> cards = new ArrayList<>();
            for (Place dst : st.places) {
                if (!dst.types.contains("locality") || dst == src || Store.km(src.lat, src.lng, dst.lat, dst.lng) > 600) continue;
                double km = Store.roadKm(src.lat, src.lng, dst.lat, dst.lng);
                boolean round = cards.size() % 2 == 1;
                int days = round ? 2 : 1;
                cards.add(obj("headingText", src.name + " to " + dst.name, "subHeadingText", (round ? "Round trip" : "One way") + " from Rs "
                                + outstationFare(km * (round ? 2 : 1), days, 9, 250), "travelType", round ? "Roundtrip" : "oneway", "noOfDays", days,
                        "cabType", "Sedan", "country", dst.country, "imgUrl", s.baseUrl() + "/api/static/" + dst.id + ".png", "srcCity", src.name,
                        "destCity", dst.name, "offerFlag", st.couponsFor("AHA").isEmpty() ? "N" : "Y", "extraText", Math.round(km) + " km"));
            }
            return withUpgrade(st, r, ok("", "data", cards));
        });
        s.on("GET", "/api/cabs", r -> {
            double lat = r.num("lat"), lng = r.num("lng");
            Double dLat = r.optNum("destLat"), dLng = r.optNum("destLng");
            Place city = st.cityAt(lat, lng);
            if (city == null) return fail("No cabs available at this location");
            List<Map<String, Object>> data = offers(st, lat, lng, dLat, dLng, r.get("provider"), r.get("cabType"));
            if (data.isEmpty()) return fail("No cabs available at this location");
            String sort = r.get("sortBy", "0");
            data.sort(Comparator.comparingInt(o -> Integer.parseInt((String) o.get(sort.equals("1") ? "estimateTime" : sort.equals("3") ? "fare" : "oyeRelevance"))));
            // Without a destination there is no fare: the list shows the per-km rate (Ola Share, priced per seat, its fare text).
            for (Map<String, Object> o : data) {
                if (dLat == null) o.remove("fare");
                if (o.get("displayName").equals("share")) o.remove("ratePerKm");
            }
            Map<String, Object> m = ok("", "city", city.name, "tokens", st.sentTokens(), "data", data, "showMessageDialog", "N", "fallbackOla", st.fallbackOla,
                    "fallbackJugnoo", "N", "isCityFareAvailable", "Y", "uberBookingAllowed", st.uberBookingAllowed, "token", st.sentTokens().get("id_1"));
            if (dLat != null) m.put("drivingDistance", String.format(Locale.US, "%.1f km", Store.roadKm(lat, lng, dLat, dLng)));
            return withUpgrade(st, r, m);
        });
        s.on("GET", "/api/routes/best", r -> routes(st, r, true));
        s.on("GET", "/api/routes/transit", r -> routes(st, r, false));

        // ---- coupons and bookings
        s.on("GET", "/api/coupons/check", r -> {
            User u = st.byToken(r.get("authToken"));
            if (u == null) return fail("Please login to apply a coupon");
            String problem = st.couponProblem(r.req("code"), r.req("service"), u.mobile);
            if (problem != null) return fail(problem);
            Store.Coupon c = st.coupons.get(r.req("code").toUpperCase());
            return ok("Coupon applied: " + c.percent() + "% off up to Rs " + c.maxOff());
        });
        s.on("GET", "/api/offers", r -> {
            Place at = st.cityAt(r.num("lat"), r.num("lng")), city = at != null ? at : st.city(r.get("city"));
            if (city == null) return fail("No offers in your city yet");
            User u = st.byToken(r.get("authToken"));
            java.util.Calendar end = java.util.Calendar.getInstance();
            end.set(java.util.Calendar.DAY_OF_MONTH, end.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
            List<Map<String, Object>> l = new ArrayList<>();
            for (Store.Coupon c : st.coupons.values()) {
                List<String> served = new ArrayList<>();
                for (String sv : c.services().split(","))
                    if (Store.OUTSTATION_VENDORS.contains(sv) || Store.RATES.stream().anyMatch(rt -> rt.provider().equals(sv) && rt.serves(city.city))) served.add(sv);
                if (served.isEmpty() || (u != null && st.couponUse.getOrDefault(c.code() + "|" + u.mobile, 0) >= c.perUser())) continue;
                l.add(obj("title", c.code() + ": " + c.percent() + "% off", "desc", "Up to Rs " + c.maxOff() + " on " + String.join(", ", served)
                        + " in " + city.name + "; " + c.perUser() + " use(s) per user", "validity", "Valid till " + new SimpleDateFormat("dd MMM yyyy", Locale.US).format(end.getTime())));
            }
            return ok(l.isEmpty() ? "No offers right now" : "", "data", l);
        });
        s.on("GET", "/api/bookings", r -> {
            User u = st.byToken(r.get("authToken"));
            String device = r.req("deviceId");
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> b : st.bookings.values())
                if (device.equals(b.get("deviceId")) || (u != null && u.mobile.equals(b.get("owner")))) l.add(b);
            return ok(l.isEmpty() ? "No bookings yet" : "", "data", l);
        });
        s.on("POST", "/api/bookings/save", r -> {
            Map<String, Object> d = StubServer.GSON.fromJson(r.req("booking_details"), Map.class);
            String id = str(d.get("booking_id"), str(d.get("crn"), null));
            if (id == null) throw new Bad("booking_details has no booking_id");
            Map<String, Object> det = d.get("cab_details") instanceof Map ? (Map<String, Object>) d.get("cab_details") : Map.of();
            Store.Ride ride = st.rides.get(id);
            Map<String, Object> b = obj("bookingId", id, "cabService", str(d.get("cabService"), "ola"), "cabType", str(d.get("cab_type"), d.get("cabType")),
                    "cabModel", str(det.get("car_model"), d.get("cabModel")), "cabNumber", str(det.get("cab_number"), d.get("vehicle_number")),
                    "driverName", d.get("driver_name"), "driverNumber", d.get("driver_number"), "bookingStatus", str(d.get("bookingStatus"), "B"),
                    "pickupLat", d.get("pickUpLat"), "pickupLng", d.get("pickUpLong"), "destLat", d.get("destLat"), "destLong", d.get("destLong"),
                    "sourceAddress", d.get("sourceAddress"), "sourceCity", d.get("sourceCity"), "destinationName", d.get("destinationName"),
                    "time", d.get("time"), "otp", ride == null ? d.get("otpKey") : ride.otp, "trackingAvailable", true,
                    "deviceId", r.req("deviceId"), "surge", r.get("surge"), "owner", ride == null ? null : ride.mobile);
            st.bookings.put(id, b);
            return ok("Booking saved");
        });
        s.on("POST", "/api/bookings/update", r -> {
            Map<String, Object> b = st.bookings.get(r.req("bookingId"));
            if (b == null) return fail("Booking not found");
            for (String k : new String[]{"destLat", "destLong", "destinationName", "bookingStatus", "cabService", "cancelReason", "driverName", "driverNumber"})
                if (r.get(k) != null) b.put(k, k.startsWith("dest") && !k.equals("destinationName") ? (Object) r.num(k) : r.get(k));
            return ok("Booking updated");
        });

        // ---- outstation
        s.on("GET", "/api/outstation/search", r -> outstationSearch(st, r));
        s.on("GET", "/api/outstation/terms", r -> {
            String vendor = r.req("vendor");
            StringBuilder sb = new StringBuilder(vendor + " " + r.get("travelType", "") + " trips");
            for (String[] v : Store.OUTSTATION)
                if (v[0].equalsIgnoreCase(vendor))
                    sb.append("\n- ").append(v[1]).append(" (").append(v[2]).append("): Rs ").append(v[4]).append("/km, minimum ").append(v[5]).append(" km a day");
            if (!sb.toString().contains("\n")) return fail("Unknown vendor " + vendor);
            return ok("", "termsAndCondition", sb.append("\n- Driver allowance Rs 300 a day; tolls and parking extra.\n- 20% advance; free cancellation up to 24 hours before the trip.").toString());
        });
        s.on("GET", "/api/outstation/book", r -> {
            User u = st.byToken(r.req("authToken"));
            Map<String, Object> b = st.outstation.get(r.req("bookingId"));
            if (u == null) return fail("Please login again");
            if (b == null || !"Q".equals(b.get("bookingStatus"))) return fail("This quote is no longer available");
            String coupon = r.get("coupon"), problem = coupon == null ? null : st.couponProblem(coupon, (String) b.get("vendorName"), u.mobile);
            if (problem != null) return fail(problem);
            if (coupon != null) {
                long total = Math.round(st.applyCoupon(coupon, u.mobile, Double.parseDouble((String) b.get("totalFare"))));
                b.put("totalFare", String.valueOf(total));
                b.put("advanceFare", advanceFare(total));
            }
            if (r.get("pickUpAddr") != null) b.put("pickUpAddr", r.get("pickUpAddr"));
            b.put("owner", u.mobile);
            b.put("bookingStatus", "BNP");
            b.put("bookingTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            return ok("Booked; the advance is not paid", "bookingId", b.get("bookingId"), "bookingStatus", "BNP", "totalFare", b.get("totalFare"),
                    "advanceFare", b.get("advanceFare"));
        });
        s.on("GET", "/api/outstation/bookings", r -> {
            User u = st.byToken(r.get("authToken"));
            if (u == null) return fail("Please login again");
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> b : st.outstation.values())
                if (u.mobile.equals(b.get("owner")) && !"Q".equals(b.get("bookingStatus"))) l.add(b);
            return ok(l.isEmpty() ? "No outstation bookings yet" : "", "myBookings", l);
        });
        s.on("GET", "/api/outstation/cancel", r -> {
            User u = st.byToken(r.req("authToken"));
            Map<String, Object> b = st.outstation.get(r.req("bookingId"));
            if (u == null || b == null || !u.mobile.equals(b.get("owner"))) return fail("Booking not found");
            String status = (String) b.get("bookingStatus");
            if (status.equals("BCA") || status.equals("BCO")) return ok("This booking can no longer be cancelled", "status", 0, "bookingStatus", status);
            b.put("bookingStatus", "BCA");
            return ok("Booking " + b.get("bookingId") + " with " + b.get("vendorName") + " cancelled", "bookingStatus", "BCA");
        });
        s.on("GET", "/api/static/image.png", r -> ProviderRoutes.png());
        for (String name : new String[]{"ola", "uber", "nearby", "bestroute"}) s.on("GET", "/api/static/" + name + ".png", r -> ProviderRoutes.png());
        for (Place p : st.places) if (p.types.contains("locality")) s.on("GET", "/api/static/" + p.id + ".png", r -> ProviderRoutes.png());
    }

    static String str(Object o, Object def) {
        return o != null ? (o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : o.toString())
                : def == null ? null : def.toString();
    }

    static Map<String, Object> withUpgrade(Store st, Req r, Map<String, Object> m) {
        String v = r.get("versionCode");
        if (v != null && v.matches("\\d+") && Integer.parseInt(v) < st.minVersionCode) m.put("forceUpgrade", 1);
        else if (v != null && v.matches("\\d+") && Integer.parseInt(v) < st.latestVersionCode) m.put("optionalUpgrade", 1);
        return m;
    }

    /** Each provider category's offer at a point: ETA from the nearest cab, fare from the trip's distance. */
    static List<Map<String, Object>> offers(Store st, double lat, double lng, Double dLat, Double dLng, String provider, String cabType) {
        Place city = st.cityAt(lat, lng);
        String cityName = city == null ? null : city.city;
        double surge = st.surgeFor(cityName);
        List<Map<String, Object>> l = new ArrayList<>();
        for (int i = 0; i < Store.RATES.size(); i++) {
            Rate rt = Store.RATES.get(i);
            if (!rt.serves(cityName) || (provider != null && !provider.equalsIgnoreCase(rt.provider()))
                    || (cabType != null && !cabType.equalsIgnoreCase(rt.category()) && !cabType.equalsIgnoreCase(rt.display()))) continue;
            List<Map<String, Object>> cabs = new ArrayList<>();
            int eta = Integer.MAX_VALUE;
            for (double[] c : st.cabsAround(rt, lat, lng)) {
                int m = Math.max(1, Store.minutes(Store.roadKm(c[0], c[1], lat, lng), rt.speedKmh()));
                eta = Math.min(eta, m);
                cabs.add(obj("lat", String.valueOf(c[0]), "long", String.valueOf(c[1]), "displayName", rt.display(), "estimateTime", String.valueOf(m)));
            }
            double km = dLat == null ? 0 : Store.roadKm(lat, lng, dLat, dLng);
            int fare = dLat == null ? -1 : Store.fare(rt, km, surge);
            for (Map<String, Object> c : cabs) c.put("fare", String.valueOf(fare));
            boolean share = rt.category().equals("share");
            List<Map<String, Object>> coupons = st.couponsFor(rt.provider());
            Place zone = nearest(st, lat, lng);
            l.add(obj("cabServiceDisplayName", rt.provider().equals("autoncab") ? "ANC" : rt.provider().substring(0, 1).toUpperCase() + rt.provider().substring(1), "cabServicePackage", rt.pkg(),
                    "cabService", rt.provider(), "displayName", rt.category(), "userDisplayName", rt.display(), "estimateTime", String.valueOf(eta),
                    "productId", rt.provider() + "-" + rt.category(), "baseFare", fmt(rt.base()), "baseDistance", "0", "perMinCharge", fmt(rt.perMin()),
                    "surgeMultiplier", String.valueOf(surge), "ratePerKm", fmt(rt.perKm()), "waitingCharges", "1", "fare", String.valueOf(fare), "currency", "Rs",
                    "oyeCategory", rt.category(), "galbeRixType", rt.category().equals("auto") ? "auto" : "taxi", "oyeRelevance", String.valueOf(i),
                    "seats", share && fare > 0 ? List.of(obj("olaShareDiscountString", "Save Rs " + (fare - fare * 3 / 4), "fare", String.valueOf(fare * 3 / 4),
                                    "olaShareActualFare", String.valueOf(fare), "seats", "1"),
                            obj("olaShareDiscountString", "", "fare", String.valueOf(fare), "olaShareActualFare", String.valueOf(fare), "seats", "2")) : null,
                    "cabs", cabs, "olaShareFareText", share ? "Fare per seat" : null, "olaSharePromotionalText", share ? "Share your ride and pay less" : null,
                    "couponsAvailable", coupons.isEmpty() ? "N" : "Y", "coupons", coupons,
                    "easyCityId", rt.provider().equals("easy") ? city.id : null, "zone", rt.provider().equals("easy") ? zone.city : null,
                    "subZone", rt.provider().equals("easy") ? zone.name : null));
        }
        return l;
    }

    static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    static Place nearest(Store st, double lat, double lng) {
        Place best = null;
        for (Place p : st.places) if (best == null || Store.km(lat, lng, p.lat, p.lng) < Store.km(lat, lng, best.lat, best.lng)) best = p;
        return best;
    }

    static Place nearestOfType(Store st, double lat, double lng, String type, double maxKm) {
        Place best = null;
        for (Place p : st.places)
            if (p.types.contains(type) && Store.km(lat, lng, p.lat, p.lng) <= maxKm && (best == null || Store.km(lat, lng, p.lat, p.lng) < Store.km(lat, lng, best.lat, best.lng)))
                best = p;
        return best;
    }

    /** Best-route options: cabs (private) and public transport between two points. */
    static Object routes(Store st, Req r, boolean withCabs) {
        double lat = r.num("lat"), lng = r.num("lng"), dLat = r.num("destLat"), dLng = r.num("destLng");
        List<Map<String, Object>> routes = new ArrayList<>();
        String km = String.format(Locale.US, "%.1f km", Store.roadKm(lat, lng, dLat, dLng));
        for (String[] m : new String[][]{{"subway_station", "SUBWAY", "35", "Metro"}, {"bus_station", "BUS", "18", "DTC"}}) {
            Place a = nearestOfType(st, lat, lng, m[0], 4), b = nearestOfType(st, dLat, dLng, m[0], 4);
            if (a == null || b == null || a == b) continue;
            long now = System.currentTimeMillis();
            int walk1 = Store.minutes(Store.roadKm(lat, lng, a.lat, a.lng), 5), ride = Store.minutes(Store.roadKm(a.lat, a.lng, b.lat, b.lng), Double.parseDouble(m[2]));
            int walk2 = Store.minutes(Store.roadKm(b.lat, b.lng, dLat, dLng), 5);
            SimpleDateFormat hm = new SimpleDateFormat("hh:mm a", Locale.US);
            String dep = hm.format(new Date(now + walk1 * 60000L)), arr = hm.format(new Date(now + (walk1 + ride) * 60000L));
            String end = hm.format(new Date(now + (walk1 + ride + walk2) * 60000L));
            List<Map<String, Object>> steps = List.of(
                    obj("distance", String.format(Locale.US, "%.1f km", Store.roadKm(lat, lng, a.lat, a.lng)), "duration", walk1 + " mins", "instructions", "Walk to " + a.name, "type", "WALKING"),
                    obj("distance", String.format(Locale.US, "%.1f km", Store.roadKm(a.lat, a.lng, b.lat, b.lng)), "duration", ride + " mins", "instructions", m[3] + " towards " + b.name,
                            "type", m[1], "shortName", m[3], "numStops", Math.max(1, (int) Store.km(a.lat, a.lng, b.lat, b.lng)), "agency", m[3], "arrivalTime", arr,
                            "arrivalStop", b.name, "departureStop", a.name, "departureTime", dep),
                    obj("distance", String.format(Locale.US, "%.1f km", Store.roadKm(b.lat, b.lng, dLat, dLng)), "duration", walk2 + " mins", "instructions", "Walk to destination", "type", "WALKING"));
            routes.add(obj("routeType", "public", "displayName", m[3], "distance", km, "duration", (walk1 + ride + walk2) + " mins", "departureTime", dep,
                    "arrivalTime", end, "cardInfoText", "Walk " + (walk1 + walk2) + " mins", "mode", steps, "fare", String.valueOf(10 + (int) Store.km(a.lat, a.lng, b.lat, b.lng) * 2), "currency", "Rs"));
        }
        if (withCabs)
            for (Map<String, Object> o : offers(st, lat, lng, dLat, dLng, "ola", null)) { // the cab card books Ola
                int mins = Store.minutes(Store.roadKm(lat, lng, dLat, dLng), 25);
                routes.add(obj("routeType", "private", "displayName", o.get("displayName"), "userDisplayName", o.get("userDisplayName"), "cabServicePackage", o.get("cabServicePackage"),
                        "estimateTime", o.get("estimateTime"), "fare", o.get("fare"), "surgeMultiplier", o.get("surgeMultiplier"), "currency", "Rs", "distance", km,
                        "duration", mins + " mins", "seats", o.get("seats"), "olaShareFareText", o.get("olaShareFareText"), "olaSharePromotionalText", o.get("olaSharePromotionalText"),
                        "couponsAvailable", o.get("couponsAvailable"), "coupons", o.get("coupons")));
            }
        if (routes.isEmpty()) return fail(withCabs ? "No routes found" : "No public transport found between these places");
        return withUpgrade(st, r, ok("", "route", routes, "tokens", st.sentTokens()));
    }

    static int outstationFare(double km, int days, double perKm, int minKmDay) {
        return (int) Math.round(Math.max(km, (double) minKmDay * days) * perKm + 300 * days);
    }

    /** The advance a vendor asks for: 20% of the trip's fare. */
    static String advanceFare(double total) {
        return String.valueOf(Math.round(total * 0.2));
    }

    static Object outstationSearch(Store st, Req r) {
        Place src = st.city(r.req("srcCity"));
        String type = r.req("travelType");
        List<Place> stops = new ArrayList<>();
        stops.add(src);
        if (r.get("multiCities") != null) for (String c : r.get("multiCities").split(",")) if (!c.isBlank()) stops.add(st.city(c.trim()));
        if (r.get("destCity") != null) stops.add(st.city(r.get("destCity")));
        Map<String, Object> res = obj("Hatchback", new ArrayList<>(), "Sedan", new ArrayList<>(), "Suv", new ArrayList<>(), "Tempo", new ArrayList<>());
        if (stops.contains(null) || stops.size() < 2) {
            res.putAll(fail("Sorry, we do not serve this route yet"));
            return res;
        }
        double km = 0;
        for (int i = 1; i < stops.size(); i++) km += Store.roadKm(stops.get(i - 1).lat, stops.get(i - 1).lng, stops.get(i).lat, stops.get(i).lng);
        boolean round = type.equalsIgnoreCase("Roundtrip");
        if (round) km *= 2;
        int days = Math.max(1, (int) Math.ceil(km / 400));
        Date start = date(r.get("travelDate")), back = date(r.get("returnDate"));
        if (round && start != null && back != null) days = Math.max(days, (int) ((back.getTime() - start.getTime()) / 86400000L) + 1);
        User u = st.byToken(r.get("authToken"));
        for (String[] v : Store.OUTSTATION) {
            double perKm = Double.parseDouble(v[4]);
            int minKm = Integer.parseInt(v[5]), total = outstationFare(km, days, perKm, minKm);
            String id = st.nextId("OUT");
            List<Map<String, Object>> coupons = st.couponsFor(v[0]);
            ((List<Object>) res.get(v[1])).add(obj("bookingId", id, "distanceUnit", "km", "currency", "Rs", "cabType", v[1], "vendorName", v[0],
                    "advanceFare", advanceFare(total), "inventoryId", v[0] + "-" + v[1] + "-" + days, "cabModel", v[2], "numOfSeats", v[3], "ac", "Y",
                    "totalFare", String.valueOf(total), "minKmDay", v[5], "farePerKm", v[4], "extraCharges", "Rs " + v[4] + "/km beyond " + Math.max(Math.round(km), minKm * days) + " km",
                    "driverChargesIncluded", "Y", "serviceTaxIncluded", "Y", "tollTaxIncluded", "N", "MinDistance", String.valueOf(minKm * days),
                    "extraParams", type + "|" + days, "driverChargesIncludedText", "Driver allowance included", "serivceTaxIncludedText", "Service tax included",
                    "tollTaxIncludedText", "Tolls extra", "couponsAvailable", coupons.isEmpty() ? "N" : "Y", "coupons", coupons, "calltobook", v[0].equals("GMC") ? "Y" : "N",
                    "cancellationUrl", r.server.baseUrl() + "/api/outstation/terms?vendor=" + v[0], "refundable", "Y"));
            st.outstation.put(id, obj("bookingId", id, "cabType", v[1], "cabModel", v[2], "pickUpAddr", src.address, "fromCity", src.name,
                    "destinationCity", stops.get(stops.size() - 1).name, "bookingStatus", "Q", "vendorName", v[0], "pickUpTime", r.get("travelTime"),
                    "startDate", r.get("travelDate"), "endDate", r.get("returnDate", r.get("travelDate")), "advanceFare", advanceFare(total),
                    "currency", "Rs", "country", src.country, "totalFare", String.valueOf(total), "inventoryId", v[0] + "-" + v[1] + "-" + days,
                    "travelType", type, "extraParams", type + "|" + days, "helplineNumber", "1800" + Math.abs(v[0].hashCode() % 1000000), "owner", u == null ? null : u.mobile));
        }
        return res;
    }

    static Date date(String s) {
        if (s == null) return null;
        for (String f : new String[]{"dd-MM-yyyy", "yyyy-MM-dd", "dd/MM/yyyy", "dd MMM yyyy", "dd MMM, yyyy"})
            try {
                SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
                df.setLenient(false);
                return df.parse(s);
            } catch (Exception ignored) {
            }
        return null;
    }
}
