/*
 * Builds the side-drawer menu for its host activity and turns each row tap into a navigation,
 * share, feedback or logout action. The host calls setup to tie an ActionBarDrawerToggle to its
 * DrawerLayout and toolbar. setup must run before any row is tapped, because onClick closes the
 * drawer through the mDrawerLayout it stores. onCreateView sends every row to the single onClick,
 * which closes the drawer and posts the matching handler 250 ms later on the drawer's message
 * queue. Login state is read through Utils when the view is built and again in each onResume. Each
 * logout row is shown only while its stored token exists.
 */
package com.galberix.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.galberix.app.R;
import com.galberix.app.activity.AboutUsActivity;
import com.galberix.app.activity.FavouritePlacesActivity;
import com.galberix.app.activity.HomePageActivity;
import com.galberix.app.activity.LoginActivityNewFlow;
import com.galberix.app.activity.MyBookingsActivity;
import com.galberix.app.activity.OffersActivity;
import com.galberix.app.activity.OutStationSearchFormActivity;
import com.galberix.app.activity.SettingsActivity;
import com.galberix.app.activity.ViewProfileActivityNewFlow;
import com.galberix.app.interfaces.OutstationLatLonInterface;
import com.galberix.app.model.NavigationDrawerItem;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Utils;
import com.uber.sdk.android.rides.auth.AccessTokenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A single click listener serves every row and dispatches on the clicked view's id.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared-preference key whose value is written true the first time the drawer is opened.
     */
    public  static final String KEY_USER_LEARNED_DRAWER = "key_user_learned_drawer";
    private boolean mFromSavedInstance;
    /**
     * Cached copy of that preference, so onDrawerOpened writes it only on the first opening and
     * skips the write on later ones.
     */
    private boolean mUserLearnedDrawer;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * Host captured in onAttach; used for intents, preferences and dialogs, including from the
     * delayed runnables.
     */
    private Activity mActivity;
    /**
     * Created in onCreateView; a non-null token makes the logout_uber row visible, and
     * onLogoutUber clears the token.
     */
    private AccessTokenManager uberTokenManager;

    public NavigationDrawerFragment() {

    }
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view or toggle exists, so the drawer callbacks see the stored value.
        mUserLearnedDrawer = AndroidUtils.getBooleanSharedPreference(getActivity(), KEY_USER_LEARNED_DRAWER);

        if (savedInstanceState != null) {
            mFromSavedInstance = true;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        TextView loginTv = (TextView) rootView.findViewById(R.id.login_tv);

        loginTv.setOnClickListener(this);
        uberTokenManager = new AccessTokenManager(mActivity.getApplicationContext());
        // Only an interim label; onResume replaces it with the user name or the logged-out text
        // each time the fragment resumes.
        if (Utils.isUserLoggedIn(mActivity.getApplicationContext())) {
            loginTv.setText(getResources().getString(R.string.logged_in_user));
        }

        rootView.findViewById(R.id.share_tv).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_tv).setOnClickListener(this);
        rootView.findViewById(R.id.current_booking).setOnClickListener(this);
        rootView.findViewById(R.id.about_us).setOnClickListener(this);
        rootView.findViewById(R.id.favourite_places).setOnClickListener(this);
        rootView.findViewById(R.id.tv_offer).setOnClickListener(this);
        rootView.findViewById(R.id.settings).setOnClickListener(this);
        // With no stored token, the row keeps the visibility its layout gives it and gets no
        // listener. showLogoutFromOLA can enable it later without rebuilding the view.
        if(AndroidUtils.getSharedPreference(mActivity, "ACCESS_TOKEN_VALUE") != null){
            rootView.findViewById(R.id.logout_ola).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.logout_ola).setOnClickListener(this);
        }

        if(uberTokenManager.getAccessToken() != null){
            rootView.findViewById(R.id.logout_uber).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.logout_uber).setOnClickListener(this);
        }

        return rootView;
    }

    /**
     * Pairs icons with titles by index. The loop stops at the shorter array, so an icon added
     * without a matching title is dropped. Each call returns a new list of two items.
     */
    public static List getData() {
        List data = new ArrayList<>();
        int[] icons = {R.drawable.ic_share_white_24dp,
                R.drawable.ic_feedback_black_24dp};
        String[] titles = {Utils.NavigationDrawerItems.SHARE.getValue(),
                Utils.NavigationDrawerItems.FEEDBACK.getValue()};

        for(int i = 0; i < icons.length && i < titles.length; i++) {
            NavigationDrawerItem current = new NavigationDrawerItem(icons[i], titles[i]);
            data.add(current);
        }
        return data;
    }

    /**
     * Must be called once the fragment is attached, since the toggle is built from getActivity().
     * It stores drawerLayout for onClick, which dereferences it on every tap.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);

                // The flag flips only once; after that, openings neither change the field nor
                // write the preference.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    AndroidUtils.setBooleanSharedPreference(getActivity(), KEY_USER_LEARNED_DRAWER, mUserLearnedDrawer);
                }

                // Called on both open and close so the options menu is rebuilt for each drawer
                // state.
                getActivity().invalidateOptionsMenu();
            }

            @Override public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        // setDrawerListener replaces any listener the layout already had rather than adding
        // another one.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        // syncState is posted so it runs after the layout's current pass, when the drawer's
        // restored open or closed state is known and the toolbar icon can match it.
        mDrawerLayout.post(new Runnable() {
            @Override public void run() {
                mActionBarDrawerToggle.syncState();
            }
        });
    }

    public void onShare() {
        // Closing is skipped while the host is finishing. A missing drawer view, or one of another
        // type, is swallowed by the catch.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.activity_drawer_layout);
                drawer.closeDrawer(Gravity.LEFT);
            } catch (Exception ignored) {
            }
        }

        // The Handler is bound to the calling thread's looper; the chooser opens 250 ms after this
        // call.
        new Handler().postDelayed(new Runnable() {
            public void run()
            {
                final String appName = "\"Galberix - One Stop for Taxi\"";
                Intent shareIntent = new Intent();

                shareIntent.setAction(Intent.ACTION_SEND);
                // The store link is built from this app's package name, so the shared text follows
                // the application id.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Take a look at " +
                        appName + " at" +
                        ": https://play.google.com/store/apps/details?id=" +
                        getActivity().getApplicationContext().getPackageName());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        }, 250L);
    }

    public void onFeedback() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses;
        // only the recipient and subject are prefilled.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", "feedback@app.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        startActivity(Intent.createChooser(emailIntent, "Share your feedback..."));
    }

    private void onCurrentBooking() {
        Intent currentBookingIntent = new Intent(mActivity, MyBookingsActivity.class);
        mActivity.startActivity(currentBookingIntent);
        // The fade-in transition is applied to the host right after the new activity starts.
        Utils.animateActivity(getActivity(), "fadein");
    }

    /**
     * Closes the drawer and shows a confirmation dialog. The stored token is removed only when the
     * confirm button is pressed; dismissing the dialog any other way leaves it in place.
     */
    private void onLogoutOLA(){
        try{
            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.activity_drawer_layout);
            drawer.closeDrawer(Gravity.LEFT);
        }
        catch(Exception e){
            //ignored
        }

        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);
        ((TextView)dialog.findViewById(R.id.confirm_text)).setText("Confirm logout from OLA");
        ((TextView)dialog.findViewById(R.id.confirm_button_text)).setText("LOGOUT");
        dialog.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Once this preference is gone, onCreateView no longer shows or wires this row on
                // later view builds.
                AndroidUtils.deleteSharedPreference(mActivity, "ACCESS_TOKEN_VALUE");

                // getView is null after the fragment's view is destroyed; then only the preference
                // changes.
                if(getView() != null){
                    View rootView = getView();
                    rootView.findViewById(R.id.logout_ola).setVisibility(View.GONE);
                }

                // When the host is finishing, no toast is shown and the dialog is not dismissed
                // here.
                if(!mActivity.isFinishing()) {
                    Utils.showToast(getActivity(), "Successfully logged out from your Ola account.",
                            Toast.LENGTH_SHORT);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Same flow as onLogoutOLA, but the token is cleared through uberTokenManager instead of
     * shared preferences.
     */
    private void onLogoutUber(){
        try{
            DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.activity_drawer_layout);
            drawer.closeDrawer(Gravity.LEFT);
        }
        catch(Exception e){
            //ignored
        }
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);
        ((TextView)dialog.findViewById(R.id.confirm_text)).setText("Confirm logout from Uber");
        ((TextView)dialog.findViewById(R.id.confirm_button_text)).setText("LOGOUT");
        dialog.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                uberTokenManager.removeAccessToken();
                if(getView() != null){
                    View rootView = getView();
                    // Hides the row at once, so a second logout cannot be started from the same
                    // view.
                    rootView.findViewById(R.id.logout_uber).setVisibility(View.GONE);
                }

                if(!mActivity.isFinishing()) {
                    Utils.showToast(getActivity(), "Successfully logged out from your Uber account.",
                            Toast.LENGTH_SHORT);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    public void showLogoutFromOLA(){
        // The row is shown and made clickable, as onCreateView does for a stored token. It does
        // nothing before the view exists or after it is destroyed.
        if(getView() != null){
            View rootView = getView();
            rootView.findViewById(R.id.logout_ola).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.logout_ola).setOnClickListener(this);
        }
    }

    /**
     * Routes by current login state: a logged-in user gets the profile screen and anyone else the
     * login screen, both with the fade-in transition.
     */
    private void onClickLogin(){
        if(Utils.isUserLoggedIn(mActivity)){
            Intent profileActivityIntent = new Intent(mActivity, ViewProfileActivityNewFlow.class);
            mActivity.startActivity(profileActivityIntent);
            Utils.animateActivity(getActivity(), "fadein");
        }
        else {
            Intent loginActivityIntent = new Intent(mActivity, LoginActivityNewFlow.class);
            mActivity.startActivity(loginActivityIntent);
            Utils.animateActivity(getActivity(), "fadein");
        }
    }
    @Override
    public void onClick(View v) {
        // Each action runs after a short delay so the drawer can close first
        switch (v.getId())
        {
            case R.id.login_tv:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        onClickLogin();
                    }
                }, 250L);

                break;

            // onShare closes the drawer again and waits another 250 ms, so the chooser appears
            // about 500 ms after the tap (250 + 250).
            case R.id.share_tv:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        onShare();
                    }
                }, 250L);

                break;

            // onAboutUs adds its own 400 ms wait, so About Us opens about 650 ms after the tap
            // (250 + 400).
            case R.id.about_us:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        onAboutUs();
                    }
                }, 250L);

                break;

            case R.id.feedback_tv:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        onFeedback();
                    }
                }, 250L);

                break;

            case R.id.current_booking:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        onCurrentBooking();
                    }
                }, 250L);
                break;

            case R.id.favourite_places:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        Intent favouritesIntent = new Intent(mActivity, FavouritePlacesActivity.class);
                        // These casts require the host to be HomePageActivity. Any other host
                        // throws ClassCastException when the runnable runs, after the drawer has
                        // already closed. Extras match by exact key, so the receiver must read
                        // LONGITTUDE with this spelling.
                        favouritesIntent.putExtra("LATITUDE", ((HomePageActivity)mActivity).lat);
                        favouritesIntent.putExtra("LONGITTUDE", ((HomePageActivity)mActivity).lng);
                        mActivity.startActivity(favouritesIntent);
                        Utils.animateActivity(getActivity(), "fadein");
                    }
                }, 250L);
                break;

            case R.id.tv_offer:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        Intent offersIntent = new Intent(mActivity, OffersActivity.class);
                        offersIntent.putExtra("LATITUDE", ((HomePageActivity)mActivity).lat);
                        offersIntent.putExtra("LONGITTUDE", ((HomePageActivity)mActivity).lng);
                        // Offers also receives the host's mCityName as SOURCE_CITY, which the
                        // favourites intent does not carry.
                        offersIntent.putExtra("SOURCE_CITY", ((HomePageActivity)mActivity).mCityName);
                        mActivity.startActivity(offersIntent);
                        Utils.animateActivity(getActivity(), "fadein");
                    }
                }, 250L);
                break;

            case R.id.settings:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        onClickSettings();
                    }
                }, 250L);
                break;

            // Only rows that were given this listener reach the logout cases. onCreateView and
            // showLogoutFromOLA set those listeners only when a token exists.
            case R.id.logout_ola:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        onLogoutOLA();
                    }
                }, 250L);
                break;

            case R.id.logout_uber:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        onLogoutUber();
                    }
                }, 250L);
                break;
        }
    }

    /**
     * Checks the host against OutstationLatLonInterface instead of casting, so a host without it
     * does nothing. getLatLon must return at least two values: element 0 becomes LATITUDE and
     * element 1 LONGITTUDE.
     */
    private void onClickOutstation() {
        if (mActivity instanceof OutstationLatLonInterface) {
            OutstationLatLonInterface homePageActivity = (OutstationLatLonInterface) mActivity;
            double[] latLon = homePageActivity.getLatLon();
            String outstationSrcAddress = homePageActivity.getSourceAddress();
            Intent outstationIntent = new Intent(mActivity, OutStationSearchFormActivity.class);
            outstationIntent.putExtra("LATITUDE", latLon[0]);
            outstationIntent.putExtra("LONGITTUDE", latLon[1]);
            outstationIntent.putExtra("pickUpAddr", outstationSrcAddress);
            // Launched through the fragment's own startActivity, while the transition is applied
            // to mActivity.
            startActivity(outstationIntent);
            Utils.animateActivity(mActivity, "fadein");
        }
    }

    private void onClickSettings() {
        Intent settingsActivity = new Intent(mActivity, SettingsActivity.class);
        // Like onClickOutstation, this uses the fragment's startActivity rather than mActivity's.
        startActivity(settingsActivity);
        Utils.animateActivity(mActivity, "fadein");
    }

    /**
     * Refreshes the login row on every resume, so coming back from the login or profile screen
     * shows the new state. It reads getView, so it relies on onCreateView having returned a view.
     */
    @Override
    public void onResume() {
        super.onResume();
        TextView loginTv = (TextView) getView().findViewById(R.id.login_tv);
        if (Utils.isUserLoggedIn(mActivity.getApplicationContext())) {
            loginTv.setText(Utils.getUserName(mActivity.getApplicationContext()));
            loginTv.setBackgroundResource(R.color.navigation_drawer_login_bg);
        }
        else
        {
            loginTv.setText(getResources().getString(R.string.logged_out_user));
            loginTv.setBackgroundResource(R.color.navigation_drawer_non_login_bg);
        }
    }

    /**
     * Reached from onClick after the drawer has already begun closing. The guard skips everything,
     * including the delayed launch, when the host is gone or finishing.
     */
    private void onAboutUs() {
        if (getActivity() != null && !getActivity().isFinishing()) {
                DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.activity_drawer_layout);
                drawer.closeDrawer(Gravity.LEFT);

            // Unlike in onShare, the delayed launch sits inside the guard, and the wait here is
            // 400 ms instead of 250.
            new Handler().postDelayed(new Runnable() {
                public void run()
                {
                    Intent aboutUsIntent = new Intent(getActivity(), AboutUsActivity.class);
                    startActivity(aboutUsIntent);
                    Utils.animateActivity(getActivity(), "fadein");
                }
            }, 400);
        }
    }
}
