package com.galberix.app.asynctask;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.galberix.app.model.PlaceModel;
import com.galberix.app.utils.Log;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocodes one {lat, lng} pair into a PlaceModel: the first address line is the upper name
 * and the remaining lines the lower name. The callback gets null when nothing is found. It may be
 * started from a non-UI thread, so onPreExecute is not used.
 */
public class GeocoderPlaceModelAsyncTask extends AsyncTask<double[], Void, PlaceModel> {

    private Context mContext;
    private GeocoderPlaceModelCallback mCallback;

    public GeocoderPlaceModelAsyncTask(Context context, GeocoderPlaceModelCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected PlaceModel doInBackground(double[]... params) {
        double latitude = params[0][0];
        double longitude = params[0][1];
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.size() == 0)
                return null;
            Address address = addresses.get(0);
            StringBuilder lower = new StringBuilder();
            for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
                if (lower.length() > 0)
                    lower.append(", ");
                lower.append(address.getAddressLine(i));
            }
            PlaceModel placeModel = new PlaceModel();
            String upper = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            placeModel.setPlaceNameUpper(upper);
            placeModel.setPlaceNameLower(lower.toString());
            placeModel.setLatitude(latitude);
            placeModel.setLongitude(longitude);
            placeModel.setCity(address.getLocality() != null ? address.getLocality() : address.getSubAdminArea());
            placeModel.setCountry(address.getCountryName());
            // Geocoder results carry no place id; the coordinates identify the place instead.
            placeModel.setPlaceID(latitude + "," + longitude);
            return placeModel;
        } catch (Exception e) {
            Log.e("Geocoder", "reverse geocoding failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaceModel placeModel) {
        mCallback.onGeocoderProcessingComplete(placeModel);
    }

    public interface GeocoderPlaceModelCallback {
        void onGeocoderProcessingComplete(PlaceModel placeModel);
    }
}
