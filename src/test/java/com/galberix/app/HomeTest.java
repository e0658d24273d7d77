/*
 * Robolectric tests that drive the home screen and the screens it opens against the stub server.
 * startHome gives HomePageActivity a faked GPS fix, then waits for its cards and address to
 * appear. The tests tap cards, pager pages, buttons, drawer items and bottom-bar tabs, and check
 * the Intent each tap starts. That Intent is read through the shadow's getNextStartedActivity,
 * which consumes queued intents, so a null result means the tap started nothing. Server behaviour
 * is switched through fields of server.store and put back afterwards, so later tests see the
 * default answers.
 */
package com.galberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberix.app.activity.AboutUsActivity;
import com.galberix.app.activity.BestRouteActivity;
import com.galberix.app.activity.BookingConfirmActivity;
import com.galberix.app.activity.FavouritePlacesActivity;
import com.galberix.app.activity.FavouritePlacesAutosuggestorActivity;
import com.galberix.app.activity.HomePageActivity;
import com.galberix.app.activity.LoginActivityNewFlow;
import com.galberix.app.activity.MyBookingsActivity;
import com.galberix.app.activity.NearbyTransitStopsActivity;
import com.galberix.app.activity.OffersActivity;
import com.galberix.app.activity.OutStationSearchFormActivity;
import com.galberix.app.activity.OutstationSearchResultsActivity;
import com.galberix.app.activity.OyeWebViewActivity;
import com.galberix.app.activity.ProfileActivity;
import com.galberix.app.activity.SetDestinationActivity;
import com.galberix.app.activity.SetSourceActivityMaps;
import com.galberix.app.activity.SettingsActivity;
import com.galberix.app.activity.TaxiOnListViewActivity;
import com.galberix.app.activity.UberActivity;
import com.galberix.app.activity.UberBookViewActivity;
import com.galberix.app.db.FavouritePlacesDBHelper;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Utils;
import com.uber.sdk.android.rides.auth.AccessToken;
import com.uber.sdk.android.rides.auth.AccessTokenManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

/**
 * Extends AppTest, from which the unqualified server field and idleUntil used throughout are
 * inherited.
 */
public class HomeTest extends AppTest {
    /** The user stands at Connaught Place, New Delhi (a place of the stub server). */
    @Before
    public void standAtConnaughtPlace() {
        // Every address assertion below expects exactly this string, both in tv_source_address and
        // in the SOURCE_ADDRESS extra of the intents that home starts.
        AddressBook.set("Connaught Place, New Delhi");
    }

    /** Home as the bottom bar opens it (no coordinates), with the device's GPS fix at Connaught Place. */
    private static HomePageActivity startHome() {
        // Both coordinates are 0.0 and the source is "my_location", the case the Javadoc calls "no
        // coordinates", so whatever position home shows must come from the GPS fix primed below.
        Intent i = new Intent().putExtra("LATITUDE", 0.0).putExtra("LONGITTUDE", 0.0).putExtra("SOURCE_ADDRESS", "my_location");
        ActivityController<HomePageActivity> c = Robolectric.buildActivity(HomePageActivity.class, i);
        // The location manager is reached through c.get() before setup(), so the provider and the
        // fix are in place before the activity's lifecycle runs.
        ShadowLocationManager lm = shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates come back in later assertions: for example, 28.6315 as the LATITUDE
        // extra of the nearby and favourites intents, and 77.2167 as the LONGITTUDE extra of the
        // cabs intent.
        fix.setLatitude(28.6315);
        fix.setLongitude(77.2167);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // setup() takes the activity through create, start and resume, so home can read the primed
        // fix while starting.
        HomePageActivity home = c.setup().get();
        ViewGroup cards = home.findViewById(R.id.homepage_first_layer);
        // Cards and the source address arrive after setup, so idleUntil is given both conditions.
        // Tests that look up a card or need an address would otherwise find nothing.
        idleUntil(() -> cards.getChildCount() > 0 && ((TextView) home.findViewById(R.id.tv_source_address)).length() > 0);
        return home;
    }

