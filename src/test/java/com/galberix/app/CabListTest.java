/*
 * Robolectric tests that drive the cab list screen and the flows around it against a recording
 * stub server: launch and permissions, rows and rate cards, empty and error answers, place
 * pickers, sorting, refreshing, favourites, row taps, the map and a kept booking. The helpers open
 * a screen and wait until its list or its message is shown, read rows as the adapter renders them,
 * and find a row by provider and cab name. Refetches are detected by counting recorded /api/cabs
 * requests. Tracking and booking updates reach the server only after runStartedServices replays
 * the service intents the app started, so assertions on them come after that call.
 */
package com.galberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galberix.app.activity.BookingConfirmActivity;
import com.galberix.app.activity.BookingConfirmActivityForEasy;
import com.galberix.app.activity.BookingConfirmActivityForJugnoo;
import com.galberix.app.activity.BookingConfirmActivityForMega;
import com.galberix.app.activity.FavouritePlacesActivity;
import com.galberix.app.activity.LoginActivityNewFlow;
import com.galberix.app.activity.OyeWebViewActivity;
import com.galberix.app.activity.SetDestinationActivity;
import com.galberix.app.activity.SetSourceActivityMaps;
import com.galberix.app.activity.SplashActivity;
import com.galberix.app.activity.TaxiOnListViewActivity;
import com.galberix.app.activity.TaxiOnMapViewActivity;
import com.galberix.app.db.FavouritePlacesDBHelper;
import com.galberix.app.model.OlaCabBookingData;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.ui.BookingDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.LocationDetectorNew;
import com.galberix.app.utils.Utils;
import com.galberix.stubserver.Store;
import com.galberix.stubserver.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CabListTest extends AppTest {

    /**
     * Shared source coordinates, passed in as the GPS fix or as intent extras and expected back in
     * request parameters, markers and deep links.
     */
    static final double LAT = 28.6315, LNG = 77.2167; // Connaught Place, New Delhi

    /**
     * Runs before each test, so request counts and lookups by path see only requests made during
     * that test.
     */
    @Before
    public void forgetEarlierRequests() {
        server.clearRequests();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a GPS fix with 10 m accuracy, stamped with the current time, for simulateLocation to
     * deliver to registered listeners.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * The GPS provider is switched on in the shadow on each call, so code asking for GPS updates
     * registers listeners that a later simulateLocation on the returned manager can reach.
     */
    private static LocationManager locationManager() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** Runs the RegistrationService intents the app has started (Robolectric only records them). */
    private static void runStartedServices() {
        // Drains the queue of recorded started services; intents for any other service are
        // consumed and dropped, so calling this twice replays nothing the second time.
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(RegistrationService.class.getName()))
                Robolectric.buildIntentService(RegistrationService.class, i).create().handleIntent();
        }
    }

    /**
     * True as soon as any recorded request has exactly this path; query strings or parameters play
     * no part in the match.
     */
    private static boolean requested(String path) {
        for (StubServer.Recorded r : server.requests()) if (r.path().equals(path)) return true;
        return false;
    }

    /** The cab list screen started with the intent the app sends, once its list has arrived. */
    private static TaxiOnListViewActivity listScreen(Intent intent) {
        // setup() takes the activity through create, start and resume before the wait begins.
        TaxiOnListViewActivity a = Robolectric.buildActivity(TaxiOnListViewActivity.class, intent).setup().get();
        // Either outcome ends the wait, so the same helper serves screens that end on the no-cabs
        // or error message as well as screens that show rows.
        idleUntil(() -> a.findViewById(R.id.noResponseMessage).getVisibility() == View.VISIBLE
                || (a.adapter != null && a.adapter.getCount() > 0 && a.findViewById(R.id.taxiList).getVisibility() == View.VISIBLE));
        return a;
    }

    /**
     * Renders each row with no recycled view, so the texts are exactly what the adapter binds, and
     * joins provider, cab name, rate card and ETA into one line per row, in adapter order.
     */
    private static List<String> rows(TaxiOnListViewActivity a) {
        ListView list = a.findViewById(R.id.taxiList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.adapter.getCount(); i++) {
            View v = a.adapter.getView(i, null, list);
            rows.add(a.adapter.getCabDataListArray().get(i).getCabServiceDisplayName() + " | "
                    + ((TextView) v.findViewById(R.id.cabName)).getText() + " | "
                    + ((TextView) v.findViewById(R.id.rateCard)).getText() + " | "
                    + ((TextView) v.findViewById(R.id.eta)).getText() + " min");
        }
        return rows;
    }

    /**
     * Extra keys are spelled as the screen reads them. The fixed source label "My Location" comes
     * back in the source picker's extra and, URL-encoded, in the deep link checked later.
     */
    private static Intent atSource(double lat, double lng) {
        Intent i = new Intent(app(), TaxiOnListViewActivity.class);
        i.putExtra("LATITUDE", lat);
        i.putExtra("LONGITTUDE", lng);
        i.putExtra("SOURCE_ADDRESS", "My Location");
        return i;
    }

    /**
     * Most recent /api/cabs request; with none recorded the get throws IndexOutOfBoundsException.
     */
    private static StubServer.Recorded lastCabs() {
        List<StubServer.Recorded> l = sent("/api/cabs");
        return l.get(l.size() - 1);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Passing a null convertView makes the adapter inflate and bind a fresh row, so clicks on its
     * children reach the adapter's listeners.
     */
    private static View rowView(TaxiOnListViewActivity a, int i) {
        return a.adapter.getView(i, null, a.findViewById(R.id.taxiList));
    }

    /**
     * Returns the first row whose provider and cab display names both match; a missing row throws
     * AssertionError, so a bare call also works as an assertion that the row exists.
     */
    private static int row(TaxiOnListViewActivity a, String provider, String name) {
        List<TaxiListResponse.CabsData> l = a.adapter.getCabDataListArray();
        for (int i = 0; i < l.size(); i++)
            if (l.get(i).getCabServiceDisplayName().equals(provider) && l.get(i).getUserDisplayName().equals(name)) return i;
        throw new AssertionError("no row " + provider + " " + name);
    }

    /** Waits for a refetch (one more /api/cabs request) to be shown. */
    private static void awaitRefetch(TaxiOnListViewActivity a, int before) {
        // A higher request count alone could end the wait before the answer is drawn, so it also
        // waits for the progress view to be gone and the swipe indicator to stop.
        idleUntil(() -> sent("/api/cabs").size() > before && a.findViewById(R.id.taxiProgress).getVisibility() == View.GONE
                && !((SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh)).isRefreshing());
    }

    /** The launcher with permissions and a GPS fix reports the app open and opens the cab list there. */
    @Test
    public void startsAndShowsTheCabList() throws Exception {
        // All three permissions are granted up front, so the splash goes straight to location
        // detection instead of requesting them.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager lm = locationManager();
        // The launcher class is resolved from the package's launch intent, so the next assertion
        // checks what the manifest declares as the entry screen.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(SplashActivity.class, splash.getClass());

        // The fix arrives after the splash has started listening; idling 250 ms lets any delayed
        // handling run before the finish and the next screen are checked.
        shadowOf(lm).simulateLocation(fix(LAT, LNG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TaxiOnListViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LAT, next.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals(LNG, next.getDoubleExtra("LONGITTUDE", 0), 1e-9);

        // The open-app tracking request is sent only once the recorded service intents are
        // replayed; the loop keeps the last matching request.
        runStartedServices();
        StubServer.Recorded open = null;
        for (StubServer.Recorded r : server.requests()) if (r.path().equals("/api/track/open")) open = r;
        assertNotNull("open-app tracking reached the server", open);
        assertEquals("OPENED_APP", open.params().get("source"));
        // String.valueOf(28.6315) is "28.6315", the form the parameter is expected to carry.
        assertEquals(String.valueOf(LAT), open.params().get("lat"));

        TaxiOnListViewActivity list = listScreen(next);
        assertEquals(View.VISIBLE, list.findViewById(R.id.taxiList).getVisibility());
        // Printed for diagnosis only; the assertions are the visibility check above and the row
        // count below.
        System.out.println("Screen: " + list.getClass().getSimpleName() + " at "
                + ((TextView) list.findViewById(R.id.tv_source_address)).getText() + " ("
                + ((TextView) list.findViewById(R.id.taxi_list_view_heading_text)).getText() + ")");
        List<String> rows = rows(list);
        for (String row : rows) System.out.println("  " + row);
        // Any answer with five rows or fewer fails, which also catches a list that stopped loading
        // part of the way.
        assertTrue(rows.size() > 5);
    }

    /** A denied permission asks again when a rationale is due; with no fix the detector's timeout still opens the list. */
    @Test
    public void deniedPermissionAsksAgainAndTimeoutOpensTheListWithoutAFix() {
        // GPS is enabled but no permission is granted, so the splash has to request them on start.
        locationManager();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest ask = shadowOf(splash).getLastRequestedPermission();
        assertEquals(SplashActivity.PERMISSION_REQUEST_CODE, ask.requestCode);
        assertEquals(3, ask.requestedPermissions.length);

        // Only one of the three permissions reports a rationale as due, and that one is enough for
        // the rationale dialog after all three are denied.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        splash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{denied, denied, denied});
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow access to both the permissions", shadowOf(why).getMessage().toString());
        // The positive button triggers the second request; idling runs any work it posts before
        // the new request is read.
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        assertEquals(3, again.requestedPermissions.length);
        // Every activity recorded so far must be a permission request, so denying and asking again
        // started no other screen.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; )
            assertTrue(i.getAction().endsWith("REQUEST_PERMISSIONS"));

        shadowOf(app()).grantPermissions(again.requestedPermissions);
        splash.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[]{granted, granted, granted});
        // No fix is ever simulated; idling past the detector's timeout plus a 300 ms margin must
        // still start the list screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationDetectorNew.LOCATION_TIMEOUT_MS + 300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TaxiOnListViewActivity.class.getName(), next.getComponent().getClassName());
        // Without a fix the coordinate extras are left out entirely, and the tracked latitude
        // falls back to "0.0".
        assertFalse(next.hasExtra("LATITUDE"));
        runStartedServices();
        assertEquals("0.0", sent("/api/track/open").get(0).params().get("lat"));
    }

    /** Rates, Ola Share's fare text and ETAs as the adapter shows them, the rate card, and the message dialog once. */
    @Test
    public void cabListShowsRatesTheRateCardAndTheMessageOnce() {
        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG));
        // Exact set equality, so an added or a missing provider fails the check.
        java.util.Set<String> providers = new java.util.HashSet<>();
        for (TaxiListResponse.CabsData c : a.adapter.getCabDataListArray()) providers.add(c.getCabServiceDisplayName());
        assertEquals(new java.util.HashSet<>(List.of("Ola", "Uber", "Jugnoo", "Easy", "Mega", "ANC")), providers);

        View mini = rowView(a, row(a, "Ola", "Mini"));
        assertEquals("Mini", text(mini, R.id.cabName));
        // Digits only, with no unit, because the row's ETA view holds just the number of minutes.
        assertTrue(text(mini, R.id.eta).matches("\\d+"));
        assertEquals("Rs 8/km", text(mini, R.id.rateCard));
        View share = rowView(a, row(a, "Ola", "Share"));
        // The shared-seat row shows a text instead of a per-km rate and hides the image that opens
        // the rate card.
        assertEquals("Fare per seat", text(share, R.id.rateCard));
        assertEquals(View.GONE, share.findViewById(R.id.rateCardImageContainer).getVisibility());

        // Clicking the rate card image of a normal row opens a dialog with base fare, waiting
        // charge and per-km rate.
        mini.findViewById(R.id.rateCardImageContainer).performClick();
        android.app.Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("Rs 80 BASE FARE", text(card, R.id.rateBaseFair));
        assertEquals("Rs 1/Min", text(card, R.id.rateWaitingCharge));
        assertEquals("Rs 8/km", text(card, R.id.ratePerKm));

        // The message dialog appears after a delay, so the looper is run 900 ms before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        android.app.Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertTrue(text(message, R.id.body_dialog_text).startsWith("Now book Ola Cab directly"));
        message.findViewById(R.id.dialog_ok_button).performClick();
        assertFalse(message.isShowing());

        // A second list screen idled for the same 900 ms opens no new dialog: the latest dialog is
        // still the one dismissed above, so the message is shown only once.
        listScreen(atSource(LAT, LNG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertSame(message, ShadowDialog.getLatestDialog());
    }

    /** An empty answer and a server error show the message; tapping it asks again. */
    @Test
    public void emptyAnswerAndServerErrorShowAMessageThatRetries() {
        // At these coordinates the list comes back empty, so the message replaces the list and the
        // list is hidden.
        TaxiOnListViewActivity far = listScreen(atSource(10.0, 10.0));
        TextView none = far.findViewById(R.id.noResponseMessage);
        assertEquals("No cabs available at this location", none.getText().toString());
        assertEquals(View.GONE, far.findViewById(R.id.taxiList).getVisibility());
        // Tapping the message sends one more /api/cabs request; with the same location the answer,
        // and so the message, stays the same.
        int before = sent("/api/cabs").size();
        none.performClick();
        awaitRefetch(far, before);
        assertEquals("No cabs available at this location", none.getText().toString());

        TaxiOnListViewActivity a;
        // The base URL is pointed at a path that answers with an error while the screen loads, and
        // restored in finally even if the wait fails, so later requests reach the normal server.
        System.setProperty("galberix.server", server.baseUrl() + "/down");
        try {
            a = listScreen(atSource(LAT, LNG));
        } finally {
            System.setProperty("galberix.server", server.baseUrl());
        }
        TextView error = a.findViewById(R.id.noResponseMessage);
        assertEquals("Server Error. Please Try Again after some time", error.getText().toString());
        // By the time of this tap the base URL is restored, so the retry succeeds, the list is
        // shown and the error message hides.
        error.performClick();
        idleUntil(() -> a.findViewById(R.id.taxiList).getVisibility() == View.VISIBLE && a.adapter != null && a.adapter.getCount() > 0);
        assertEquals(View.GONE, error.getVisibility());
    }

    /** The destination card opens the destination picker; its place refetches the list with fares for the trip. */
    @Test
    public void destinationPickedRefetchesWithFares() {
        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG));
        a.findViewById(R.id.vg_card_view_destination).performClick();
        // The destination picker is started for a result and is given the current source latitude.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SetDestinationActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(LAT, pick.intent.getDoubleExtra("LATITUDE", 0), 1e-9);

        int before = sent("/api/cabs").size();
        // The result is delivered as the picker would return it, a place under the "placeObject"
        // extra.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("placeObject", place("d02", "India Gate", 28.6129, 77.2295)));
        awaitRefetch(a, before);
        // Request parameters are compared as strings, so the latitude appears in its
        // Double.toString form.
        assertEquals("28.6129", lastCabs().params().get("destLat"));
        assertEquals("India Gate", text(a.findViewById(android.R.id.content), R.id.tv_destination_address));
        String heading = text(a.findViewById(android.R.id.content), R.id.taxi_list_view_heading_text);
        // A destination switches the heading to the trip distance with one decimal and the fare
        // mode.
        assertTrue(heading, heading.matches("Cabs & Autos \\(\\d+\\.\\d km\\) - Fares"));
        int mini = row(a, "Ola", "Mini");
        // With a destination the rate card column shows the fare as "Rs <fare> apprx." instead of
        // the per-km rate, and the fare is above the 80 base fare seen in the rate card.
        assertEquals("Rs " + a.adapter.getCabDataListArray().get(mini).getFare() + " apprx.", text(rowView(a, mini), R.id.rateCard));
        assertTrue(Integer.parseInt(a.adapter.getCabDataListArray().get(mini).getFare()) > 80);
    }

    /** The source card opens the map picker; its place refetches the list there (another city, other providers). */
    @Test
    public void sourcePickedRefetchesForTheNewSource() {
        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG));
        a.findViewById(R.id.vg_source_place).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SetSourceActivityMaps.class.getName(), pick.intent.getComponent().getClassName());
        // The picker receives the current source label so it can show it.
        assertEquals("My Location", pick.intent.getStringExtra("KEY_HOME_SCREEN_SOURCE"));

        int before = sent("/api/cabs").size();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("placeObject", place("m02", "Gateway of India", 18.9220, 72.8347)));
        awaitRefetch(a, before);
        // Double.toString(18.9220) is "18.922", hence the shorter string; no destination was
        // chosen, so no destLat is sent.
        assertEquals("18.922", lastCabs().params().get("lat"));
        assertEquals(null, lastCabs().params().get("destLat"));
        assertEquals("Gateway of India", text(a.findViewById(android.R.id.content), R.id.tv_source_address));
        // The new city answers with a provider absent at the first source and without one that was
        // present there.
        row(a, "Meru", "Sedan");
        for (TaxiListResponse.CabsData c : a.adapter.getCabDataListArray()) assertFalse(c.getCabServiceDisplayName().equals("Jugnoo"));
    }

    /**
     * Opens the sort dialog, shown as a fragment under the tag "NoticeDialogFragment", optionally
     * checks the label of its sort_fare button, clicks the chosen option and idles so the
     * re-sorted list is drawn.
     */
    private static void sortBy(TaxiOnListViewActivity a, int option, String label) {
        a.findViewById(R.id.cab_results_sort).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment")).getDialog();
        if (label != null) assertEquals(label, text(d, R.id.sort_fare));
        d.findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads one field of every row and parses it as an int; a non-numeric value throws
     * NumberFormatException and fails the test.
     */
    private static List<Integer> column(TaxiOnListViewActivity a, java.util.function.Function<TaxiListResponse.CabsData, String> f) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < a.adapter.getCount(); i++) l.add(Integer.parseInt(f.apply(a.adapter.getCabDataListArray().get(i))));
        return l;
    }

    /**
     * Non-decreasing order; an empty or single-element list counts as ascending.
     */
    private static boolean ascending(List<Integer> l) {
        for (int i = 1; i < l.size(); i++) if (l.get(i - 1) > l.get(i)) return false;
        return true;
    }

    /** Sorting by time and relevance (nearby list) and by fare (with a destination), in place. */
    @Test
    public void sortsByTimeRelevanceAndFare() {
        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG));
        sortBy(a, R.id.sort_time, null);
        List<Integer> etas = column(a, TaxiListResponse.CabsData::getEstimateTime);
        assertTrue(etas.toString(), ascending(etas));
        // The sorted data and the rendered ETA texts must agree, so the adapter was notified of
        // the new order.
        assertEquals(etas, rowsEta(a));
        // Relevance is out of order after sorting by time; without a destination the sort_fare
        // button reads "Category" and sorts by relevance.
        assertFalse(ascending(column(a, TaxiListResponse.CabsData::getRelevance)));
        sortBy(a, R.id.sort_fare, "Category");
        assertTrue(ascending(column(a, TaxiListResponse.CabsData::getRelevance)));

        Intent trip = atSource(LAT, LNG).putExtra("DESTINATION_ADDRESS", "India Gate").putExtra("DEST_LATITUDE", 28.6129).putExtra("DEST_LONGITTUDE", 77.2295);
        TaxiOnListViewActivity b = listScreen(trip);
        // Fares arrive out of order, so the following sort has a visible effect; with a
        // destination the same button reads "Fare".
        assertFalse(ascending(column(b, TaxiListResponse.CabsData::getFare)));
        sortBy(b, R.id.sort_fare, "Fare");
        assertTrue(ascending(column(b, TaxiListResponse.CabsData::getFare)));

        // an open sort dialog comes back with the recreated screen and sorts it
        ActivityController<TaxiOnListViewActivity> c = Robolectric.buildActivity(TaxiOnListViewActivity.class, trip).setup();
        idleUntil(() -> c.get().adapter != null && c.get().adapter.getCount() > 0);
        c.get().findViewById(R.id.cab_results_sort).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.recreate();
        TaxiOnListViewActivity r = c.get();
        idleUntil(() -> r.adapter != null && r.adapter.getCount() > 0);
        // The dialog fragment is restored into the recreated activity with its label, and its
        // click must sort the new activity's adapter, not the old one.
        android.app.Dialog d = ((DialogFragment) r.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment")).getDialog();
        assertEquals("Fare", text(d, R.id.sort_fare));
        d.findViewById(R.id.sort_fare).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ascending(column(r, TaxiListResponse.CabsData::getFare)));
    }

    /**
     * ETAs as rendered text parsed to ints, compared against the data column to show the views
     * follow the sorted data.
     */
    private static List<Integer> rowsEta(TaxiOnListViewActivity a) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < a.adapter.getCount(); i++) l.add(Integer.parseInt(text(rowView(a, i), R.id.eta)));
        return l;
    }

    /** The refresh button and pull-to-refresh ask again; the FAB takes a new fix and lists there. */
    @Test
    public void refreshPullAndFabRefetch() throws Exception {
        // Needed later to deliver the fix that the floating button waits for.
        LocationManager lm = locationManager();
        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG));
        int before = sent("/api/cabs").size();
        a.findViewById(R.id.cab_results_refresh).performClick();
        awaitRefetch(a, before);

        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        // The private listener is reached by reflection because no swipe gesture is simulated;
        // calling it directly skips the layout's gesture handling, so isRefreshing being true
        // shows the listener itself turned the indicator on.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        // The refresh button already added one request, so this refetch is the second after the
        // baseline.
        awaitRefetch(a, before + 1);

        // The button asks for a new fix; the simulated one is delivered to the listener it
        // registered, and the list is refetched there.
        a.findViewById(R.id.fab).performClick();
        shadowOf(lm).simulateLocation(fix(28.5562, 77.1000));
        awaitRefetch(a, before + 2);
        assertEquals("28.5562", lastCabs().params().get("lat"));
        // Double.toString(77.1000) is "77.1", the form the parameter carries.
        assertEquals("77.1", lastCabs().params().get("lng"));
    }

    /** The source and destination the screen was opened with are bookmarked with a name of two letters or more, listed, and removed again. */
    @Test
    public void bookmarkTheSourceAndDestinationAsFavouritesAndRemoveThem() {
        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG).putExtra("DESTINATION_ADDRESS", "India Gate")
                .putExtra("DEST_LATITUDE", 28.6129).putExtra("DEST_LONGITTUDE", 77.2295));
        // Reads the same database the screen writes, so saved favourites can be checked directly.
        FavouritePlacesDBHelper db = new FavouritePlacesDBHelper(app());

        a.findViewById(R.id.iv_source_favourite_bookmark).performClick();
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.place_name_et)).setText("H");
        add.findViewById(R.id.dialog_ok_button).performClick();
        assertEquals("Enter minimum two characters", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        assertEquals(0, db.fetchCompleteData().size());
        ((EditText) add.findViewById(R.id.place_name_et)).setText("Home");
        add.findViewById(R.id.dialog_ok_button).performClick();
        assertFalse(add.isShowing());
        // Once saved, the source card shows the bookmark name instead of the address.
        assertEquals("Home", text(a.findViewById(android.R.id.content), R.id.tv_source_address));

        a.findViewById(R.id.iv_destination_favourite_bookmark).performClick();
        android.app.Dialog addDestination = ShadowDialog.getLatestDialog();
        ((EditText) addDestination.findViewById(R.id.place_name_et)).setText("Gate");
        addDestination.findViewById(R.id.dialog_ok_button).performClick();
        List<PlaceModel> saved = db.fetchCompleteData();
        assertEquals(2, saved.size());
        // The order of saved rows is not assumed; each place is matched to its coordinates by
        // name.
        for (PlaceModel p : saved) {
            boolean home = p.getPlaceNameUpper().equals("Home");
            assertEquals(home ? LAT : 28.6129, p.getLatitude(), 1e-9);
            assertEquals(home ? LNG : 77.2295, p.getLongitude(), 1e-9);
        }
        // The favourites screen lists both saved places.
        FavouritePlacesActivity listed = Robolectric.buildActivity(FavouritePlacesActivity.class, atSource(LAT, LNG)).setup().get();
        assertEquals(2, ((ListView) listed.findViewById(R.id.favourite_places_lv)).getAdapter().getCount());

        // Tapping a bookmarked source again asks to remove it, and confirming deletes only that
        // place.
        a.findViewById(R.id.iv_source_favourite_bookmark).performClick();
        android.app.Dialog remove = ShadowDialog.getLatestDialog();
        assertEquals("Remove 'Home' from favourites ?", text(remove, R.id.dialog_prompt_tv));
        remove.findViewById(R.id.dialog_ok_button).performClick();
        assertEquals("Gate", db.fetchCompleteData().get(0).getPlaceNameUpper());
        assertEquals(1, db.fetchCompleteData().size());

        // a new source clears both bookmarks, and with no destination there is nothing to bookmark
        a.findViewById(R.id.vg_source_place).performClick();
        // A new source from the picker; after the refetch the destination bookmark is tapped with
        // no destination set.
        int before = sent("/api/cabs").size();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("placeObject", place("m02", "Gateway of India", 18.9220, 72.8347)));
        awaitRefetch(a, before);
        a.findViewById(R.id.iv_destination_favourite_bookmark).performClick();
        android.app.Dialog none = ShadowDialog.getLatestDialog();
        ((EditText) none.findViewById(R.id.place_name_et)).setText("Work");
        none.findViewById(R.id.dialog_ok_button).performClick();
        assertEquals("Please choose destination first", ShadowToast.getTextOfLatestToast());
        // The refused bookmark leaves the single remaining favourite in place.
        assertEquals(1, db.fetchCompleteData().size());
    }

    /**
     * Clicks the row with position and id both set to its index, and returns the next started
     * activity, or null when the tap started none.
     */
    private static Intent tap(TaxiOnListViewActivity a, String provider, String name) {
        ListView list = a.findViewById(R.id.taxiList);
        int i = row(a, provider, name);
        list.performItemClick(rowView(a, i), i, i);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Registers the package in the shadow package manager, so the app treats that provider's app
     * as installed.
     */
    private static void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(pi);
    }

    /**
     * Replays the started services first, since tracking is sent from them, then lists each
     * tracking request as "event vendor".
     */
    private static List<String> trackedEvents() {
        runStartedServices();
        List<String> l = new ArrayList<>();
        for (StubServer.Recorded r : sent("/api/track/event")) l.add(r.params().get("event") + " " + r.params().get("vendor"));
        return l;
    }

    /** Ola rows go to web login, the confirm screen or the Ola app; Uber and other providers to their app or store page; each tap is tracked. */
    @Test
    public void olaUberAndOtherRowsOpenTheirBookingOrAppAndTrack() {
        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG));
        // As a guest the first row opens the web login; another cab of the same provider starts
        // nothing and asks for a destination instead.
        assertEquals(OyeWebViewActivity.class.getName(), tap(a, "Ola", "Mini").getComponent().getClassName());
        assertNull(tap(a, "Ola", "Micro"));
        assertEquals("Please choose destination to book Micro", ShadowToast.getTextOfLatestToast());
        // With an access token stored, the tap opens the confirm screen with the cab type and
        // source.
        AndroidUtils.setSharedPreference(app(), "ACCESS_TOKEN_VALUE", "ola-user");
        Intent confirm = tap(a, "Ola", "Prime");
        assertEquals(BookingConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("prime", confirm.getStringExtra("cab_type"));
        assertEquals(LAT, confirm.getDoubleExtra("LATITUDE", 0), 1e-9);

        // Until the app is installed the tap opens its store page; after install it opens a deep
        // link carrying the client id from the store's app tokens, the pickup and the product id.
        assertEquals("market://details?id=com.ubercab", tap(a, "Uber", "UberGO").getDataString());
        install("com.ubercab");
        String uber = tap(a, "Uber", "UberGO").getDataString();
        assertTrue(uber, uber.startsWith("uber://?client_id=" + server.store.appTokens.get("uber") + "&action=setPickup&pickup[latitude]=" + LAT));
        assertTrue(uber, uber.contains("&product_id=uber-uberGO&pickup[formatted_address]=My+Location"));

        // The store's fallback flag is switched on for this part and reset in finally, so later
        // tests see the default.
        server.store.fallbackOla = "Y";
        try {
            // With no access token and the provider's app installed, a fresh screen sends the row
            // to that app through a deep link with pickup and category.
            AndroidUtils.deleteSharedPreference(app(), "ACCESS_TOKEN_VALUE");
            install("com.olacabs.customer");
            TaxiOnListViewActivity b = listScreen(atSource(LAT, LNG));
            String ola = tap(b, "Ola", "Mini").getDataString();
            assertTrue(ola, ola.startsWith("olacabs://app/launch?lat=" + LAT + "&lng=" + LNG + "&category=mini&utm_source=galberix"));
        } finally {
            server.store.fallbackOla = "N";
        }
        // At the other city's coordinates an uninstalled provider's row opens its store page.
        TaxiOnListViewActivity mumbai = listScreen(atSource(19.0760, 72.8777));
        assertEquals("market://details?id=com.winit.merucab", tap(mumbai, "Meru", "Sedan").getDataString());

        // Seven row taps above produce seven tracking events; the tap that started nothing is
        // still tracked, and the assertion fixes both the events and their order.
        assertEquals(List.of("CLICK_TRACKING_OPENED_OLA_WEBVIEW com.olacabs.customer", "CLICK_TRACKING_OPENED_OLA_WEBVIEW com.olacabs.customer",
                "CLICK_TRACKING_OPENED_OLA_DIALOG com.olacabs.customer", "CLICK_TRACKING_OPENED_PLAY_STORE com.ubercab",
                "CLICK_TRACKING_OPENED_TAXI_APP com.ubercab", "CLICK_TRACKING_OPENED_TAXI_APP com.olacabs.customer",
                "CLICK_TRACKING_OPENED_PLAY_STORE com.winit.merucab"), trackedEvents());
    }

    /** Jugnoo, Easy, Mega and AutoNCab rows ask a guest to log in first, and open their confirm screen or site once logged in. */
    @Test
    public void jugnooEasyMegaAndAutoNCabRowsLoginFirstThenConfirm() {
        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG));
        // Each entry holds provider, cab name and the boolean extra that tells the login screen
        // which booking to continue.
        String[][] rows = {{"Jugnoo", "Auto", "KEY_INTENT_JUGNOO_BOOKING"}, {"Easy", "Sedan", "KEY_INTENT_EASY_CABS_BOOKING"},
                {"Mega", "Sedan", "KEY_INTENT_MEGA_CABS_BOOKING"}, {"ANC", "Auto", "KEY_INTENT_AUTO_N_CAB_BOOKING"}};
        for (String[] r : rows) {
            Intent login = tap(a, r[0], r[1]);
            assertEquals(LoginActivityNewFlow.class.getName(), login.getComponent().getClassName());
            assertTrue(r[0], login.getBooleanExtra(r[2], false));
            // Only the last provider's login intent carries no source latitude, so the check is
            // skipped for it.
            if (!r[0].equals("ANC")) assertEquals(r[0], LAT, login.getDoubleExtra("LATITUDE", 0), 1e-9);
        }
        // Logging a user in stores the session, after which the same taps open each provider's
        // confirm screen or site.
        Utils.loginUser(app(), "9811111111", "a@b.example", "secret1", "auth-1", "Asha");
        assertEquals(BookingConfirmActivityForJugnoo.class.getName(), tap(a, "Jugnoo", "Auto").getComponent().getClassName());
        Intent easy = tap(a, "Easy", "Sedan");
        assertEquals(BookingConfirmActivityForEasy.class.getName(), easy.getComponent().getClassName());
        // The confirm screen for this provider also gets the city code for the source.
        assertEquals("c-delhi", easy.getStringExtra("EASY_CITY"));
        assertEquals(BookingConfirmActivityForMega.class.getName(), tap(a, "Mega", "Sedan").getComponent().getClassName());
        // This provider has no confirm screen; the tap opens the URL built by Constants.
        assertEquals(Constants.getAutoNCabUrl("autoncab.com", app()), tap(a, "ANC", "Auto").getDataString());

        // Eight taps give eight events; the entries for the last provider carry an empty event
        // name, and the list fixes both the names and their order.
        assertEquals(List.of("CLICK_TRACKING_OPENED_JUGNOO_CONFIRMATION product.clicklabs.jugnoo", "CLICK_TRACKING_OPENED_EASY_CONFIRMATION com.selfdrive.activity",
                "CLICK_TRACKING_OPENED_MEGA_CONFIRMATION com.megacabs.customer", " autoncab.com",
                "CLICK_TRACKING_OPENED_LOGIN_JUGNOO_CONFIRMATION product.clicklabs.jugnoo", "CLICK_TRACKING_OPENED_LOGIN_EASY_CONFIRMATION com.selfdrive.activity",
                "CLICK_TRACKING_OPENED_LOGIN_MEGA_CONFIRMATION com.megacabs.customer", " autoncab.com"), trackedEvents());
    }

    /** A row's ETA opens its provider's cabs on the map; the button there opens the provider's app (here its store page). */
    @Test
    public void providersCabsOnTheMapAndItsAppButton() {
        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG));
        int i = row(a, "Ola", "Mini");
        // Clicking a row's ETA opens that provider's cabs on the map screen.
        rowView(a, i).findViewById(R.id.eta).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(TaxiOnMapViewActivity.class.getName(), intent.getComponent().getClassName());
        TaxiOnMapViewActivity m = Robolectric.buildActivity(TaxiOnMapViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        List<TaxiListResponse.CabsData.CabDetail> cabs = a.adapter.getCabDataListArray().get(i).getCabs();
        List<Marker> markers = map.getMarkers();
        // One marker for the source, at index 0, then one per cab in list order, titled with the
        // cab name and carrying its ETA as snippet and its parsed latitude.
        assertEquals(cabs.size() + 1, markers.size());
        assertEquals(LAT, markers.get(0).getPosition().latitude, 1e-9);
        for (int c = 0; c < cabs.size(); c++) {
            assertEquals("Mini", markers.get(c + 1).getTitle());
            assertEquals(cabs.get(c).getEstimateTime(), markers.get(c + 1).getSnippet());
            assertEquals(Double.parseDouble(cabs.get(c).getLatitude()), markers.get(c + 1).getPosition().latitude, 1e-9);
        }
        // The provider's app is not installed in this test, so the button opens its store page.
        TextView book = m.findViewById(R.id.landOnTaxiApp);
        assertEquals("Book from ola", book.getText().toString());
        book.performClick();
        assertEquals("market://details?id=com.olacabs.customer", shadowOf(m).getNextStartedActivity().getDataString());
    }

    /** A kept Ola booking whose driver is assigned opens the current-booking dialog: details, call, cancel. */
    @Test
    public void currentOlaBookingDialogShowsTheDriverCallsAndCancels() {
        String user = "ola-access-1";
        Store.Ride ride;
        // The store is changed while holding the server's monitor, so these changes don't
        // interleave with other code that locks it.
        synchronized (server) {
            server.store.olaAccessTokens.put(user, "9811111111");
            ride = server.store.book(Store.RATES.get(1), LAT, LNG, null, null, user);
        }
        // The kept booking is built by serialising a map with the stored field names and reading
        // it back as the booking model; the CRN and source address are set afterwards.
        OlaCabBookingData kept = new Gson().fromJson(new Gson().toJson(StubServer.obj("booking_id", ride.id, "driver_name", ride.driverName,
                "driver_number", ride.driverNumber, "car_model", ride.cabModel, "cab_number", ride.cabNumber)), OlaCabBookingData.class);
        kept.setCrn(ride.id);
        kept.setSourceAddress("Connaught Place");
        // Stored booking, user token and provider token are all in place before the screen opens,
        // so it shows the booking dialog once it has loaded.
        AndroidUtils.setSharedPreference(app(), "CURRENT_BOOKING_DATA", new Gson().toJson(kept));
        AndroidUtils.setSharedPreference(app(), "ACCESS_TOKEN_VALUE", user);
        AndroidUtils.setSharedPreference(app(), "OLA_TOKEN", server.store.appTokens.get("ola"));

        TaxiOnListViewActivity a = listScreen(atSource(LAT, LNG));
        // The booking dialog is shown after the list, so the wait is for it to become the latest
        // dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof BookingDialog);
        BookingDialog d = (BookingDialog) ShadowDialog.getLatestDialog();
        assertEquals("Booking ID: " + ride.id, text(d, R.id.booking_id));
        assertEquals(ride.driverName, text(d, R.id.driver_name));
        assertEquals(ride.cabModel, text(d, R.id.cab_model));
        assertEquals(View.VISIBLE, d.findViewById(R.id.current_booking_actions).getVisibility());

        d.findViewById(R.id.booking_call).performClick();
        // The call button dials the driver's number with the +91 prefix.
        assertEquals("tel:+91" + ride.driverNumber, shadowOf(a).getNextStartedActivity().getDataString());

        server.store.bookings.put(ride.id, StubServer.obj("bookingId", ride.id, "bookingStatus", "B")); // as the booking page reported it
        d.findViewById(R.id.booking_cancel).performClick();
        // The cancel button asks for confirmation first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> text(d, R.id.current_booking_message).startsWith("Your booking has been cancelled"));
        // The ride is cancelled in the store and the kept booking is cleared at once, but the
        // status report still waits in a service intent, so the stored status is still "B" until
        // the services are replayed.
        assertEquals("CANCELLED", ride.status);
        assertNull(AndroidUtils.getSharedPreference(app(), "CURRENT_BOOKING_DATA"));
        assertEquals("B", server.store.bookings.get(ride.id).get("bookingStatus"));
        runStartedServices();
        StubServer.Recorded report = sent("/api/bookings/update").get(0);
        // The report carries booking id, status "C" and service, and the store then records "C".
        assertEquals(ride.id + " C ola", report.params().get("bookingId") + " " + report.params().get("bookingStatus") + " " + report.params().get("cabService"));
        assertEquals("C", server.store.bookings.get(ride.id).get("bookingStatus"));
    }
}
