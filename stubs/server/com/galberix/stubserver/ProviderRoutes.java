// Stand-in for the cab providers' APIs: Ola (OAuth pages, booking, tracking, share status, cancel,
// cancel reasons, drop update, coupons), Jugnoo, Mega and Easy (booking, status/tracking, cancel),
// AutoNCab's booking page and the outstation vendors' status calls (AHA, BMS, GetMeCab, Roder).
package com.galberix.stubserver;

import com.galberix.stubserver.StubServer.Bad;
import com.galberix.stubserver.StubServer.Halt;
import com.galberix.stubserver.StubServer.Req;
import com.galberix.stubserver.Store.Rate;
import com.galberix.stubserver.Store.Ride;
import com.galberix.stubserver.Store.User;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.galberix.stubserver.StubServer.fail;
import static com.galberix.stubserver.StubServer.html;
import static com.galberix.stubserver.StubServer.json;
import static com.galberix.stubserver.StubServer.obj;
import static com.galberix.stubserver.StubServer.ok;
import static com.galberix.stubserver.StubServer.redirect;

public class ProviderRoutes {

    private static byte[] png;

    static synchronized StubServer.Reply png() throws IOException {
        if (png == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
            png = out.toByteArray();
        }
        return StubServer.bytes("image/png", png);
    }

