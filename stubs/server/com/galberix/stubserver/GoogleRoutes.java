// Stand-in for Google's web APIs used by the app (/maps/api/...): Places Text Search, Autocomplete,
// Details and Nearby Search over the places file, and Directions computed from the coordinates.
package com.galberix.stubserver;

import com.galberix.stubserver.StubServer.Bad;
import com.galberix.stubserver.StubServer.Req;
import com.galberix.stubserver.Store.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.galberix.stubserver.StubServer.obj;

public class GoogleRoutes {

    static void register(StubServer s) {
        Store st = s.store;
        s.onError("/maps/", m -> obj("status", "INVALID_REQUEST", "error_message", m));
        s.on("GET", "/maps/api/place/textsearch/json", r -> {
            key(r);
            String[] words = r.req("query").toLowerCase().split("\\s+");
            List<Place> found = new ArrayList<>();
            for (Place p : st.places) {
                String text = (p.name + " " + p.address + " " + p.city).toLowerCase();
                if (Arrays.stream(words).allMatch(text::contains)) found.add(p);
            }
            // All matches come back in one response, without the 20-result pages and
            // next_page_token that Google's Text Search uses.
            return results(sortNear(r, found), "results", p -> obj("name", p.name, "formatted_address", p.address, "place_id", p.id,
                    "geometry", geometry(p), "types", p.types));
        });
        s.on("GET", "/maps/api/place/autocomplete/json", r -> {
            key(r);
            String input = r.req("input").toLowerCase();
            boolean cities = "(cities)".equals(r.get("types"));
            List<Place> found = new ArrayList<>();
            for (Place p : st.places)
                if ((!cities || p.types.contains("locality")) && (p.name.toLowerCase().contains(input) || p.address.toLowerCase().startsWith(input))) found.add(p);
            return results(sortNear(r, found), "predictions", p -> {
                String description = p.types.contains("locality") ? p.address : p.name + ", " + p.city + ", " + p.country;
                List<Map<String, Object>> terms = new ArrayList<>();
                int offset = 0;
                for (String t : description.split(", ")) {
                    terms.add(obj("offset", offset, "value", t));
                    offset += t.length() + 2;
                }
                return obj("description", description, "place_id", p.id, "terms", terms, "types", p.types);
            });
        });
        s.on("GET", "/maps/api/place/details/json", r -> {
            key(r);
            Place p = st.place(r.get("placeid", r.get("place_id", "")));
            if (p == null) return obj("status", "NOT_FOUND", "error_message", "Unknown place id");
            return obj("status", "OK", "result", obj("place_id", p.id, "name", p.name, "formatted_address", p.address, "geometry", geometry(p), "types", p.types,
                    "address_components", List.of(obj("long_name", p.city, "short_name", p.city, "types", List.of("locality", "political")),
                            obj("long_name", p.country, "short_name", p.country.substring(0, 2).toUpperCase(), "types", List.of("country", "political")))));
        });
        s.on("GET", "/maps/api/place/nearbysearch/json", r -> {
            key(r);
            double[] at = latLng(st, r.req("location"));
            double radiusKm = r.num("radius") / 1000;
            String type = r.get("type");
            List<Place> found = new ArrayList<>();
            for (Place p : st.places)
                if ((type == null || p.types.contains(type)) && Store.km(at[0], at[1], p.lat, p.lng) <= radiusKm) found.add(p);
            // Results are always ordered by distance, while Google ranks Nearby Search by
            // prominence unless rankby=distance is given.
            found.sort(Comparator.comparingDouble(p -> Store.km(at[0], at[1], p.lat, p.lng)));
            return results(found, "results", p -> obj("name", p.name, "vicinity", p.address, "place_id", p.id, "geometry", geometry(p), "types", p.types));
        });
        s.on("GET", "/maps/api/directions/json", r -> {
            key(r);
            double[] a = latLng(st, r.req("origin")), b = latLng(st, r.req("destination"));
            String mode = r.get("mode", "driving");
            double speed = Map.of("walking", 5.0, "bicycling", 14.0, "transit", 20.0).getOrDefault(mode, 25.0);
            // The path runs along the straight line from origin to destination, cut into four
            // equal steps with one fixed speed per mode, whereas Google follows the road network.
            int n = 4;
            List<Map<String, Object>> steps = new ArrayList<>();
            List<double[]> all = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                double[] p = lerp(a, b, (double) i / n), q = lerp(a, b, (double) (i + 1) / n);
                double km = Store.roadKm(p[0], p[1], q[0], q[1]);
                steps.add(obj("distance", dist(km), "duration", dur(km, speed), "start_location", loc(p), "end_location", loc(q), "travel_mode", mode.toUpperCase(),
                        "html_instructions", i == 0 ? "Head towards destination" : "Continue straight", "polyline", obj("points", encode(List.of(p, lerp(p, q, 0.5), q)))));
                all.add(p);
            }
            all.add(b);
            double km = Store.roadKm(a[0], a[1], b[0], b[1]);
            Map<String, Object> leg = obj("distance", dist(km), "duration", dur(km, speed), "start_location", loc(a), "end_location", loc(b),
                    "start_address", r.req("origin"), "end_address", r.req("destination"), "steps", steps);
            return obj("status", "OK", "routes", List.of(obj("summary", "Fastest route", "legs", List.of(leg), "overview_polyline", obj("points", encode(all)))));
        });
    }

    static void key(Req r) {
        // Any key value passes and only a missing key is refused, unlike Google, which also
        // rejects keys that are invalid or not enabled for the API.
        if (r.get("key") == null) throw new StubServer.Halt(StubServer.json(200, obj("status", "REQUEST_DENIED", "error_message", "This API requires an API key")));
    }

    interface Shape {
        Map<String, Object> of(Place p);
    }

    static Map<String, Object> results(List<Place> found, String name, Shape shape) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Place p : found) l.add(shape.of(p));
        return obj("status", l.isEmpty() ? "ZERO_RESULTS" : "OK", name, l);
    }

    /** Nearest first when the request has a location bias. */
    static List<Place> sortNear(Req r, List<Place> found) {
        if (r.get("location") != null) {
            double[] at = parse(r.get("location"));
            if (at != null) found.sort(Comparator.comparingDouble(p -> Store.km(at[0], at[1], p.lat, p.lng)));
        }
        return found;
    }

    static double[] parse(String s) {
        String[] p = s.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "lat,lng" or the name of a known place. */
    static double[] latLng(Store st, String s) {
        double[] at = parse(s);
        if (at != null) return at;
        for (Place p : st.places) if (p.name.equalsIgnoreCase(s.trim())) return new double[]{p.lat, p.lng};
        // An address that Google would geocode fails here unless it is "lat,lng" or the exact name
        // of a stored place; Google answers such an unresolvable location with status NOT_FOUND.
        throw new Bad("Unknown location " + s);
    }

    static Map<String, Object> geometry(Place p) {
        return obj("location", obj("lat", p.lat, "lng", p.lng));
    }

    static Map<String, Object> loc(double[] p) {
        return obj("lat", p[0], "lng", p[1]);
    }

    static double[] lerp(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
    }

    static Map<String, Object> dist(double km) {
        return obj("text", km < 1 ? Math.round(km * 1000) + " m" : String.format(Locale.US, "%.1f km", km), "value", Math.round(km * 1000));
    }

    static Map<String, Object> dur(double km, double speed) {
        int min = Math.max(1, Store.minutes(km, speed));
        // Hours are always written in the plural, so 60 minutes reads "1 hours 0 mins", where
        // Google writes "1 hour".
        return obj("text", min >= 60 ? min / 60 + " hours " + min % 60 + " mins" : min + (min == 1 ? " min" : " mins"), "value", min * 60);
    }

    /** Google's encoded polyline format. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long d : new long[]{lat - pLat, lng - pLng}) {
                long v = d < 0 ? ~(d << 1) : d << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            pLat = lat;
            pLng = lng;
        }
        return sb.toString();
    }
}
