/*
 * Drives the app's three cab-provider booking screens, its push-token registration, its push
 * notifications and its tracking reports through Robolectric, against a stub server whose
 * in-memory store the tests read to check what the app sent. Every test uses the inherited server,
 * its store and helpers such as sent, idleUntil and awaitServer. Each booking test logs in its own
 * mobile number, so ride and coupon-use entries from different tests stay apart. The static
 * helpers build the extras the cab list would pass, drive dialogs and pickers, deliver push
 * messages, and run service intents that Robolectric only records. Holding the server's monitor
 * keeps a request unanswered while the test watches the screen.
 */
package com.galberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.galberix.app.activity.BookingConfirmActivityForEasy;
import com.galberix.app.activity.BookingConfirmActivityForJugnoo;
import com.galberix.app.activity.BookingConfirmActivityForMega;
import com.galberix.app.activity.BookingPageActivityForJugnoo;
import com.galberix.app.activity.SettingsActivity;
import com.galberix.app.activity.SplashActivity;
import com.galberix.app.activity.TaxiOnListViewActivity;
import com.galberix.app.activity.UberActivity;
import com.galberix.app.model.Coupons;
import com.galberix.app.service.GCMRegistrationIntentService;
import com.galberix.app.service.MyGCMListenerService;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.TrackGalbeRix;
import com.galberix.app.utils.Utils;
import com.galberix.stubserver.Store;
import com.galberix.stubserver.StubServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Bookings with Jugnoo, Mega and Easy; push registration, push messages and the reports RegistrationService sends. */
public class ProvidersAndPushTest extends AppTest {
    /**
     * Pickup coordinates used in every extras bundle, the simulated GPS fix and the tracking
     * reports. The open report must carry lat as String.valueOf(LAT), which is "28.6315".
     */
    static final double LAT = 28.6315, LNG = 77.2167; // Connaught Place, New Delhi

    /**
     * Runs before each test, so sent(path).get(0) and the size checks see only that test's
     * requests.
     */
    @Before
    public void clearRequests() {
        server.clearRequests();
    }

    /** A user the server knows, logged in as LoginActivity leaves it; the Jugnoo token as the cab list stores it. */
    static Store.User login(String mobile) {
        // Puts the user into the store under its mobile number, then saves the same credentials in
        // the app through Utils.loginUser, so the screens act as logged in without going through
        // the login screen. The auth token comes from server.store.token(), so later requests
        // carry a token the store issued.
        Store.User u = new Store.User();
        u.mobile = mobile;
        u.email = mobile + "@example.com";
        u.password = "secret1";
        u.name = "user" + mobile;
        u.authToken = server.store.token();
        // The user map is written under the server's monitor, like the other store writes in this
        // file.
        synchronized (server) {
            server.store.users.put(mobile, u);
        }
        Application app = RuntimeEnvironment.getApplication();
        Utils.loginUser(app, u.mobile, u.email, u.password, u.authToken, u.name);
        // Saves the store's jugnoo app token under JUGNOO_TOKEN, so the jugnoo screens send a
        // token the store knows.
        AndroidUtils.setSharedPreference(app, "JUGNOO_TOKEN", server.store.appTokens.get("jugnoo"));
        return u;
    }

    /**
     * name is the code the user types; message is the text shown once the code is accepted. For
     * example, coupon("JUGNOO20", "20% off up to Rs 40") leads to "Coupon applied: 20% off up to
     * Rs 40".
     */
    static Coupons coupon(String name, String message) {
        Coupons c = new Coupons();
        c.name = name;
        c.message = message;
        return c;
    }

    /**
     * The id must name a TextView in the dialog; any other view type makes the cast throw.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Returns the last matching ride in the rides map's iteration order, or null when the provider
     * has none. The scan runs under the server's monitor, so no ride can be added while it
     * iterates.
     */
    static Store.Ride lastRide(String provider) {
        synchronized (server) {
            Store.Ride last = null;
            for (Store.Ride r : server.store.rides.values()) if (r.provider.equals(provider)) last = r;
            return last;
        }
    }

