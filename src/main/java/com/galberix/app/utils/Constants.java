/*
 * Builds request URLs as plain strings. url() joins the base from getServerBase, a path and
 * alternating name/value pairs, URL-encoding each value as UTF-8 and sending null as an empty
 * value. user() appends the stored mobile and auth token. Many builders call another builder and
 * append more pairs with "&", so the inner builder's pairs always come first. The two static
 * fields are process-wide state shared by every caller.
 */
package com.galberix.app.utils;

import android.content.Context;

import com.galberix.app.model.MyBookingOutstation;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URLs of the app's servers. Every URL starts from one base address, the system property
 * "galberix.server", read each time a URL is built. Path prefixes tell the services apart:
 * /api/... the app's own backend, /ola/..., /jugnoo/..., /mega/..., /easy/..., /autoncab/...,
 * /aha/..., /bms/..., /gmc/..., /roder/... the cab providers, and /maps/api/... Google's web APIs.
 */
public class Constants {

    // Set from the cab list ("defaultCancelReasonOla"); when non-null it replaces the reason tapped in the Ola cancel dialog.
    public static String CANCEL_REASON_OLA = null;

    // "Y" once a booking screen has changed something, so the home and list screens reload.
    private static String refreshedValue = "N";

    /**
     * Returns the value last set; it starts as "N" and keeps that value until a caller sets it
     * again.
     */
    public static String getRefreshedValue() {
        return refreshedValue;
    }

    public static void setRefreshedValue(String value) {
        refreshedValue = value;
    }

    /**
     * The property is read on every call, so changing it affects only URLs built afterwards. When
     * it is unset a local default with no trailing slash is used, which is why every path here
     * starts with "/".
     */
    public static String getServerBase() {
        return System.getProperty("galberix.server", "http://127.0.0.1:8080");
    }

    /**
     * Returns the same base, so Google web API paths are also requested from the app's server.
     */
    public static String getGoogleApiBase() {
        return getServerBase();
    }

    private static String enc(Object value) {
        // A null value becomes empty, so the pair still appears; for example, a null city gives
        // "city=".
        if (value == null) return "";
        try {
            // Uses UTF-8 form encoding: spaces become "+" and reserved characters become percent
            // escapes, so "a b,c" gives "a+b%2Cc". Numbers go through String.valueOf first, so
            // 12.5 gives "12.5".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this fallback to unencoded text is not reached in
            // practice.
            return String.valueOf(value);
        }
    }

    // Builds base + path + "?k1=v1&k2=v2..." from alternating names and values.
    private static String url(String path, Object... params) {
        StringBuilder sb = new StringBuilder(getServerBase()).append(path);
        // Pairs are read two at a time. Names at even indexes go in as given, without encoding;
        // values at odd indexes go through enc. An odd count throws ArrayIndexOutOfBoundsException
        // on the last name. With no pairs no "?" is added, so url("/api/about") is just base +
        // "/api/about", while url("/x", "a", 1, "b", null) gives base + "/x?a=1&b=".
        for (int i = 0; i < params.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(enc(params[i + 1]));
        }
        return sb.toString();
    }

    private static String user(Context ctx) {
        // The result starts with "&", so it fits only after a query that already has "?"; every
        // caller here adds it after at least one pair. Both values are read through Utils on each
        // call, and a null one is sent empty.
        return "&mobile=" + enc(Utils.getUserMobile(ctx)) + "&authToken=" + enc(Utils.getUserAuthToken(ctx));
    }

    // ---------------------------------------------------------------- app backend

    public static String getHomePageFirstLayerUrl(Context ctx, double lat, double lng, String city) {
        return url("/api/home/top", "deviceId", Utils.getDeviceId(ctx), "lat", lat, "lng", lng, "city", city);
    }

    public static String getHomePageOutstationLayerUrl(Context ctx, double lat, double lng, String city) {
        // Same pairs as getHomePageFirstLayerUrl plus versionCode, under its own path.
        return url("/api/home/outstation", "deviceId", Utils.getDeviceId(ctx), "lat", lat, "lng", lng, "city", city, "versionCode", Utils.getAppVersionCode(ctx));
    }

    public static String getCabsDataURL(Context ctx, String deviceId, double lat, double lng, String city, String sortBy, int versionCode) {
        // Base query for the cab list. The destination, extra and Uber variants below all start
        // from this string and append pairs, so the base pairs always come first.
        return url("/api/cabs", "deviceId", deviceId, "lat", lat, "lng", lng, "city", city, "sortBy", sortBy, "versionCode", versionCode);
    }

