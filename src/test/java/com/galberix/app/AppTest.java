package com.galberix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.galberix.app.db.MyBookingsDb;
import com.galberix.app.model.PlaceModel;

import com.galberix.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: one stub server on a free port of 127.0.0.1, which the app reaches through Constants' setting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.AddressBook.class)
public abstract class AppTest {
    protected static final String DEVICE_ID = "a1b2c3d4e5f60027";
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("galberix.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** android.location.Geocoder (the screens make their own): answers with the address lines a test sets, in New Delhi. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        static volatile List<Address> addresses = new ArrayList<>();
        /** Set when a screen looks an address up on the main thread, where the lookup blocks the UI. */
        static volatile boolean usedOnMainThread;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            if (Looper.myLooper() == Looper.getMainLooper()) usedOnMainThread = true;
            return addresses;
        }

        static void set(String... lines) {
            List<Address> l = new ArrayList<>();
            if (lines.length > 0) {
                Address a = new Address(Locale.getDefault());
                for (int i = 0; i < lines.length; i++) a.setAddressLine(i, lines[i]);
                a.setLocality("New Delhi");
                a.setCountryName("India");
                l.add(a);
            }
            addresses = l;
        }
    }

    /** A device always has an ANDROID_ID, the app's device id (Robolectric starts without one); the geocoder knows no address. */
    @Before
    public void resetTheDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        AddressBook.set();
        AddressBook.usedOnMainThread = false;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The requests the stub server has received on this path, oldest first. */
    protected static List<StubServer.Recorded> sent(String path) {
        List<StubServer.Recorded> l = new ArrayList<>();
        for (StubServer.Recorded r : server.requests()) if (r.path().equals(path)) l.add(r);
        return l;
    }

    protected static PlaceModel place(String id, String name, double lat, double lng) {
        PlaceModel p = new PlaceModel();
        p.setPlaceID(id);
        p.setPlaceNameUpper(name);
        p.setLatitude(lat);
        p.setLongitude(lng);
        return p;
    }

    /** Waits, without running the main looper, until the stub server's state meets the condition. */
    protected static void awaitServer(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the server");
            Thread.sleep(20);
        }
    }

    /** Turns the phone to landscape under the screen the controller holds. */
    protected static void turnToLandscape(ActivityController<?> c) {
        Configuration land = new Configuration(c.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
    }

    /** The status of the booking in the app's local My Bookings table. */
    protected static String bookingStatusInDb(String id) {
        return new MyBookingsDb(RuntimeEnvironment.getApplication()).fetchDataForBookingId(id).get(0).getBookingStatus();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive from its own threads). */
    protected static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
