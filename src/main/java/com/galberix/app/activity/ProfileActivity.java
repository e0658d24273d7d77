/*
 * Profile tab screen that sends taps on its rows to other screens and tracks the device location
 * for two of them. A detector from LocationDetectorFactory reports each fix to onLocationDetected,
 * which keeps the latest latitude, longitude and city name. The favourites and offers rows pass
 * these values on as extras. When Utils reports a logged-in user, the login views show the user's
 * name, refreshed on every resume. The other rows open the bookings, settings, about, share and
 * feedback screens.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberix.app.Factory.LocationDetectorFactory;
import com.galberix.app.R;
import com.galberix.app.interfaces.LocationDetectorInterface;
import com.galberix.app.utils.LocationDetectorNew;
import com.galberix.app.utils.Utils;

public class ProfileActivity extends BaseActivity implements LocationDetectorNew.LocationDetectorNewCallback, View.OnClickListener {

    TextView login, loginTv;
    RelativeLayout loginLayout;
    private LocationDetectorInterface locationDetector;
    private double lat, lon;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Updates start here, pause with the screen and resume with it. lat and lon stay 0.0, and
        // mCityName stays null, until the first onLocationDetected. Clicks made before then pass
        // those values on.
        locationDetector = LocationDetectorFactory.getLocationDetector(this, this);
        locationDetector.startUpdatesHandler();

        findViewById(R.id.share_tv).setOnClickListener(this);
        findViewById(R.id.feedback_tv).setOnClickListener(this);
        findViewById(R.id.current_booking).setOnClickListener(this);
        findViewById(R.id.about_us).setOnClickListener(this);
        findViewById(R.id.favourite_places).setOnClickListener(this);
        findViewById(R.id.tv_offer).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);

        loginLayout = (RelativeLayout) findViewById(R.id.profile_edit_preferences);
        loginLayout.setOnClickListener(this);

        login = (TextView) findViewById(R.id.profile_large_login_button);
        loginTv = (TextView) findViewById(R.id.profile_edit_preferences_tv);

        login.setOnClickListener(this);
        loginTv.setOnClickListener(this);

        // Must come after login and loginTv are looked up, because it writes to both.
        setUserName();
    }

    private void setUserName() {
        // When no user is logged in, both texts keep whatever the layout or an earlier call set.
        if (Utils.isUserLoggedIn(getApplicationContext())){
            login.setText(Utils.getUserName(getApplicationContext()));
            loginTv.setText(Utils.getUserName(getApplicationContext()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The detector pauses and resumes with the screen. setUserName runs again so that a login
        // finished in another screen shows on return.
        locationDetector.onActivityResume();
        setUserName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationDetector.onActivityPause();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.profile_activity;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.nav_profile;
    }

    @Override
    public void onClick(View view) {
        // The large button, the preferences row and its text all lead to onClickLogin.
        switch (view.getId()) {
            case R.id.settings:
                onClickSettings();
                break;
            case R.id.profile_large_login_button:
            case R.id.profile_edit_preferences:
            case R.id.profile_edit_preferences_tv:
                onClickLogin();
                break;
            case R.id.share_tv:
                onShare();
                break;
            case R.id.feedback_tv:
                onFeedback();
                break;
            case R.id.about_us:
                onAboutUs();
                break;
            case R.id.favourite_places:
                Intent i1 = new Intent(this, FavouritePlacesActivity.class);
                // LONGITTUDE is a key name, spelled the same way SetCityActivity reads it, so it
                // cannot be corrected on one side only.
                i1.putExtra("LATITUDE", lat);
                i1.putExtra("LONGITTUDE", lon);
                startActivity(i1);
                Utils.animateActivity(this, "fadein");
                break;
            case R.id.tv_offer:
                Intent i2 = new Intent(this, OffersActivity.class);
                i2.putExtra("LATITUDE", lat);
                i2.putExtra("LONGITTUDE", lon);
                i2.putExtra("SOURCE_CITY", mCityName);
                startActivity(i2);
                Utils.animateActivity(this, "fadein");
                break;
            case R.id.current_booking:

                onCurrentBooking();
                break;
        }
    }

    /**
     * Latest city name from onLocationDetected; the offers screen receives it as SOURCE_CITY.
     */
    private String mCityName;

    @Override
    public void onLocationDetected(Location location) {
        // Each fix overwrites the previous coordinates, and the city name is looked up again from
        // them through Utils.
        lat = location.getLatitude();
        lon = location.getLongitude();
        mCityName = Utils.getCityNameAndSetInPreference(this, lat, lon);
    }

    /**
     * Timeouts and refused settings changes are ignored, so the last detected values, or the
     * initial zeros, stay in place.
     */
    @Override
    public void onLocationDetectorTimeout() {

    }

    @Override
    public void onUserRefusalToChangeLocationSettings(String status) {

    }


    private void onClickLogin() {
        // Logged-in users go to the profile view and everyone else to the login flow; both screens
        // open with the fade-in transition.
        if (Utils.isUserLoggedIn(this)) {
            startActivity(new Intent(this, ViewProfileActivityNewFlow.class));
            Utils.animateActivity(this, "fadein");
        } else {
            startActivity(new Intent(this, LoginActivityNewFlow.class));
            Utils.animateActivity(this, "fadein");

        }
    }

    public void onShare() {
        Handler handler = new Handler();
        // The share chooser opens 250 ms after the tap. The shared text links to this app's store
        // page, built from the package name.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Take a look at \"Galberix - One Stop for Taxi\" at: https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        }, 250);
    }

    public void onFeedback() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, and the
        // subject is prefilled.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        startActivity(Intent.createChooser(emailIntent, "Share your feedback..."));
    }

    private void onCurrentBooking() {
        startActivity(new Intent(this, MyBookingsActivity.class));
        Utils.animateActivity(this, "fadein");
    }

    private void onAboutUs() {
        new Handler();
        startActivity(new Intent(this, AboutUsActivity.class));
        Utils.animateActivity(this, "fadein");
    }

    private void onClickSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
        Utils.animateActivity(this, "fadein");
    }

}