    /**
     * Returns the first card whose main text starts with the given text, so a short prefix such as
     * "Mini in" matches a longer label. Server cards use card_main_display and static cards use
     * static_card_main_display; a card with neither id would fail with a NullPointerException. If
     * no card matches, an AssertionError names the missing text.
     */
    private static TextView card(HomePageActivity home, String text) {
        ViewGroup cards = home.findViewById(R.id.homepage_first_layer);
        for (int i = 0; i < cards.getChildCount(); i++) {
            ViewGroup c = (ViewGroup) cards.getChildAt(i);
            TextView main = c.findViewById(R.id.card_main_display);
            if (main == null) main = c.findViewById(R.id.static_card_main_display);
            if (main.getText().toString().startsWith(text)) return main;
        }
        throw new AssertionError("no card " + text);
    }

    /**
     * Clicks the card's parent view, the one that receives the tap, rather than the text itself,
     * and returns the intent that the click started, or null if it started none.
     */
    private static Intent tap(HomePageActivity home, String cardText) {
        ((View) card(home, cardText).getParent()).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void homeCardsFromTheServerOpenTheirScreens() {
        // Logging a user in makes the heading greet by name. The package installed next registers
        // com.google.android.gms with the package manager shadow, so lookups of that package
        // succeed during the test.
        Utils.loginUser(RuntimeEnvironment.getApplication(), "9876543210", "asha@mail.example", "secret1", "tok", "Asha");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices());
        HomePageActivity home = startHome();
        // The heading is filled later than the address, so the greeting is awaited separately. The
        // length threshold of 3 only requires that some text is present.
        idleUntil(() -> ((TextView) home.findViewById(R.id.location_heading)).length() > 3);
        assertEquals("Hi Asha, Welcome to New Delhi", ((TextView) home.findViewById(R.id.location_heading)).getText().toString());
        assertEquals("Connaught Place, New Delhi", ((TextView) home.findViewById(R.id.tv_source_address)).getText().toString());

        ImageView nearbyImage = ((View) card(home, "Cabs and stops near you").getParent()).findViewById(R.id.static_card_bg);
        // The tap waits until the static card's image is something other than default_drawable, so
        // the card has taken in the server's data before it is tapped.
        idleUntil(() -> nearbyImage.getDrawable() != null && shadowOf(nearbyImage.getDrawable()).getCreatedFromResId() != R.drawable.default_drawable);
        Intent nearby = tap(home, "Cabs and stops near you");
        assertEquals(NearbyTransitStopsActivity.class.getName(), nearby.getComponent().getClassName());
        // The nearby screen receives the GPS fix latitude and the city resolved for it.
        assertEquals(28.6315, nearby.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals("New Delhi", nearby.getStringExtra("SOURCE_CITY"));
        assertEquals(BestRouteActivity.class.getName(), tap(home, "Best route").getComponent().getClassName());

        // With no ACCESS_TOKEN_VALUE stored, the Mini card opens the web view with cab_type
        // "mini". Once the preference is set below, the same card opens BookingConfirmActivity
        // instead, because the target is decided at tap time.
        Intent mini = tap(home, "Mini in");
        assertEquals(OyeWebViewActivity.class.getName(), mini.getComponent().getClassName());
        assertEquals("mini", mini.getStringExtra("cab_type"));
        assertEquals("New Delhi", mini.getStringExtra("SOURCE_CITY"));
        AndroidUtils.setSharedPreference(home, "ACCESS_TOKEN_VALUE", "ola-access");
        assertEquals(BookingConfirmActivity.class.getName(), tap(home, "Mini in").getComponent().getClassName());
        Intent share = tap(home, "Share in");
        assertEquals(SetDestinationActivity.class.getName(), share.getComponent().getClassName());
        // The Share card hands SetDestinationActivity an extra named "Y" whose value is "Y".
        assertEquals("Y", share.getStringExtra("Y"));
        Intent uber = tap(home, "UberGO in");
        assertEquals(UberBookViewActivity.class.getName(), uber.getComponent().getClassName());
        // The in-app booking screen gets cab_type "uber-" followed by the product name, here
        // "uber-uberGO".
        assertEquals("uber-uberGO", uber.getStringExtra("cab_type"));

        // With in-app Uber booking turned off on the server, the Uber card opens the Uber app.
        server.store.uberBookingAllowed = 0;
        // A fresh home is started so that its cards are loaded while the flag is 0. The flag is
        // set back to 1 right after the tap.
        Intent deepLink = tap(startHome(), "UberGO in");
        server.store.uberBookingAllowed = 1;
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        // Only the scheme and the client_id query start of the deep link are checked, not the id
        // value.
        assertTrue(deepLink.getDataString().startsWith("uber://?client_id="));
    }

    /**
     * Pager children carry their page index as an Integer tag. Integer.valueOf(page).equals
     * tolerates children whose tag is null. Every child with a matching tag is clicked; if none
     * match, nothing is clicked and the result is whatever intent was queued, or null.
     */
    private static Intent tapPage(HomePageActivity home, int page) {
        ViewPager vp = home.findViewById(R.id.one_way_cabs_pager);
        for (int i = 0; i < vp.getChildCount(); i++)
            if (Integer.valueOf(page).equals(vp.getChildAt(i).getTag())) vp.getChildAt(i).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void outstationPagerOpensResultsAndServerAsksForUpgrade() {
        // A latest version code of 2 makes the server offer an optional upgrade. The finally block
        // puts both version codes back to 0 so no other test is prompted.
        server.store.latestVersionCode = 2;
        HomePageActivity home;
        try {
            home = startHome();
            ViewPager vp = home.findViewById(R.id.one_way_cabs_pager);
            idleUntil(() -> vp.getAdapter() != null);
            // The upgrade offer comes up while the pager loads, so by the time the adapter exists
            // the latest alert dialog is the offer.
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Upgrade your app", shadowOf(offer).getTitle().toString());
            offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idling the main looper lets the dismissal from the negative button take effect
            // before isShowing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(offer.isShowing());
            // Once the pager has real pages, its placeholder pager_default_data is hidden.
            assertEquals(View.GONE, home.findViewById(R.id.pager_default_data).getVisibility());

            // Advancing the looper by 50 ms runs pending pager work, so its children exist and
            // carry their tags before tapPage looks for them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent oneWay = tapPage(home, 0);
            assertEquals(OutstationSearchResultsActivity.class.getName(), oneWay.getComponent().getClassName());
            assertEquals("Oneway", oneWay.getStringExtra("OUTSTATION_TRAVELTYPE"));
            assertEquals("New Delhi", oneWay.getStringExtra("fromCity"));
            // The one-way start date is tomorrow in ISO form. For example, if today is the 10th,
            // startDate is the 11th of the same month.
            assertEquals(LocalDate.now().plusDays(1).toString(), oneWay.getStringExtra("startDate"));
            Intent round = tapPage(home, 1);
            assertEquals("Roundtrip", round.getStringExtra("OUTSTATION_TRAVELTYPE"));
            // The round trip ends three days after today, and OUTSTATION_TAB_NUMBER equals the
            // page index that was tapped.
            assertEquals(LocalDate.now().plusDays(3).toString(), round.getStringExtra("endDate"));
            assertEquals(1, round.getIntExtra("OUTSTATION_TAB_NUMBER", 0));

            server.store.minVersionCode = 2;
            home = startHome();
            // getLatestAlertDialog would still return the earlier offer, so the test waits for a
            // dialog that is a different object from it, namely the one from the second home.
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != offer);
        } finally {
            server.store.latestVersionCode = 0;
            server.store.minVersionCode = 0;
        }
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mandatory app upgrade", shadowOf(forced).getTitle().toString());
        // The mandatory dialog cannot be cancelled, so the positive button is the only way out.
        // That button opens the store page for the app's package and finishes home.
        assertFalse(shadowOf(forced).isCancelable());
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.galberix.app", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
    }

    private static Intent click(HomePageActivity home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void homeButtonsNeedAnAddressThenOpenTheirScreens() {
        HomePageActivity home = startHome();
        TextView address = home.findViewById(R.id.tv_source_address);
        // The fab clears the address and shows the getting_location hint until a new fix is
        // resolved.
        home.findViewById(R.id.fab).performClick();
        assertEquals("", address.getText().toString());
        assertEquals(home.getString(R.string.getting_location), address.getHint().toString());
        // While the address is empty, each of these four buttons starts nothing and shows the same
        // toast. ShadowToast.reset on each pass makes the assertion see this button's toast and
        // not one left over from the previous button.
        for (int id : new int[]{R.id.ola_and_autos, R.id.one_way_cabs, R.id.go_outstation, R.id.ride_uber}) {
            ShadowToast.reset();
            assertNull(click(home, id));
            assertEquals("Please Select your location", ShadowToast.getTextOfLatestToast());
        }
        // The cleared address is filled again from the GPS fix before the buttons are tried a
        // second time.
        idleUntil(() -> address.length() > 0);

        Intent cabs = click(home, R.id.ola_and_autos);
        assertEquals(TaxiOnListViewActivity.class.getName(), cabs.getComponent().getClassName());
        assertEquals("Connaught Place, New Delhi", cabs.getStringExtra("SOURCE_ADDRESS"));
        assertEquals(77.2167, cabs.getDoubleExtra("LONGITTUDE", 0), 1e-9);
        // These two buttons open web URLs rather than app screens; only the data string is
        // compared.
        assertEquals("https://m.me/examplebrand", click(home, R.id.one_way_cabs).getDataString());
        assertEquals("https://examplebrand.example/cabs?click=Y", click(home, R.id.go_outstation).getDataString());
        assertEquals(UberActivity.class.getName(), click(home, R.id.ride_uber).getComponent().getClassName());
        // The favourites button passes the GPS fix latitude along.
        assertEquals(28.6315, click(home, R.id.my_favourites).getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals(MyBookingsActivity.class.getName(), click(home, R.id.my_bookings).getComponent().getClassName());
        Intent offers = click(home, R.id.offers);
        assertEquals(OffersActivity.class.getName(), offers.getComponent().getClassName());
        assertEquals("New Delhi", offers.getStringExtra("SOURCE_CITY"));

        // The source row starts the map picker for a result; the intent recorded here is the one
        // fed back by receiveResult.
        home.findViewById(R.id.vg_source_place).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SetSourceActivityMaps.class.getName(), pick.intent.getComponent().getClassName());
        PlaceModel taj = new PlaceModel();
        taj.setPlaceNameUpper("Taj Mahal");
        taj.setCity("Agra");
        taj.setCountry("India");
        taj.setLatitude(27.1751);
        taj.setLongitude(78.0421);
        // Requests are cleared first, so the request check below only matches requests sent after
        // the new place is chosen.
        server.clearRequests();
        // The result carries the chosen PlaceModel under "placeObject". Home shows its upper name
        // as the address and its city in the heading, then reloads /api/home/top with city=Agra.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("placeObject", taj));
        assertEquals("Taj Mahal", address.getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.location_heading)).getText().toString().endsWith("Welcome to Agra"));
        idleUntil(() -> server.requests().stream().anyMatch(r -> r.path().equals("/api/home/top") && "Agra".equals(r.params().get("city"))));

        server.clearRequests();
        home.findViewById(R.id.refresh_first_card).performClick();
        // The refresh button requests the top cards by coordinates. The lat parameter arrives as
        // the string "27.1751", taken from the picked place and not from the GPS fix.
        idleUntil(() -> server.requests().stream().anyMatch(r -> r.path().equals("/api/home/top") && "27.1751".equals(r.params().get("lat"))));
    }