    public static String getCabsDataURLwithDestination(Context ctx, String deviceId, double lat, double lng, double destLat, double destLng, String city, String sortBy, int versionCode) {
        // The destination doubles are appended as Double text after versionCode, without going
        // through enc.
        return getCabsDataURL(ctx, deviceId, lat, lng, city, sortBy, versionCode) + "&destLat=" + destLat + "&destLng=" + destLng;
    }

    public static String getExtraCabsDataURL(Context ctx, String deviceId, double lat, double lng, String city, String sortBy, int versionCode) {
        return getCabsDataURL(ctx, deviceId, lat, lng, city, sortBy, versionCode) + "&extra=Y";
    }

    public static String getExtraCabsDataURLWithDestination(Context ctx, String deviceId, double lat, double lng, double destLat, double destLng, String city, String sortBy, int versionCode) {
        // Stacks two suffixes: the base query, then destLat and destLng, then extra=Y.
        return getCabsDataURLwithDestination(ctx, deviceId, lat, lng, destLat, destLng, city, sortBy, versionCode) + "&extra=Y";
    }

    public static String getUberDataURL(Context ctx, String deviceId, double lat, double lng, String city, String sortBy, int versionCode) {
        return getCabsDataURL(ctx, deviceId, lat, lng, city, sortBy, versionCode) + "&provider=uber";
    }

    public static String getUberDataURLwithDestination(Context ctx, String deviceId, double lat, double lng, double destLat, double destLng, String city, String sortBy, int versionCode) {
        return getCabsDataURLwithDestination(ctx, deviceId, lat, lng, destLat, destLng, city, sortBy, versionCode) + "&provider=uber";
    }

    public static String getOlaCabsDataURLwithDestination(Context ctx, String deviceId, double lat, double lng, double destLat, double destLng, String city, String cabType, int versionCode) {
        // sortBy is fixed to "0" here, and cabType is added, encoded, after provider=ola.
        return getCabsDataURLwithDestination(ctx, deviceId, lat, lng, destLat, destLng, city, "0", versionCode) + "&provider=ola&cabType=" + enc(cabType);
    }

    public static String getBestRouteOptions(String deviceId, double lat, double lng, double destLat, double destLng, String city, String destCity, int versionCode, Context ctx) {
        return url("/api/routes/best", "deviceId", deviceId, "lat", lat, "lng", lng, "destLat", destLat, "destLng", destLng, "city", city, "destCity", destCity, "versionCode", versionCode);
    }

    public static String getMultiplePublicTransitOptions(String deviceId, Double lat, Double lng, Double destLat, Double destLng, String city, int versionCode, Context ctx) {
        // Takes boxed Doubles, so a null coordinate is sent as an empty value instead of failing.
        return url("/api/routes/transit", "deviceId", deviceId, "lat", lat, "lng", lng, "destLat", destLat, "destLng", destLng, "city", city, "versionCode", versionCode);
    }

    /** The form's mobile, email, password and username go in the POST body. */
    public static String getRegisterUrl(Context ctx) {
        // Only the device id goes in the query.
        return url("/api/user/register", "deviceId", Utils.getDeviceId(ctx));
    }

    /** The login and password go in the POST body. */
    public static String getLoginUrl(Context ctx) {
        return url("/api/user/login", "deviceId", Utils.getDeviceId(ctx));
    }

    public static String getForgotPasswordUrl(String mobile) {
        return url("/api/user/forgot", "mobile", mobile);
    }

    /** The mobile, OTP and new password go in the POST body. */
    public static String getForgotPasswordVerifyUrl() {
        return url("/api/user/forgot/verify");
    }

    public static String getSendOTPEditProfileUrl(String mobile, String authToken) {
        return url("/api/user/otp", "mobile", mobile, "authToken", authToken);
    }

    // Sends the OTP again; same endpoint as the first OTP.
    public static String getResendOTPUrl(String mobile, String authToken) {
        // Calls the same builder as the first send, so both URLs are identical for the same mobile
        // and token.
        return getSendOTPEditProfileUrl(mobile, authToken);
    }

    public static String getOffersUrl(double lat, double lng, String city, Context ctx) {
        // The user pairs come after the location pairs.
        return url("/api/offers", "lat", lat, "lng", lng, "city", city) + user(ctx);
    }

    public static String getVerificationUrl(String mobile, String otp, String authToken) {
        // The OTP travels in the query together with the mobile and token.
        return url("/api/user/verify", "mobile", mobile, "otp", otp, "authToken", authToken);
    }

