/*
 * Gathers the static helpers the screens share: view and keyboard handling, launching the dialer,
 * other apps and the Play Store, device and version info, analytics events, and stored user and
 * notification state. It also covers geocoding, polyline decoding, map marker icons and rotation,
 * date and text formatting, and Gson conversion of models to and from JSON. The class keeps no
 * state of its own, since its only fields are constants. Persistent values go through AndroidUtils
 * shared preferences, so loginUser, logoutUser and the getters agree only because they use the
 * same keys.
 */
package com.galberix.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galberix.app.R;
import com.galberix.app.activity.LoginActivity;
import com.galberix.app.application.AppController;
import com.galberix.app.model.CityModel;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.PublicTransportModel;
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.service.GCMRegistrationIntentService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers shared by the screens. User and notification state lives in the AndroidUtils
 * preferences file, under the keys LoginActivity and GCMRegistrationIntentService name.
 */
public class Utils {

    /**
     * The package that both Play services checks look up.
     */
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String TAG = "Utils";

    /**
     * Drawer entries, each paired with the text shown for it.
     */
    public enum NavigationDrawerItems {
        SHARE("Share"), FEEDBACK("Feedback");

        private final String value;

        NavigationDrawerItems(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //region Screens, toasts and keyboard

    /**
     * "fadein" when a screen opens and "back" when one closes; both fade.
     */
    public static void animateActivity(Activity activity, String type) {
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showNormalToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still supplies this window's token, so the hide
        // call targets the right window.
        if (view == null) view = activity.getWindow().getDecorView();
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 puts no restriction on the hide, so the keyboard closes even if it was shown
        // explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state: a hidden keyboard is shown forced, and a shown
        // one is hidden only if it was shown implicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static int getPixelsFromDp(int dp, Context context) {
        // Multiplies by the display density and truncates toward zero, so 10dp at density 1.5
        // gives 15 px and 3dp gives 4 px (4.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int getBottomMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Layout params that carry no margins report 0.
        return params instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) params).bottomMargin : 0;
    }
    //endregion

