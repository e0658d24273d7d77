/*
 * Runs the platform Geocoder off the UI thread in doInBackground and passes its map to the
 * callback from onPostExecute. The map is keyed by the three MAP_KEY constants; callers must check
 * for each key, since a lookup that finds no address also leaves the map empty.
 */
package com.galberix.app.asynctask;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.galberix.app.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reverse geocodes one {lat, lng} pair and hands the address, city and country to the callback
 * on the UI thread. A failed lookup still calls back, with an empty map.
 */
public class GeocoderAsyncTask extends AsyncTask<double[], Void, Map<String, String>> {

    public static final String MAP_KEY_ADDRESS = "MAP_KEY_ADDRESS";
    public static final String MAP_KEY_CITY = "MAP_KEY_CITY";
    public static final String MAP_KEY_COUNTRY = "MAP_KEY_COUNTRY";

    private Context mContext;
    private GeocoderCallback mCallback;

    public GeocoderAsyncTask(Context context, GeocoderCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected Map<String, String> doInBackground(double[]... params) {
        Map<String, String> resultsMap = new HashMap<>();
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        try {
            // Only the first {lat, lng} pair is read, and at most one address is asked for.
            List<Address> addresses = geocoder.getFromLocation(params[0][0], params[0][1], 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                StringBuilder addressText = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0)
                        addressText.append(", ");
                    addressText.append(address.getAddressLine(i));
                }
                resultsMap.put(MAP_KEY_ADDRESS, addressText.toString());
                // Falls back to the sub-admin area when there is no locality; both may be null,
                // which puts a null value under the key.
                resultsMap.put(MAP_KEY_CITY, address.getLocality() != null ? address.getLocality() : address.getSubAdminArea());
                resultsMap.put(MAP_KEY_COUNTRY, address.getCountryName());
            }
        } catch (Exception e) {
            Log.e("Geocoder", "reverse geocoding failed: " + e.getMessage());
        }
        return resultsMap;
    }

    @Override
    protected void onPostExecute(Map<String, String> resultsMap) {
        // Runs on the UI thread, so the callback may update views directly.
        mCallback.onGeocoderProcessingComplete(resultsMap);
    }

    public interface GeocoderCallback {
        void onGeocoderProcessingComplete(Map<String, String> resultsMap);
    }
}