    public static String getAboutUsUrl() {
        return url("/api/about");
    }

    public static String getUpdateNotificationStatusURL(String deviceId, String gcmToken, String status) {
        return url("/api/notifications/status", "deviceId", deviceId, "gcmToken", gcmToken, "status", status);
    }

    public static String getRegisterTokenURL(String deviceId, String gcmToken, Context ctx) {
        return url("/api/notifications/register", "deviceId", deviceId, "gcmToken", gcmToken);
    }

    public static String getNotificationReceivedAcknowledgementURL(String msgId, String notificationKey, String deviceId) {
        return url("/api/notifications/ack", "msgId", msgId, "notificationKey", notificationKey, "deviceId", deviceId);
    }

    public static String getTrackingUrl(String deviceId, double lat, double lng, String destination, String event, String vendor, String version, int versionCode, String referrer, String olaEmailOrUberToken, String campaign) {
        // olaEmailOrUberToken is sent under the name "userToken". All eleven values are encoded,
        // and null ones go out empty.
        return url("/api/track/event", "deviceId", deviceId, "lat", lat, "lng", lng, "destination", destination, "event", event, "vendor", vendor,
                "version", version, "versionCode", versionCode, "referrer", referrer, "userToken", olaEmailOrUberToken, "campaign", campaign);
    }

    // RegistrationService appends "&city=..." to this one.
    public static String getInitialTrackingUrl(String deviceId, double lat, double lng, String source, String campaignType, String version, int versionCode) {
        // campaignType goes out as "campaign". The URL ends with versionCode, so an appended
        // "&city=..." lands last.
        return url("/api/track/open", "deviceId", deviceId, "lat", lat, "lng", lng, "source", source, "campaign", campaignType, "version", version, "versionCode", versionCode);
    }

    public static String getNotificationTrackingUrl(String deviceId, double lat, double lng, String destination, String event, String vendor, String version, int versionCode, String referrer, String campaign) {
        // Same pairs as getTrackingUrl without the user token, under the notification path.
        return url("/api/track/notification", "deviceId", deviceId, "lat", lat, "lng", lng, "destination", destination, "event", event, "vendor", vendor,
                "version", version, "versionCode", versionCode, "referrer", referrer, "campaign", campaign);
    }

    public static String getMyBookingUrl(Context ctx) {
        // The device id comes first, then the user's mobile and token from user().
        return url("/api/bookings", "deviceId", Utils.getDeviceId(ctx)) + user(ctx);
    }

    public static String getCabsBookingUrlForOyeServer(String deviceId, String accessToken, String surge) {
        // accessToken and surge are passed in by the caller rather than read from storage, and no
        // user() pairs are added.
        return url("/api/bookings/save", "deviceId", deviceId, "accessToken", accessToken, "surge", surge);
    }

    public static String getCabsUpdateBookingUrlForOyeServer(String deviceId) {
        return url("/api/bookings/update", "deviceId", deviceId);
    }

    public static String getCabsCouponUrlForGalberix(String code, String cabType, double lat, double lng, String service, Context ctx) {
        // This overload sends the pickup coordinates. The overload below sends only the code, cab
        // type and vendor, with vendorName under "service".
        return url("/api/coupons/check", "code", code, "cabType", cabType, "lat", lat, "lng", lng, "service", service) + user(ctx);
    }

    public static String getCabsCouponUrlForGalberix(String code, String cabType, String vendorName, Context ctx) {
        return url("/api/coupons/check", "code", code, "cabType", cabType, "service", vendorName) + user(ctx);
    }

    public static String getOutstationSearchUrl(String srcCity, String destCity, String travelType, String travelDate, String returnDate, String multiCities, String travelTime, Context ctx) {
        // Every null value goes out empty; for example, a null returnDate gives "returnDate=".
        return url("/api/outstation/search", "srcCity", srcCity, "destCity", destCity, "travelType", travelType, "travelDate", travelDate,
                "returnDate", returnDate, "multiCities", multiCities, "travelTime", travelTime) + user(ctx);
    }

    public static String getOutstationTandCUrl(String vendorName, String travelType) {
        return url("/api/outstation/terms", "vendor", vendorName, "travelType", travelType);
    }

