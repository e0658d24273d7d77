/*
 * Feeds an autocomplete view with city suggestions from the Google Places Autocomplete web
 * service. The filter from getFilter calls autocomplete on its worker thread for each typed
 * constraint. autocomplete builds the request URL, reads the JSON reply and turns each prediction
 * into a PlaceAutoSuggestorModel. publishResults then swaps that list into mResultList on the UI
 * thread. getCount, getView, getItem and the position getters all read mResultList rather than the
 * ArrayAdapter's own storage. changeResultArr, clearResultArr and setFilterable let callers
 * replace that list, empty it or stop network lookups.
 */
package com.galberix.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.model.PlaceAutoSuggestorModel;
import com.galberix.app.model.PlacesListHolder;
import com.galberix.app.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitySuggestionsAdapter extends ArrayAdapter<PlaceAutoSuggestorModel>
        implements Filterable {

    private static final String LOG_TAG = "ExampleApp";
    private static final String PLACES_API_BASE = "/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";
    /**
     * Bias radius sent with the location, in metres as the Places Autocomplete API reads it.
     */
    private static final String RADIUS = "500000";
    private static final String API_KEY = "YOUR_PLACES_API_KEY";
    private final Context mCtx;
    /**
     * Backing list for every count and row lookup. publishResults and changeResultArr replace it
     * outright, and it is null after clearResultArr.
     */
    private ArrayList<PlaceAutoSuggestorModel> mResultList = new ArrayList<PlaceAutoSuggestorModel>();
    private PlacesListHolder mHolder;
    private LayoutInflater mInflater;
    /**
     * Centre used to bias results toward the caller's area. A null or zero latitude leaves the
     * request unbiased.
     */
    private Double mLat = 0.0;
    private Double mLon = 0.0;
    /**
     * When false, the filter returns the current mResultList without calling the web service.
     */
    private boolean isFilterable = true;

    public CitySuggestionsAdapter(final Context ctx, final Double lat, final Double lon) {
        super(ctx, 0);
        mCtx = ctx;
        mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLat = lat;
        mLon = lon;
    }

    /**
     * Makes a blocking HTTP call, so it runs only from performFiltering on the filter's worker
     * thread. On a bad URL or an I/O error it returns the current mResultList unchanged, which may
     * be null, so the shown suggestions survive a failed lookup.
     */
    private ArrayList<PlaceAutoSuggestorModel> autocomplete(final String input) {
        HttpURLConnection conn = null;
        final StringBuilder jsonResults = new StringBuilder();
        try {
            final StringBuilder sb = new StringBuilder(com.galberix.app.utils.Constants.getGoogleApiBase() + PLACES_API_BASE
                    + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?key=" + API_KEY);
            sb.append("&types=(cities)");

            // Only latitude is tested; a latitude of exactly 0 skips both location and radius.
            if (mLat != null && mLat != 0) {
                sb.append("&location=" + mLat + "," + mLon);
                sb.append("&radius=" + RADIUS);
            }
            // The typed text is URL-encoded so spaces and commas survive as a single query
            // parameter.
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            final URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            final InputStreamReader in = new InputStreamReader(
                    conn.getInputStream());
            // The API key is masked so it never reaches the log
            Log.e("URL", "::" + sb.toString().replace(API_KEY, "***"));
            // Load the results into a StringBuilder
            int read;
            final char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (final MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return mResultList;
        } catch (final IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API" + e.getMessage(),
                    e);
            return mResultList;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // If parsing fails before the new list is created, the current list is returned instead.
        ArrayList<PlaceAutoSuggestorModel> resultList = mResultList;
        try {
            // Create a JSON object hierarchy from the results
            final JSONObject jsonObj = new JSONObject(jsonResults.toString());
            final JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
            resultList = new ArrayList<PlaceAutoSuggestorModel>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                JSONArray termsJsonArray;
                int termsLenght;
                int index;
                PlaceAutoSuggestorModel place = new PlaceAutoSuggestorModel();
                termsLenght = predsJsonArray.getJSONObject(i).getJSONArray("terms").length();
                // For terms Springfield, Illinois, USA: placeName is Springfield and upperPlace
                // becomes "Springfield,Illinois,". lowerPlace becomes "Illinois,USA," before the
                // Utils helpers run. With one term, both strings are "Springfield,".
                if (termsLenght > 0) {
                    String upperPlace = "";
                    String lowerPlace = "";
                    termsJsonArray = predsJsonArray.getJSONObject(i).getJSONArray("terms");
                    for (index = 0; index < termsLenght; index++) {
                        // The first two terms form the display name. lowerPlace restarts at the
                        // second term and then collects every later term.
                        if (index < 2) {
                            if (index == 0)
                                place.setPlaceName(termsJsonArray.getJSONObject(index).getString("value"));
                            lowerPlace = termsJsonArray.getJSONObject(index).getString("value") + ",";
                            upperPlace = upperPlace + lowerPlace;
                        } else {
                            lowerPlace = lowerPlace + termsJsonArray.getJSONObject(index).getString("value") + ",";
                        }
                    }
                    place.setmDisplayPlaceName(Utils.addSpaceAfterComma(Utils.removelastchar(upperPlace)));
                    place.setmPlaceNameParent(Utils.addSpaceAfterComma(Utils.removelastchar(lowerPlace)));

                } else {
                    // Without terms, the full description fills all three name fields.
                    place.setPlaceName(Utils.addSpaceAfterComma(predsJsonArray.getJSONObject(i).getString("description")));
                    place.setmPlaceNameParent(Utils.addSpaceAfterComma(predsJsonArray.getJSONObject(i).getString("description")));
                    place.setmDisplayPlaceName(Utils.addSpaceAfterComma(predsJsonArray.getJSONObject(i).getString("description")));
                }

                place.setPlaceId(predsJsonArray.getJSONObject(i).getString("place_id"));
                resultList.add(place);
            }
        } catch (final JSONException e) {
            // A malformed prediction stops the loop, and the predictions parsed so far are still
            // returned.
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
        return resultList;
    }

    /**
     * The argument must be an ArrayList or the cast throws ClassCastException. The list is kept by
     * reference.
     */
    public void changeResultArr(final List<PlaceAutoSuggestorModel> placeAutoSuggestorModels) {
        this.mResultList = (ArrayList<PlaceAutoSuggestorModel>) placeAutoSuggestorModels;
        notifyDataSetChanged();
    }

    /**
     * After this, getCount is 0 and getClickedObject returns null. getItem and the name getters
     * would throw, so callers check the count first.
     */
    public void clearResultArr() {
        this.mResultList = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mResultList != null)
            return mResultList.size();
        else
            return 0;
    }

    public PlaceAutoSuggestorModel getClickedObject(final int position) {
        if (mResultList != null)
            return mResultList.get(position);
        else
            return null;
    }

    public String getPlaceId(final int position) {
        return mResultList.get(position).getPlaceId();
    }

    public String getPlaceName(final int position) {
        return mResultList.get(position).getPlaceName();
    }

    public String getDisplayPlaceName(final int position) {
        return mResultList.get(position).getmDisplayPlaceName();
    }

    public String getPlaceNameParent(final int position) {
        return mResultList.get(position).getmPlaceNameParent();
    }

    @Override
    public PlaceAutoSuggestorModel getItem(final int position) {
        return mResultList.get(position);
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, parent, false);

            // The holder caches the two TextViews on the row so recycled rows skip findViewById.
            // mHolder is only a scratch field reset on every call.
            mHolder = new PlacesListHolder();
            mHolder.placeName = (TextView) convertView.findViewById(R.id.tv);
            mHolder.placeNameParent = (TextView) convertView.findViewById(R.id.tvParent);
            convertView.setTag(mHolder);
        } else {
            mHolder = (PlacesListHolder) convertView.getTag();
        }


        if (mResultList != null && mResultList.size() > 0) {
            // The list can be replaced between getCount and getView, so a stale position is caught
            // rather than crashing the list.
            try {
                mHolder.placeName.setText(mResultList.get(position).getPlaceName());
                mHolder.placeNameParent.setText(mResultList.get(position).getmPlaceNameParent());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {

        // A new Filter is returned on each call. Every one shares mResultList and isFilterable
        // with the adapter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                final FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults keeps the
                // old list but still runs clear().
                if (constraint != null) {
                    if (isFilterable) {
                        final ArrayList<PlaceAutoSuggestorModel> list = autocomplete(constraint.toString());
                        filterResults.values = list;
                        filterResults.count = list != null ? list.size() : 0;
                    } else {
                        filterResults.values = mResultList;
                        filterResults.count = mResultList != null ? mResultList.size() : 0;
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {

                // Null values keep the previous list, so an empty result does not wipe mResultList
                // here.
                if (results != null && results.values != null) {
                    mResultList = (ArrayList<PlaceAutoSuggestorModel>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // clear() empties the ArrayAdapter's own list, not mResultList.
                    clear();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Typically switched off while text is set in code, so that change does not trigger a lookup.
     */
    public void setFilterable(final boolean status) {
        isFilterable = status;
    }
}
