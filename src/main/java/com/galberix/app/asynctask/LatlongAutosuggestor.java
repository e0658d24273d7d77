/*
 * Sends one HTTP GET for the place id in doInBackground and returns the "result" object, or null
 * on any exception or on a status other than "OK". onPreExecute, onPostExecute and hideLoader each
 * find the host through an instanceof chain over the same four screen classes; a host of any other
 * class gets neither a loader nor a result. The loader is hidden before the result is parsed, so a
 * failed parse also leaves it hidden.
 */
package com.galberix.app.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import com.galberix.app.activity.FavouritePlacesAutosuggestorActivity;
import com.galberix.app.activity.SetDestinationActivity;
import com.galberix.app.activity.SetSourceActivity;
import com.galberix.app.activity.SetSourceActivityMaps;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the coordinates, city and country of a Google place id through the Place Details web
 * API, then hands them to the host screen. The source screens take lat, lng, city and country;
 * the destination and favourite screens take lat and lng only. A failed lookup only hides the
 * loader.
 */
public class LatlongAutosuggestor extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Host screen, used only through the casts below.
     */
    private Activity mHost;
    private String mPlaceId;

    public LatlongAutosuggestor(Activity host, String placeId) {
        this.mHost = host;
        this.mPlaceId = placeId;
    }

    @Override
    protected void onPreExecute() {
        if (mHost instanceof SetSourceActivity)
            ((SetSourceActivity) mHost).showLoader();
        else if (mHost instanceof SetSourceActivityMaps)
            ((SetSourceActivityMaps) mHost).showLoader();
        else if (mHost instanceof SetDestinationActivity)
            ((SetDestinationActivity) mHost).showLoader();
        else if (mHost instanceof FavouritePlacesAutosuggestorActivity)
            ((FavouritePlacesAutosuggestorActivity) mHost).showLoader();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL url = new URL(Constants.getPlaceDetailsUrl(mPlaceId));
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            // The body is read in chunks of up to 1024 characters, appended to jsonResults until
            // the stream ends.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            JSONObject response = new JSONObject(jsonResults.toString());
            // A status other than "OK" is handled like a failed request and yields null.
            if (!"OK".equals(response.optString("status")))
                return null;
            return response.getJSONObject("result");
        } catch (Exception e) {
            Log.e("LatlongAutosuggestor", "place details failed: " + e.getMessage());
            return null;
        } finally {
            // The connection is closed on every path, the early null returns included.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs before the null check so a failed lookup still removes the loader.
        hideLoader();
        if (result == null)
            return;
        try {
            // geometry.location with lat and lng is required; if any part is missing, the
            // JSONException is caught below and no host method is called.
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            double lat = location.getDouble("lat");
            double lng = location.getDouble("lng");
            String city = null;
            String country = null;
            JSONArray components = result.optJSONArray("address_components");
            if (components != null) {
                // Every type of every component is checked: a "locality" type sets city and a
                // "country" type sets country, and a later match overwrites an earlier one.
                // Without such a component the value stays null.
                for (int i = 0; i < components.length(); i++) {
                    JSONObject component = components.getJSONObject(i);
                    JSONArray types = component.getJSONArray("types");
                    for (int j = 0; j < types.length(); j++) {
                        if ("locality".equals(types.getString(j)))
                            city = component.getString("long_name");
                        else if ("country".equals(types.getString(j)))
                            country = component.getString("long_name");
                    }
                }
            }
            if (mHost instanceof SetSourceActivity)
                ((SetSourceActivity) mHost).onLatLongAutosuggestorResponse(lat, lng, city, country);
            else if (mHost instanceof SetSourceActivityMaps)
                ((SetSourceActivityMaps) mHost).onLatLongAutosuggestorResponse(lat, lng, city, country);
            else if (mHost instanceof SetDestinationActivity)
                ((SetDestinationActivity) mHost).onLatLongAutosuggestorResponse(lat, lng);
            else if (mHost instanceof FavouritePlacesAutosuggestorActivity)
                ((FavouritePlacesAutosuggestorActivity) mHost).onLatLongAutosuggestorResponse(lat, lng);
        } catch (Exception e) {
            Log.e("LatlongAutosuggestor", "place details parse failed: " + e.getMessage());
        }
    }

    private void hideLoader() {
        if (mHost instanceof SetSourceActivity)
            ((SetSourceActivity) mHost).hideLoader();
        else if (mHost instanceof SetSourceActivityMaps)
            ((SetSourceActivityMaps) mHost).hideLoader();
        else if (mHost instanceof SetDestinationActivity)
            ((SetDestinationActivity) mHost).hideLoader();
        else if (mHost instanceof FavouritePlacesAutosuggestorActivity)
            ((FavouritePlacesAutosuggestorActivity) mHost).hideLoader();
    }
}