    /** With the coupon accepted on the booking details screen, or null. */
    public static String getOutstationConfirmBookingUrl(MyBookingOutstation booking, String couponCode, Context ctx) {
        // booking must be non-null because its getters are called. A null couponCode gives
        // "coupon=".
        return url("/api/outstation/book", "bookingId", booking.getBookingId(), "vendor", booking.getVendorName(),
                "inventoryId", booking.getInventoryId(), "pickUpAddr", booking.getPickUpAddr(), "coupon", couponCode) + user(ctx);
    }

    public static String getMyBookingsOutstationUrl(Context ctx) {
        return url("/api/outstation/bookings", "deviceId", Utils.getDeviceId(ctx)) + user(ctx);
    }

    public static String getCabsBookingCancelUrlOutstation(String authToken, String bookingId, String vendorName) {
        // Takes authToken directly and adds no mobile, unlike the outstation search, confirm and
        // list URLs, which use user().
        return url("/api/outstation/cancel", "authToken", authToken, "bookingId", bookingId, "vendor", vendorName);
    }

    // ---------------------------------------------------------------- outstation providers

    public static String getCabsBookingStatusUrlForAHA(String bookingId, String authToken) {
        // The four provider status URLs share one shape: only the path differs, and each sends the
        // same bookingId and authToken pairs.
        return url("/aha/booking/status", "bookingId", bookingId, "authToken", authToken);
    }

    public static String getCabsBookingStatusUrlForBMS(String bookingId, String authToken) {
        return url("/bms/booking/status", "bookingId", bookingId, "authToken", authToken);
    }

    public static String getCabsBookingStatusUrlForGMC(String bookingId, String authToken) {
        return url("/gmc/booking/status", "bookingId", bookingId, "authToken", authToken);
    }

    public static String getCabsBookingStatusUrlForRoder(String bookingId, String authToken) {
        return url("/roder/booking/status", "bookingId", bookingId, "authToken", authToken);
    }

    // ---------------------------------------------------------------- Ola

    public static String getOlaAuthorizationUrl() {
        // redirect_uri is built from the current base and then encoded, so ":" and "/" become
        // percent escapes; the space in the scope becomes "+".
        return url("/ola/oauth2/authorize", "response_type", "token", "client_id", "galberix",
                "redirect_uri", getServerBase() + "/ola/oauth2/callback", "scope", "profile booking");
    }

    public static String getCabsBookingUrlForOla() {
        // Has no query string.
        return url("/ola/v1/bookings/create");
    }

    public static String getOlaTrackingUrl(String bookingId) {
        return url("/ola/v1/bookings/track_ride", "booking_id", bookingId);
    }

    public static String getCabsTrackingUrl(String bookingId) {
        // Returns the same URL as getOlaTrackingUrl.
        return getOlaTrackingUrl(bookingId);
    }

    public static String getOlaShareTrackingUrl(String txnId) {
        // Share rides are tracked by transaction id instead of booking id.
        return url("/ola/v1/bookings/share_status", "txn_id", txnId);
    }

    public static String getCabsBookingCancelUrForOla() {
        return url("/ola/v1/bookings/cancel");
    }

    public static String getCabsBookingCancelReasonUrForOla(String cabType, double lat, double lng) {
        // cabType is sent as "category", together with the pickup point.
        return url("/ola/v1/bookings/cancel/reasons", "category", cabType, "pickup_lat", lat, "pickup_lng", lng);
    }

    public static String getCabsUpdateDropLocationForOla() {
        return url("/ola/v1/bookings/update_drop");
    }

    public static String getCabsCouponUrl(String couponCode) {
        return url("/ola/v1/coupons/validate", "coupon_code", couponCode);
    }

    // ---------------------------------------------------------------- Jugnoo

    public static String makeBookingUrlForJugnooBeforeLogin(Double lat, Double lng, String city, String address, String surge) {
        // Builds the first half of a Jugnoo booking URL, with no user or coupon pairs;
        // getBookingUrlForJugnooAfterLogin completes it.
        return url("/jugnoo/book", "lat", lat, "lng", lng, "city", city, "address", address, "surge", surge);
    }

    public static String getBookingUrlForJugnooAfterLogin(String bookingUrl, String couponCode, Context ctx) {
        // bookingUrl must already carry a query string, since this appends with "&". A null coupon
        // gives "coupon=", followed by the user pairs.
        return bookingUrl + "&coupon=" + enc(couponCode) + user(ctx);
    }

    public static String getBookingUrlForJugnoo(double lat, double lng, String city, String address, String surge, String couponCode, Context ctx) {
        // The primitive lat and lng are boxed to Double for the first-half builder.
        return getBookingUrlForJugnooAfterLogin(makeBookingUrlForJugnooBeforeLogin(lat, lng, city, address, surge), couponCode, ctx);
    }