    //region Other apps and the phone

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void callPhone(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        // A context that is not an Activity has no task to start into, so Android needs NEW_TASK
        // to launch from it.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openPlayStore(Activity activity, String packageName) {
        try {
            // The market: scheme opens the Play Store app; when no app handles it, the web store
            // page opens in a browser instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Launches the installed app and returns true, or opens its store page and returns false.
     */
    public static boolean openApp(Activity activity, String packageName) {
        // A null launch intent means the package has no launchable activity, and that case is
        // treated as not installed.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openPlayStore(activity, packageName);
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Starts the given (deep link) intent when the app is installed and returns true; otherwise
     * opens its store page and returns false.
     */
    public static boolean openAppwithIntent(Intent intent, Activity activity, String packageName) {
        // Installation is checked by a package lookup, not by whether the given intent resolves to
        // an activity.
        if (isPackageInstalled(activity, packageName)) {
            activity.startActivity(intent);
            return true;
        }
        openPlayStore(activity, packageName);
        return false;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Only whether the package info exists matters; a missing package throws and gives
            // false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Google Play services count as available when their package is installed on the device.
     * Splash uses this to decide on GCM registration.
     */
    public static boolean checkPlayServices(Activity activity) {
        // Only installation is checked, not the version or whether the services are enabled.
        if (isPackageInstalled(activity, GOOGLE_PLAY_SERVICES_PACKAGE)) return true;
        Log.e(TAG, "Google Play services are not installed");
        return false;
    }

    /**
     * As checkPlayServices, with a toast when they are missing (the nearby screens need Maps).
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        if (isPackageInstalled(activity, GOOGLE_PLAY_SERVICES_PACKAGE)) return true;
        showToast(activity, "Google Play services are not available on this device", Toast.LENGTH_SHORT);
        return false;
    }
    //endregion

    //region Device, app and tracking

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getAppVersionCode(Context context) {
        try {
            // Returns the versionCode of this app's installed package, or 0 when the lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isAppUpdated(int storedVersionCode, int currentVersionCode) {
        // The test is strictly greater, so stored 12 with current 13 gives true, while 13 with 13
        // gives false.
        return currentVersionCode > storedVersionCode;
    }

    /**
     * A Google Analytics event; the label is the device id at every call site.
     */
    public static void sendTrackingEvent(String category, String action, String label) {
        // Goes through the default tracker of the application instance, so AppController must
        // exist before any call.
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }
    //endregion

    //region User, booking and notification preferences

    public static void loginUser(Context context, String mobile, String email, String password, String authToken, String userName) {
        // Overwrites any earlier user's values; the logged-in flag read by isUserLoggedIn is
        // written last, set to true.
        AndroidUtils.setSharedPreference(context, LoginActivity.SP_KEY_USER_MOBILE, mobile);
        AndroidUtils.setSharedPreference(context, LoginActivity.SP_KEY_USER_EMAIL, email);
        AndroidUtils.setSharedPreference(context, LoginActivity.SP_KEY_USER_PASSWORD, password);
        AndroidUtils.setSharedPreference(context, LoginActivity.SP_KEY_AUTH_TOKEN, authToken);
        AndroidUtils.setSharedPreference(context, LoginActivity.SP_KEY_USERNAME, userName);
        AndroidUtils.setBooleanSharedPreference(context, LoginActivity.SP_KEY_USER_LOGGED_IN, true);
    }

    public static void logoutUser(Context context) {
        // Removes the same six keys loginUser writes, including the logged-in flag.
        AndroidUtils.deleteSharedPreference(context, LoginActivity.SP_KEY_USER_MOBILE);
        AndroidUtils.deleteSharedPreference(context, LoginActivity.SP_KEY_USER_EMAIL);
        AndroidUtils.deleteSharedPreference(context, LoginActivity.SP_KEY_USER_PASSWORD);
        AndroidUtils.deleteSharedPreference(context, LoginActivity.SP_KEY_AUTH_TOKEN);
        AndroidUtils.deleteSharedPreference(context, LoginActivity.SP_KEY_USERNAME);
        AndroidUtils.deleteSharedPreference(context, LoginActivity.SP_KEY_USER_LOGGED_IN);
    }

    public static boolean isUserLoggedIn(Context context) {
        return AndroidUtils.getBooleanSharedPreference(context, LoginActivity.SP_KEY_USER_LOGGED_IN);
    }

    /**
     * Null when no user name is stored.
     */
    public static String getUserName(Context context) {
        return AndroidUtils.getSharedPreference(context, LoginActivity.SP_KEY_USERNAME);
    }

    public static String getUserMobile(Context context) {
        return AndroidUtils.getSharedPreference(context, LoginActivity.SP_KEY_USER_MOBILE);
    }

    public static void updateUserMobile(Context context, String mobile) {
        // Only the mobile key changes; the token and the other stored details stay as they are.
        AndroidUtils.setSharedPreference(context, LoginActivity.SP_KEY_USER_MOBILE, mobile);
    }

    public static String getUserAuthToken(Context context) {
        return AndroidUtils.getSharedPreference(context, LoginActivity.SP_KEY_AUTH_TOKEN);
    }

    public static void deleteCurrentBookingSharedPref(Context context) {
        // Removes the stored current booking kept under this key.
        AndroidUtils.deleteSharedPreference(context, "CURRENT_BOOKING_DATA");
    }

    public static void setGCMToken(Context context, String token) {
        // Stored under the key GCMRegistrationIntentService defines, so getGCMToken reads back
        // this value.
        AndroidUtils.setSharedPreference(context, GCMRegistrationIntentService.SP_KEY_NOTIFICATION_TOKEN, token);
    }

    public static String getGCMToken(Context context) {
        return AndroidUtils.getSharedPreference(context, GCMRegistrationIntentService.SP_KEY_NOTIFICATION_TOKEN);
    }

    public static boolean isNotificationStatusSet(Context context) {
        // Tells whether a status has ever been stored, apart from its value, so a first run can be
        // told from a stored false.
        return AndroidUtils.doesPreferenceExist(context, GCMRegistrationIntentService.SP_KEY_NOTIFICATION_STATUS);
    }

    public static boolean getNotificationStatus(Context context) {
        return AndroidUtils.getBooleanSharedPreference(context, GCMRegistrationIntentService.SP_KEY_NOTIFICATION_STATUS);
    }

    public static void updateNotificationStatus(Context context, boolean status) {
        AndroidUtils.setBooleanSharedPreference(context, GCMRegistrationIntentService.SP_KEY_NOTIFICATION_STATUS, status);
    }
    //endregion

    //region Places

    /**
     * The locality at the point, also stored as the preference "SOURCE_CITY". Null when the
     * geocoder finds none.
     */
    public static String getCityNameAndSetInPreference(Context context, double lat, double lon) {
        String city = getDestinationCityName(context, lat, lon);
        // Only a city that was found is stored, so a failed lookup leaves the previous SOURCE_CITY
        // in place.
        if (city != null) {
            AndroidUtils.setSharedPreference(context, "SOURCE_CITY", city);
        }
        return city;
    }

    /**
     * The locality at the point, or null when the geocoder finds none.
     */
    public static String getDestinationCityName(Context context, double lat, double lon) {
        try {
            // Asks for at most one result, and the locality of that first address may itself be
            // null.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            // Geocoder I/O failures, such as the lookup service being unreachable, are logged and
            // give null.
            Log.e(TAG, "Geocoder failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Decodes a Google encoded polyline.
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        // Each point is two variable-length numbers, latitude then longitude, and each is a delta
        // added to the previous point's value.
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character carries a 5-bit chunk offset by 63, lowest chunk first; a chunk
                // value of 0x20 or more means another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign, so result 3 gives ~1 = -2 and result 4 gives 2.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // The running sums are in units of 1e-5 degrees, so 3850000 becomes 38.5.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
    //endregion

    //region Map markers

    /**
     * The drawable drawn into the marker_generic layout; true fixes the icon at 36dp.
     */
    public static BitmapDescriptor createMarkerIcon(int drawableRes, boolean fixedSize, Context context) {
        // The view is inflated without a parent, so it is measured and laid out by hand below
        // before it can be drawn.
        ViewGroup markerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.marker_generic, null);
        View markerIcon = markerView.findViewById(R.id.marker_icon);
        markerIcon.setBackgroundResource(drawableRes);
        if (fixedSize) {
            // Replaces the icon's layout params with a square 36dp on each side, converted to
            // pixels for this display.
            int side = getPixelsFromDp(36, context);
            markerIcon.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        }
        // Unspecified specs let the view take its natural size, and layout then gives it the
        // bounds that draw paints into.
        markerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        // A bitmap cannot have zero width or height, so a view that measured empty falls back to
        // the raw drawable as the icon.
        if (markerView.getMeasuredWidth() <= 0 || markerView.getMeasuredHeight() <= 0) {
            return BitmapDescriptorFactory.fromResource(drawableRes);
        }
        // ARGB_8888 keeps the transparent area around the icon see-through on the map.
        Bitmap bitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        markerView.draw(new android.graphics.Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The rotation equal to the bearing (mod 360) that is nearest the current one, so the marker
     * turns the short way.
     */
    public static float computeBestRotation(float bearing, float currentRotation) {
        // Bearing 350 with current rotation 10 starts at 350; 350 - 10 = 340 is over 180, so it
        // becomes -10, and the marker turns 20 degrees back instead of 340 forward.
        float target = bearing % 360;
        while (target - currentRotation > 180) target -= 360;
        while (currentRotation - target > 180) target += 360;
        return target;
    }

    public static void rotateMarker(final Marker marker, final float toRotation, final long duration) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the main thread where the map lives.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final float startRotation = marker.getRotation();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // t is the fraction of the duration elapsed, capped at 1; frames repeat every 16
                // ms until t reaches 1, so the last frame lands exactly on toRotation. With
                // duration 500 and 250 ms elapsed, t is 0.5 and the marker sits halfway.
                float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - start) / duration);
                marker.setRotation(startRotation + t * (toRotation - startRotation));
                if (t < 1) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
    //endregion

    //region Text, dates and times

    public static String getEncodedString(String text) {
        try {
            // Uses form encoding, so "a b,c" becomes "a+b%2Cc".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Drops the trailing comma the address builders leave.
     */
    public static String removelastchar(String text) {
        // Only one trailing comma is dropped, and null is returned as it is.
        if (text != null && text.endsWith(",")) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    public static String addSpaceAfterComma(String text) {
        // Each comma, with any whitespace after it, becomes a comma and one space, so "a,b,  c"
        // gives "a, b, c".
        return text.replaceAll(",\\s*", ", ");
    }

    /**
     * Gunzips a response body.
     */
    public static String decompress(byte[] compressed) throws IOException {
        // The whole inflated body is held in memory; reads go 4 KB at a time, and the finally
        // block closes the stream even when reading fails.
        InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(compressed));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        // The bytes are decoded as UTF-8 text.
        return out.toString("UTF-8");
    }

    /**
     * Booking times are kept as "yyyy-MM-dd HH:mm:ss"; the lists split them on the space.
     */
    public static String getCurrentTime() {
        // Formats the device clock in its default time zone, and Locale.ENGLISH keeps digits and
        // markers the same on every device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" shown as "hh:mm a"; other text is returned as it is.
     */
    public static String getTimeFormat(String dateTime) {
        try {
            // The time "18:05:00" comes out as "06:05 PM"; text that does not parse is returned
            // unchanged instead of throwing.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime);
            return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            return dateTime;
        }
    }

    /**
     * "yyyy-MM-dd" shown as "dd MMM yyyy"; other text is returned as it is.
     */
    public static String getDisplayDateString(String date) {
        try {
            // The month is shown as its English short name, and text that does not parse is
            // returned unchanged.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date);
            return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * For example "Wed, 12 Jul 2017, 10:30 AM". GalbeRixDate months count from 0.
     */
    public static String getDateTimeInFormat(GalbeRixTime time, GalbeRixDate date) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months also count from 0, so the GalbeRixDate month passes straight through
        // without any offset.
        calendar.set(date.getmYear(), date.getmMonth(), date.getmDay(), time.getmHour(), time.getmMinute(), 0);
        return new SimpleDateFormat("EEE, dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * True when the date at hour:minute is at least one hour after the clock now, compared to the
     * minute.
     */
    public static boolean isAtLeastOneHourAhead(GalbeRixDate date, int hour, int minute) {
        Calendar earliest = Calendar.getInstance();
        // Adding one hour and zeroing seconds and milliseconds compares to the minute: at 10:29:45
        // the earliest allowed time is 11:29:00, so 11:29 today passes and 11:28 fails.
        earliest.add(Calendar.HOUR, 1);
        earliest.set(Calendar.SECOND, 0);
        earliest.set(Calendar.MILLISECOND, 0);
        Calendar picked = Calendar.getInstance();
        picked.set(date.getmYear(), date.getmMonth(), date.getmDay(), hour, minute, 0);
        picked.set(Calendar.MILLISECOND, 0);
        // A picked time equal to the earliest allowed time still counts as ahead.
        return !picked.before(earliest);
    }

    /**
     * For example "Wed, 12 Jul 2017".
     */
    public static String getReturnDateInFormat(GalbeRixDate date) {
        Calendar calendar = Calendar.getInstance();
        // Only the date fields are set; the time of day stays at now but is not part of the
        // output.
        calendar.set(date.getmYear(), date.getmMonth(), date.getmDay());
        return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * Null when the map is empty.
     */
    public static <K, V> Map.Entry<K, V> getLastEntry(LinkedHashMap<K, V> map) {
        Map.Entry<K, V> last = null;
        // Walks every entry in the map's iteration order, so the cost grows with the size of the
        // map.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            last = entry;
        }
        return last;
    }
    //endregion

    //region JSON (Gson) serialisation. Gson writes fields in declaration order, so the same object
    // always gives the same text; FavouritePlacesDBHelper finds rows by it.

    public static String getSerializedDataForOlaBooking(Object bookingParams) {
        return new Gson().toJson(bookingParams);
    }

    public static String getSerializedDataForPlaces(PlaceModel placeModel) {
        return new Gson().toJson(placeModel);
    }

    public static PlaceModel getPlaceModelFromSerializedString(String json) {
        // Malformed text throws JsonSyntaxException here, unlike getSeriallizedDataForTransitData,
        // which catches it.
        return new Gson().fromJson(json, PlaceModel.class);
    }

    public static String getSerializedDataForCity(CityModel cityModel) {
        return new Gson().toJson(cityModel);
    }

    public static CityModel getCityModelFromSerializedString(String json) {
        return new Gson().fromJson(json, CityModel.class);
    }

    public static MyBookingData getSeriallizedDataForBookedCabs(String json) {
        // Turns JSON text into a MyBookingData despite the name; malformed text throws.
        return new Gson().fromJson(json, MyBookingData.class);
    }

    /**
     * TaxiListResponse to JSON (the names of this pair are the other way round).
     */
    public static String getDeSeriallizedData(TaxiListResponse response) {
        return new Gson().toJson(response);
    }

    public static TaxiListResponse getSeriallizedData(String json) {
        return new Gson().fromJson(json, TaxiListResponse.class);
    }

    /**
     * The cab list to JSON, read back by getSeriallizedDataArray.
     */
    public static String getDeSeriallizedDataArray(ArrayList<TaxiListResponse.CabsData> cabs) {
        return new Gson().toJson(cabs);
    }

    public static ArrayList<TaxiListResponse.CabsData> getSeriallizedDataArray(String json) {
        // The TypeToken keeps the element type, so the list holds CabsData objects rather than
        // generic maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<TaxiListResponse.CabsData>>() {
        }.getType());
    }

    public static String getDeSeriallizedDataForTransitData(PublicTransportModel.Routes routes) {
        return new Gson().toJson(routes);
    }

    /**
     * Null for missing or malformed text.
     */
    public static PublicTransportModel.Routes getSeriallizedDataForTransitData(String json) {
        try {
            return new Gson().fromJson(json, PublicTransportModel.Routes.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
    //endregion
}