    /** Types a code and applies it; returns the coupon dialog's text once the server has answered. */
    static String applyCoupon(Activity a, String code) {
        ((TextView) a.findViewById(R.id.coupon_text)).setText(code);
        // The click opens the coupon dialog, so the latest dialog taken right after it is that
        // dialog.
        a.findViewById(R.id.apply_coupon).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The OK button becomes visible only once the answer is shown, so the message read next is
        // the server's verdict and not a placeholder.
        idleUntil(() -> d.findViewById(R.id.coupon_ok_button).getVisibility() == View.VISIBLE);
        String msg = text(d, R.id.coupon_apply_text);
        // Closing the dialog returns control to the screen, so a second applyCoupon call can type
        // the next code. In the mega and easy tests the second code then replaces the first.
        d.findViewById(R.id.coupon_ok_button).performClick();
        return msg;
    }

    /** The extras TaxiOnListViewActivity.openJugnooBookingActivity gives the confirm screen. */
    static Bundle jugnooExtras() {
        // The keys must match what the confirm screen reads, spelling included. The null
        // DESTINATION_ADDRESS is what leaves drop_location_view GONE. cab_eta "4" is shown as "4
        // mins away".
        Bundle b = new Bundle();
        b.putDouble("LATITUDE", LAT);
        b.putDouble("LONGITTUDE", LNG);
        b.putString("JUGNOO_CITY", "New Delhi");
        b.putString("SOURCE_ADDRESS", "Connaught Place, New Delhi");
        b.putString("DESTINATION_ADDRESS", null);
        b.putString("SURGE_BOOKING_FACTOR", "1.0");
        b.putString("cab_eta", "4");
        b.putString("cab_type", "Auto");
        // COUPON_DESC carries the message for the accepted code: JUGNOO20 appears as "Coupon
        // applied: 20% off up to Rs 40".
        ArrayList<Coupons> coupons = new ArrayList<>();
        coupons.add(coupon("JUGNOO20", "20% off up to Rs 40"));
        b.putSerializable("COUPON_DESC", coupons);
        return b;
    }

    @Test
    public void jugnooConfirmCouponBookTrackCallShareCancel() {
        Store.User u = login("9811100001");
        BookingConfirmActivityForJugnoo confirm = Robolectric.buildActivity(BookingConfirmActivityForJugnoo.class,
                new Intent().putExtras(jugnooExtras())).setup().get();
        assertEquals("4 mins away", text(confirm, R.id.cab_eta));
        assertEquals(View.GONE, confirm.findViewById(R.id.drop_location_view).getVisibility());
        // The rejected code is tried first, so the code still applied when booking is JUGNOO20.
        // The next intent must carry it as OYE_COUPON_CODE.
        assertEquals("Coupon RIDE10 is not valid for jugnoo", applyCoupon(confirm, "RIDE10"));
        assertEquals("Coupon applied: 20% off up to Rs 40", applyCoupon(confirm, "JUGNOO20"));

        confirm.findViewById(R.id.book_ride).performClick();
        Intent next = shadowOf(confirm).getNextStartedActivity();
        assertEquals(BookingPageActivityForJugnoo.class.getName(), next.getComponent().getClassName());
        assertEquals("JUGNOO20", next.getStringExtra("OYE_COUPON_CODE"));
        // Booking hands over to the booking page and finishes the confirm screen, so the back key
        // cannot return to it.
        assertTrue(confirm.isFinishing());

        // The count is taken before the page exists, so the check after the rotation shows exactly
        // one booking request. Two would mean the rotated screen booked again.
        int books = sent("/jugnoo/book").size();
        ActivityController<BookingPageActivityForJugnoo> c;
        synchronized (server) { // turning the phone while the server holds the booking keeps the screen, which books once
            c = Robolectric.buildActivity(BookingPageActivityForJugnoo.class, next).setup();
            turnToLandscape(c);
        }
        BookingPageActivityForJugnoo page = c.get();
        // booking_view turns visible once the booking answer has reached the screen.
        idleUntil(() -> page.findViewById(R.id.booking_view).getVisibility() == View.VISIBLE);
        assertEquals(books + 1, sent("/jugnoo/book").size());
        Store.Ride ride = lastRide("jugnoo");
        assertEquals(u.mobile, ride.mobile);
        // couponUse counts uses per "code|mobile" key; one booking with JUGNOO20 gives exactly 1.
        assertEquals(1, (int) server.store.couponUse.get("JUGNOO20|" + u.mobile));
        assertEquals(ride.driverName, text(page, R.id.driver_name));
        assertEquals(ride.cabNumber, text(page, R.id.cab_desc));

        // tracking: the driver marker slides to where the server says the driver now is
        GoogleMap map = ((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The last marker on the map is taken as the driver's. Its position is captured before any
        // tracking answer arrives.
        Marker driver = map.getMarkers().get(map.getMarkers().size() - 1);
        LatLng start = driver.getPosition();
        // Waits for the first track request, so the marker moves because of a server answer.
        idleUntil(() -> server.requests().stream().anyMatch(r -> r.path().equals("/jugnoo/track")));
        // Each round moves the main looper clock forward 4 seconds, so timer-posted tracking work
        // runs, until the marker has left its start position.
        idleUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); return !driver.getPosition().equals(start); });
        // The driver must end closer to the pickup point than where the marker started, measured
        // by dist in degrees.
        assertTrue(dist(driver.getPosition(), ride.pickLat, ride.pickLng) < dist(start, ride.pickLat, ride.pickLng));

