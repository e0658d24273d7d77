/*
 * Robolectric tests drive the place pickers (list, map, destination and city), the best-route
 * screen, the transit route list and detail, and the nearby-places map. Each test starts
 * activities with intents built by `at`, works their views, and then checks either the result
 * intent or the next started activity. Several instances within one test share on-disk state:
 * favourites and recents written by one instance are listed by the next. A stored Ola access token
 * decides whether a booking goes to the web login or to the confirm screen. The last test checks
 * the raw queries recorded by the server.
 */
package com.galberix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.galberix.app.activity.BestRouteActivity;
import com.galberix.app.activity.BookingConfirmActivity;
import com.galberix.app.activity.MultipleTransitRoutesActivity;
import com.galberix.app.activity.NearbyTransitStopsActivity;
import com.galberix.app.activity.OyeWebViewActivity;
import com.galberix.app.activity.SetCityActivity;
import com.galberix.app.activity.SetDestinationActivity;
import com.galberix.app.activity.SetSourceActivity;
import com.galberix.app.activity.SetSourceActivityMaps;
import com.galberix.app.activity.TaxiOnListViewActivity;
import com.galberix.app.activity.TransitRouteDetailActivity;
import com.galberix.app.activity.UberBookViewActivity;
import com.galberix.app.adapter.CitySuggestion;
import com.galberix.app.adapter.CitySuggestionsAdapter;
import com.galberix.app.db.FavouritePlacesDBHelper;
import com.galberix.app.db.RecentCitiesDBHelper;
import com.galberix.app.db.RecentPlacesDb;
import com.galberix.app.model.CityModel;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.ExtendTextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PlacesAndTransitTest extends AppTest {

    /**
     * Every screen here starts from this intent, with the user's position under "LATITUDE" and
     * "LONGITTUDE". The key spelling must stay exactly as written, because later steps overwrite
     * the same keys on a reused intent to move the user.
     */
    private static Intent at(Class<?> screen, double lat, double lng) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        i.putExtra("LATITUDE", lat);
        i.putExtra("LONGITTUDE", lng);
        return i;
    }

    /**
     * The result code is asserted to be RESULT_OK before the place is read. A picker that finished
     * without a choice therefore fails here instead of handing back a null place.
     */
    private static PlaceModel resultPlace(Activity a) {
        ShadowActivity s = shadowOf(a);
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        return s.getResultIntent().getParcelableExtra("placeObject");
    }

    /**
     * Each call takes one intent off the shadow's queue of started activities, so calls must
     * follow the order of the clicks. If nothing was started, the queue yields null and
     * getComponent() throws before the class-name check.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * The row view is built fresh through the adapter, with no recycled view. The position is
     * passed both as the index and as the id, so a listener that reads the id sees the same value
     * as the index.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void sourcePickerSuggestsSearchesAndKeepsRecentsAndFavourites() {
        // This favourite is stored before the activity is set up, so it is already listed when the
        // screen opens. The count check below expects exactly this one row.
        PlaceModel fav = new PlaceModel();
        fav.setPlaceID("d09");
        fav.setPlaceNameUpper("Home");
        fav.setPlaceNameLower("AIIMS Hospital");
        fav.setLatitude(28.5672);
        fav.setLongitude(77.2100);
        new FavouritePlacesDBHelper(org.robolectric.RuntimeEnvironment.getApplication()).insertData(fav);

        // setup() takes the activity through create, start and resume, so its lists and
        // visibilities are ready to assert right away.
        SetSourceActivity a = Robolectric.buildActivity(SetSourceActivity.class, at(SetSourceActivity.class, 28.61, 77.21)).setup().get();
        ListView favs = a.findViewById(R.id.lv_favourite_places);
        assertEquals(View.VISIBLE, a.findViewById(R.id.favourite_places_parent).getVisibility());
        assertEquals(1, favs.getAdapter().getCount());

        // Typing: after the pause, Places Autocomplete fills the list.
        ExtendTextView box = a.findViewById(R.id.destination_searchbox_etv);
        // The same search box and result list ids are used by all four pickers, which the last
        // test relies on.
        ListView results = a.findViewById(R.id.destination_searchresults_lv);
        box.setText("India Gate");
        // The set_destination view turns visible as soon as the box has text. The last test checks
        // that it goes back to INVISIBLE when the box is cleared.
        assertEquals(View.VISIBLE, a.findViewById(R.id.set_destination).getVisibility());
        // Suggestions arrive only after the typing pause, so the count is checked through
        // idleUntil rather than asserted at once.
        idleUntil(() -> results.getAdapter().getCount() > 0);
        assertEquals("India Gate, New Delhi", ((CitySuggestion) results.getAdapter()).getPlaceName(0));

        // The keyboard's search action: Places Text Search replaces the list.
        box.setText("hospital saket");
        // This simulates the keyboard's search key, which runs a text search instead of
        // autocomplete.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The condition needs both a single row and the expected name, so a list still holding
        // earlier autocomplete rows does not pass it.
        idleUntil(() -> results.getAdapter().getCount() == 1 && "Max Hospital Saket".equals(((CitySuggestion) results.getAdapter()).getPlaceName(0)));

        // Tapping it fetches its coordinates and hands it back, saved to recents.
        tapRow(results, 0);
        // Tapping a search row does not finish at once, because the coordinates are fetched first.
        // The wait ends only when the activity is finishing.
        idleUntil(a::isFinishing);
        PlaceModel chosen = resultPlace(a);
        assertEquals("d10", chosen.getPlaceID());
        assertEquals(28.5276, chosen.getLatitude(), 1e-6);
        assertEquals("New Delhi", chosen.getCity());
        // The recents table is read through a new helper. Index 0 is expected to hold the place
        // just chosen.
        assertEquals("d10", new RecentPlacesDb(a).fetchCompleteData().get(0).getPlaceID());

        // Next time the recent and the favourite show and are chosen.
        SetSourceActivity b = Robolectric.buildActivity(SetSourceActivity.class, at(SetSourceActivity.class, 28.61, 77.21)).setup().get();
        ListView recents = b.findViewById(R.id.recent_places_list);
        assertEquals(View.VISIBLE, b.findViewById(R.id.recent_destination).getVisibility());
        // The result is read without waiting, so the recent row's stored place is handed back on
        // the tap itself.
        tapRow(recents, 0);
        assertEquals("Max Hospital Saket", resultPlace(b).getPlaceNameUpper());

        SetSourceActivity c = Robolectric.buildActivity(SetSourceActivity.class, at(SetSourceActivity.class, 28.61, 77.21)).setup().get();
        tapRow(c.findViewById(R.id.lv_favourite_places), 0);
        assertEquals("Home", resultPlace(c).getPlaceNameUpper());
        // Only the favourite path is expected to set this flag. The default of false makes a
        // missing extra fail the check.
        assertTrue(shadowOf(c).getResultIntent().getBooleanExtra("placeFavourite", false));
    }

    @Test
    public void mapPickerGeocodesTheCentreSelectsItAndSearches() {
        Intent in = at(SetSourceActivityMaps.class, 28.6315, 77.2167);
        // The label for the starting point travels under the activity's own constant.
        in.putExtra(SetSourceActivityMaps.KEY_HOME_SCREEN_SOURCE, "Connaught Place");
        // The address for the starting position is set before setup, because the screen geocodes
        // its centre as soon as it opens.
        AddressBook.set("Connaught Place", "New Delhi");
        SetSourceActivityMaps a = Robolectric.buildActivity(SetSourceActivityMaps.class, in).setup().get();
        GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        ExtendTextView box = a.findViewById(R.id.destination_searchbox_etv);
        View select = a.findViewById(R.id.button_select_source);
        // The exact double comparison works because the camera target is the same literal that was
        // put in the intent.
        idleUntil(() -> map.getCameraPosition().target.latitude == 28.6315);

        // Panning: the box waits, then shows the centre's address, and the select button comes back.
        AddressBook.set("Rajpath", "India Gate, New Delhi");
        // A pan made through moveCameraByUser counts as the user's own move. It is this kind of
        // move that starts the delayed address lookup.
        map.moveCameraByUser(new CameraPosition(new LatLng(28.6129, 77.2295), 15, 0, 0));
        // These two checks run before any waiting, so they see the state during the pause:
        // placeholder text and a hidden select button.
        assertEquals("Getting your location ...", box.getText().toString());
        assertEquals(View.INVISIBLE, select.getVisibility());
        idleUntil(() -> "Rajpath".equals(box.getText().toString()));
        assertEquals(View.VISIBLE, select.getVisibility());

        // A centre with no address: the toast, and the screen stays.
        AddressBook.set();
        select.performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't detect your address"));
        assertTrue(!a.isFinishing());

        // The FAB moves the map to the current fix; select returns the address there.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.5433);
        fix.setLongitude(77.2066);
        // The fix carries the current time as its timestamp.
        fix.setTime(System.currentTimeMillis());
        // The FAB reads this last-known GPS fix from the shadow LocationManager.
        shadowOf((LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        a.findViewById(R.id.fab).performClick();
        idleUntil(() -> map.getCameraPosition().target.latitude == 28.5433);
        // The address is set after the camera reaches the fix but before the select click, so the
        // lookup made at click time sees it.
        AddressBook.set("Hauz Khas", "New Delhi");
        select.performClick();
        idleUntil(a::isFinishing);
        PlaceModel chosen = resultPlace(a);
        assertEquals("Hauz Khas", chosen.getPlaceNameUpper());
        // The longitude comes back as 77.2066, the fix itself, so the result holds the camera
        // centre rather than a coordinate taken from the address.
        assertEquals(77.2066, chosen.getLongitude(), 1e-6);

        // Search mode: suggestions, and the tapped one comes back with its coordinates.
        SetSourceActivityMaps b = Robolectric.buildActivity(SetSourceActivityMaps.class, at(SetSourceActivityMaps.class, 28.6315, 77.2167)).setup().get();
        // The switch icon turns the map picker into search mode, which shows the suggestion list
        // and box.
        b.findViewById(R.id.switch_icon).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.suggestor_layout_lower_part).getVisibility());
        ListView results = b.findViewById(R.id.destination_searchresults_lv);
        ((ExtendTextView) b.findViewById(R.id.destination_searchbox_etv)).setText("Red Fort");
        idleUntil(() -> results.getAdapter().getCount() > 0);
        tapRow(results, 0);
        idleUntil(b::isFinishing);
        // The result carries the tapped suggestion's fetched latitude, compared within 1e-6.
        assertEquals(28.6562, resultPlace(b).getLatitude(), 1e-6);
    }

    @Test
    public void destinationPickerReturnsThePlaceOrGoesOnToBooking() {
        SetDestinationActivity a = Robolectric.buildActivity(SetDestinationActivity.class, at(SetDestinationActivity.class, 28.6315, 77.2167)).setup().get();
        ExtendTextView box = a.findViewById(R.id.destination_searchbox_etv);
        ListView results = a.findViewById(R.id.destination_searchresults_lv);
        box.setText("india gate");
        // The search key is pressed straight after typing, without waiting for autocomplete, so a
        // text search fills the list.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> results.getAdapter().getCount() > 0 && "India Gate".equals(((CitySuggestion) results.getAdapter()).getPlaceName(0)));
        tapRow(results, 0);
        idleUntil(a::isFinishing);
        // The destination picker hands the place back with a fetched latitude of 28.6129.
        assertEquals(28.6129, resultPlace(a).getLatitude(), 1e-6);

        // Booking mode from a home Uber card: on to the ride request with the destination.
        Intent uber = at(SetDestinationActivity.class, 28.6315, 77.2167);
        uber.putExtra("cab_type", "uber-uberGO");
        uber.putExtra("CAB_SERVICE_SENT", "Uber");
        uber.putExtra("SOURCE_ADDRESS", "Connaught Place");
        // Booking mode is entered through the "Y" extra, together with the cab service, the cab
        // type and the source address.
        uber.putExtra("Y", "Y");
        SetDestinationActivity b = Robolectric.buildActivity(SetDestinationActivity.class, uber).setup().get();
        // No text is typed here. Recent row 0 is expected to be the place instance a just chose,
        // since the asserted name and latitude match it.
        tapRow(b.findViewById(R.id.recent_places_list), 0);
        // The next activity is read without waiting, so the Uber path starts the ride request on
        // the tap itself.
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(UberBookViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(28.6129, next.getDoubleExtra("DEST_LATITUDE", 0), 1e-6);
        assertEquals("India Gate", next.getStringExtra("DESTINATION_ADDRESS"));

        // Booking mode from a home Ola Share card: the server's taxi list, then Ola's web login, or its confirm screen once signed in.
        Intent ola = at(SetDestinationActivity.class, 28.6315, 77.2167);
        ola.putExtra("Y", "Y");
        ola.putExtra("CAB_SERVICE_SENT", "ola");
        ola.putExtra("cab_type", "share");
        ola.putExtra("SOURCE_CITY", "New Delhi");
        // The Ola intent carries no source address and no Uber cab type. The city comes through
        // SOURCE_CITY instead.
        SetDestinationActivity c = Robolectric.buildActivity(SetDestinationActivity.class, ola).setup().get();
        tapRow(c.findViewById(R.id.recent_places_list), 0);
        // Unlike the Uber path, this one waits for finishing, because the server's taxi list is
        // fetched before moving on.
        idleUntil(c::isFinishing);
        next = shadowOf(c).getNextStartedActivity();
        assertEquals(OyeWebViewActivity.class.getName(), next.getComponent().getClassName());
        // The Ola Share seats travel as a Serializable extra, and only its presence is checked.
        assertTrue(next.getSerializableExtra("OLA_SHARE_SEATS") != null);
        assertEquals(77.2295, next.getDoubleExtra("DEST_LONGITTUDE", 0), 1e-6);

        // The token is written through c's context, and d reads it on its own setup. The same ola
        // intent is reused, so only the stored token differs between c and d.
        AndroidUtils.setSharedPreference(c, "ACCESS_TOKEN_VALUE", "ola-token");
        SetDestinationActivity d = Robolectric.buildActivity(SetDestinationActivity.class, ola).setup().get();
        tapRow(d.findViewById(R.id.recent_places_list), 0);
        idleUntil(d::isFinishing);
        assertEquals(BookingConfirmActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cityPickerKeepsFiveRecentCitiesSuggestsAndSearches() {
        // Five cities picked on earlier days, Mumbai the oldest.
        RecentCitiesDBHelper recent = new RecentCitiesDBHelper(org.robolectric.RuntimeEnvironment.getApplication());
        // Each city gets an id of "c-" plus the lowercased name, for example "c-agra", which the
        // last check of this test expects back.
        for (String name : new String[]{"Mumbai", "Bengaluru", "Jaipur", "Agra", "Chandigarh"}) {
            CityModel c = new CityModel();
            c.setPlaceNameUpper(name);
            c.setPlaceID("c-" + name.toLowerCase());
            recent.insertData(c);
        }
        // Each row's date is set from its _id: _id 1 gives now minus 9 days and _id 5 gives now
        // minus 5 days. So Mumbai, inserted first, is the oldest, and all five rows lie in the
        // past.
        recent.getWritableDatabase().execSQL("UPDATE RECENT_CITIES_TABLE SET timestamp = datetime('now', 'localtime', (_id - 10) || ' days')");

        Intent in = at(SetCityActivity.class, 28.6315, 77.2167);
        // This extra sets the search box hint, which is checked against the same text just below.
        in.putExtra(SetCityActivity.KEY_SET_CITY_HINT_TEXT, "Set Destination City");
        SetCityActivity a = Robolectric.buildActivity(SetCityActivity.class, in).setup().get();
        ExtendTextView box = a.findViewById(R.id.destination_searchbox_etv);
        assertEquals("Set Destination City", box.getHint().toString());
        ListView recents = a.findViewById(R.id.recent_places_list);
        // The list shows all five seeded cities.
        assertEquals(5, recents.getAdapter().getCount());

        // City suggestions after the pause; the chosen city is returned and stored, the oldest dropped.
        ListView results = a.findViewById(R.id.destination_searchresults_lv);
        box.setText("new");
        idleUntil(() -> results.getAdapter().getCount() > 0);
        // The input "new" is expected to give exactly one suggestion.
        assertEquals(1, results.getAdapter().getCount());
        tapRow(results, 0);
        // The result is read at once, with no result-code check. The code is only checked later,
        // for the recent-city tap.
        CityModel chosen = shadowOf(a).getResultIntent().getParcelableExtra("placeObject");
        assertEquals("New Delhi", chosen.getPlaceNameUpper());
        assertEquals("c-delhi", chosen.getPlaceID());
        List<CityModel> kept = recent.fetchCompleteData();
        // The count stays at five after the new pick: New Delhi is added at index 0 and Mumbai,
        // the oldest, is dropped.
        assertEquals(5, kept.size());
        assertEquals("New Delhi", kept.get(0).getPlaceNameUpper());
        for (CityModel c : kept) assertTrue(!c.getPlaceNameUpper().equals("Mumbai"));

        // Text search from the keyboard; and a recent city is chosen with a tap.
        SetCityActivity b = Robolectric.buildActivity(SetCityActivity.class, in).setup().get();
        ListView found = b.findViewById(R.id.destination_searchresults_lv);
        ExtendTextView box2 = b.findViewById(R.id.destination_searchbox_etv);
        box2.setText("taj mahal");
        box2.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Text-search rows are read through CitySuggestionsAdapter.getClickedObject rather than
        // through CitySuggestion.getPlaceName.
        idleUntil(() -> found.getAdapter().getCount() == 1 && "Taj Mahal".equals(((CitySuggestionsAdapter) found.getAdapter()).getClickedObject(0).getPlaceName()));
        tapRow(found, 0);
        assertEquals("Taj Mahal", ((CityModel) shadowOf(b).getResultIntent().getParcelableExtra("placeObject")).getPlaceNameUpper());

        SetCityActivity c = Robolectric.buildActivity(SetCityActivity.class, in).setup().get();
        ListView cities = c.findViewById(R.id.recent_places_list);
        // The order of the recent cities is not asserted here, so Agra's row is found by scanning
        // the names.
        int agra = 0;
        while (!"Agra".equals(((com.galberix.app.adapter.RecentCitiesAdapter) cities.getAdapter()).getClickedObject(agra).getPlaceNameUpper())) agra++;
        tapRow(cities, agra);
        // The recent city hands back its stored id, "c-agra", unchanged.
        assertEquals("c-agra", ((CityModel) shadowOf(c).getResultIntent().getParcelableExtra("placeObject")).getPlaceID());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    }

    @Test
    public void bestRouteShowsPublicAndCabCardsForThePickedPlaces() {
        Intent in = at(BestRouteActivity.class, 28.6315, 77.2167);
        in.putExtra("SOURCE_CITY", "New Delhi");
        in.putExtra("SOURCE_ADDRESS", "Connaught Place");
        // The source is prefilled from the intent's SOURCE_ADDRESS, and the destination starts
        // empty.
        BestRouteActivity a = Robolectric.buildActivity(BestRouteActivity.class, in).setup().get();
        assertEquals("Connaught Place", text(a, R.id.tv_source_address));

        // Destination through the destination picker, then the server's cards.
        a.findViewById(R.id.vg_destination_place).performClick();
        Intent pick = next(a, SetDestinationActivity.class);
        // receiveResult delivers the picker's result to the screen as if SetDestinationActivity
        // had finished with it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("placeObject", place("d08", "Hauz Khas Metro Station", 28.5433, 77.2066)));
        assertEquals("Hauz Khas Metro Station", text(a, R.id.tv_destination_address));
        // The cards appear only after the server replies, so the test waits on the cab card before
        // checking both cards.
        idleUntil(() -> a.findViewById(R.id.vg_card_view_cabs).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.vg_card_view_public).getVisibility());
        // The distance is shown with exactly one decimal, for example "Public Route (12.4 km)".
        assertTrue(text(a, R.id.trip_info_text_first).matches("Public Route \\(\\d+\\.\\d km\\)"));
        assertTrue(text(a, R.id.trip_info_text_second).matches("\\d+ mins Journey"));
        assertTrue(text(a, R.id.walk_info_text).matches("Walk \\d+ mins"));
        // Three children are expected in the transit icon row for this route.
        assertEquals(3, ((android.view.ViewGroup) a.findViewById(R.id.transit_image_layout)).getChildCount());
        assertEquals("Auto", text(a, R.id.cab_service_name));
        assertTrue(text(a, R.id.cab_fare).matches("Rs \\d+ approx\\."));
        assertTrue(text(a, R.id.cab_eta).matches("\\d+ mins away"));

        // The cards open the route detail and Ola's web login, or its confirm screen once signed in.
        a.findViewById(R.id.nearby_public_option).performClick();
        // The route detail gets the route as a string extra, which is expected to name the
        // destination.
        assertTrue(next(a, TransitRouteDetailActivity.class).getStringExtra("TRANSIT_ROUTE_DETAIL").contains("Hauz Khas Metro Station"));
        a.findViewById(R.id.nearby_cab_option).performClick();
        Intent ola = next(a, OyeWebViewActivity.class);
        // The OLA_AUTO extra carries its own key as its value.
        assertEquals("OLA_AUTO", ola.getStringExtra("OLA_AUTO"));
        assertEquals(28.5433, ola.getDoubleExtra("DEST_LATITUDE", 0), 1e-6);
        // Once the token is stored, the same cab card opens the confirm screen instead of the web
        // login.
        AndroidUtils.setSharedPreference(a, "ACCESS_TOKEN_VALUE", "ola-token");
        a.findViewById(R.id.nearby_cab_option).performClick();
        next(a, BookingConfirmActivity.class);

        // More routes and more cabs, for both places.
        a.findViewById(R.id.more_routes).performClick();
        // More routes passes the picked destination's longitude on to the route list.
        assertEquals(77.2066, next(a, MultipleTransitRoutesActivity.class).getDoubleExtra("DEST_LONGITTUDE", 0), 1e-6);
        a.findViewById(R.id.more_cabs).performClick();
        assertEquals("Hauz Khas Metro Station", next(a, TaxiOnListViewActivity.class).getStringExtra("DESTINATION_ADDRESS"));

        // A new source through the map picker clears the destination and the cards; more routes then needs a destination.
        a.findViewById(R.id.vg_source_place).performClick();
        // The source card opens the map picker with the current source label.
        pick = next(a, SetSourceActivityMaps.class);
        // The extra is read by its literal name here, while the earlier test wrote it through
        // SetSourceActivityMaps.KEY_HOME_SCREEN_SOURCE. The two tests agree only if that constant
        // holds exactly this string.
        assertEquals("Connaught Place", pick.getStringExtra("KEY_HOME_SCREEN_SOURCE"));
        AddressBook.set("Rajpath", "India Gate, New Delhi");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("placeObject", place("d02", "India Gate", 28.6129, 77.2295)));
        assertEquals("India Gate", text(a, R.id.tv_source_address));
        // A new source resets the destination text to the empty string and hides the cab card.
        assertEquals("", text(a, R.id.tv_destination_address));
        assertEquals(View.GONE, a.findViewById(R.id.vg_card_view_cabs).getVisibility());
        a.findViewById(R.id.more_routes).performClick();
        // With no destination set, more routes starts nothing, so the queue of started activities
        // is empty.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void transitRoutesListOpensEachRouteStepByStep() {
        Intent in = at(MultipleTransitRoutesActivity.class, 28.5672, 77.2100);
        in.putExtra("DEST_LATITUDE", 28.6129);
        in.putExtra("DEST_LONGITTUDE", 77.2295);
        in.putExtra("CITY", "New Delhi");
        in.putExtra("SOURCE_ADDRESS", "AIIMS Hospital");
        MultipleTransitRoutesActivity a = Robolectric.buildActivity(MultipleTransitRoutesActivity.class, in).setup().get();
        // The heading is built from SOURCE_ADDRESS.
        assertEquals("Routes from AIIMS Hospital", text(a, R.id.heading_multiple_transit_view));
        ListView list = a.findViewById(R.id.listview_transit);
        idleUntil(() -> list.getVisibility() == View.VISIBLE);
        // Two routes are expected for these places. Row 1 is then built directly through the
        // adapter to inspect its texts.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The time is shown in 12-hour form with an AM or PM marker, followed by a one-decimal
        // distance.
        assertTrue(((android.widget.TextView) row.findViewById(R.id.list_trip_info_text_first)).getText().toString().matches("\\d\\d:\\d\\d [AP]M Departure \\(\\d+\\.\\d km\\)"));
        assertEquals(3, ((android.view.ViewGroup) row.findViewById(R.id.list_transit_image_layout)).getChildCount());

        // A route opens its detail: the header, one row per step, the destination row; no "more routes" from here.
        tapRow(list, 1);
        Intent detail = next(a, TransitRouteDetailActivity.class);
        // The detail activity is built from the exact intent the list started, so it sees the
        // list's extras.
        TransitRouteDetailActivity d = Robolectric.buildActivity(TransitRouteDetailActivity.class, detail).setup().get();
        assertTrue(text(d, R.id.route_initial_detail).matches("\\d\\d:\\d\\d [AP]M Departure, \\d+ mins journey\\."));
        android.view.ViewGroup steps = d.findViewById(R.id.route_descriptive_detail);
        // The children are counted as one header, three route steps and one destination row, five
        // in all. Child 1 is the start and child 2 the first stop.
        assertEquals(1 + 3 + 1, steps.getChildCount());
        assertEquals("Start from AIIMS Hospital", ((android.widget.TextView) steps.getChildAt(1).findViewById(R.id.transit_change_detail_text_heading)).getText().toString());
        assertEquals("Lajpat Nagar Bus Stop", ((android.widget.TextView) steps.getChildAt(2).findViewById(R.id.transit_change_detail_text_heading)).getText().toString());
        assertTrue(((android.widget.TextView) steps.getChildAt(2).findViewById(R.id.transit_time_text)).getText().toString().startsWith("DTC - DTC towards Sarai Kale Khan Bus Stop"));
        // Opened from the list, the detail hides more routes. The next step removes the
        // FROM_MULTIPLE_TRANSIT_ROUTES extra to get the other case.
        assertEquals(View.GONE, d.findViewById(R.id.more_transit_routes).getVisibility());

        // Opened from the best route card, the detail offers more routes for the same places.
        Intent fromBest = new Intent(detail).putExtras(in);
        fromBest.removeExtra("FROM_MULTIPLE_TRANSIT_ROUTES");
        TransitRouteDetailActivity e = Robolectric.buildActivity(TransitRouteDetailActivity.class, fromBest).setup().get();
        e.findViewById(R.id.more_transit_routes).performClick();
        Intent more = next(e, MultipleTransitRoutesActivity.class);
        assertEquals(28.6129, more.getDoubleExtra("DEST_LATITUDE", 0), 1e-6);
        assertEquals("AIIMS Hospital", more.getStringExtra("SOURCE_ADDRESS"));

        // No public transport between the places: the server's message, and the list closes.
        in.putExtra("DEST_LATITUDE", 27.1751);
        in.putExtra("DEST_LONGITTUDE", 78.0421);
        MultipleTransitRoutesActivity none = Robolectric.buildActivity(MultipleTransitRoutesActivity.class, in).setup().get();
        // With no route, the list finishes by itself after showing the server's message as a
        // toast.
        idleUntil(none::isFinishing);
        assertEquals("No public transport found between these places", ShadowToast.getTextOfLatestToast());
    }

    /**
     * This returns the first marker with the given title, or null when none has it. The loop below
     * uses the null case to check that markers of the previous kind were removed.
     */
    private static Marker markerNamed(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    @Test
    public void nearbyPlacesOfEachKindWithDirectionsAndCabs() {
        Intent in = at(NearbyTransitStopsActivity.class, 28.6315, 77.2167);
        // The kind is passed as an int. This test later shows that 0 gives the bus-stop message.
        in.putExtra("NEARBY_TRANSIT_TYPE", 4);
        in.putExtra("SOURCE_ADDRESS", "Connaught Place");
        in.putExtra("SOURCE_CITY", "New Delhi");
        NearbyTransitStopsActivity a = Robolectric.buildActivity(NearbyTransitStopsActivity.class, in).setup().get();
        assertEquals("Places Near Connaught Place", text(a, R.id.place_name_tv));
        GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        // Restaurants first: the user's marker, one per place, the nearest selected with its directions.
        idleUntil(() -> map.getInfoWindowMarker() != null && map.getInfoWindowMarker().getSnippet() != null);
        // Three markers are expected: the user's own marker plus one for each of the two places.
        assertEquals(3, map.getMarkers().size());
        Marker first = map.getInfoWindowMarker();
        assertEquals("Saravana Bhavan", first.getTitle());
        // Short distances are given in metres, and the time takes "min" or "mins".
        assertTrue(first.getSnippet().matches("\\d+ m \\| \\d+ mins?"));
        assertEquals(1, map.getPolylines().size());
        assertEquals("Saravana Bhavan", ((android.widget.TextView) map.getInfoWindowView().findViewById(R.id.marker_snippet_title)).getText().toString());

        // Another marker gets its own directions; its info window opens the cab list to it.
        Marker karims = markerNamed(map, "Karim's");
        map.clickMarker(karims);
        idleUntil(() -> map.getInfoWindowMarker() == karims && karims.getSnippet() != null);
        assertTrue(karims.getSnippet().matches("\\d+\\.\\d km \\| \\d+ mins?"));
        // After another marker is selected there is still one polyline, so the earlier directions
        // were replaced rather than added.
        assertEquals(1, map.getPolylines().size());
        // A tap on the info window opens the cab list with the marker's place as destination and
        // the user's position as origin.
        map.clickInfoWindow(karims);
        Intent cabs = next(a, TaxiOnListViewActivity.class);
        assertEquals("Karim's", cabs.getStringExtra("DESTINATION_ADDRESS"));
        assertEquals(28.6497, cabs.getDoubleExtra("DEST_LATITUDE", 0), 1e-6);
        assertEquals(28.6315, cabs.getDoubleExtra("LATITUDE", 0), 1e-6);
        assertEquals("New Delhi", cabs.getStringExtra("SOURCE_CITY"));

        // Each of the other kinds, from its option.
        int[] options = {R.id.transit_option_bus, R.id.transit_option_train, R.id.transit_option_subway, R.id.transit_option_airport,
                R.id.nearby_option_atm, R.id.nearby_option_theatre, R.id.nearby_option_hospitals};
        String[] nearest = {"Kashmere Gate ISBT", "New Delhi Railway Station", "Rajiv Chowk Metro Station", "Indira Gandhi International Airport",
                "SBI ATM Janpath", "PVR Plaza", "AIIMS Hospital"};
        for (int i = 0; i < options.length; i++) {
            a.findViewById(options[i]).performClick();
            assertTrue(a.findViewById(options[i]).isSelected());
            // The name is copied into a local variable so the lambda below can capture it.
            String name = nearest[i];
            idleUntil(() -> map.getInfoWindowMarker() != null && name.equals(map.getInfoWindowMarker().getTitle()));
            // Switching kind removes the earlier kind's markers, so Karim's is no longer found.
            assertTrue(markerNamed(map, "Karim's") == null);
        }

        // A kind with nothing nearby.
        in.putExtra("LATITUDE", 30.7421);
        in.putExtra("LONGITTUDE", 76.8188);
        in.putExtra("NEARBY_TRANSIT_TYPE", 0);
        NearbyTransitStopsActivity b = Robolectric.buildActivity(NearbyTransitStopsActivity.class, in).setup().get();
        idleUntil(() -> "No Bus Stops found near your location".equals(ShadowToast.getTextOfLatestToast()));
        // With nothing nearby, only the user's own marker is left on the map.
        assertEquals(1, ((SupportMapFragment) b.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().size());
    }

    /**
     * This scans every recorded request for the given path whose parameter equals the value
     * exactly. A query cut off at the ampersand would not match.
     */
    private static boolean asked(String path, String param, String value) {
        for (com.galberix.stubserver.StubServer.Recorded r : server.requests())
            if (r.path().equals(path) && value.equals(r.params().get(param))) return true;
        return false;
    }

    @Test
    public void pickersSendAQueryWithAmpersandWholeAndAnEmptyOneChangesNothing() {
        // The same search checks run against all four pickers that share the box and result-list
        // ids.
        Class<?>[] pickers = {SetSourceActivity.class, SetSourceActivityMaps.class, SetDestinationActivity.class, SetCityActivity.class};
        for (Class<?> picker : pickers) {
            // Requests are cleared for each picker, so asked only sees calls made by this one.
            server.clearRequests();
            // A raw Class cast is needed because buildActivity wants a concrete activity type.
            Activity a = (Activity) Robolectric.buildActivity((Class) picker, at(picker, 28.6315, 77.2167)).setup().get();
            // The map picker has to be switched into search mode before its box is used.
            if (picker == SetSourceActivityMaps.class) a.findViewById(R.id.switch_icon).performClick();
            ExtendTextView box = a.findViewById(R.id.destination_searchbox_etv);
            ListView results = a.findViewById(R.id.destination_searchresults_lv);
            String query = "Karim's & Saravana";
            box.setText(query);
            idleUntil(() -> asked("/maps/api/place/autocomplete/json", "input", query));
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            idleUntil(() -> asked("/maps/api/place/textsearch/json", "query", query));

            // Typing after a text search suggests again; clearing the box and an empty search leave the list as it was.
            box.setText(picker == SetCityActivity.class ? "agra" : "red fort");
            idleUntil(() -> results.getAdapter().getCount() == 1);
            box.setText("");
            assertEquals(View.INVISIBLE, a.findViewById(R.id.set_destination).getVisibility());
            // Even an empty box sends an autocomplete request, with an empty input.
            idleUntil(() -> asked("/maps/api/place/autocomplete/json", "input", ""));
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            idleUntil(() -> asked("/maps/api/place/textsearch/json", "query", ""));
            // After the empty text search is sent, the test waits 300 ms of wall-clock time so a
            // late reply could land. The list must still hold its one row, and the picker must not
            // finish.
            long until = System.currentTimeMillis() + 300;
            idleUntil(() -> System.currentTimeMillis() > until);
            assertEquals(1, results.getAdapter().getCount());
            assertTrue(!a.isFinishing());
        }
    }
}
