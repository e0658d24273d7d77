/*
 * Fetches place suggestions from the Google Places Autocomplete web service as the user types and
 * shows them as two-line rows. The filter's performFiltering, which Filter runs on a worker
 * thread, calls autocomplete to make the HTTP request and parse the JSON. publishResults then
 * installs that list in mResultList, which getCount, getView and the position getters all read.
 * Callers can also set or clear the list directly, or turn off network lookups with setFilterable
 * so that filtering just republishes the current list.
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

public class CitySuggestion extends ArrayAdapter<PlaceAutoSuggestorModel> implements Filterable {
	private static final String LOG_TAG = "ExampleApp";

	private static final String PLACES_API_BASE = "/maps/api/place";

	private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	private static final String OUT_JSON = "/json";
	/**
	 * Search radius sent with the location bias; the Places API reads it in meters.
	 */
	private static final String RADIUS = "500000";

	/**
	 * Current suggestions, which are null after clearResultArr; getCount, getClickedObject and
	 * publishResults handle that, but getItem and the name and id getters would throw.
	 */
	private ArrayList<PlaceAutoSuggestorModel> mResultList = new ArrayList<PlaceAutoSuggestorModel>();

	private LayoutInflater mInflater;

	private final Context mCtx;

	private PlacesListHolder mHolder;

	/**
	 * Location bias; a null or zero latitude sends no location or radius at all.
	 */
	private Double mLat = 0.0;
	private Double mLon = 0.0;

	/**
	 * When false, filtering makes no request and republishes the current list.
	 */
	private boolean isFilterable = true;
	public CitySuggestion(Context ctx, Double mLat, Double mLon) {
		super(ctx, 0);
		this.mCtx = ctx;
		mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mLat = mLat;
		this.mLon = mLon;

	}

    /**
     * Makes a blocking HTTP call, so it belongs on the filter's worker thread. On a bad URL or an
     * I/O failure it returns the current mResultList, so the previous suggestions stay.
     */
    private ArrayList<PlaceAutoSuggestorModel> autocomplete(String input) {

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(com.galberix.app.utils.Constants.getGoogleApiBase() + PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?key=YOUR_PLACES_API_KEY");
            if (mLat != null && mLat != 0)
            {
                sb.append("&location=" + mLat + "," + mLon);
                sb.append("&radius=" + RADIUS);
            }
            // The input is URL-encoded as UTF-8 so spaces and commas survive in the query string.
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();

            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return mResultList;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API" + e.getMessage(), e);
            return mResultList;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // If the response is not valid JSON or lacks predictions, the old list comes back
        // unchanged; a failure partway through the loop returns the suggestions parsed so far.
        ArrayList<PlaceAutoSuggestorModel> resultList = mResultList;
        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            resultList = new ArrayList<PlaceAutoSuggestorModel>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                PlaceAutoSuggestorModel mPlace = new PlaceAutoSuggestorModel();
                int size = predsJsonArray.getJSONObject(i).getJSONArray("terms").length();
                if(size>0)
                {
                	String firstTerm="";
                    String parentTerm="";
                	JSONArray termArray = predsJsonArray.getJSONObject(i).getJSONArray("terms");
                    // The first two terms form the place name and the second term onward forms the
                    // parent, so terms A, B, C, D give firstTerm "A,B," and parentTerm "B,C,D,",
                    // and a lone term A gives "A," for both, before the Utils calls reformat them.
                    for (int j = 0; j <size;j++)
                    {
                    	if(j<2)
                    	{
                    		parentTerm = (termArray.getJSONObject(j).getString("value")+",");
                    		firstTerm += parentTerm;
                    	}
                    	else
                    	{
                    		parentTerm += (termArray.getJSONObject(j).getString("value")+",");
                    	}
                    }
                    mPlace.setPlaceName(Utils.addSpaceAfterComma(Utils.removelastchar(firstTerm)));
                    mPlace.setmDisplayPlaceName(Utils.addSpaceAfterComma(Utils.removelastchar(firstTerm)));
                    mPlace.setmPlaceNameParent(Utils.addSpaceAfterComma(Utils.removelastchar(parentTerm)));
                    
                }
                else
                {
                	// With no terms, the full description fills all three names.
                	mPlace.setPlaceName(Utils.addSpaceAfterComma(predsJsonArray.getJSONObject(i).getString("description")));
                	mPlace.setmPlaceNameParent(Utils.addSpaceAfterComma(predsJsonArray.getJSONObject(i).getString("description")));
                	mPlace.setmDisplayPlaceName(Utils.addSpaceAfterComma(predsJsonArray.getJSONObject(i).getString("description")));
                }
                
                mPlace.setPlaceId(predsJsonArray.getJSONObject(i).getString("place_id"));
                resultList.add(mPlace);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return resultList;
    }

	public void changeResultArr(List<PlaceAutoSuggestorModel> changedList) {
		// The cast needs an ArrayList; any other List implementation throws ClassCastException.
		mResultList = (ArrayList<PlaceAutoSuggestorModel>) changedList;
		notifyDataSetChanged();

	}

	public void clearResultArr() {
		mResultList = null;
		notifyDataSetChanged();

	}
	@Override
	public int getCount() {
		if (mResultList != null) {
			return mResultList.size();
		}
		return 0;
	}

	public PlaceAutoSuggestorModel getClickedObject(int position)
	{
		if (mResultList != null)
		{
			return mResultList.get(position);
		}
		return null;
	}

	public String getPlaceId(int position) {
		return mResultList.get(position).getPlaceId();
	}

	public String getPlaceName(int position) {
		return mResultList.get(position).getPlaceName();
	}
	
	public String getDisplayPlaceName(int position) {
		return mResultList.get(position).getmDisplayPlaceName();
	}
	public String getPlaceNameParent(int position) {
		return mResultList.get(position).getmPlaceNameParent();
	}
	@Override
	public PlaceAutoSuggestorModel getItem(int index) {
		return mResultList.get(index);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Fresh rows get a PlacesListHolder stored in their tag, and recycled rows reuse it.
		if (null == view)
		{
			view = mInflater.inflate(R.layout.list_item, parent, false);
			mHolder = new PlacesListHolder();
			mHolder.placeName = (TextView) view.findViewById(R.id.tv);
			mHolder.placeNameParent = (TextView) view
					.findViewById(R.id.tvParent);
			view.setTag(mHolder);
		}
		else
		{
			mHolder = (PlacesListHolder) view.getTag();
		}
		if (mResultList != null && mResultList.size() > 0)
		{
			/*
			 * The result list may have changed size since the view was requested
			 */
			try {
				mHolder.placeName.setText(mResultList.get(position)
						.getPlaceName());
				mHolder.placeNameParent.setText(mResultList.get(position)
						.getmPlaceNameParent());
			}catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}
		return view;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint yields empty results, so publishResults keeps the list and
				// takes the clear() path.
				if (constraint != null) {
					if (isFilterable) {
						ArrayList<PlaceAutoSuggestorModel> resultList = autocomplete(constraint.toString());
						filterResults.values = resultList;
						// autocomplete can hand back mResultList itself, which is null after
						// clearResultArr, hence the null check.
						filterResults.count = resultList == null ? 0 : resultList.size();
					}
					else
					{
						filterResults.values = mResultList;
						filterResults.count = mResultList == null ? 0 : mResultList.size();
					}
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Null values leave mResultList as it was. With a count of 0, clear() empties
				// ArrayAdapter's own store, which getCount and getView do not read, so the earlier
				// suggestions can still be shown.
				if (results != null && results.values != null) {
					mResultList = (ArrayList<PlaceAutoSuggestorModel>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
                    clear();
					notifyDataSetChanged();
				}
			}

		};
		return filter;
	}
	
	/**
	 * Switching this off makes filtering republish the current list without any network request.
	 */
	public void setFilterable(boolean isFilterable)
	{
		this.isFilterable = isFilterable;
	}
}
