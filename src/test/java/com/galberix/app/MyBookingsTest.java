/*
 * Robolectric tests of the bookings screen's intra-city and outstation tabs against the stub
 * server. Helpers seed the server's Store with a user, rides and outstation booking maps, and
 * write the preferences that log the app in. Only then is MyBookingsActivity built or resumed,
 * since its lists load from the server at that point. Rows are read from the wrapped ListView of
 * each tab's sticky-header list. Row views can be rebuilt, so after any state change the tests
 * call layout() and look the row up again by booking id before asserting.
 */
package com.galberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galberix.app.activity.BookingPageActivity;
import com.galberix.app.activity.BookingPageActivityForJugnoo;
import com.galberix.app.activity.LoginActivity;
import com.galberix.app.activity.LoginActivityNewFlow;
import com.galberix.app.activity.MyBookingsActivity;
import com.galberix.app.activity.OutStationConfirmBookingAndPaymentActivity;
import com.galberix.app.fragment.MyBookingsFragmentIntraCity;
import com.galberix.app.fragment.MyBookingsFragmentOutstation;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.stubserver.Store;
import com.galberix.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A 2000dp screen height leaves room for every booking row to be laid out as a child of the list,
 * which rows() counts on.
 */
@Config(qualifiers = "h2000dp")
public class MyBookingsTest extends AppTest {

    @Test
    public void intraCityTabListsServerBookingsNewestFirstAndEachRowCallsSharesTracksAndCancels() {
        // The three rides differ in provider, owner token and time. Their times fix the
        // newest-first order, and the "S" status marks the one that shows as completed.
        Store.User u = login("9810000001");
        String olaToken = olaLogin(u);
        Store.Ride jug = ride("jugnoo", u, u.authToken, "B", "2024-05-03 18:40:00");
        Store.Ride ola = ride("ola", u, olaToken, "B", "2024-05-02 09:15:00");
        Store.Ride done = ride("mega", u, u.authToken, "S", "2024-04-28 07:00:00");
        MyBookingsActivity a = Robolectric.setupActivity(MyBookingsActivity.class);
        View tab = fragment(a, MyBookingsFragmentIntraCity.class).getView();
        idleUntil(() -> rows(tab).size() == 3);

        // newest first, each day under its own date header
        assertEquals(List.of(jug.id, ola.id, done.id), rowIds(tab));
        assertEquals(List.of("03 May 2024", "02 May 2024", "28 Apr 2024"), headers(tab));
        // The "S" booking shows "Completed" on its action and has its bottom_view hidden.
        assertEquals("Completed", text(row(tab, done.id), R.id.cancel_action));
        assertEquals(View.GONE, row(tab, done.id).findViewById(R.id.bottom_view).getVisibility());

        View jr = row(tab, jug.id);
        jr.findViewById(R.id.call_icon).performClick();
        // The stored driver number has no country prefix; the call intent adds "+91" in front of
        // it.
        assertEquals("tel:+91" + jug.driverNumber, next(a).getData().toString());
        jr.findViewById(R.id.share_icon).performClick();
        Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text names the row's provider and gives the driver's number with the same
        // "+91" prefix.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("number is " + jug.cabNumber + ". Contact your jugnoo cab driver at +91" + jug.driverNumber + "."));
        jr.findViewById(R.id.tracking_icon).performClick();
        Intent track = next(a);
        // Tracking opens a different booking screen depending on the row's provider, and passes
        // the row's data under MY_BOOKINGS_DATA.
        assertEquals(BookingPageActivityForJugnoo.class.getName(), track.getComponent().getClassName());
        assertEquals(jug.id, ((MyBookingData) track.getParcelableExtra("MY_BOOKINGS_DATA")).getBookingId());
        row(tab, ola.id).findViewById(R.id.tracking_icon).performClick();
        assertEquals(BookingPageActivity.class.getName(), next(a).getComponent().getClassName());

        // cancel asks first, then goes through the row's own provider and the list shows the outcome
        jr.findViewById(R.id.cancel_action).performClick();
        yes();
        // After the confirmation, the latest dialog is the result dialog. Its body is filled once
        // the server answers, so the test waits for "cancelled" to appear.
        Dialog d = ShadowDialog.getLatestDialog();
        idleUntil(() -> text(d, R.id.body_dialog_text).contains("cancelled"));
        assertEquals("Booking " + jug.id + " cancelled", text(d, R.id.body_dialog_text));
        d.findViewById(R.id.dialog_ok_button).performClick();
        // Closing the result dialog refreshes the list, so layout() runs and the row is looked up
        // again before its action is checked.
        layout();
        assertEquals("Cancelled", text(row(tab, jug.id), R.id.cancel_action));
        assertFalse(row(tab, jug.id).findViewById(R.id.cancel_action).isClickable());
        // The server's record of the booking now has status "C".
        assertEquals("C", server.store.bookings.get(jug.id).get("bookingStatus"));
    }