    static Rate rate(String provider, String category) {
        for (Rate r : Store.RATES)
            if (r.provider().equals(provider) && (category == null || category.equalsIgnoreCase(r.category()) || category.equalsIgnoreCase(r.display())))
                return r;
        return null;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static void register(StubServer s) {
        Store st = s.store;
        registerOla(s, st);

        // ---- Jugnoo, Mega, Easy: GET booking URLs built by Constants, then status and cancel
        s.on("GET", "/jugnoo/book", r -> book(st, r, "jugnoo"));
        s.on("GET", "/mega/book", r -> book(st, r, "mega"));
        s.on("GET", "/easy/book", r -> book(st, r, "easy"));
        for (String p : new String[]{"mega", "easy"})
            s.on("GET", "/" + p + "/status", r -> {
                Ride ride = ownRide(st, r, p);
                if (ride == null) return fail("Booking not found");
                Map<String, Object> b = st.bookings.get(ride.id);
                if (b != null && "P".equals(b.get("bookingStatus"))) { // the driver assigned at booking is made known
                    b.put("bookingStatus", "B");
                    b.put("driverName", ride.driverName);
                    b.put("driverNumber", ride.driverNumber);
                } else st.advance(ride);
                Map<String, Object> data = rideData(st, ride); // the app reads B, C or S here
                data.put("tripStatus", Map.of("COMPLETED", "S", "CANCELLED", "C").getOrDefault(ride.status, "B"));
                return ok(statusText(ride), "data", data);
            });
        for (String p : new String[]{"jugnoo", "mega", "easy"})
            s.on("GET", "/" + p + "/cancel", r -> {
                Ride ride = ownRide(st, r, p);
                User u = st.byToken(r.get("authToken"));
                // no id (Jugnoo's cancel while drivers are contacted): the user's latest request
                if (ride == null && r.get("bookingId") == null && u != null)
                    for (Ride x : st.rides.values()) if (x.provider.equals(p) && u.mobile.equals(x.mobile)) ride = x;
                if (ride == null) return fail("Booking not found");
                if (!st.cancel(ride, "Cancelled by user")) return fail("The ride has already started and cannot be cancelled");
                if (st.bookings.containsKey(ride.id)) st.bookings.get(ride.id).put("bookingStatus", "C");
                return ok("Booking " + ride.id + " cancelled", "data", obj("msg", "Booking " + ride.id + " cancelled", "tripStatus", "CANCELLED"));
            });
        s.onError("/jugnoo/track", m -> obj("flag", "FAILURE", "error", m));
        s.on("POST", "/jugnoo/track", r -> {
            if (!"1010".equals(r.get("business_id")) || !st.appTokens.get("jugnoo").equals(r.get("business_token")))
                return obj("flag", "INVALID_ACCESS_TOKEN", "error", "Invalid business id or token");
            Ride ride = st.rides.get(r.req("engagement_id"));
            if (ride == null || !ride.provider.equals("jugnoo") || !r.req("user_phone").equals(ride.mobile)) throw new Bad("No such engagement");
            st.advance(ride);
            String status = Map.of("ACCEPTED", "ACCEPTED", "ARRIVED", "ARRIVED", "IN_PROGRESS", "STARTED").getOrDefault(ride.status, ride.status);
            return obj("flag", "SUCCESS", "ride", obj("driver_current_latitude", ride.driverLat, "driver_current_longitude", ride.driverLng,
                    "status", status, "eta", String.valueOf(st.eta(ride))));
        });

        // ---- AutoNCab: a web page opened in the browser
        s.on("GET", "/autoncab/book", r -> {
            User u = st.byToken(r.get("authToken"));
            return html(u == null ? "<p>Please login to book an AutoNCab.</p>"
                    : "<p>Welcome " + esc(u.name) + ". Your AutoNCab booking request from " + esc(u.mobile) + " was received; we will call you shortly.</p>");
        });

        // ---- outstation vendors' booking status
        Map<String, String> vendors = Map.of("aha", "AHA", "bms", "BMS", "gmc", "GMC", "roder", "RODER");
        Map<String, String> texts = Map.of("BNP", "Booked. Pay the advance to confirm your cab", "BP", "Advance paid. Driver details will be shared before the trip",
                "BDD", "Driver details shared", "BCA", "This booking is cancelled", "BCO", "Trip completed");
        vendors.forEach((path, vendor) -> s.on("GET", "/" + path + "/booking/status", r -> {
            User u = st.byToken(r.req("authToken"));
            Map<String, Object> b = st.outstation.get(r.req("bookingId"));
            if (u == null || b == null || !vendor.equals(b.get("vendorName")) || !u.mobile.equals(b.get("owner"))) return fail("Booking not found");
            String status = (String) b.get("bookingStatus"), text = texts.getOrDefault(status, status);
            return ok(text, "message", text, "bookingStatus", status, "driverName", b.get("driverName"), "driverContact", b.get("driverMobile"));
        }));
    }

    // ---------------------------------------------------------------- Jugnoo / Mega / Easy

    static Object book(Store st, Req r, String provider) {
        User u = st.byToken(r.get("authToken"));
        if (u == null) return fail("Please login to book");
        Rate rate = rate(provider, null);
        double lat = r.num("lat"), lng = r.num("lng");
        if (provider.equals("easy")) {
            Store.Place city = st.cityAt(lat, lng);
            if (city == null || !city.id.equals(r.req("city")) || !rate.serves(city.city)) return fail("Easy Cabs does not serve this city");
        }
        String coupon = r.get("coupon");
        if (coupon != null) {
            String problem = st.couponProblem(coupon, provider, u.mobile);
            if (problem != null) return fail(problem);
        }
        Ride ride = st.book(rate, lat, lng, r.optNum("destLat"), r.optNum("destLng"), u.authToken);
        if (ride.status.equals("FAILED")) {
            st.rides.remove(ride.id);
            return fail("No " + provider + " cabs available near you");
        }
        ride.mobile = u.mobile;
        ride.pickupTime = r.get("pickupTime");
        if (coupon != null) ride.fare = st.applyCoupon(coupon, u.mobile, ride.fare);
        st.record(ride, r.get("address"), r.get("destination"));
        return ok(ride.pickupTime == null ? "Your " + rate.display() + " is on the way" : "Your cab is booked for " + ride.pickupTime, "data", rideData(st, ride));
    }

    static Ride ownRide(Store st, Req r, String provider) {
        User u = st.byToken(r.get("authToken"));
        Ride ride = r.get("bookingId") == null ? null : st.rides.get(r.get("bookingId"));
        return u == null || ride == null || !ride.provider.equals(provider) || !u.mobile.equals(ride.mobile) ? null : ride;
    }

    static String statusText(Ride ride) {
        return Map.of("ACCEPTED", "Driver is on the way", "ARRIVED", "Driver has arrived", "IN_PROGRESS", "Trip in progress",
                "COMPLETED", "Trip completed", "CANCELLED", "Booking cancelled").getOrDefault(ride.status, ride.status);
    }

    static Map<String, Object> rideData(Store st, Ride ride) {
        return obj("bookingId", ride.id, "driverName", ride.driverName, "driverLat", ride.driverLat, "driverLon", ride.driverLng,
                "eta", String.valueOf(st.eta(ride)), "driverMobileNo", ride.driverNumber, "callId", "C" + ride.id, "cabNumber", ride.cabNumber,
                "tripStatus", ride.status, "tripStatusMsg", statusText(ride), "fare", String.valueOf(Math.round(ride.fare)));
    }

    // ---------------------------------------------------------------- Ola

    static Map<String, Object> olaFail(String code, String msg) {
        return obj("status", "FAILURE", "code", code, "message", msg, "text", msg);
    }

    /** Checks X-APP-TOKEN and the bearer token; returns the bearer token. */
    static String olaAuth(Store st, Req r, boolean needUser) {
        if (!st.appTokens.get("ola").equals(r.header("X-APP-TOKEN")))
            throw new Halt(json(403, olaFail("INVALID_APP_TOKEN", "Invalid X-APP-TOKEN")));
        String auth = r.header("Authorization"), token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (needUser && (token == null || !st.olaAccessTokens.containsKey(token)))
            throw new Halt(json(401, olaFail("UNAUTHORIZED", "Invalid or expired access token")));
        return token;
    }

    static Ride olaRide(Store st, String token, String id) {
        Ride ride = id == null ? null : st.rides.get(id);
        if (ride == null || !ride.provider.equals("ola") || !ride.owner.equals(token)) throw new Bad("Invalid booking id");
        return ride;
    }

    static Map<String, Object> olaRideJson(Store st, StubServer s, Ride ride) {
        String status = Map.of("ACCEPTED", "CALL_DRIVER", "ARRIVED", "CLIENT_LOCATED", "CANCELLED", "BOOKING_CANCELLED", "FAILED", "ALLOTMENT_FAILED")
                .getOrDefault(ride.status, ride.status);
        int eta = st.eta(ride);
        boolean failed = ride.status.equals("FAILED"), done = ride.status.equals("COMPLETED"); // a finished ride has no driver position
        return obj("status", "SUCCESS", "booking_id", ride.id, "crn", ride.id, "txn_id", ride.txnId, "cab_type", ride.category, "booking_status", status,
                "driver_name", failed ? null : ride.driverName, "driver_number", failed ? null : ride.driverNumber, "cab_number", ride.cabNumber,
                "car_model", ride.cabModel, "eta", eta, "driver_lat", done ? null : ride.driverLat, "driver_lng", done ? null : ride.driverLng, "vehicle_type", ride.category,
                "vehicle_number", ride.cabNumber, "cab_details", obj("car_color", ride.cabColor, "car_model", ride.cabModel, "cab_number", ride.cabNumber, "cab_type", ride.category),
                "duration", obj("value", eta, "unit", "MINUTE"), "otp", obj("start_trip", obj("value", ride.otp)),
                "driver_image_url", s.baseUrl() + "/ola/static/driver.png", "driver_rating", 3.5 + (ride.driverName.length() % 15) / 10.0,
                "share_ride_url", ride.txnId == null ? null : s.baseUrl() + "/ola/v1/bookings/share_status?txn_id=" + ride.txnId);
    }

    static void registerOla(StubServer s, Store st) {
        s.onError("/ola/", m -> olaFail("INVALID_REQUEST", m));
        Map<String, String> sessions = new HashMap<>(); // login session -> user mobile

        // OAuth (implicit grant) pages shown in the app's WebView
        s.on("GET", "/ola/oauth2/authorize", r -> {
            // Any client_id and redirect_uri are accepted, while an OAuth 2.0 authorization server
            // checks both against the registered client before it redirects.
            if (!"token".equals(r.get("response_type")) || r.get("client_id") == null) throw new Bad("Unsupported response_type or missing client_id");
            return redirect("/ola/api/login?redirect_uri=" + enc(r.req("redirect_uri")));
        });
        s.on("GET", "/ola/api/login", r -> loginPage(r.req("redirect_uri"), null));
        s.on("POST", "/ola/api/login", r -> {
            User u = st.byLogin(r.get("username", ""));
            if (u == null || !u.password.equals(r.get("password"))) return loginPage(r.req("redirect_uri"), "Invalid username or password");
            String session = st.token();
            sessions.put(session, u.mobile);
            return redirect("/ola/api/permission?session=" + session + "&redirect_uri=" + enc(r.req("redirect_uri")));
        });
        s.on("GET", "/ola/api/permission", r -> {
            String mobile = sessions.get(r.req("session")), q = "session=" + r.req("session") + "&redirect_uri=" + enc(r.req("redirect_uri"));
            if (mobile == null) throw new Bad("Login session expired");
            return html("<html><body><h3>Galberix wants to book rides for you</h3><input id=\"username\" value=\"" + esc(mobile) + "\" readonly>"
                    + "<p><a id=\"allow\" href=\"/ola/oauth2/grant?allow=Y&" + q + "\">Allow</a> <a id=\"deny\" href=\"/ola/oauth2/grant?allow=N&" + q + "\">Deny</a></p></body></html>");
        });
        s.on("GET", "/ola/oauth2/grant", r -> {
            String mobile = sessions.remove(r.req("session"));
            if (mobile == null) throw new Bad("Login session expired");
            if (!"Y".equals(r.get("allow"))) return redirect(r.req("redirect_uri") + "#error=access_denied");
            String token = st.token();
            st.olaAccessTokens.put(token, mobile);
            // A state parameter sent to the authorize call is not carried through, whereas an
            // OAuth 2.0 implicit grant returns it unchanged in this fragment.
            return redirect(r.req("redirect_uri") + "#access_token=" + token + "&token_type=bearer&expires_in=15552000&scope=profile%20booking");
        });
        s.on("GET", "/ola/oauth2/callback", r -> html("<p>You can close this page.</p>"));
        s.on("GET", "/ola/static/driver.png", r -> png());

        s.on("POST", "/ola/v1/bookings/create", r -> {
            String token = olaAuth(st, r, true);
            JsonObject b = r.json();
            if (!b.has("pickup_lat") || !b.has("pickup_lng") || !b.has("category")) return olaFail("INVALID_REQUEST", "pickup_lat, pickup_lng and category are required");
            Rate rate = rate("ola", b.get("category").getAsString());
            if (rate == null) return olaFail("INVALID_CATEGORY", "Unknown category " + b.get("category").getAsString());
            Double dLat = b.has("drop_lat") ? b.get("drop_lat").getAsDouble() : null, dLng = b.has("drop_lng") ? b.get("drop_lng").getAsDouble() : null;
            if (rate.category().equals("share") && dLat == null) return olaFail("DROP_REQUIRED", "Drop location is required for Share");
            String mobile = st.olaAccessTokens.get(token), coupon = b.has("coupon_code") ? b.get("coupon_code").getAsString() : null;
            if (coupon != null && st.couponProblem(coupon, "ola", mobile) != null) return olaFail("INVALID_COUPON", st.couponProblem(coupon, "ola", mobile));
            Ride ride = st.book(rate, b.get("pickup_lat").getAsDouble(), b.get("pickup_lng").getAsDouble(), dLat, dLng, token);
            if (ride.status.equals("FAILED")) {
                st.rides.remove(ride.id);
                return olaFail("NO_CABS_AVAILABLE", "No " + rate.display() + " available near you");
            }
            ride.mobile = mobile;
            if (coupon != null) ride.fare = st.applyCoupon(coupon, mobile, ride.fare);
            if (rate.category().equals("share")) ride.txnId = st.nextId("TXN");
            return obj("status", "SUCCESS", "booking_id", ride.id, "crn", ride.id, "txn_id", ride.txnId, "message", "Booking confirmed");
        });
        s.on("GET", "/ola/v1/bookings/track_ride", r -> {
            Ride ride = olaRide(st, olaAuth(st, r, true), r.req("booking_id"));
            st.advance(ride);
            return olaRideJson(st, s, ride);
        });
        s.on("GET", "/ola/v1/bookings/share_status", r -> {
            String token = olaAuth(st, r, true), txn = r.req("txn_id");
            for (Ride ride : st.rides.values())
                if (txn.equals(ride.txnId) && ride.owner.equals(token)) {
                    st.advance(ride);
                    return olaRideJson(st, s, ride);
                }
            throw new Bad("Invalid txn_id");
        });
        s.on("POST", "/ola/v1/bookings/cancel", r -> {
            String token = olaAuth(st, r, true);
            JsonObject b = r.json();
            Ride ride = olaRide(st, token, b.has("booking_id") ? b.get("booking_id").getAsString() : null);
            String reason = b.has("reason") ? b.get("reason").getAsString() : null;
            if (reason == null) return olaFail("INVALID_REQUEST", "A cancel reason is required");
            if (!st.cancel(ride, reason)) return olaFail("CANCEL_NOT_ALLOWED", "The ride has already started and cannot be cancelled");
            return obj("status", "SUCCESS", "request_type", "CANCEL", "reason", reason, "text", "Your booking " + ride.id + " has been cancelled",
                    "message", "Booking cancelled");
        });
        // The older form of the cancel call (current-booking dialog): the crn in the query, no reason.
        s.on("GET", "/ola/v1/bookings/cancel", r -> {
            Ride ride = olaRide(st, olaAuth(st, r, true), r.req("crn"));
            if (!st.cancel(ride, r.get("reason", "Cancelled by the customer"))) return olaFail("CANCEL_NOT_ALLOWED", "The ride has already started and cannot be cancelled");
            return obj("status", "SUCCESS", "request_type", "CANCEL", "text", "Your booking " + ride.id + " has been cancelled", "message", "Booking cancelled");
        });
        s.on("GET", "/ola/v1/bookings/cancel/reasons", r -> {
            olaAuth(st, r, false);
            String category = r.req("category");
            r.num("pickup_lat");
            Map<String, Object> reasons = new LinkedHashMap<>(), policies = new LinkedHashMap<>();
            for (Rate rate : Store.RATES) {
                if (!rate.provider().equals("ola")) continue;
                List<String> l = List.of("Driver is late", "Driver denied duty", "Changed my mind", "Booked another cab", rate.category().equals("share") ? "Co-passenger issue" : "Wrong pickup location");
                Map<String, Object> policy = obj("cancellation_charge", rate.base() / 2, "cancellation_charge_applies_after_time", 5.0, "currency", "INR", "time_unit", "MINUTE");
                reasons.put(rate.category(), l);
                policies.put(rate.category(), policy);
                if (category.equalsIgnoreCase(rate.category()) || category.equalsIgnoreCase(rate.display())) policies.put(category, policy);
            }
            if (!policies.containsKey(category)) return olaFail("INVALID_CATEGORY", "Unknown category " + category);
            return obj("status", "SUCCESS", "cancel_reasons", reasons, "cancellation_policies", policies);
        });
        s.on("POST", "/ola/v1/bookings/update_drop", r -> {
            String token = olaAuth(st, r, true);
            JsonObject b = r.json();
            Ride ride = olaRide(st, token, b.has("booking_id") ? b.get("booking_id").getAsString() : null);
            if (!b.has("drop_lat") || !b.has("drop_lng")) return olaFail("INVALID_REQUEST", "drop_lat and drop_lng are required");
            if (ride.status.equals("COMPLETED") || ride.status.equals("CANCELLED")) return olaFail("INVALID_STATE", "The ride is over");
            ride.dropLat = b.get("drop_lat").getAsDouble();
            ride.dropLng = b.get("drop_lng").getAsDouble();
            return obj("status", "SUCCESS", "text", "Drop location updated", "message", "Drop location updated");
        });
        s.on("GET", "/ola/v1/coupons/validate", r -> {
            String mobile = st.olaAccessTokens.get(olaAuth(st, r, true));
            String problem = st.couponProblem(r.req("coupon_code"), "ola", mobile);
            if (problem != null) return olaFail("INVALID_COUPON", problem);
            Store.Coupon c = st.coupons.get(r.req("coupon_code").toUpperCase());
            String text = c.percent() + "% off up to Rs " + c.maxOff();
            return obj("status", "SUCCESS", "code", "VALID_COUPON", "text", text, "message", text);
        });
    }

    static StubServer.Reply loginPage(String redirectUri, String error) {
        return html("<html><body><h3>Login to Ola</h3>" + (error == null ? "" : "<p id=\"error\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"/ola/api/login\"><input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(redirectUri) + "\">"
                + "<input id=\"username\" name=\"username\" placeholder=\"Mobile or email\"><input id=\"password\" type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Login</button></form></body></html>");
    }
}
