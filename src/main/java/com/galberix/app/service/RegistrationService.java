/*
 * Performs one background HTTP call per intent through RestClient, chosen by the integer extra
 * REQUEST_TYPE, with the target in the "url" extra. Types 1 and 5 fetch the app's upgrade flags
 * with a GET and save them to shared preferences. Type 5 first appends the city looked up from the
 * LATITUDE and LONGITTUDE extras. Types 2, 6 and 3 POST booking details, destination and booking
 * status respectively, and type 4 sends a bare GET. Any other value does nothing.
 */
package com.galberix.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.galberix.app.model.Response;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.GalbeRixHttpException;
import com.galberix.app.utils.RestClient;
import com.galberix.app.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RegistrationService extends IntentService {

	/**
	 * Set from each intent. IntentService handles intents one at a time, so concurrent requests
	 * never share these fields.
	 */
	private int mMethod;
	private Response<String> response;

	public RegistrationService() {
		super("RegistrationService");
	}

	/**
	 * Reverse-geocodes to the locality of the first match. Any failure or no match leaves an empty
	 * string, which still passes through Utils.getEncodedString before being returned.
	 */
	public String getCityName(Double latitude, Double longitude) {
		Geocoder geocoder;
		List<Address> addresses;
		String mcity = "";

		geocoder = new Geocoder(this, Locale.getDefault());

		try {
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses.size() > 0) {
				Address address = addresses.get(0);
				mcity = address.getLocality();
			}
		} catch (IOException e) {
			e.printStackTrace();
			mcity = "";
		} catch (Exception e) {
			mcity = "";
		}
		mcity = Utils.getEncodedString(mcity);
		return mcity;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Bundle.getDouble yields 0.0 when the key is absent. Only type 5 uses the coordinates.
		Double latitude = intent.getExtras().getDouble("LATITUDE");
		Double longitude = intent.getExtras().getDouble("LONGITTUDE");
		mMethod = intent.getExtras().getInt("REQUEST_TYPE");
		String url = intent.getExtras().getString("url");

		// Recreated for each intent so no result from an earlier request is read.
		response = new Response<>(0);

		if (mMethod == 1) {
			Log.v("TRACKING", url);
			RestClient restClient = new RestClient(url);
			String upgradeApp, forceUpgradeApp;
			upgradeApp = "N";
			forceUpgradeApp = "N";

			try {
				restClient.execute(RestClient.RequestMethod.GET);
				response.setResult(restClient.getResponseString().toString());

				// Flags are parsed only when the Response reports success for the body just set;
				// otherwise they stay "N".
				if (response.isSuccess()) {

					String result = response.getResult();
					try {
						JSONObject jsonObject = new JSONObject(result);
						upgradeApp = jsonObject.getString("optionalUpgrade");
						forceUpgradeApp = jsonObject.getString("forceUpgrade");
					} catch (Exception ex) {
						// Any missing flag resets both to "N"
						upgradeApp = "N";
						forceUpgradeApp = "N";
					}
				}
			} catch (Exception e) {
			}

			// Written even when the request or parsing failed, so a failed check overwrites
			// earlier stored flags with "N".
			AndroidUtils.setSharedPreference(this, "UPGRADE_APP", upgradeApp);
			AndroidUtils.setSharedPreference(this, "FORCE_UPGRADE_APP", forceUpgradeApp);

		} else if (mMethod == 5) {
			String city = getCityName(latitude, longitude);
			// Joined with "&", so the incoming url must already carry a query string. For example,
			// ".../check?v=3" becomes ".../check?v=3&city=<encoded city>".
			url += "&city=" + city;
			Log.v("TRACKING", url);
			RestClient restClient = new RestClient(url);
			String upgradeApp, forceUpgradeApp;
			upgradeApp = "N";
			forceUpgradeApp = "N";

			try {
				restClient.execute(RestClient.RequestMethod.GET);
				response.setResult(restClient.getResponseString().toString());

				if (response.isSuccess()) {

					String result = response.getResult();
					try {
						JSONObject jsonObject = new JSONObject(result);
						upgradeApp = jsonObject.getString("optionalUpgrade");
						forceUpgradeApp = jsonObject.getString("forceUpgrade");
					} catch (Exception ex) {
						// Any missing flag resets both to "N"
						upgradeApp = "N";
						forceUpgradeApp = "N";
					}
				}
			} catch (Exception e) {
			}

			AndroidUtils.setSharedPreference(this, "UPGRADE_APP", upgradeApp);
			AndroidUtils.setSharedPreference(this, "FORCE_UPGRADE_APP", forceUpgradeApp);
		} else if (mMethod == 2) {
			RestClient restClient = new RestClient(url);
			// Sent as the single parameter booking_details, holding the whole JSON string from the
			// caller.
			String jsonData = intent.getExtras().getString("jsonBookingData");
			try {
				restClient.addParam("booking_details", jsonData);
				Log.v("URL", "params" + restClient.extractParams());
				Log.v("TRACKING", "params" + restClient.extractParams());
				// In the POST branches only GalbeRixHttpException is caught. It is printed, and
				// the intent ends with no retry and no stored result.
				restClient.execute(RestClient.RequestMethod.POST);
			} catch (GalbeRixHttpException e) {
				e.printStackTrace();
			}
		} else if (mMethod == 6) {
			RestClient restClient = new RestClient(url);
			String bookingId = intent.getExtras().getString("BOOKING_ID_SENT");
			try {
				restClient.addParam("bookingId", bookingId);
				restClient.addParam("destLat", intent.getExtras().getString("DEST_LATITUDE"));
				restClient.addParam("destLong", intent.getExtras().getString("DEST_LONGITTUDE"));
				restClient.addParam("destinationName", intent.getExtras().getString("DESTINATION_ADDRESS"));
				Log.v("URL", "params" + restClient.extractParams());
				Log.v("TRACKING", "params" + restClient.extractParams());
				restClient.execute(RestClient.RequestMethod.POST);
			} catch (GalbeRixHttpException e) {
				e.printStackTrace();
			}
		} else if (mMethod == 3) {
			RestClient restClient = new RestClient(url);
			String bookingId = intent.getExtras().getString("BOOKING_ID_SENT");
			String bookingStatus = intent.getExtras().getString("BOOKING_STATUS_SENT");
			String cabService = intent.getExtras().getString("CAB_SERVICE_SENT");
			String driverName = intent.getExtras().getString("DRIVER_NAME_SENT");
			String driverNumber = intent.getExtras().getString("DRIVER_NUMBER_SENT");
			String cancellationReason = intent.getExtras().getString("OLA_CANCELLATION_REASON");

			try {
				restClient.addParam("bookingId", bookingId);
				restClient.addParam("bookingStatus", bookingStatus);
				restClient.addParam("cabService", cabService);
				restClient.addParam("cancelReason",cancellationReason);

				// The driver fields are added as a pair when either is present, so one of them may
				// be sent as null. cancelReason is always added, possibly as null.
				if(driverName!=null || driverNumber!=null) {
					restClient.addParam("driverName", driverName);
					restClient.addParam("driverNumber", driverNumber);
				}
				Log.v("URL", "params" + restClient.extractParams());
				Log.v("TRACKING", "params" + restClient.extractParams());
				restClient.execute(RestClient.RequestMethod.POST);
			} catch (GalbeRixHttpException e) {
				e.printStackTrace();
			}
		} else if (mMethod == 4) {
			// No parameters are added, so everything the server needs must already be in the url.
			RestClient restClient = new RestClient(url);
			Log.v("TRACKING", url);
			try {
				Log.v("URL", "params" + restClient.extractParams());
				Log.v("TRACKING", "params" + restClient.extractParams());
				restClient.execute(RestClient.RequestMethod.GET);
			} catch (GalbeRixHttpException e) {
				e.printStackTrace();
			}
		}

	}
}
