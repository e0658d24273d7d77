/*
 * Robolectric tests that drive the outstation cab booking flow screen by screen against the stub
 * server inherited from AppTest: the search form, the results list, the booking details, login,
 * payment and My Bookings. Each test builds an activity, acts on its views, then takes the next
 * screen's intent with getNextStartedActivity and builds that screen from it, so every step starts
 * from the intent the app really sent. The helpers idle the main looper after each action, so
 * posted UI work has run before any assertion reads a view. State is shared through server.store,
 * which the tests read to check fares and saved bookings, and through AddressBook, reset before
 * every test.
 */
package com.galberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.galberix.app.activity.LoginActivityNewFlow;
import com.galberix.app.activity.MyBookingsActivity;
import com.galberix.app.activity.OutStationCabBookingDetailsActivity;
import com.galberix.app.activity.OutStationConfirmBookingAndPaymentActivity;
import com.galberix.app.activity.OutStationSearchFormActivity;
import com.galberix.app.activity.OutstationSearchResultsActivity;
import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.model.OutStationSearchResultsModel;
import com.galberix.app.model.PlaceAutoSuggestorModel;
import com.galberix.app.utils.ExtendTextView;
import com.galberix.app.utils.MyAutoCompleteTextView;
import com.galberix.app.utils.Utils;
import com.galberix.stubserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Extends AppTest, which supplies server, idleUntil and AddressBook; every test here relies on
 * them.
 */
public class OutstationTest extends AppTest {

    /** Every position is Connaught Place, New Delhi. */
    @Before
    public void standAtConnaughtPlace() {
        // Runs before each test, so any address lookup resolves to this place; the first test
        // waits for the pickup text "Connaught Place,New Delhi" that is built from it.
        AddressBook.set("Connaught Place", "New Delhi", "India");
    }