    private static Intent drawerItem(HomePageActivity home, int id) {
        home.findViewById(id).performClick();
        // Advances the main looper by 700 ms, so work that the click schedules with a delay has
        // run before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLogOutOfOlaAndUber() {
        Context app = RuntimeEnvironment.getApplication();
        // A stored access token under ACCESS_TOKEN_VALUE and a token saved through the SDK's
        // AccessTokenManager make both logout items available in the drawer.
        AndroidUtils.setSharedPreference(app, "ACCESS_TOKEN_VALUE", "ola-access");
        new AccessTokenManager(app).setAccessToken(new AccessToken("uber-access"));
        HomePageActivity home = startHome();
        DrawerLayout drawer = home.findViewById(R.id.activity_drawer_layout);
        drawer.openDrawer(Gravity.LEFT);
        TextView login = home.findViewById(R.id.login_tv);
        // No user is logged in during this test, so the login item shows the logged_out_user text.
        assertEquals(home.getString(R.string.logged_out_user), login.getText().toString());

        assertEquals(LoginActivityNewFlow.class.getName(), drawerItem(home, R.id.login_tv).getComponent().getClassName());
        Intent share = drawerItem(home, R.id.share_tv);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share item starts a chooser; the text of the wrapped intent ends with the app's
        // store link.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.galberix.app"));
        Intent feedback = drawerItem(home, R.id.feedback_tv);
        // The feedback chooser wraps an intent whose data's scheme-specific part is the feedback
        // address.
        assertEquals("feedback@app.example", feedback.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData().getSchemeSpecificPart());
        assertEquals(MyBookingsActivity.class.getName(), drawerItem(home, R.id.current_booking).getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), drawerItem(home, R.id.about_us).getComponent().getClassName());
        Intent favourites = drawerItem(home, R.id.favourite_places);
        assertEquals(FavouritePlacesActivity.class.getName(), favourites.getComponent().getClassName());
        assertEquals(28.6315, favourites.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals("New Delhi", drawerItem(home, R.id.tv_offer).getStringExtra("SOURCE_CITY"));
        assertEquals(SettingsActivity.class.getName(), drawerItem(home, R.id.settings).getComponent().getClassName());
        // After the item clicks the drawer is closed.
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // The logout item starts nothing and only shows a confirmation dialog. Confirming clears
        // ACCESS_TOKEN_VALUE, hides the item and shows a toast.
        assertNull(drawerItem(home, R.id.logout_ola));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        assertNull(AndroidUtils.getSharedPreference(app, "ACCESS_TOKEN_VALUE"));
        assertEquals(View.GONE, home.findViewById(R.id.logout_ola).getVisibility());
        assertEquals("Successfully logged out from your Ola account.", ShadowToast.getTextOfLatestToast());
        assertNull(drawerItem(home, R.id.logout_uber));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        // Confirming the second logout leaves the SDK's token manager holding no token and hides
        // that item too.
        assertNull(new AccessTokenManager(app).getAccessToken());
        assertEquals(View.GONE, home.findViewById(R.id.logout_uber).getVisibility());
    }