    public static String getCabsBookingCancelUrlForJugnoo(String bookingId, Context ctx) {
        return url("/jugnoo/cancel", "bookingId", bookingId) + user(ctx);
    }

    public static String getJugnooTrackingUrl() {
        return url("/jugnoo/track");
    }

    // ---------------------------------------------------------------- Mega

    public static String makeCabsBookingUrlForMegaBeforeLogin(Double lat, Double lng, Double destLat, Double destLng, String address, String destination, String city) {
        return url("/mega/book", "lat", lat, "lng", lng, "destLat", destLat, "destLng", destLng, "address", address, "destination", destination, "city", city);
    }

    public static String getCabsBookingUrlForMegaAfterLogin(String bookingUrl, String pickupTime, String couponCode, Context ctx) {
        // Appends pickupTime, then coupon, then the user pairs, in that order, to a URL that
        // already has a query.
        return bookingUrl + "&pickupTime=" + enc(pickupTime) + "&coupon=" + enc(couponCode) + user(ctx);
    }

    public static String getCabsBookingUrlForMega(Double lat, Double lng, String address, String city, Double destLat, Double destLng, String destination, String pickupTime, String couponCode, Context ctx) {
        // Arguments are passed on in the first-half builder's own order, with the destination
        // pairs right after the pickup pair, not in this method's parameter order.
        return getCabsBookingUrlForMegaAfterLogin(makeCabsBookingUrlForMegaBeforeLogin(lat, lng, destLat, destLng, address, destination, city), pickupTime, couponCode, ctx);
    }

    public static String getCabsBookingStatusUrlForMega(String bookingId, Context ctx) {
        return url("/mega/status", "bookingId", bookingId) + user(ctx);
    }

    public static String getCabsBookingCancelUrlForMega(String bookingId, Context ctx) {
        return url("/mega/cancel", "bookingId", bookingId) + user(ctx);
    }

    // ---------------------------------------------------------------- Easy

    public static String makeCabsBookingUrlForEasyBeforeLogin(Double lat, Double lng, String address, String cityId, String zone, String subZone) {
        // cityId is sent under the name "city".
        return url("/easy/book", "lat", lat, "lng", lng, "address", address, "city", cityId, "zone", zone, "subZone", subZone);
    }

    public static String getCabsBookingUrlForEasyAfterLogin(String bookingUrl, String pickupTime, String couponCode, Context ctx) {
        // Appends the same suffix as the Mega variant: pickupTime, coupon, then user pairs.
        return bookingUrl + "&pickupTime=" + enc(pickupTime) + "&coupon=" + enc(couponCode) + user(ctx);
    }

    public static String getCabsBookingUrlForEasy(double lat, double lng, String address, String cityId, String zone, String subZone, String pickupTime, String couponCode, Context ctx) {
        return getCabsBookingUrlForEasyAfterLogin(makeCabsBookingUrlForEasyBeforeLogin(lat, lng, address, cityId, zone, subZone), pickupTime, couponCode, ctx);
    }

    public static String getCabsBookingStatusUrlForEasy(String bookingId, String city, Context ctx) {
        // Status and cancel calls both need the city as well as the booking id.
        return url("/easy/status", "bookingId", bookingId, "city", city) + user(ctx);
    }

    public static String getCabsBookingCancelUrlForEasy(String bookingId, String city, Context ctx) {
        return url("/easy/cancel", "bookingId", bookingId, "city", city) + user(ctx);
    }

    // ---------------------------------------------------------------- AutoNCab (opened in the browser)

    public static String getAutoNCabUrl(String site, Context ctx) {
        // site is encoded like any other value and comes before the user pairs.
        return url("/autoncab/book", "site", site) + user(ctx);
    }

    // ---------------------------------------------------------------- Google web APIs

    public static String getPlaceDetailsUrl(String placeId) {
        // The id goes as "placeid", together with a fixed key value.
        return url("/maps/api/place/details/json", "placeid", placeId, "key", "YOUR_PLACES_API_KEY");
    }

    public static String getNearbyPlacesApiUrl(LatLng location, String type, int radius, String key) {
        // Latitude and longitude are joined with a comma before encoding, so 12.9 and 77.6 become
        // "12.9%2C77.6". location must be non-null because its fields are read directly.
        return url("/maps/api/place/nearbysearch/json", "location", location.latitude + "," + location.longitude, "radius", radius, "type", type, "key", key);
    }
}