    private static Context app() {
        // The Robolectric application context, used to build intents and to reach system services
        // such as the location manager.
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the picker (SetCityActivity or SetSourceActivity) the screen started: text search, tap the row named so; its result. */
    private static Intent pick(Intent started, String query, String name) throws Exception {
        // The picker's class is resolved from the started intent's component name, so this one
        // helper serves both pickers; setup() takes it through create, start and resume with the
        // same intent the screen sent.
        Activity picker = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        ExtendTextView box = picker.findViewById(R.id.destination_searchbox_etv);
        ListView list = picker.findViewById(R.id.destination_searchresults_lv);
        box.setText(query);
        // The search starts from the editor action, the same path as the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // One-element array because the lambda below may only capture effectively final locals; -1
        // means no match yet, and when the name appears twice the later index wins because the
        // loop keeps overwriting.
        int[] row = {-1};
        idleUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (name.equals(((PlaceAutoSuggestorModel) list.getAdapter().getItem(i)).getPlaceName())) row[0] = i;
            return row[0] >= 0;
        });
        // performItemClick needs a row view, so one is built with getView and a null convertView;
        // the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        // Waiting for isFinishing makes sure the picker has set its result before it is read; a
        // cancelled pick then fails on the RESULT_OK check here instead of later.
        idleUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    /** Hands the picker's result back to the screen that started it (to the fragment when a fragment started it). */
    private static void pickInto(Activity screen, String query, String name) throws Exception {
        // getNextStartedActivity removes and returns the oldest start still queued, so the tap
        // that opened the picker must be the last start before this call.
        Intent started = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, pick(started, query, name));
        // Idling after the result is delivered lets the screen's posted view updates land before
        // callers read the picked text.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void click(View root, int id) {
        // Idling after the click runs any handlers the click posted, so callers can read views or
        // toasts right away.
        root.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        // Assumes the id is a TextView or a subclass; any other view type throws
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Sets the date picker that the tap opened and presses its OK. */
    private static void pickDate(Calendar c) {
        // Takes whichever dialog opened last, so the tap that opens the date picker must come just
        // before this call, or the cast fails.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // A positive click is the OK button, which calls the dialog's date-set listener with the
        // updated date.
        d.onClick(d, DialogInterface.BUTTON_POSITIVE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void pickTime(int hour, int minute) {
        // Same sequence as pickDate but for the time dialog; the hour is on the 24-hour clock, so
        // (10, 0) shows as "10:00 AM".
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.onClick(d, DialogInterface.BUTTON_POSITIVE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Calendar day(int fromToday) {
        // Calendar.add carries over month and year ends: on 29 January, day(5) gives 3 February.
        // The result depends on the current clock, so the dates these tests pick move with the day
        // they run.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return c;
    }

    private static View tab(OutStationSearchFormActivity form, int position) {
        ViewPager pager = form.findViewById(R.id.viewpager);
        // Selecting the page and idling gives the pager time to create and attach that fragment
        // before its view is read.
        pager.setCurrentItem(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /**
     * The same coordinates as the GPS fix in the first test, passed to the results screen as the
     * home page would pass them.
     */
    private static final double LAT = 28.6315, LNG = 77.2167;

    /** The results screen as the home page's outstation card opens it (HomePageActivity.startOutstationActivity), loaded. */
    private static OutstationSearchResultsActivity results(String travelType, String destination) {
        // Extra keys must match, spelled as they stand, the ones the results screen reads; the
        // formatted date strings are what the header shows in the second test.
        Intent i = new Intent(app(), OutstationSearchResultsActivity.class);
        i.putExtra("LONGITTUDE", LNG);
        i.putExtra("LATITUDE", LAT);
        i.putExtra("OUTSTATION_DIRECT_SEARCH_FROM_HOMEPAGE", "Y");
        i.putExtra("fromCity", "New Delhi");
        i.putExtra("pickUpAddr", "Connaught Place");
        i.putExtra("OUTSTATION_TRAVELTYPE", travelType);
        i.putExtra("destinationCity", destination);
        i.putExtra("country", "India");
        i.putExtra("cabType", "Sedan");
        i.putExtra("DATE_TIME_IN_FORMAT", "Sat, 01 Jun 2030, 10:00 AM");
        i.putExtra("startDate", "2030-06-01");
        i.putExtra("pickUpTime", "10:00");
        i.putExtra("endDate", "2030-06-03");
        // Tab number 1 goes with the round-trip extras here, though the same helper is also called
        // with "Oneway".
        i.putExtra("OUTSTATION_TAB_NUMBER", 1);
        i.putExtra("OUTSTATION_END_DATE_IN_FORMAT", "Mon, 03 Jun 2030");
        OutstationSearchResultsActivity a = Robolectric.buildActivity(OutstationSearchResultsActivity.class, i).setup().get();
        // The loader is hidden once the search response has been handled, so the list is filled
        // when this returns.
        idleUntil(() -> a.findViewById(R.id.loader_outstation_search_results).getVisibility() == View.GONE);
        return a;
    }

    /** Taps the result row at this position of the shown tab; the details screen's intent, for the vendor expected there. */
    private static Intent tapRow(OutstationSearchResultsActivity a, int position, String vendor) {
        ListView list = a.findViewById(R.id.list_view_oust_search_results);
        // getView with a null convertView supplies the row view that performItemClick needs; the
        // click should start the details screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent i = shadowOf(a).getNextStartedActivity();
        // Checking the vendor makes a test fail at the tap if the server's row order changes,
        // rather than on a later, less clear assertion.
        assertEquals(vendor, ((MyBookingOutstation) i.getParcelableExtra("KEY_OUTSTATION_MY_BOOKING_MODEL")).getVendorName());
        return i;
    }

    private static Store.User user(String mobile) {
        Store.User u = new Store.User();
        u.mobile = mobile;
        u.email = mobile + "@example.com";
        u.name = "Asha";
        u.password = "secret1";
        u.verified = true;
        u.authToken = server.store.token();
        server.store.users.put(mobile, u);
        return u;
    }

    @Test
    public void searchFormFromTheTabBarFillsPicksAndValidatesThenSearchesMultiCity() throws Exception {
        // Location permissions and a last known GPS fix let the form locate the user with no
        // prompt and no live provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.6315);
        fix.setLongitude(77.2167);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The tab bar opens the form with no extras: it locates the user and fills the pickup address.
        OutStationSearchFormActivity form = Robolectric.buildActivity(OutStationSearchFormActivity.class,
                new Intent(app(), OutStationSearchFormActivity.class)).setup().get();
        // The wait covers three things: the pager exists, its adapter is set, and the first tab's
        // source shows the address found for the fix.
        idleUntil(() -> form.findViewById(R.id.viewpager) != null && ((ViewPager) form.findViewById(R.id.viewpager)).getAdapter() != null
                && "Connaught Place,New Delhi".equals(text(tab(form, 0), R.id.tv_outst_source)));
        // The address lookup for the fix must not have run on the main thread.
        assertFalse(AppTest.AddressBook.usedOnMainThread);
        TabLayout tabs = form.findViewById(R.id.tabs);
        // Three tabs: one way at position 0, round trip at 1, multi city at 2, as the tab() calls
        // below use them.
        assertEquals(3, tabs.getTabCount());
        assertEquals("MULTI CITY", tabs.getTabAt(2).getText().toString());

        // One way: no destination yet, so no search.
        View oneWay = tab(form, 0);
        click(oneWay, R.id.btn_search);
        assertEquals("You must add destination city", ShadowToast.getTextOfLatestToast());
        // The missing destination stops the search before any screen starts.
        assertEquals(null, shadowOf(form).getNextStartedActivity());

        // Departure: yesterday and a time already past today are refused; a later day is taken.
        click(oneWay, R.id.tv_outst_departure);
        pickDate(day(-1));
        assertEquals("Enter Valid Date", ShadowToast.getTextOfLatestToast());
        pickDate(day(0));
        // The form's own current hour and minute on today's date make a time that is no longer in
        // the future, which the form refuses.
        pickTime(form.mCurrentTime.getmHour(), form.mCurrentTime.getmMinute());
        assertEquals("Enter Valid Time", ShadowToast.getTextOfLatestToast());
        // The departure picker is opened again after the refusal, and a date five days out with
        // 10:00 is accepted.
        click(oneWay, R.id.tv_outst_departure);
        pickDate(day(5));
        pickTime(10, 0);
        assertTrue(text(oneWay, R.id.tv_outst_departure).endsWith("10:00 AM"));

        // Source through SetSourceActivity, destination city through SetCityActivity.
        click(oneWay, R.id.tv_outst_source);
        pickInto(form, "Taj Mahal", "Taj Mahal");
        assertEquals("Taj Mahal", text(oneWay, R.id.tv_outst_source));
        click(oneWay, R.id.tv_outst_dest);
        pickInto(form, "Jaipur", "Jaipur");
        assertEquals("Jaipur", text(oneWay, R.id.tv_outst_dest));
        click(oneWay, R.id.btn_search);
        Intent oneWaySearch = shadowOf(form).getNextStartedActivity();
        assertEquals("Oneway", oneWaySearch.getStringExtra("OUTSTATION_TRAVELTYPE"));
        assertEquals("Agra", oneWaySearch.getStringExtra("fromCity"));
        assertEquals("10:00", oneWaySearch.getStringExtra("pickUpTime"));
        // A one-way search sends no end date.
        assertEquals(null, oneWaySearch.getStringExtra("endDate"));

        // Round trip: the default return is now before the departure; the picker refuses an earlier day too.
        View round = tab(form, 1);
        // The round-trip tab shows the destination picked on the one-way tab, so the tabs share
        // it.
        assertEquals("Jaipur", text(round, R.id.tv_outst_dest));
        click(round, R.id.btn_search);
        // The departure moved five days out, so the default return date now falls before it and
        // the search is refused.
        assertEquals("Return date must be after Departure date", ShadowToast.getTextOfLatestToast());
        click(round, R.id.tv_outst_return_date);
        pickDate(day(4));
        assertEquals("Enter Valid Date", ShadowToast.getTextOfLatestToast());
        click(round, R.id.tv_outst_return_date);
        pickDate(day(7));

        // Multi city: via cities are added and removed, and go on comma separated.
        View multi = tab(form, 2);
        // Each child of this container is one via-city row; tapping a row opens the city picker,
        // and textView4 adds the next row.
        ViewGroup rows = multi.findViewById(R.id.ll_parent);
        click(multi, R.id.btn_search);
        assertEquals("You must add via city in multicity", ShadowToast.getTextOfLatestToast());
        // The first via row is child 1, and child 0 is not a via row; textView4 only becomes
        // visible once a via city is filled.
        rows.getChildAt(1).performClick();
        pickInto(form, "Agra", "Agra");
        assertEquals(View.VISIBLE, multi.findViewById(R.id.textView4).getVisibility());
        click(multi, R.id.textView4);
        rows.getChildAt(2).performClick();
        pickInto(form, "Chandigarh", "Chandigarh");
        click(multi, R.id.textView4);
        rows.getChildAt(3).performClick();
        pickInto(form, "Mumbai", "Mumbai");
        // The cross on the second via row removes Chandigarh, leaving Agra then Mumbai, so the
        // joined extra is "Agra,Mumbai".
        click(rows.getChildAt(2), R.id.iv_cross);
        click(multi, R.id.btn_search);
        Intent search = shadowOf(form).getNextStartedActivity();
        assertEquals(OutstationSearchResultsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Multicity", search.getStringExtra("OUTSTATION_TRAVELTYPE"));
        assertEquals("Agra,Mumbai", search.getStringExtra("OUTSTATION_COMMA_SEPARATED_MULTICITIES"));
        // fromCity is still Agra from the Taj Mahal source; the form keeps it across all three
        // tabs.
        assertEquals("Agra", search.getStringExtra("fromCity"));
        assertEquals("Jaipur", search.getStringExtra("destinationCity"));
        // Both dates go as yyyy-MM-dd in Locale.US and are built from the same day() offsets the
        // picks used.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(5).getTime()), search.getStringExtra("startDate"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(7).getTime()), search.getStringExtra("endDate"));
    }

    @Test
    public void resultsByCarTypeOpenDetailsAndChangeDate() {
        OutstationSearchResultsActivity a = results("Roundtrip", "Jaipur");
        // The header joins the city with the formatted date strings passed in the intent.
        assertEquals("New Delhi, Sat, 01 Jun 2030, 10:00 AM", text(a.getWindow().getDecorView(), R.id.outst_source));
        assertEquals("Jaipur, Mon, 03 Jun 2030", text(a.getWindow().getDecorView(), R.id.outst_dest));
        ListView list = a.findViewById(R.id.list_view_oust_search_results);
        // Sedan is selected first, matching the cabType extra; the stub server returns four sedans
        // for this route.
        assertTrue(a.findViewById(R.id.tv_outst_sedan).isSelected());
        assertEquals(4, list.getAdapter().getCount());
        OutStationSearchResultsModel.OutstationVehicleModel aha = (OutStationSearchResultsModel.OutstationVehicleModel) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dzire", text(row, R.id.cabModel));
        // The row's fare must equal the total fare the store holds under that row's booking id.
        assertEquals("Rs " + server.store.outstation.get(aha.getBookingId()).get("totalFare"), text(row, R.id.totalFare));
        assertEquals("Rate", text(row, R.id.farePerKmKey));

        // Tempo: only the two vendors that have one.
        click(a.getWindow().getDecorView(), R.id.tv_outst_tempo);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tempo Traveller", text(list.getAdapter().getView(0, null, list), R.id.cabModel));
        assertEquals(View.GONE, a.findViewById(R.id.tv_no_results).getVisibility());

        // A row opens the booking details with the trip and the vehicle.
        Intent details = tapRow(a, 1, "BMS");
        assertEquals(OutStationCabBookingDetailsActivity.class.getName(), details.getComponent().getClassName());
        MyBookingOutstation b = details.getParcelableExtra("KEY_OUTSTATION_MY_BOOKING_MODEL");
        assertEquals("New Delhi", b.getFromCity());
        assertEquals("Jaipur", b.getDestinationCity());
        assertEquals("2030-06-03", b.getEndDate());
        assertEquals("Tempo", b.getCabType());
        assertEquals("Tempo Traveller", ((OutStationSearchResultsModel.OutstationVehicleModel) details.getSerializableExtra("cabModel")).getCabModel());

        // Change date goes back to the form with the search.
        click(a.getWindow().getDecorView(), R.id.outst_change_date);
        // Change date opens the form with the current search in its extras and finishes the
        // results screen.
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals(OutStationSearchFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Jaipur", form.getStringExtra("destinationCity"));
        assertTrue(a.isFinishing());

        // A route the server does not serve: every tab says so.
        OutstationSearchResultsActivity none = results("Oneway", "Goa");
        assertEquals("No results for Sedan. Try another cab type.", text(none.getWindow().getDecorView(), R.id.tv_no_results));
        click(none.getWindow().getDecorView(), R.id.tv_outst_suv);
        assertEquals("No results for SUV. Try another cab type.", text(none.getWindow().getDecorView(), R.id.tv_no_results));
        assertEquals(0, ((ListView) none.findViewById(R.id.list_view_oust_search_results)).getAdapter().getCount());
    }

    @Test
    public void detailsShowTripFaresTermsCouponsAndAGuestLogsInBeforePaying() {
        // The user exists on the server but is not logged in, so the details screen treats the
        // booking as a guest's.
        Store.User u = user("9810000041");
        OutstationSearchResultsActivity results = results("Roundtrip", "Jaipur");
        Intent toDetails = tapRow(results, 0, "AHA");
        // The details screen is built from the exact intent that the results row started.
        OutStationCabBookingDetailsActivity d = Robolectric.buildActivity(OutStationCabBookingDetailsActivity.class, toDetails).setup().get();
        View v = d.getWindow().getDecorView();
        OutStationSearchResultsModel.OutstationVehicleModel car = (OutStationSearchResultsModel.OutstationVehicleModel) toDetails.getSerializableExtra("cabModel");
        assertEquals("New Delhi", text(v, R.id.outst_source));
        assertEquals("Jaipur", text(v, R.id.outst_destination));
        assertEquals("2030-06-01", text(v, R.id.travel_date));
        assertEquals("2030-06-03", text(v, R.id.return_date));
        assertEquals("Dzire", text(v, R.id.carModel));
        assertEquals("Rs " + car.getTotalFare(), text(v, R.id.totalFare));
        assertEquals("Rs " + car.getAdvanceFare(), text(v, R.id.advance_fare));
        assertEquals("Rs 11 / km", text(v, R.id.farePerKm));
        assertEquals("CONFIRM AND PAY ADVANCE", text(v, R.id.btn_confirm_booking));

        // The server's terms; the vendor's coupons listed and offered in the coupon box.
        idleUntil(() -> text(v, R.id.tnc).contains("Dzire): Rs 11/km"));
        assertEquals("Terms And Conditions", text(v, R.id.tnc_heading));
        assertFalse(text(v, R.id.tnc).contains("<"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.coupon_layout).getVisibility());
        ViewGroup couponDetail = d.findViewById(R.id.coupon_detail);
        assertTrue(((TextView) couponDetail.getChildAt(0)).getText().toString().startsWith("OUT10 - "));
        MyAutoCompleteTextView box = d.findViewById(R.id.coupon_text);
        // The vendor's first coupon code fills both the coupon list and the auto-complete
        // suggestions.
        assertEquals("OUT10", box.getAdapter().getItem(0));

        // The coupon is checked with the server, which answers a guest so.
        box.setText("OUT10");
        click(v, R.id.apply_coupon);
        Dialog couponDialog = ShadowDialog.getLatestDialog();
        // The coupon dialog shows its OK button only once the server's answer is in, so this wait
        // holds until the reply is shown.
        idleUntil(() -> couponDialog.findViewById(R.id.coupon_ok_button).getVisibility() == View.VISIBLE);
        assertEquals("Please login to apply a coupon", ((TextView) couponDialog.findViewById(R.id.coupon_apply_text)).getText().toString());
        couponDialog.findViewById(R.id.coupon_ok_button).performClick();

        // Fare details.
        click(v, R.id.btn_fare_details);
        Dialog fare = ShadowDialog.getLatestDialog();
        // The fare dialog shows the minimum chargeable distance per day and the per-km rate of the
        // chosen car.
        assertEquals("250km", ((TextView) fare.findViewById(R.id.minKmDay)).getText().toString());
        assertEquals("11/km", ((TextView) fare.findViewById(R.id.rate)).getText().toString());
        assertEquals("Minimum Distance chargeable/day", ((TextView) fare.findViewById(R.id.minKmDayKey)).getText().toString());
        fare.findViewById(R.id.close_dialog).performClick();
        assertTrue(!fare.isShowing());

        // A guest confirms: login first, with the booking; after login it goes on to payment.
        click(v, R.id.btn_confirm_booking);
        // A guest's confirm opens login with the outstation-booking flag, so login knows to
        // continue to payment.
        Intent toLogin = shadowOf(d).getNextStartedActivity();
        assertEquals(LoginActivityNewFlow.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(toLogin.getBooleanExtra("KEY_OUTSTATION_BOOKING", false));
        LoginActivityNewFlow login = Robolectric.buildActivity(LoginActivityNewFlow.class, toLogin).setup().get();
        ((TextView) login.findViewById(R.id.et_login_email)).setText(u.mobile);
        ((TextView) login.findViewById(R.id.etPass_login)).setText(u.password);
        click(login.getWindow().getDecorView(), R.id.btnLogin);
        // After a successful login the login screen finishes and itself starts payment, with the
        // same booking id and vendor as the tapped row.
        idleUntil(login::isFinishing);
        Intent toPay = shadowOf(login).getNextStartedActivity();
        assertEquals(OutStationConfirmBookingAndPaymentActivity.class.getName(), toPay.getComponent().getClassName());
        MyBookingOutstation b = toPay.getParcelableExtra("KEY_OUTSTATION_MY_BOOKING_MODEL");
        assertEquals(car.getBookingId(), b.getBookingId());
        assertEquals("AHA", b.getVendorName());

        // A call-to-book vendor's confirm calls instead.
        OutStationCabBookingDetailsActivity call = Robolectric.buildActivity(OutStationCabBookingDetailsActivity.class, tapRow(results, 1, "GMC")).setup().get();
        assertEquals("CALL TO BOOK", text(call.getWindow().getDecorView(), R.id.btn_confirm_booking));
        click(call.getWindow().getDecorView(), R.id.btn_confirm_booking);
        Intent dial = shadowOf(call).getNextStartedActivity();
        // The call uses ACTION_DIAL, which opens the dialer with the number and does not place the
        // call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+915550100000", dial.getData().toString());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void confirmBooksWithTheServerTakesTheAdvanceUnpaidAndMyBookingsPaysItLater() {
        Store.User u = user("9810000042");
        // Logging the user in on the device first means confirm goes straight to payment instead
        // of through login.
        Utils.loginUser(app(), u.mobile, u.email, u.password, u.authToken, u.name);
        Intent toDetails = tapRow(results("Oneway", "Agra"), 2, "RODER");
        OutStationCabBookingDetailsActivity d = Robolectric.buildActivity(OutStationCabBookingDetailsActivity.class, toDetails).setup().get();
        ((TextView) d.findViewById(R.id.coupon_text)).setText("OUT10");
        click(d.getWindow().getDecorView(), R.id.apply_coupon);
        Dialog couponDialog = ShadowDialog.getLatestDialog();
        idleUntil(() -> couponDialog.findViewById(R.id.coupon_ok_button).getVisibility() == View.VISIBLE);
        // A logged-in user gets the coupon: 10% off, capped at Rs 500.
        assertEquals("Coupon applied: 10% off up to Rs 500", ((TextView) couponDialog.findViewById(R.id.coupon_apply_text)).getText().toString());
        couponDialog.findViewById(R.id.coupon_ok_button).performClick();
        double quoted = Double.parseDouble(((OutStationSearchResultsModel.OutstationVehicleModel) toDetails.getSerializableExtra("cabModel")).getTotalFare());
        // The expected fare after the coupon and the 20% advance: a quote of 3000 gives min(500,
        // 300) = 300 off, fare 2700, advance 540; a quote of 8000 hits the cap, fare 7500, advance
        // 1500.
        long fare = Math.round(quoted - Math.min(500, quoted / 10)), advance = Math.round(fare * 0.2);
        click(d.getWindow().getDecorView(), R.id.btn_confirm_booking);
        Intent toPay = shadowOf(d).getNextStartedActivity();
        assertEquals(OutStationConfirmBookingAndPaymentActivity.class.getName(), toPay.getComponent().getClassName());
        String id = ((MyBookingOutstation) toPay.getParcelableExtra("KEY_OUTSTATION_MY_BOOKING_MODEL")).getBookingId();

        OutStationConfirmBookingAndPaymentActivity pay = Robolectric.buildActivity(OutStationConfirmBookingAndPaymentActivity.class, toPay).setup().get();
        View v = pay.getWindow().getDecorView();
        assertEquals("New Delhi to Agra", text(v, R.id.outstation_confirm_route_tv));
        // The button changes to GO TO MY BOOKINGS when payment does not complete; the booking
        // stays saved with its advance unpaid.
        idleUntil(() -> text(v, R.id.outstation_confirm_action_btn).equals("GO TO MY BOOKINGS"));
        assertEquals("Payment not completed. Booking " + id + " is saved with its advance unpaid; you can pay it from My Bookings.",
                text(v, R.id.outstation_confirm_status_tv));
        assertEquals("Total Fare " + fare + ", Advance Fare " + advance, text(v, R.id.outstation_confirm_fare_tv));
        Map<String, Object> onServer = server.store.outstation.get(id);
        // The server saved the booking under its id with status BNP, owned by this mobile, with
        // the discounted total as a string.
        assertEquals("BNP", onServer.get("bookingStatus"));
        assertEquals(u.mobile, onServer.get("owner"));
        assertEquals("Connaught Place", onServer.get("pickUpAddr"));
        assertEquals(String.valueOf(fare), onServer.get("totalFare"));

        // My bookings' outstation tab shows it, unpaid; paying from there goes straight to payment.
        click(v, R.id.outstation_confirm_action_btn);
        Intent toBookings = shadowOf(pay).getNextStartedActivity();
        assertEquals(MyBookingsActivity.class.getName(), toBookings.getComponent().getClassName());
        MyBookingsActivity bookings = Robolectric.buildActivity(MyBookingsActivity.class, toBookings).setup().get();
        // StickyListHeadersListView wraps a plain ListView; the wrapped list holds the row views
        // that are searched.
        ListView list = ((StickyListHeadersListView) bookings.findViewById(R.id.previous_booking_list)).getWrappedList();
        View[] row = {null};
        idleUntil(() -> {
            // Each poll moves the main looper on by 100 ms so delayed loading can finish, then
            // scans only the rows laid out so far.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.booking_id);
                // A row matches when its id text starts with "Booking Id: " and this booking's id.
                if (t != null && t.getText().toString().startsWith("Booking Id: " + id)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        assertEquals("Pay Advance", text(row[0], R.id.driver_details_status_button));
        assertEquals("Advance Fare Rs " + advance, text(row[0], R.id.amount));
        click(row[0], R.id.driver_details_status_button);
        Dialog status = ShadowDialog.getLatestDialog();
        // The status dialog offers Make Payment once the booking's status is loaded; its OK button
        // then opens payment again.
        idleUntil(() -> "Make Payment".equals(((TextView) status.findViewById(R.id.dialog_ok_button)).getText().toString()));
        status.findViewById(R.id.dialog_ok_button).performClick();
        Intent again = shadowOf(bookings).getNextStartedActivity();
        // The source extra tells the payment screen it was opened from My Bookings.
        assertEquals("myBookings", again.getStringExtra("KEY_OUTSTATION_BOOKING_CONFIRMATION_PAGE_SOURCE"));
        OutStationConfirmBookingAndPaymentActivity payAgain = Robolectric.buildActivity(OutStationConfirmBookingAndPaymentActivity.class, again).setup().get();
        assertEquals("Payment not completed. Booking " + id + " is saved with its advance unpaid; you can pay it from My Bookings.",
                text(payAgain.getWindow().getDecorView(), R.id.outstation_confirm_status_tv));
        // Reopening payment without paying leaves the server status at BNP.
        assertEquals("BNP", onServer.get("bookingStatus"));
    }
}