    @Test
    public void eachIntraCityProviderServiceChecksStatusOrCancelsAndTheRowFollows() {
        // The four rides are an hour apart, which fixes their order in the list.
        Store.User u = login("9810000002");
        String olaToken = olaLogin(u);
        Store.Ride olaP = ride("ola", u, olaToken, "P", "2024-06-01 10:00:00");
        olaP.driverLat = olaP.pickLat + 0.03; // the driver is still on the way
        Store.Ride olaB = ride("ola", u, olaToken, "B", "2024-06-01 09:00:00");
        Store.Ride mega = ride("mega", u, u.authToken, "P", "2024-06-01 08:00:00");
        Store.Ride easy = ride("easy", u, u.authToken, "P", "2024-06-01 07:00:00");
        MyBookingsActivity a = Robolectric.setupActivity(MyBookingsActivity.class);
        View tab = fragment(a, MyBookingsFragmentIntraCity.class).getView();
        idleUntil(() -> rows(tab).size() == 4);

        // Ola status: a driver is assigned, the row turns booked and the server is told
        assertEquals("Driver Assigned", status(tab, olaP.id));
        assertEquals(olaP.driverName, text(row(tab, olaP.id), R.id.driver_name));
        // The status check also starts RegistrationService. Robolectric only records started
        // services, so the test runs it itself through handleIntent to push the change to the
        // server.
        Intent update = shadowOf(a).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationService.class, update).create().handleIntent();
        assertEquals("B", server.store.bookings.get(olaP.id).get("bookingStatus"));
        assertEquals(olaP.driverName, server.store.bookings.get(olaP.id).get("driverName"));

        // Ola cancel goes through OlaCancelDialog with the reason picked there
        row(tab, olaB.id).findViewById(R.id.cancel_action).performClick();
        // The cancel dialog fills its reason list after loading. Child index 2 is the reason
        // asserted afterwards, both on the server ride and on the service intent.
        Dialog ocd = ShadowDialog.getLatestDialog();
        RadioGroup reasons = ocd.findViewById(R.id.cancel_text_radiogroup);
        idleUntil(() -> reasons.getChildCount() > 0);
        ((RadioButton) reasons.getChildAt(2)).setChecked(true);
        ocd.findViewById(R.id.dialog_ok_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        idleUntil(() -> text(d, R.id.body_dialog_text).contains("cancelled"));
        d.findViewById(R.id.dialog_ok_button).performClick();
        layout();
        assertEquals("Cancelled", text(row(tab, olaB.id), R.id.cancel_action));
        assertEquals("Changed my mind", server.store.rides.get(olaB.id).cancelReason);
        // The update service started after the cancel carries the chosen reason as
        // OLA_CANCELLATION_REASON.
        assertEquals("Changed my mind", shadowOf(a).getNextStartedService().getStringExtra("OLA_CANCELLATION_REASON"));

        // Mega status copies the driver; Easy cancels
        assertEquals("Driver is on the way", status(tab, mega.id));
        // The status check on this ride copies the driver's name into the row as well.
        assertEquals(mega.driverName, text(row(tab, mega.id), R.id.driver_name));
        // Cancelling this provider's ride asks first and then sets the server status to "C", the
        // same as the first test.
        row(tab, easy.id).findViewById(R.id.cancel_action).performClick();
        yes();
        Dialog e = ShadowDialog.getLatestDialog();
        idleUntil(() -> text(e, R.id.body_dialog_text).contains("cancelled"));
        e.findViewById(R.id.dialog_ok_button).performClick();
        layout();
        assertEquals("Cancelled", text(row(tab, easy.id), R.id.cancel_action));
        assertEquals("C", server.store.bookings.get(easy.id).get("bookingStatus"));
    }