    /** Taps a bottom-bar tab; the screen that was showing must finish, so the back stack keeps one tab screen. */
    private static Activity tab(Activity from, int item, Class<? extends Activity> expected) {
        while (shadowOf(from).getNextStartedActivity() != null) ;
        // The loop above drains every queued started intent, so the intent read after this click
        // can only be the tab's own.
        from.findViewById(item).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // The next tab screen is built from the very intent that was started, and its bottom bar
        // must have the tapped item checked.
        Activity to = Robolectric.buildActivity(expected, next).setup().get();
        assertTrue(((BottomNavigationView) to.findViewById(R.id.bottom_navigation)).getMenu().findItem(item).isChecked());
        return to;
    }

    @Test
    public void bottomBarSwapsTheFourTabScreens() {
        HomePageActivity home = startHome();
        // Tapping the tab that is already showing (nav_favourite on home) starts nothing and
        // leaves home running.
        home.findViewById(R.id.nav_favourite).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
        // Each step starts from the previous tab screen, so all four tab screens are visited and
        // the cycle ends back on home.
        Activity cabs = tab(home, R.id.nav_ola, TaxiOnListViewActivity.class);
        Activity profile = tab(cabs, R.id.nav_profile, ProfileActivity.class);
        Activity outstation = tab(profile, R.id.nav_outstation, OutStationSearchFormActivity.class);
        tab(outstation, R.id.nav_favourite, HomePageActivity.class);
    }