        page.findViewById(R.id.booking_call).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent adds the +91 prefix, so a driverNumber of 9876543210 gives
        // "tel:+919876543210".
        assertEquals("tel:+91" + ride.driverNumber, call.getDataString());
        page.findViewById(R.id.booking_share).performClick();
        // Share goes through a chooser, so the actual share intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(ride.cabNumber));

        page.findViewById(R.id.booking_cancel).performClick();
        // Confirms the cancel prompt. Idling the looper next lets the loading dialog open before
        // getLatestDialog picks it up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> loading.findViewById(R.id.dialog_ok_button).getVisibility() == View.VISIBLE);
        assertEquals("Booking " + ride.id + " cancelled", text(loading, R.id.body_dialog_text));
        // ride is the store's own Ride object, so the server's cancel shows on it without a new
        // lookup.
        assertEquals("CANCELLED", ride.status);
        // Destroying the page tears it down before later tests use the shared server.
        c.pause().stop().destroy();
    }

    @Test
    public void jugnooCountdownAndCancelWhileWaiting() throws Exception {
        Store.User u = login("9811100002");
        Intent start = new Intent().putExtras(jugnooExtras());
        ActivityController<BookingPageActivityForJugnoo> c;
        BookingPageActivityForJugnoo page;
        Thread countdown;
        synchronized (server) { // the server holds the booking request while drivers are contacted
            c = Robolectric.buildActivity(BookingPageActivityForJugnoo.class, start).setup();
            page = c.get();
            BookingPageActivityForJugnoo p = page;
            // The pattern accepts 100 to 119 seconds, so a few ticks may pass before the first
            // read. While waiting, the cancel button is not yet shown and the back key is ignored.
            idleUntil(() -> text(p, R.id.booking_progress_time).matches("Contacting nearby Auto Drivers \\.\\.\\. 1[01]\\d seconds"));
            assertTrue(page.findViewById(R.id.booking_progress_cancel).getVisibility() != View.VISIBLE);
            page.onBackPressed(); // ignored while waiting
            assertTrue(!page.isFinishing());
            // Reads the private countdown thread from field t, then its timer field. Setting timer
            // to 31 jumps the countdown forward without waiting in real time.
            Field t = BookingPageActivityForJugnoo.class.getDeclaredField("t");
            t.setAccessible(true);
            countdown = (Thread) t.get(page);
            Field left = countdown.getClass().getDeclaredField("timer");
            left.setAccessible(true);
            left.setInt(countdown, 31); // skips 89 s of the countdown
            idleUntil(() -> p.findViewById(R.id.booking_progress_cancel).getVisibility() == View.VISIBLE);
            // The text shows 31 exactly, so the screen reads the changed field on its next tick.
            assertEquals("Contacting nearby Auto Drivers ... 31 seconds", text(page, R.id.booking_progress_time));
            // The click happens while the monitor is still held, so the cancel is made before the
            // booking is answered.
            page.findViewById(R.id.booking_progress_cancel).performClick();
        }
        // Stops the countdown thread, so it does not keep ticking after the screen is finished.
        countdown.interrupt();
        // Resetting the value to "N" means the wait below for "Y" only succeeds once the held
        // booking's answer has been handled after the cancel.
        Constants.setRefreshedValue("N");
        assertTrue(page.isFinishing());
        assertEquals("Request sent for cancellation. Please book your auto again.", ShadowToast.getTextOfLatestToast());
        // The cancel goes out as a RegistrationService start. Robolectric only records that start,
        // so it is run by hand below.
        Intent cancel = shadowOf(page).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), cancel.getComponent().getClassName());
        // Waits until the held booking has created this user's ride in the store, so the cancel
        // has a ride to act on.
        awaitServer(() -> lastRide("jugnoo") != null && u.mobile.equals(lastRide("jugnoo").mobile));
        Robolectric.buildIntentService(RegistrationService.class, cancel).create().handleIntent();
        assertEquals("CANCELLED", lastRide("jugnoo").status);
        // the held booking's answer comes after the cancel and starts no tracking
        int tracked = sent("/jugnoo/track").size();
        idleUntil(() -> "Y".equals(Constants.getRefreshedValue()));
        // Three rounds of 200 ms sleep plus looper idle give any late tracking start time to
        // appear. The track count must not move.
        for (int i = 0; i < 3; i++) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(tracked, sent("/jugnoo/track").size());
        c.pause().stop().destroy();
    }

    /** The extras TaxiOnListViewActivity.openMegaBookingActivity / openEasyBookingActivity give a logged-in user. */
    static Bundle cabExtras(String eta, String... more) {
        Bundle b = new Bundle();
        b.putDouble("LATITUDE", LAT);
        b.putDouble("LONGITTUDE", LNG);
        ArrayList<Coupons> coupons = new ArrayList<>();
        coupons.add(coupon("RIDE10", "10% off up to Rs 50"));
        b.putSerializable("COUPON_DESC", coupons);
        b.putString("SOURCE_ADDRESS", "Connaught Place, New Delhi");
        b.putString("cab_eta", eta);
        b.putString("cab_type", "Sedan");
        for (int i = 0; i < more.length; i += 2) b.putString(more[i], more[i + 1]);
        return b;
    }

    /** Picks a date in the open date picker, then (when one opens) a time in the time picker, as the user does. */
    static void pick(Calendar day, int hour, int minute) {
        // Expects the date picker to be the latest dialog. Idling after each button press lets the
        // screen's listeners run before the next dialog is looked up.
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A rejected date opens no time picker, so nothing is left to pick. Dates set with day(-1)
        // end here after the "Enter Valid Date" toast.
        if (!(ShadowDialog.getLatestDialog() instanceof TimePickerDialog)) return;
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(hour, minute);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Calendar day(int fromToday) {
        // Keeps the current time of day and shifts only the date, so day(1) formatted as
        // yyyy-MM-dd gives tomorrow's date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return c;
    }

    /** Confirms the cancel dialog; returns the loading dialog's text once the server has answered. */
    static String confirmCancel(Activity a) {
        // Goes through the same prompt, idle and loading-dialog steps as the jugnoo cancel,
        // starting from the cancel_ride button.
        a.findViewById(R.id.cancel_ride).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> loading.findViewById(R.id.dialog_ok_button).getVisibility() == View.VISIBLE);
        return text(loading, R.id.body_dialog_text);
    }

    @Test
    public void megaCouponBookLaterKeptAndCancelled() {
        Store.User u = login("9811100003");
        BookingConfirmActivityForMega noCab = Robolectric.buildActivity(BookingConfirmActivityForMega.class,
                new Intent().putExtras(cabExtras("-", "MEGA_CITY", "New Delhi"))).setup().get();
        assertEquals("N/A mins away", text(noCab, R.id.cab_eta));
        // With no ETA, tapping book-now leaves book_ride_view visible.
        noCab.findViewById(R.id.book_ride_now).performClick();
        assertTrue(noCab.findViewById(R.id.book_ride_view).getVisibility() == View.VISIBLE);

        BookingConfirmActivityForMega a = Robolectric.buildActivity(BookingConfirmActivityForMega.class,
                new Intent().putExtras(cabExtras("6", "MEGA_CITY", "New Delhi"))).setup().get();
        assertEquals("Coupon applied: 10% off up to Rs 50", applyCoupon(a, "RIDE10"));
        assertEquals("Coupon JUGNOO20 is not valid for mega", applyCoupon(a, "JUGNOO20"));

        a.findViewById(R.id.book_ride_later).performClick();
        pick(day(-1), 10, 30);
        assertEquals("Enter Valid Date", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.pickup_time).performClick();
        // Minute 0 of the current hour is less than an hour ahead. For example, at 14:20 the
        // chosen 14:00 is rejected with the one-hour toast.
        pick(day(0), Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 0);
        assertEquals("Enter Valid Time. It must be one hour later from current time.", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.pickup_time).performClick();
        // Tomorrow at 10:30 passes both checks and shows the confirm view with a "Pickup Time: "
        // label.
        pick(day(1), 10, 30);
        assertEquals(View.VISIBLE, a.findViewById(R.id.confirm_view).getVisibility());
        assertTrue(text(a, R.id.pickup_time).startsWith("Pickup Time: "));

        a.findViewById(R.id.book_ride_later_confirm).performClick();
        idleUntil(() -> a.findViewById(R.id.cab_booking_id).getVisibility() == View.VISIBLE);
        Store.Ride ride = lastRide("mega");
        assertEquals(u.mobile, ride.mobile);
        assertEquals("P", server.store.bookings.get(ride.id).get("bookingStatus")); // pending until a status check finds the driver
        // The stored pickup time is the picked date and time, for example tomorrow's date followed
        // by " 10:30".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(1).getTime()) + " 10:30", ride.pickupTime);
        assertEquals(null, server.store.couponUse.get("RIDE10|" + u.mobile)); // the rejected code replaced the accepted one
        assertTrue(text(a, R.id.cab_booking_id).endsWith("ID: " + ride.id));
        // The status bookingStatusInDb reports for this id matches the store's "P". After the
        // cancel it must read "C".
        assertEquals("P", bookingStatusInDb(ride.id));

        assertEquals("Booking " + ride.id + " cancelled", confirmCancel(a));
        assertEquals("CANCELLED", ride.status);
        assertEquals("C", bookingStatusInDb(ride.id));
    }

    @Test
    public void easyCouponBookNowKeptAndCancelled() {
        Store.User u = login("9811100004");
        BookingConfirmActivityForEasy a = Robolectric.buildActivity(BookingConfirmActivityForEasy.class, new Intent().putExtras(cabExtras("5",
                "EASY_CITY", "c-delhi", "EASY_ZONE", "New Delhi", "EASY_SUBZONE", "Connaught Place", "SURGE_BOOKING_FACTOR", "1.0"))).setup().get();
        assertEquals("Coupon applied: 10% off up to Rs 50", applyCoupon(a, "RIDE10"));
        assertEquals("Coupon JUGNOO20 is not valid for easy", applyCoupon(a, "JUGNOO20"));
        a.findViewById(R.id.book_ride_later).performClick();
        pick(day(-1), 10, 30);
        assertEquals("Enter Valid Date", ShadowToast.getTextOfLatestToast());
        // Closes the book-later path, so the book-now tap that follows starts an immediate
        // booking.
        a.findViewById(R.id.book_ride_later_cancel).performClick();

        a.findViewById(R.id.book_ride_now).performClick();
        idleUntil(() -> a.findViewById(R.id.cab_booking_id).getVisibility() == View.VISIBLE);
        Store.Ride ride = lastRide("easy");
        assertEquals(u.mobile, ride.mobile);
        assertEquals("P", server.store.bookings.get(ride.id).get("bookingStatus")); // pending until a status check finds the driver
        assertEquals(null, ride.pickupTime);
        assertEquals(null, server.store.couponUse.get("RIDE10|" + u.mobile)); // the rejected code replaced the accepted one
        // After booking, the ETA comes from server.store.eta(ride), not from the "5" passed in the
        // extras.
        assertEquals(server.store.eta(ride) + " mins away", text(a, R.id.cab_eta));
        assertTrue(text(a, R.id.cab_booking_id).endsWith("ID: " + ride.id));
        assertEquals("P", bookingStatusInDb(ride.id));

        assertEquals("Booking " + ride.id + " cancelled", confirmCancel(a));
        assertEquals("CANCELLED", ride.status);
        assertEquals("C", bookingStatusInDb(ride.id));
    }

    @Test
    public void pushTokenMadeAtStartStoredSentAndReusedBySettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Robolectric only records the service start; the next line builds the service and runs
        // its intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, started).create().handleIntent();

        // Asks InstanceID for a token with the service's project id and scope. That token must
        // match what the app saved and what the store has for DEVICE_ID.
        String token = InstanceID.getInstance(app).getToken(GCMRegistrationIntentService.GCM_PROJECT_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, Utils.getGCMToken(app));
        // The notification status is set later than the token is saved, so the test waits for it
        // before reading it.
        idleUntil(() -> Utils.isNotificationStatusSet(app));
        assertTrue(Utils.getNotificationStatus(app));
        assertEquals(token, server.store.gcmTokens.get(DEVICE_ID));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch on = settings.findViewById(R.id.notifications_switch);
        assertTrue(on.isChecked());
        // Turning the switch off must clear the saved status and send "N" with the same token.
        on.performClick();
        idleUntil(() -> !Utils.getNotificationStatus(app));
        assertEquals("N", server.store.notifications.get(DEVICE_ID));
        assertEquals(token, sent("/api/notifications/status").get(0).params().get("gcmToken"));
    }

    /** Delivers a push message as GCM does: a start of the listener service with "from" and the data extras. */
    static Notification push(String msgId, String key, String landing, String photo) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyGCMListenerService.class).putExtra("from", "p6-sender")
                .putExtra("TITLE", "Offer " + msgId).putExtra("MESSAGE", "Ride at 20% off").putExtra("MSG_ID", msgId)
                .putExtra("NOTIFICATION_KEY", key).putExtra("LANDING_SCREEN", landing);
        if (photo != null) i.putExtra("PHOTO_URL", photo);
        Robolectric.buildService(MyGCMListenerService.class, i).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for both the posted notification and the ack request carrying this msgId. The ack
        // must then carry the same notification key.
        idleUntil(() -> shadowOf(nm).getNotification(Integer.parseInt(msgId)) != null
                && sent("/api/notifications/ack").stream().anyMatch(r -> msgId.equals(r.params().get("msgId"))));
        assertEquals(key, sent("/api/notifications/ack").stream().filter(r -> msgId.equals(r.params().get("msgId"))).findFirst().get().params().get("notificationKey"));
        return shadowOf(nm).getNotification(Integer.parseInt(msgId));
    }

    /** Runs the RegistrationService intents the app has started (Robolectric only records them). */
    static void runStartedReports() {
        // getNextStartedService removes each recorded start, so the loop drains the queue. Only
        // RegistrationService intents are run; any other start is dropped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(RegistrationService.class.getName()))
                Robolectric.buildIntentService(RegistrationService.class, i).create().handleIntent();
    }

    @Test
    public void pushShownWithItsImageAndItsTapOpensTheLandingScreenThatReportsTheKey() {
        Application app = RuntimeEnvironment.getApplication();
        // The image URL points at the stub server, so the fetch shows up among its requests and
        // the picture lands in the notification's extras.
        Notification photo = push("101", "KEY-101", "2", server.baseUrl() + "/api/static/image.png");
        assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/api/static/image.png")));
        assertEquals("Offer 101", photo.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(photo.extras.get(Notification.EXTRA_PICTURE));
        Intent tapPhoto = shadowOf(photo.contentIntent).getSavedIntent();
        assertEquals(UberActivity.class.getName(), tapPhoto.getComponent().getClassName());
        assertEquals("KEY-101", tapPhoto.getStringExtra("NOTIFICATION_KEY"));

        Notification text = push("102", "KEY-102", "3", null);
        assertEquals("Ride at 20% off", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(text.contentIntent).getSavedIntent();
        assertEquals(TaxiOnListViewActivity.class.getName(), tap.getComponent().getClassName());

        // a second photo message comes while the first one's image loads: each keeps its own text
        ServiceController<MyGCMListenerService> gcm = Robolectric.buildService(MyGCMListenerService.class).create();
        for (String id : new String[]{"103", "104"})
            gcm.withIntent(new Intent(app, MyGCMListenerService.class).putExtra("TITLE", "Offer " + id).putExtra("MESSAGE", "Ride at 20% off")
                    .putExtra("MSG_ID", id).putExtra("LANDING_SCREEN", "2").putExtra("PHOTO_URL", server.baseUrl() + "/api/static/image.png")).startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(nm).getNotification(103) != null && shadowOf(nm).getNotification(104) != null);
        assertEquals("Offer 103", shadowOf(nm).getNotification(103).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Offer 104", shadowOf(nm).getNotification(104).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The list screen is opened from the tapped intent with a GPS fix at LAT and LNG. The
        // report it starts records message 102 as referrer and KEY-102 as campaign.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(TaxiOnListViewActivity.class, tap).setup();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // A quarter second of looper time lets the screen handle the location before the recorded
        // reports are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        runStartedReports();
        StubServer.Recorded opened = sent("/api/track/notification").get(0);
        assertEquals("102", opened.params().get("referrer"));
        assertEquals("KEY-102", opened.params().get("campaign"));
    }

    @Test
    public void openAndClickReportsReachTheServerAndItsUpgradeFlagsAreKept() {
        Application app = RuntimeEnvironment.getApplication();
        synchronized (server) {
            // One above the app's version code, so the server's answer marks this build as too
            // old.
            server.store.minVersionCode = Utils.getAppVersionCode(app) + 1; // this version is too old
        }
        // Both calls only start RegistrationService; runStartedReports then sends their requests.
        new TrackGalbeRix(app).sendOpenAppTrackingtoServer("SOURCE_DIRECT", "organic", LAT, LNG);
        new TrackGalbeRix(app).sendTrackingtoServer("CLICK_TRACKING_OPENED_TAXI_APP", "com.olacabs.customer", LAT, LNG, "New Delhi", "Mini", "1.0");
        runStartedReports();
        StubServer.Recorded open = sent("/api/track/open").get(0), click = sent("/api/track/event").get(0);
        assertEquals(DEVICE_ID, open.params().get("deviceId"));
        assertEquals("SOURCE_DIRECT", open.params().get("source"));
        assertEquals(String.valueOf(LAT), open.params().get("lat"));
        assertTrue(open.params().containsKey("city"));
        assertEquals("CLICK_TRACKING_OPENED_TAXI_APP", click.params().get("event"));
        assertEquals("com.olacabs.customer", click.params().get("vendor"));
        assertEquals("Mini", click.params().get("referrer"));
        assertEquals("Y", AndroidUtils.getSharedPreference(app, "UPGRADE_APP"));
        assertEquals("Y", AndroidUtils.getSharedPreference(app, "FORCE_UPGRADE_APP"));

        // With minVersionCode 0 any version passes, so the next answer must reset both flags to
        // "N".
        synchronized (server) {
            server.store.minVersionCode = 0;
        }
        new TrackGalbeRix(app).sendTrackingtoServer("CLICK_TRACKING_OPENED_PLAY_STORE", "com.megacabs", LAT, LNG, "New Delhi", "Mega", "1.0");
        runStartedReports();
        // The event count is 2 because clearRequests ran only before the test, so the first click
        // report still counts.
        assertEquals(2, sent("/api/track/event").size());
        assertEquals("N", AndroidUtils.getSharedPreference(app, "UPGRADE_APP"));
        assertEquals("N", AndroidUtils.getSharedPreference(app, "FORCE_UPGRADE_APP"));
    }

    /**
     * Plain Euclidean distance in degrees, used only to compare which point is nearer. For
     * example, offsets of 0.003 and 0.004 give 0.005.
     */
    static double dist(LatLng p, double lat, double lng) {
        return Math.hypot(p.latitude - lat, p.longitude - lng);
    }
}