    @Test
    public void outstationTabOffersLoginToAGuestThenPaysChecksCancelsAndCallsThroughEachVendor() {
        // The logged-in flag is cleared, so the outstation tab opens as a guest with a login
        // prompt.
        AndroidUtils.setBooleanSharedPreference(RuntimeEnvironment.getApplication(), LoginActivity.SP_KEY_USER_LOGGED_IN, false);
        // The controller is kept so the lifecycle can be driven again after the login is seeded.
        ActivityController<MyBookingsActivity> c = Robolectric.buildActivity(MyBookingsActivity.class).setup();
        MyBookingsActivity a = c.get();
        View tab = fragment(a, MyBookingsFragmentOutstation.class).getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.vg_go_to_login).getVisibility());
        tab.findViewById(R.id.b_login).performClick();
        assertEquals(LoginActivityNewFlow.class.getName(), next(a).getComponent().getClassName());

        // back from login: the list loads
        Store.User u = login("9810000003");
        out("OUT9001", "AHA", "BNP", u);
        out("OUT9002", "BMS", "BNP", u);
        // The maps returned for two of the bookings are kept, so their fields can be changed later
        // to alter the server's status answers.
        Map<String, Object> gmc = out("OUT9003", "GMC", "BP", u);
        Map<String, Object> roder = out("OUT9004", "RODER", "BP", u);
        // Pausing and resuming through restart makes the tab load again, and now the seeded
        // bookings come back.
        c.pause().stop().restart().start().resume();
        idleUntil(() -> rows(tab).size() == 4);
        // The address line reads "<fromCity> to <destinationCity>".
        assertEquals("New Delhi to Jaipur", text(row(tab, "OUT9001"), R.id.book_address));

        // pay advance: AHA says booked-not-paid and its OK button opens the payment screen
        View aha = row(tab, "OUT9001");
        assertEquals("Pay Advance", text(aha, R.id.driver_details_status_button));
        aha.findViewById(R.id.customer_care_call).performClick();
        // The customer-care call uses the booking's helplineNumber unchanged.
        assertEquals("tel:1800111222", next(a).getData().toString());
        aha.findViewById(R.id.driver_details_status_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        idleUntil(() -> text(d, R.id.body_dialog_text).startsWith("Booked."));
        // For this booking the status dialog's OK button becomes "Make Payment". Clicking it opens
        // the payment screen with the booking under KEY_OUTSTATION_MY_BOOKING_MODEL.
        assertEquals("Make Payment", text(d, R.id.dialog_ok_button));
        d.findViewById(R.id.dialog_ok_button).performClick();
        Intent pay = next(a);
        assertEquals(OutStationConfirmBookingAndPaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("OUT9001", ((MyBookingOutstation) pay.getParcelableExtra("KEY_OUTSTATION_MY_BOOKING_MODEL")).getBookingId());

        // BMS cancel: asked first, then the row and the server show it cancelled
        row(tab, "OUT9002").findViewById(R.id.cancel_action).performClick();
        yes();
        // The row is looked up again on every poll until its action reads "Cancelled"; the server
        // status then reads "BCA".
        idleUntil(() -> "Cancelled".equals(text(row(tab, "OUT9002"), R.id.cancel_action)));
        assertEquals("BCA", server.store.outstation.get("OUT9002").get("bookingStatus"));
        assertFalse(row(tab, "OUT9002").findViewById(R.id.cancel_action).isClickable());

        // GetMeCab status brings the driver: call and share give his number with +91 once
        gmc.put("bookingStatus", "BDD");
        gmc.put("driverName", "Ramesh Kumar");
        gmc.put("driverMobile", "+919812345678");
        outstationStatus(tab, "OUT9003", "Driver details shared");
        View gr = row(tab, "OUT9003");
        // This driver number is stored with "+91" already, and the call and share intents use it
        // as it is, without adding a second prefix.
        assertEquals("+919812345678", text(gr, R.id.driver_number));
        gr.findViewById(R.id.call_icon).performClick();
        assertEquals("tel:+919812345678", next(a).getData().toString());
        gr.findViewById(R.id.share_icon).performClick();
        Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Contact your GMC driver at +919812345678."));

        // Roder status says completed: the reused row's Cancel no longer cancels
        roder.put("bookingStatus", "BCO");
        outstationStatus(tab, "OUT9004", "Trip completed");
        View rr = row(tab, "OUT9004");
        assertEquals("Completed", text(rr, R.id.cancel_action));
        assertFalse(rr.findViewById(R.id.cancel_action).isClickable());
    }

    // ---------------------------------------------------------------- helpers

    private static Store.User login(String mobile) {
        // Creates a verified user with a fresh server token and stores it under its mobile number.
        // It then writes the three login preferences, so the app acts as that user.
        Store.User u = new Store.User();
        u.mobile = mobile;
        u.name = "Asha";
        u.password = "secret";
        u.verified = true;
        u.authToken = server.store.token();
        server.store.users.put(mobile, u);
        Context app = RuntimeEnvironment.getApplication();
        AndroidUtils.setBooleanSharedPreference(app, LoginActivity.SP_KEY_USER_LOGGED_IN, true);
        AndroidUtils.setSharedPreference(app, LoginActivity.SP_KEY_USER_MOBILE, mobile);
        AndroidUtils.setSharedPreference(app, LoginActivity.SP_KEY_AUTH_TOKEN, u.authToken);
        return u;
    }

    /** The Ola tokens the app keeps after its Ola login. */
    private static String olaLogin(Store.User u) {
        // A fresh token is mapped to the user's mobile number on the server. The app-level token
        // stored under "ola" becomes OLA_TOKEN, and the fresh token becomes ACCESS_TOKEN_VALUE.
        // The returned token is used as the owner of rides made through that login.
        String token = server.store.token();
        server.store.olaAccessTokens.put(token, u.mobile);
        Context app = RuntimeEnvironment.getApplication();
        AndroidUtils.setSharedPreference(app, "OLA_TOKEN", server.store.appTokens.get("ola"));
        AndroidUtils.setSharedPreference(app, "ACCESS_TOKEN_VALUE", token);
        return token;
    }

    /** A ride booked with the provider and recorded among the user's bookings, as the booking screens leave it. */
    private static Store.Ride ride(String provider, Store.User u, String owner, String status, String time) {
        // Takes the first rate of the given provider; get() throws NoSuchElementException if no
        // rate exists for it.
        Store.Rate rate = Store.RATES.stream().filter(r -> r.provider().equals(provider)).findFirst().get();
        Store.Ride r = server.store.book(rate, 28.6315, 77.2167, null, null, owner);
        r.mobile = u.mobile;
        // The ride is booked at the Connaught Place coordinates and recorded. Its status and time
        // are then overwritten in the recorded booking, which is what the list reads.
        server.store.record(r, "Connaught Place", null);
        server.store.bookings.get(r.id).put("bookingStatus", status);
        server.store.bookings.get(r.id).put("time", time);
        return r;
    }

    /** An outstation booking as the outstation booking screens leave it. */
    private static Map<String, Object> out(String id, String vendor, String status, Store.User u) {
        // The day of bookingTime is "0" followed by the id's seventh character, so "OUT9003" gives
        // day 03. Ids therefore need at least seven characters. The owner is the user's mobile
        // number, not a token.
        Map<String, Object> b = StubServer.obj("bookingId", id, "cabType", "Sedan", "cabModel", "Dzire", "pickUpAddr", "Connaught Place",
                "fromCity", "New Delhi", "destinationCity", "Jaipur", "bookingStatus", status, "vendorName", vendor,
                "bookingTime", "2024-07-0" + id.charAt(6) + " 10:00", "advanceFare", "1200", "currency", "Rs", "totalFare", "6000",
                "travelType", "Oneway", "helplineNumber", "1800111222", "owner", u.mobile);
        server.store.outstation.put(id, b);
        return b;
    }

    /**
     * Returns the first fragment of the activity's support fragment manager that has the given
     * type, or fails naming that type.
     */
    private static <T> T fragment(MyBookingsActivity a, Class<T> type) {
        for (Object f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Lets the list lay out its rows (layout passes are posted as frames). */
    private static void layout() {
        // Advances the main looper clock by 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static List<View> rows(View tab) {
        // Lays out first, then keeps only children that contain a booking_id view, so header-only
        // children are left out. Only rows currently attached to the list are counted.
        layout();
        ListView list = ((StickyListHeadersListView) tab.findViewById(R.id.previous_booking_list)).getWrappedList();
        List<View> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.booking_id) != null) l.add(list.getChildAt(i));
        return l;
    }

    private static List<String> rowIds(View tab) {
        List<String> l = new ArrayList<>();
        // The regex keeps the first non-space token after "Booking Id: ", so "Booking Id: OUT9001
        // …" gives "OUT9001".
        for (View v : rows(tab)) l.add(text(v, R.id.booking_id).replaceAll("Booking Id: (\\S+).*", "$1"));
        return l;
    }

    /**
     * Reads children without calling layout(), so it relies on an earlier rows() call. A header
     * counts only when it and its parent are both visible, so children whose header is hidden are
     * skipped.
     */
    private static List<String> headers(View tab) {
        List<String> l = new ArrayList<>();
        ListView list = ((StickyListHeadersListView) tab.findViewById(R.id.previous_booking_list)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView h = list.getChildAt(i).findViewById(R.id.sticky_header_tv);
            if (h != null && h.getVisibility() == View.VISIBLE && ((View) h.getParent()).getVisibility() == View.VISIBLE) l.add(h.getText().toString());
        }
        return l;
    }

    private static View row(View tab, String bookingId) {
        // Matches by prefix, taking the first row whose label starts with "Booking Id: " followed
        // by the id.
        for (View v : rows(tab)) if (text(v, R.id.booking_id).startsWith("Booking Id: " + bookingId)) return v;
        throw new AssertionError("no row for " + bookingId);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Confirms the app's "Cancel your Booking?" question. */
    private static void yes() {
        // Clicks the confirmation's positive button and idles the looper, so the cancel request it
        // triggers is under way before the caller looks for the result dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(MyBookingsActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Taps an intra-city row's check status, returns the answer shown and closes the dialog. */
    private static String status(View tab, String bookingId) {
        // The OK button becomes visible only once the answer is in, so the body is read after that
        // and before the dialog is closed. The layout() that follows lets the row show the new
        // state.
        row(tab, bookingId).findViewById(R.id.driver_details_status_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        idleUntil(() -> d.findViewById(R.id.dialog_ok_button).getVisibility() == View.VISIBLE);
        String s = text(d, R.id.body_dialog_text);
        d.findViewById(R.id.dialog_ok_button).performClick();
        layout();
        return s;
    }

    /** Taps an outstation row's status button and closes the answer, which must be the given one. */
    private static void outstationStatus(View tab, String bookingId, String expected) {
        // Waits until the dialog body equals the expected text exactly, then closes the dialog and
        // lays out the list again.
        row(tab, bookingId).findViewById(R.id.driver_details_status_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        idleUntil(() -> text(d, R.id.body_dialog_text).equals(expected));
        d.findViewById(R.id.dialog_ok_button).performClick();
        layout();
    }
}