    @Test
    public void offersForTheUsersPlaceAreListed() {
        // The offers screen is given coordinates and a city directly, without going through home.
        Intent i = new Intent().putExtra("LATITUDE", 28.6315).putExtra("LONGITTUDE", 77.2167).putExtra("SOURCE_CITY", "New Delhi");
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class, i).setup().get();
        ListView list = offers.findViewById(R.id.offers_lv);
        idleUntil(() -> list.getAdapter() != null);
        // One list row is expected for each coupon the stub server holds.
        assertEquals(server.store.coupons.size(), list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // A row's title joins the coupon code and its text with ": ", and its description names
        // the city.
        assertEquals("FIRST50: 50% off", ((TextView) row.findViewById(R.id.offer_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.offer_desc)).getText().toString().contains("in New Delhi"));
        // When offers are listed, the message view stays hidden.
        assertEquals(View.GONE, offers.findViewById(R.id.offers_message_tv).getVisibility());

        // Out of every served city the server's message takes the list's place.
        Intent nowhere = new Intent().putExtra("LATITUDE", 10.0).putExtra("LONGITTUDE", 10.0);
        // This intent has no SOURCE_CITY; the server's reply text for that place must appear in
        // offers_message_tv.
        OffersActivity none = Robolectric.buildActivity(OffersActivity.class, nowhere).setup().get();
        TextView message = none.findViewById(R.id.offers_message_tv);
        idleUntil(() -> message.getText().toString().equals("No offers in your city yet"));
    }

