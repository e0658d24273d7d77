/*
 * Runs the Ola and Uber booking screens under Robolectric against the HTTP server that AppTest
 * exposes as `server`, checking each screen's views, the intents it starts, the shared preferences
 * it writes and the records the server's store ends up with. The static helpers walk the server's
 * Ola OAuth pages directly over HttpURLConnection to get the same login, permission and callback
 * URLs the WebView would see, plus a real access token. They also build intent extras from the
 * server's own cab list, so the screens receive cab types the server knows. Each test starts an
 * activity, waits with idleUntil for a visible state, then asserts. setUp seeds the one verified
 * user that every sign-in helper logs in as.
 */
package com.galberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galberix.app.activity.BookingConfirmActivity;
import com.galberix.app.activity.BookingPageActivity;
import com.galberix.app.activity.OyeWebViewActivity;
import com.galberix.app.activity.SetDestinationActivity;
import com.galberix.app.activity.SetSourceActivityMaps;
import com.galberix.app.activity.TaxiOnListViewActivity;
import com.galberix.app.activity.UberActivity;
import com.galberix.app.activity.UberBookViewActivity;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.Seats;
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.stubserver.Store;
import com.galberix.stubserver.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.uber.sdk.android.rides.RideRequestView;
import com.uber.sdk.android.rides.RideRequestViewError;
import com.uber.sdk.android.rides.auth.AccessToken;
import com.uber.sdk.android.rides.auth.AccessTokenManager;
import com.uber.sdk.android.rides.auth.AuthenticationError;
import com.uber.sdk.android.rides.auth.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Ola (web login, confirm, booking page) and Uber (list, ride request) against the stub server. */
public class OlaUberTest extends AppTest {
    // Connaught Place to India Gate, New Delhi
    static final double LAT = 28.6315, LNG = 77.2167, DLAT = 28.6129, DLNG = 77.2295;
    /**
     * Credentials of the seeded user; olaLoginPages posts exactly these values unencoded, which
     * works only because both are plain digits and letters.
     */
    static final String MOBILE = "9811122233", PASSWORD = "secret1";

    /**
     * Set in setUp before each test; used as the Context for intents, shared preferences and the
     * package, location and service shadows.
     */
    Application app;