    /**
     * Always builds a fresh view for row 0 through the adapter, so every call reflects the
     * adapter's current data and clicks reach that new view's listeners.
     */
    private static View favouriteRow(FavouritePlacesActivity fav, int id) {
        ListView list = fav.findViewById(R.id.favourite_places_lv);
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    @Test
    public void favouritePlacesAreListedRenamedDeletedAndAdded() {
        Context app = RuntimeEnvironment.getApplication();
        PlaceModel gate = new PlaceModel();
        gate.setPlaceNameUpper("India Gate");
        gate.setPlaceNameLower("Rajpath, New Delhi");
        gate.setPlaceID("d02");
        gate.setLatitude(28.6129);
        gate.setLongitude(77.2295);
        // The place is written straight into the database before the activity is built, so the
        // list shows it when the screen is created.
        new FavouritePlacesDBHelper(app).insertData(gate);
        Intent i = new Intent().putExtra("LATITUDE", 28.6315).putExtra("LONGITTUDE", 77.2167);
        FavouritePlacesActivity fav = Robolectric.buildActivity(FavouritePlacesActivity.class, i).setup().get();
        ListView list = fav.findViewById(R.id.favourite_places_lv);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("India Gate", ((TextView) favouriteRow(fav, R.id.tv_recent)).getText().toString());

        favouriteRow(fav, R.id.ic_place_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.place_name_et);
        // A one-character name is rejected with a toast and the dialog stays usable; the longer
        // name that follows is saved both to the database and to the list row.
        name.setText("W");
        edit.findViewById(R.id.dialog_ok_button).performClick();
        assertEquals("Enter minimum two characters", ShadowToast.getTextOfLatestToast());
        name.setText("Evening walk");
        edit.findViewById(R.id.dialog_ok_button).performClick();
        assertEquals("Evening walk", new FavouritePlacesDBHelper(app).fetchCompleteData().get(0).getPlaceNameUpper());
        assertEquals("Evening walk", ((TextView) favouriteRow(fav, R.id.tv_recent)).getText().toString());

        favouriteRow(fav, R.id.ic_place_delete).performClick();
        Dialog remove = ShadowDialog.getLatestDialog();
        // The delete prompt quotes the name as renamed, not the original one.
        assertEquals("Remove 'Evening walk' from favourites ?", ((TextView) remove.findViewById(R.id.dialog_prompt_tv)).getText().toString());
        remove.findViewById(R.id.dialog_ok_button).performClick();
        assertTrue(new FavouritePlacesDBHelper(app).fetchCompleteData().isEmpty());
        // Removing the only place empties the database and shows the empty-list text.
        assertEquals(View.VISIBLE, fav.findViewById(R.id.favourite_places_empty_tv).getVisibility());

        fav.findViewById(R.id.favourite_places_add_btn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(fav).getNextStartedActivityForResult();
        // The add button starts the picker for a result and passes the current latitude along. The
        // picker is then built from that same intent.
        assertEquals(28.6315, add.intent.getDoubleExtra("LATITUDE", 0), 1e-9);
        FavouritePlacesAutosuggestorActivity picker = Robolectric.buildActivity(FavouritePlacesAutosuggestorActivity.class, add.intent).setup().get();
        ((EditText) picker.findViewById(R.id.destination_searchbox_etv)).setText("Taj");
        ListView suggestions = picker.findViewById(R.id.destination_searchresults_lv);
        // Suggestions arrive after typing "Taj"; the first one is clicked.
        idleUntil(() -> suggestions.getAdapter().getCount() > 0);
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        idleUntil(() -> {
            // Each check advances the looper 100 ms until the picker finishes, because it finishes
            // only after further work that follows the click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return picker.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's own result intent is handed back to the favourites screen as its activity
        // result.
        shadowOf(fav).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(1, list.getAdapter().getCount());
        // The new row shows the place name and city joined by ", ", and the stored latitude is the
        // picked place's 27.1751.
        assertEquals("Taj Mahal, Agra", ((TextView) favouriteRow(fav, R.id.tv_recent)).getText().toString());
        assertEquals(27.1751, new FavouritePlacesDBHelper(app).fetchCompleteData().get(0).getLatitude(), 1e-9);
    }

    /**
     * A PackageInfo with only its package name set is enough for installPackage on the package
     * manager shadow.
     */
    private static android.content.pm.PackageInfo playServices() {
        android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
        p.packageName = "com.google.android.gms";
        return p;
    }
}