    @Before
    public void setUp() {
        // Read again for every test, so helpers that take `app` always see the application of the
        // current run.
        app = RuntimeEnvironment.getApplication();
        // The store outlives a single test, so the user is added only when absent; an existing
        // record under this number is left as it is.
        if (!server.store.users.containsKey(MOBILE)) {
            Store.User u = new Store.User();
            u.mobile = MOBILE;
            u.password = PASSWORD;
            u.name = "Asha";
            u.email = "asha@example.com";
            // Marked verified so the login flow can pass without any verification step.
            u.verified = true;
            server.store.users.put(MOBILE, u);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Sends one request without following redirects; returns the absolute redirect target (or the body when none). */
    static String fetch(String method, String url, String form) throws IOException {
        // One connection per call, closed by disconnect at the end whichever branch produced the
        // result.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects must not be followed, or the Location header that carries each OAuth step's
        // next URL would be consumed by the connection and lost.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // With a form, the body is sent URL-encoded as UTF-8; with null, nothing is written and
        // the request has no body.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Forces the request to be sent and the status read before the headers are inspected.
        c.getResponseCode();
        String loc = c.getHeaderField("Location");
        String out;
        if (loc != null) out = new URL(new URL(url), loc).toString();
        else try (InputStream in = c.getInputStream()) {
            // Without a redirect the whole body is returned instead; getInputStream throws
            // IOException on an error status, so a failed call ends the test rather than returning
            // text.
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        c.disconnect();
        return out;
    }

    /** The Ola login pages the WebView goes through: [login page, permission page] for the authorize URL. */
    static String[] olaLoginPages(String authorizeUrl) throws IOException {
        // The authorize URL answers with a redirect, so `login` is the login page's absolute URL,
        // not its HTML.
        String login = fetch("GET", authorizeUrl, null);
        // Posting the credentials to the login page redirects again, giving the permission page's
        // URL; wrong credentials would make this return something else and break every later step.
        String permission = fetch("POST", login, "username=" + MOBILE + "&password=" + PASSWORD);
        return new String[]{login, permission};
    }

    /** The redirect the permission page's Allow (Y) or Deny (N) link ends in. */
    static String olaGrant(String permission, String allow) throws IOException {
        // Turns the permission URL into the grant endpoint while keeping its query, e.g.
        // ".../ola/api/permission?state=s" becomes ".../ola/oauth2/grant?allow=Y&state=s"; the
        // grant's redirect, a callback URL carrying the result in its fragment, is returned.
        return fetch("GET", permission.replace("/ola/api/permission?", "/ola/oauth2/grant?allow=" + allow + "&"), null);
    }

    /** An Ola access token, through the server's login flow. */
    static String olaToken() throws IOException {
        // Index 1 is the permission page; "Y" grants access, so the callback holds a token.
        String cb = olaGrant(olaLoginPages(Constants.getOlaAuthorizationUrl())[1], "Y");
        // "#access_token=" is 14 characters, so the token starts right after it and ends at the
        // first '&' after '#'; a fragment with no '&' gives index -1 and substring throws.
        return cb.substring(cb.indexOf("#access_token=") + 14, cb.indexOf('&', cb.indexOf('#')));
    }

    /** The server's cab row for an Ola type, put into extras as TaxiOnListViewActivity.openActivity does. */
    static Bundle olaExtras(String display) throws IOException {
        // Asks the server's cab list for the same fixed pickup and drop, restricted to Ola rows by
        // the appended provider parameter.
        String json = fetch("GET", Constants.getCabsDataURLwithDestination(null, "dev", LAT, LNG, DLAT, DLNG, "New Delhi", "0", 1) + "&provider=ola", null);
        TaxiListResponse.CabsData row = null;
        // Picks the row whose user-facing name matches; with duplicates the last match wins, and
        // with none `row` stays null and the first getter below throws NullPointerException.
        for (TaxiListResponse.CabsData d : new Gson().fromJson(json, TaxiListResponse.class).getData())
            if (d.getUserDisplayName().equals(display)) row = d;
        Bundle b = new Bundle();
        // Key strings are used verbatim, with the same spelling in uberExtras and rideRequest.
        b.putDouble("LATITUDE", LAT);
        b.putDouble("LONGITTUDE", LNG);
        b.putDouble("DEST_LATITUDE", DLAT);
        b.putDouble("DEST_LONGITTUDE", DLNG);
        b.putString("DESTINATION_ADDRESS", "India Gate");
        // Only the Auto type gets this flag, and only Share gets seats and promotional text; Mini
        // gets neither.
        if (display.equals("Auto")) b.putString("OLA_AUTO", "OLA_AUTO");
        if (display.equals("Share")) {
            // The seat list travels as a Serializable so the confirm test can read the same fares
            // back and compare them with the screen.
            b.putSerializable("OLA_SHARE_SEATS", row.getSeats());
            b.putString("OLA_SHARE_PROMOTIONAL_TEXT", row.getOlaSharePromotionalText());
        }
        b.putString("CURRENCY", row.getCurrency());
        b.putString("pickup_mode", "now");
        b.putString("SOURCE_ADDRESS", "Connaught Place");
        b.putString("SOURCE_CITY", "New Delhi");
        // Surge, internal cab type and ETA come from the server row, so assertions stay right
        // whatever values the server chose.
        b.putString("SURGE_BOOKING_FACTOR", row.getSurgeValue());
        b.putString("cab_type", row.getDisplayName());
        b.putString("CAB_TYPE_DISPLAY", row.getUserDisplayName());
        b.putString("cab_eta", row.getEstimateTime());
        // A coupon description is added only when the row's flag is exactly "Y"; a null flag
        // leaves it out.
        if ("Y".equals(row.getCouponAvailable())) b.putSerializable("COUPON_DESC", row.getCouponDesc());
        return b;
    }

    static String text(Dialog d, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Stores the server's Ola app token and a fresh user access token in the preferences the Ola
     * screens read, so they start signed in; needs the user that setUp seeds.
     */
    void olaSignedIn() throws IOException {
        AndroidUtils.setSharedPreference(app, "OLA_TOKEN", server.store.appTokens.get("ola"));
        AndroidUtils.setSharedPreference(app, "ACCESS_TOKEN_VALUE", olaToken());
    }

    BookingConfirmActivity confirm(Bundle extras) {
        // setup() runs create, start, resume and the first layout, so the screen is fully shown on
        // return.
        return Robolectric.buildActivity(BookingConfirmActivity.class, new Intent(app, BookingConfirmActivity.class).putExtras(extras)).setup().get();
    }

    /** Types a code, taps Apply and returns the dialog's answer once the server's reply is in. */
    static String applyCoupon(BookingConfirmActivity a, String code) {
        ((TextView) a.findViewById(R.id.coupon_text)).setText(code);
        // Apply opens a dialog at once; that dialog is the latest one and only later gets the
        // server's answer.
        a.findViewById(R.id.apply_coupon).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The OK button becomes visible only when the reply has been shown, so reading the text
        // earlier could give a placeholder.
        idleUntil(() -> d.findViewById(R.id.coupon_ok_button).getVisibility() == View.VISIBLE);
        return text(d, R.id.coupon_apply_text);
    }

    /** Runs the RegistrationService intent a screen started (an IntentService: handled here in the test's thread). */
    Intent runStartedService() {
        // Takes the oldest service intent still queued; each call consumes one, so they are
        // matched to screen actions in order.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), i.getComponent().getClassName());
        // An IntentService normally works on its own thread; handleIntent runs onHandleIntent
        // directly here, so the server has been told before the next assertion.
        Robolectric.buildIntentService(RegistrationService.class, i).create().handleIntent();
        return i;
    }

    /** Picks a reason in the open OlaCancelDialog (reasons come from the server), confirms, and returns the loading dialog once it shows the result. */
    static Dialog cancelWithReason(String reason) {
        // The cancel dialog must be the most recent dialog when this is called, i.e. right after
        // the screen's cancel button was clicked.
        Dialog cancel = ShadowDialog.getLatestDialog();
        RadioGroup reasons = cancel.findViewById(R.id.cancel_text_radiogroup);
        // Reasons are filled in after the server answers, so the group is empty at first.
        idleUntil(() -> reasons.getChildCount() > 0);
        for (int i = 0; i < reasons.getChildCount(); i++)
            if (((RadioButton) reasons.getChildAt(i)).getText().toString().equals(reason)) reasons.getChildAt(i).performClick();
        cancel.findViewById(R.id.dialog_ok_button).performClick();
        // Confirming replaces the latest dialog with the loading dialog, whose body text appears
        // only once the cancel reply is in.
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> loading.findViewById(R.id.body_dialog_text).getVisibility() == View.VISIBLE);
        return loading;
    }

    @Test
    public void olaWebLoginOpensConfirmWithTokenAndDenialEnds() throws Exception {
        Intent start = new Intent(app, OyeWebViewActivity.class).putExtras(olaExtras("Mini"));
        OyeWebViewActivity a = Robolectric.buildActivity(OyeWebViewActivity.class, start).setup().get();
        WebView web = a.findViewById(R.id.webView1);
        // Creating the screen loads the authorize URL, which the assertions below compare with the
        // app's constant and the server's base URL.
        String authorize = shadowOf(web).getLastLoadedUrl();
        assertEquals(Constants.getOlaAuthorizationUrl(), authorize);
        assertTrue(authorize.startsWith(server.baseUrl() + "/ola/oauth2/authorize"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        String[] pages = olaLoginPages(authorize);
        // Both pages are ordinary navigation: the client must not intercept them, and the progress
        // view shows between start and finish of each load.
        for (String page : pages) {
            assertFalse(client.shouldOverrideUrlLoading(web, page));
            client.onPageStarted(web, page, null);
            assertEquals(View.VISIBLE, a.findViewById(R.id.webview_progress).getVisibility());
            client.onPageFinished(web, page);
        }
        // the permission page reads the user name through the injected script and greets the user
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.INTERFACE.processContent("));
        assertEquals("Logged in Successfully", ((TextView) a.findViewById(R.id.alert_message)).getText().toString());

        // The callback carries the token in its fragment; the client intercepts it (true) instead
        // of letting the WebView load it.
        String callback = olaGrant(pages[1], "Y");
        assertTrue(client.shouldOverrideUrlLoading(web, callback));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BookingConfirmActivity.class.getName(), next.getComponent().getClassName());
        String token = next.getStringExtra("ACCESS_TOKEN_FROM_INTENT");
        // The token handed to the confirm screen must be one the server issued, not text parsed
        // wrongly from the URL.
        assertTrue(server.store.olaAccessTokens.containsKey(token));
        // The internal cab type is lower-case "mini", while the display name passed to olaExtras
        // is "Mini".
        assertEquals("mini", next.getStringExtra("cab_type"));
        assertEquals(LAT, next.getDoubleExtra("LATITUDE", 0), 0);
        assertTrue(a.isFinishing());
        // the confirm screen keeps the token
        Robolectric.buildActivity(BookingConfirmActivity.class, next).setup();
        assertEquals(token, AndroidUtils.getSharedPreference(app, "ACCESS_TOKEN_VALUE"));

        // denying the permission ends the login
        Constants.setRefreshedValue("N");
        OyeWebViewActivity b = Robolectric.buildActivity(OyeWebViewActivity.class, start).setup().get();
        WebView web2 = b.findViewById(R.id.webView1);
        String denied = olaGrant(olaLoginPages(shadowOf(web2).getLastLoadedUrl())[1], "N");
        // A denied grant ends in a callback with an error fragment and no token.
        assertTrue(denied.endsWith("#error=access_denied"));
        assertTrue(shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, denied));
        assertTrue(b.isFinishing());
        assertEquals("Please accept permission to book Ola Cab", ShadowToast.getTextOfLatestToast());
        assertEquals("Y", Constants.getRefreshedValue());
        // Denial starts no activity; the screen only finishes and shows a toast.
        assertEquals(null, shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void olaConfirmShowsSummaryCouponsSeatsBooksAutoAndForwardsOthers() throws Exception {
        olaSignedIn();
        // Cleared so cancel reasons cached by an earlier test do not carry into this one.
        Constants.CANCEL_REASON_OLA = null;
        Bundle share = olaExtras("Share");
        // Unchecked cast: olaExtras stored an ArrayList of Seats under this key.
        ArrayList<Seats> seats = (ArrayList<Seats>) share.getSerializable("OLA_SHARE_SEATS");
        BookingConfirmActivity a = confirm(share);
        assertEquals(share.getString("cab_eta") + " mins away", text(a, R.id.cab_eta));
        assertEquals("Share", text(a, R.id.cab_type));
        assertEquals("Connaught Place", text(a, R.id.cab_source));
        assertEquals("India Gate", text(a, R.id.cab_destination));
        assertEquals("FIRST50 - 50% off up to Rs 75", ((TextView) ((ViewGroup) a.findViewById(R.id.coupon_detail)).getChildAt(0)).getText().toString());
        // Before any selection the fare shows the first seat option's actual fare.
        assertEquals("Rs " + seats.get(0).getOlaShareActualFare(), text(a, R.id.cab_fare));
        ((Spinner) a.findViewById(R.id.seats_dropdown)).setSelection(1);
        // The spinner delivers its selection through the main looper, so the fare text changes
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rs " + seats.get(1).getOlaShareFare() + " ( " + seats.get(1).getOlaShareDiscountString() + " )", text(a, R.id.cab_fare_after_discount));
        // an accepted code, then a rejected one: the rejected one is not sent on
        assertEquals("Coupon Applied successfully", applyCoupon(a, "RIDE10"));
        assertEquals("Applied coupon is not valid on this booking", applyCoupon(a, "NOPE10"));
        a.findViewById(R.id.book_ride).performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(BookingPageActivity.class.getName(), page.getComponent().getClassName());
        // Spinner position 1 reaches the booking page as the string "2".
        assertEquals("2", page.getStringExtra("OLA_SHARE_SEATS"));
        assertFalse(page.hasExtra("OLA_COUPON_CODE"));
        // Share is not booked on this screen: it forwards to the booking page and finishes.
        assertTrue(a.isFinishing());
        // a Mini carries an accepted coupon on
        BookingConfirmActivity mini = confirm(olaExtras("Mini"));
        applyCoupon(mini, "RIDE10");
        mini.findViewById(R.id.book_ride).performClick();
        assertEquals("RIDE10", shadowOf(mini).getNextStartedActivity().getStringExtra("OLA_COUPON_CODE"));

        // an Auto is booked here, reported as pending, then cancelled with a reason
        BookingConfirmActivity auto = confirm(olaExtras("Auto"));
        auto.findViewById(R.id.book_ride).performClick();
        idleUntil(() -> auto.findViewById(R.id.status_layout).getVisibility() == View.VISIBLE);
        String booking = text(auto, R.id.cab_booking_id);
        // The id is everything after "ID:", e.g. "Booking ID:A17" gives "A17"; the server's ride
        // is then looked up by it.
        String id = booking.substring(booking.indexOf("ID:") + 3);
        assertEquals("auto", server.store.rides.get(id).category);
        // Booking queues one RegistrationService intent; its request type and the status the
        // server and local database hold afterwards are checked together.
        assertEquals(2, runStartedService().getIntExtra("REQUEST_TYPE", 0));
        assertEquals("P", server.store.bookings.get(id).get("bookingStatus"));
        assertEquals("P", bookingStatusInDb(id));
        auto.findViewById(R.id.cancel_ride).performClick();
        // Cancelling queues a second service intent, checked after the server's ride record shows
        // the chosen reason.
        Dialog loading = cancelWithReason("Changed my mind");
        assertEquals("Your booking " + id + " has been cancelled", text(loading, R.id.body_dialog_text));
        assertEquals("CANCELLED", server.store.rides.get(id).status);
        assertEquals("Changed my mind", server.store.rides.get(id).cancelReason);
        assertEquals(3, runStartedService().getIntExtra("REQUEST_TYPE", 0));
        assertEquals("C", server.store.bookings.get(id).get("bookingStatus"));
        assertEquals("Changed my mind", server.store.bookings.get(id).get("cancelReason"));
        assertEquals("C", bookingStatusInDb(id));
    }

    @Test
    public void olaBookingPageBooksTracksCallsSharesChangesDropAndCancels() throws Exception {
        olaSignedIn();
        Constants.CANCEL_REASON_OLA = null;
        Bundle extras = olaExtras("Mini");
        // Counted before the screen starts, so only creates made by this test are compared.
        int creates = sent("/ola/v1/bookings/create").size();
        ActivityController<BookingPageActivity> c;
        synchronized (server) { // turning the phone while the server holds the booking keeps the screen, which books once
            c = Robolectric.buildActivity(BookingPageActivity.class, new Intent(app, BookingPageActivity.class).putExtras(extras)).setup();
            turnToLandscape(c);
        }
        BookingPageActivity a = c.get();
        idleUntil(() -> a.findViewById(R.id.booking_view).getVisibility() == View.VISIBLE);
        // Exactly one create request despite the rotation while the booking was held.
        assertEquals(creates + 1, sent("/ola/v1/bookings/create").size());
        // The cab description reads "number / id", so the second part after splitting on " / " is
        // the booking id.
        String id = text(a, R.id.cab_desc).split(" / ")[1];
        Store.Ride ride = server.store.rides.get(id);
        assertEquals("mini", ride.category);
        assertEquals(ride.driverName, text(a, R.id.driver_name));
        assertEquals(ride.cabColor + " " + ride.cabModel, text(a, R.id.cab_model));
        assertEquals(ride.cabNumber + " / " + id, text(a, R.id.cab_desc));
        assertEquals("OTP: " + ride.otp, text(a, R.id.cab_otp));
        assertTrue(text(a, R.id.cab_eta).endsWith(" MINUTE"));
        // kept for the current-booking dialog, and reported as booked
        assertTrue(AndroidUtils.getSharedPreference(app, "CURRENT_BOOKING_DATA").contains("\"booking_id\":\"" + id + "\""));
        assertEquals(2, runStartedService().getIntExtra("REQUEST_TYPE", 0));
        assertEquals("B", server.store.bookings.get(id).get("bookingStatus"));

        // tracking moves the car marker to where the server has the driver
        GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        Marker car = null;
        for (Marker m : map.getMarkers()) if (m.isFlat()) car = m;
        // The position at allotment is kept so the wait below needs an actual move, not just a
        // match.
        LatLng allotted = car.getPosition();
        Marker carMarker = car;
        idleUntil(() -> {
            // Each check advances the main looper by 500 ms so the screen's tracking timer gets to
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            LatLng p = carMarker.getPosition();
            // The marker must reach the driver's stored position to within 1e-9 degrees in each
            // coordinate.
            return !p.equals(allotted) && Math.abs(p.latitude - ride.driverLat) < 1e-9 && Math.abs(p.longitude - ride.driverLng) < 1e-9;
        });
        assertTrue(text(a, R.id.cab_eta).endsWith(" mins"));

        // tracking stops while the screen is away and starts again when it is back
        c.pause().stop();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        int polls = sent("/ola/v1/bookings/track_ride").size();
        c.start().resume();
        // After start and resume, at least one new track request must arrive.
        idleUntil(() -> sent("/ola/v1/bookings/track_ride").size() > polls);

        // call and share the driver's details
        a.findViewById(R.id.booking_call).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI prefixes the driver's number with +91.
        assertEquals("tel:+91" + ride.driverNumber, call.getDataString());
        a.findViewById(R.id.booking_share).performClick();
        // Share starts a chooser; the actual share intent is its EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Thanks for choosing Galberix. Your vehicle, " + ride.cabModel + ", number is " + ride.cabNumber
                + ". Contact your ola cab driver at +91" + ride.driverNumber + ".", share.getStringExtra(Intent.EXTRA_TEXT));

        // change the drop through the destination picker
        a.findViewById(R.id.update_drop_location).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(SetDestinationActivity.class.getName(), pick.getComponent().getClassName());
        PlaceModel gate = new PlaceModel();
        gate.setPlaceNameUpper("Red Fort");
        gate.setLatitude(28.6562);
        gate.setLongitude(77.241);
        // Hands the picked place back as the destination picker's result, as if the user had
        // chosen it.
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("placeObject", gate));
        idleUntil(() -> text(a, R.id.update_drop_location).contains("Red Fort"));
        // The server's ride record has the new drop latitude once the screen shows the new name.
        assertEquals(28.6562, ride.dropLat, 1e-9);
        // A drop change queues its own service intent, and the server's booking then holds the new
        // destination name.
        assertEquals(6, runStartedService().getIntExtra("REQUEST_TYPE", 0));
        assertEquals("Red Fort", server.store.bookings.get(id).get("destinationName"));

        // cancel with a reason from the server's list
        a.findViewById(R.id.booking_cancel).performClick();
        Dialog loading = cancelWithReason("Driver is late");
        assertEquals("Your booking " + id + " has been cancelled", text(loading, R.id.body_dialog_text));
        assertEquals("Driver is late", ride.cancelReason);
        assertEquals(3, runStartedService().getIntExtra("REQUEST_TYPE", 0));
        assertEquals("C", server.store.bookings.get(id).get("bookingStatus"));
        // Cancelling clears the stored current booking and sets the local database row to "C".
        assertEquals(null, AndroidUtils.getSharedPreference(app, "CURRENT_BOOKING_DATA"));
        assertEquals("C", bookingStatusInDb(id));
        // Dismissing the result dialog is what finishes the screen; idling lets that run.
        loading.findViewById(R.id.dialog_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        c.pause().stop();

        // a token Ola no longer accepts logs out of Ola and goes back to the web login
        AndroidUtils.setSharedPreference(app, "ACCESS_TOKEN_VALUE", "expired");
        BookingPageActivity b = Robolectric.buildActivity(BookingPageActivity.class, new Intent(app, BookingPageActivity.class).putExtras(extras)).setup().get();
        idleUntil(b::isFinishing);
        assertEquals("Logged Out. Please login Again", ShadowToast.getTextOfLatestToast());
        // The refused token is removed from preferences and the web login starts with the same cab
        // type.
        assertEquals(null, AndroidUtils.getSharedPreference(app, "ACCESS_TOKEN_VALUE"));
        Intent login = shadowOf(b).getNextStartedActivity();
        assertEquals(OyeWebViewActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("mini", login.getStringExtra("cab_type"));
    }

    @Test
    public void olaRideInProgressLosesItsCancelAndCompletedStopsTracking() throws Exception {
        olaSignedIn();
        BookingPageActivity a = Robolectric.buildActivity(BookingPageActivity.class, new Intent(app, BookingPageActivity.class).putExtras(olaExtras("Mini"))).setup().get();
        idleUntil(() -> a.findViewById(R.id.booking_view).getVisibility() == View.VISIBLE);
        Store.Ride ride = server.store.rides.get(text(a, R.id.cab_desc).split(" / ")[1]);
        // Holding the server's lock makes the status and driver position change together, so no
        // track reply sees only part of it.
        synchronized (server) { // the driver has arrived; the drive to the drop takes no tracking step
            ride.status = "ARRIVED";
            ride.driverLat = ride.dropLat;
            ride.driverLng = ride.dropLng;
        }
        // Once the driver has arrived the cancel button disappears while the booking view stays
        // shown.
        idleUntil(() -> a.findViewById(R.id.booking_cancel).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.booking_view).getVisibility());
        idleUntil(() -> a.findViewById(R.id.final_booking_status_text).getVisibility() == View.VISIBLE);
        assertEquals("Ride Completed", text(a, R.id.final_booking_status_text));
        assertEquals(View.GONE, a.findViewById(R.id.booking_view).getVisibility());
        // After the completed state is shown, 4.5 seconds of real time and an idle looper must add
        // no track requests.
        int polls = sent("/ola/v1/bookings/track_ride").size();
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(polls, sent("/ola/v1/bookings/track_ride").size());
    }

    @Test
    public void olaBookingLeftOrLoggedOutBeforeAllotmentStartsNoTracking() throws Exception {
        olaSignedIn();
        // Kept so the token can later be removed from the server's store while the screen still
        // uses it.
        String token = AndroidUtils.getSharedPreference(app, "ACCESS_TOKEN_VALUE");
        Intent start = new Intent(app, BookingPageActivity.class).putExtras(olaExtras("Mini"));
        // left before the driver is allotted: the booking is still recorded, but nothing tracks it
        synchronized (server) { // the server holds the booking request
            // The screen finishes while its booking request is held, so the reply arrives after
            // the screen has gone.
            Robolectric.buildActivity(BookingPageActivity.class, start).setup().get().finish();
        }
        // The booking is still written to preferences even though the screen has finished.
        idleUntil(() -> AndroidUtils.getSharedPreference(app, "CURRENT_BOOKING_DATA") != null);
        // Then no track requests may follow over 4.5 seconds.
        int polls = sent("/ola/v1/bookings/track_ride").size();
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(polls, sent("/ola/v1/bookings/track_ride").size());

        // the Ola session ends between the booking and the allotment poll: back to the Ola login
        int rides = server.store.rides.size();
        BookingPageActivity b;
        synchronized (server) {
            b = Robolectric.buildActivity(BookingPageActivity.class, start).setup().get();
        }
        // Waits until the server has recorded a new ride, i.e. the booking went through with the
        // old token.
        awaitServer(() -> server.store.rides.size() != rides);
        synchronized (server) {
            // Removing the token under the lock makes the next poll for the driver's allotment
            // unauthorized.
            server.store.olaAccessTokens.remove(token);
        }
        idleUntil(b::isFinishing);
        assertEquals("Logged Out. Please login Again", ShadowToast.getTextOfLatestToast());
        assertEquals(OyeWebViewActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Only pickup and city; the Uber list needs no cab type or destination to start.
     */
    static Bundle uberExtras(double lat, double lng, String address) {
        Bundle b = new Bundle();
        b.putDouble("LATITUDE", lat);
        b.putDouble("LONGITTUDE", lng);
        b.putString("SOURCE_ADDRESS", address);
        b.putString("SOURCE_CITY", "New Delhi");
        return b;
    }

    /** The Uber list requests the server received so far; the last one. */
    static List<StubServer.Recorded> uberRequests() {
        List<StubServer.Recorded> l = new ArrayList<>();
        for (StubServer.Recorded r : server.requests())
            if (r.path().equals("/api/cabs") && "uber".equals(r.params().get("provider"))) l.add(r);
        return l;
    }

    static StubServer.Recorded lastUberRequest() {
        List<StubServer.Recorded> l = uberRequests();
        // Throws IndexOutOfBoundsException when no Uber request has been recorded yet.
        return l.get(l.size() - 1);
    }

    static int rows(ListView list) {
        // Returns -1 before an adapter is set and otherwise the rows minus footer views, so
        // waiting for 2 waits for the real rows.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void uberListRefreshesAndOpensRideRequestOrTheUberLinkOnce() throws Exception {
        // With the flag at 1, the list is expected to open the in-app ride request rather than the
        // Uber app.
        server.store.uberBookingAllowed = 1;
        UberActivity a = Robolectric.buildActivity(UberActivity.class, new Intent(app, UberActivity.class).putExtras(uberExtras(LAT, LNG, "Connaught Place"))).setup().get();
        ListView list = a.findViewById(R.id.taxiList);
        idleUntil(() -> rows(list) == 2);
        assertEquals("Connaught Place", text(a, R.id.tv_source_address));
        assertEquals(server.store.appTokens.get("uber"), AndroidUtils.getSharedPreference(app, "UBER_TOKEN"));
        // the one-time intro dialog of in-app booking
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog intro = ShadowDialog.getLatestDialog();
        assertEquals("Choose the best uber available", text(intro, R.id.body_dialog_text));
        intro.findViewById(R.id.dialog_ok_button).performClick();
        assertFalse(intro.isShowing());
        // Confirming the intro stores its flag in preferences under its own name.
        assertEquals("SHOW_SLIDING_DIALOG_UBER", AndroidUtils.getSharedPreference(app, "SHOW_SLIDING_DIALOG_UBER"));
        // a row opens the ride request
        list.performItemClick(null, 0, 0);
        Intent ride = shadowOf(a).getNextStartedActivity();
        assertEquals(UberBookViewActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals("uber-uberGO", ride.getStringExtra("cab_type"));
        assertEquals("Connaught Place", ride.getStringExtra("SOURCE_ADDRESS"));
        assertEquals(LAT, ride.getDoubleExtra("LATITUDE", 0), 0);

        // refresh button, pull-to-refresh and the location FAB each ask again
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        // Each refresh path must add exactly one request and end with the refresh indicator off.
        int n = uberRequests().size();
        a.findViewById(R.id.cab_results_refresh).performClick();
        idleUntil(() -> uberRequests().size() == n + 1 && !swipe.isRefreshing());
        // Pull-to-refresh cannot be swiped here, so the layout's private listener field is read by
        // reflection and called directly; this depends on the support library naming that field
        // mListener.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        idleUntil(() -> uberRequests().size() == n + 2 && !swipe.isRefreshing());
        // Permission, an enabled GPS provider and a last known location let the location button
        // find a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.643);
        here.setLongitude(77.2195);
        here.setTime(System.currentTimeMillis());
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        a.findViewById(R.id.fab).performClick();
        // The list must be fetched again with the new latitude, sent as the string "28.643".
        idleUntil(() -> "28.643".equals(lastUberRequest().params().get("lat")) && rows(list) == 2);
        // the menu goes back to the cab list
        shadowOf(a).clickMenuItem(R.id.action_ola);
        Intent cabs = shadowOf(a).getNextStartedActivity();
        assertEquals(TaxiOnListViewActivity.class.getName(), cabs.getComponent().getClassName());
        // The cab list screen receives the latitude of the last location, not the starting one.
        assertEquals(28.643, cabs.getDoubleExtra("LATITUDE", 0), 0);
        assertTrue(a.isFinishing());

        // without in-app booking: a destination is needed, then the Uber app opens once
        server.store.uberBookingAllowed = 0;
        PackageInfo uberApp = new PackageInfo();
        uberApp.packageName = "com.ubercab";
        uberApp.applicationInfo = new ApplicationInfo();
        uberApp.applicationInfo.packageName = "com.ubercab";
        shadowOf(app.getPackageManager()).installPackage(uberApp);
        UberActivity b = Robolectric.buildActivity(UberActivity.class, new Intent(app, UberActivity.class).putExtras(uberExtras(LAT, LNG, "Connaught Place"))).setup().get();
        ListView list2 = b.findViewById(R.id.taxiList);
        idleUntil(() -> rows(list2) == 2);
        list2.performItemClick(null, 0, 0);
        // Without a destination the click shows a toast and starts nothing.
        assertEquals(app.getString(R.string.destination_text_mandatory), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(b).getNextStartedActivity());
        // a new source, then a destination, each fetch the list again
        b.findViewById(R.id.vg_source_place).performClick();
        Intent pickSource = shadowOf(b).getNextStartedActivity();
        assertEquals(SetSourceActivityMaps.class.getName(), pickSource.getComponent().getClassName());
        // The picked source goes back as the picker's result, and the list is fetched again with
        // its latitude.
        shadowOf(b).receiveResult(pickSource, android.app.Activity.RESULT_OK, new Intent().putExtra("placeObject", place(null, "Rajiv Chowk", 28.6328, 77.2197)));
        idleUntil(() -> "28.6328".equals(lastUberRequest().params().get("lat")) && rows(list2) == 2);
        assertEquals("Rajiv Chowk", text(b, R.id.tv_source_address));
        b.findViewById(R.id.vg_card_view_destination).performClick();
        Intent pickDrop = shadowOf(b).getNextStartedActivity();
        assertEquals(SetDestinationActivity.class.getName(), pickDrop.getComponent().getClassName());
        // The destination picker's result triggers another fetch, now carrying the destination
        // latitude.
        shadowOf(b).receiveResult(pickDrop, android.app.Activity.RESULT_OK, new Intent().putExtra("placeObject", place(null, "India Gate", DLAT, DLNG)));
        idleUntil(() -> "28.6129".equals(lastUberRequest().params().get("destLat")) && rows(list2) == 2);
        assertEquals("India Gate", text(b, R.id.tv_destination_address));
        list2.performItemClick(null, 0, 0);
        Intent link = shadowOf(b).getNextStartedActivity();
        // The deep link carries the app's Uber client token, both places' coordinates, the product
        // id and names with spaces encoded as '+'.
        assertEquals("uber://?client_id=" + server.store.appTokens.get("uber") + "&action=setPickup&pickup[latitude]=28.6328&pickup[longitude]=77.2197"
                + "&product_id=uber-uberGO&pickup[formatted_address]=Rajiv+Chowk&dropoff[latitude]=28.6129&dropoff[longitude]=77.2295"
                + "&dropoff[formatted_address]=India+Gate", link.getDataString());
        // The click starts exactly one activity.
        assertEquals(null, shadowOf(b).getNextStartedActivity());
        // Turned back on so later screens in this test and other tests expect in-app booking.
        server.store.uberBookingAllowed = 1;

        // an empty answer shows the server's message; tapping it asks again
        UberActivity c = Robolectric.buildActivity(UberActivity.class, new Intent(app, UberActivity.class).putExtras(uberExtras(10.0, 10.0, "Nowhere"))).setup().get();
        idleUntil(() -> c.findViewById(R.id.noResponseMessage).getVisibility() == View.VISIBLE);
        assertEquals("No cabs available at this location", text(c, R.id.noResponseMessage));
        int m = uberRequests().size();
        c.findViewById(R.id.noResponseMessage).performClick();
        // Tapping the message shows a waiting text at once, then a new request brings the same
        // message back.
        assertEquals("Waiting for results .....", text(c, R.id.noResponseMessage));
        idleUntil(() -> uberRequests().size() == m + 1 && text(c, R.id.noResponseMessage).equals("No cabs available at this location"));
    }

    UberBookViewActivity rideRequest() {
        Bundle b = uberExtras(LAT, LNG, "Connaught Place");
        // The ride request screen gets destination and cab type instead of a city.
        b.remove("SOURCE_CITY");
        b.putString("cab_type", "uber-uberGO");
        b.putDouble("DEST_LATITUDE", DLAT);
        b.putDouble("DEST_LONGITTUDE", DLNG);
        b.putString("DESTINATION_ADDRESS", "India Gate");
        return Robolectric.buildActivity(UberBookViewActivity.class, new Intent(app, UberBookViewActivity.class).putExtras(b)).setup().get();
    }

    /** Answers the Uber sign-in the screen started. */
    static void answerLogin(UberBookViewActivity a, int result, Intent data) {
        // Takes the next activity started for a result and checks it is the Uber login before
        // answering it.
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        shadowOf(a).receiveResult(login.intent, result, data);
    }

    @Test
    public void uberRideRequestSignsInThenShowsTheRide() {
        // The text the ride widget is expected to show for the fixed product, pickup and drop.
        String widget = "Product: uber-uberGO\nPickup: Connaught Place (28.6315, 77.2167)\nDropoff: India Gate (28.6129, 77.2295)";
        AccessTokenManager tokens = new AccessTokenManager(app);
        // Any stored token is removed so the first screen must start a sign-in.
        tokens.removeAccessToken();
        // without a token: sign in, then the ride widget
        UberBookViewActivity a = rideRequest();
        RideRequestView view = a.findViewById(R.id.uber_book);
        // Before sign-in the widget shows nothing.
        assertEquals("", view.getText().toString());
        // A successful result stores its token and fills the widget.
        answerLogin(a, android.app.Activity.RESULT_OK, LoginManager.successResult("uber-t1"));
        assertEquals(widget, view.getText().toString());
        assertEquals("uber-t1", tokens.getAccessToken().getToken());
        // an unauthorised widget drops the token and signs in again; cancelling that ends the screen
        view.reportError(RideRequestViewError.UNAUTHORIZED);
        assertEquals(null, tokens.getAccessToken());
        answerLogin(a, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Please login with your uber account to book.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // a failed sign-in ends the screen too
        UberBookViewActivity b = rideRequest();
        // A cancelled result that carries an error shows a different toast but also ends the
        // screen.
        answerLogin(b, android.app.Activity.RESULT_CANCELED, LoginManager.errorResult(AuthenticationError.ACCESS_DENIED));
        assertEquals("There might be some internal error or your credentials are wrong. Try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
        // with a stored token the widget opens at once
        tokens.setAccessToken(new AccessToken("uber-t2"));
        UberBookViewActivity c = rideRequest();
        assertEquals(widget, ((TextView) c.findViewById(R.id.uber_book)).getText().toString());
        assertEquals(null, shadowOf(c).getNextStartedActivityForResult());
    }
}
