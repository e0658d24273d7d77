/*
 * Hosts the SDK's ride request widget, signing the user in first when no access token is stored.
 * onCreate picks its data bundle, either saved state or intent extras. The
 * FROM_MY_BOOKINGS_SECTION key in that bundle chooses between two widgets: a plain one with pickup
 * at the current location, or one built from the booking's product, coordinates and addresses.
 * Without a token it starts the SDK login, whose result comes back through onActivityResult and
 * opens the same widget on success. onSaveInstanceState copies the bundle forward so a recreated
 * activity takes the same branch.
 */
package com.galberix.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.galberix.app.R;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;
import com.uber.sdk.android.rides.RideParameters;
import com.uber.sdk.android.rides.RideRequestView;
import com.uber.sdk.android.rides.RideRequestViewCallback;
import com.uber.sdk.android.rides.RideRequestViewError;
import com.uber.sdk.android.rides.auth.AccessToken;
import com.uber.sdk.android.rides.auth.AccessTokenManager;
import com.uber.sdk.android.rides.auth.AuthenticationError;
import com.uber.sdk.android.rides.auth.LoginCallback;
import com.uber.sdk.android.rides.auth.LoginManager;
import com.uber.sdk.android.rides.auth.Scope;

import java.util.ArrayList;
import java.util.List;

public class UberBookViewActivity extends AppCompatActivity implements DialogInterface.OnClickListener{

    AlertDialog caveatDialogBox;
    private LoginManager mLoginManager;
    /**
     * Token handed to the widget. It is read from the token manager in onCreate or set from a
     * successful login.
     */
    public AccessToken mAccessToken;
    private AccessTokenManager mAccessTokenManager;
    /**
     * Holds the ride data and the from-bookings flag. Both widget methods and the login callback
     * read it, so it must be set before any of them runs.
     */
    private Bundle bundle = null;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uber_book_view);
        setupToolbar();
        // After recreation the saved state holds everything onSaveInstanceState copied from the
        // original extras, so it can stand in for them.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        mAccessTokenManager = new AccessTokenManager(getApplicationContext());
        // Only the presence of the key matters, not its value.
        if(bundle.get("FROM_MY_BOOKINGS_SECTION") != null) {

            mAccessToken = mAccessTokenManager.getAccessToken();
            if (this.mAccessToken != null) {
                openDefaultRideRequestWidget();
            } else if (savedInstanceState == null) {
                openLoginView();
            } else {
                this.mLoginManager = new LoginManager(mAccessTokenManager);
            }
        }
        else {
            // Logs only whether a token exists, not the token itself.
            Log.v("uber", "::"+(mAccessTokenManager.getAccessToken() != null));
            // Same token check as the other branch, but a stored token leads to the trip-specific
            // widget instead of the default one.
            if(mAccessTokenManager.getAccessToken() == null) {
                if (savedInstanceState == null) {
                    openLoginView();
                } else {
                    this.mLoginManager = new LoginManager(mAccessTokenManager);
                }
            }
            else
            {
                mAccessToken = mAccessTokenManager.getAccessToken();
                openRideRequestWidget();
            }
        }


    }

    private void openLoginView() {
        // onActivityResult passes results to this manager. onCreate also sets it after
        // recreation, when a login started earlier is still in progress.
        this.mLoginManager = new LoginManager(mAccessTokenManager);
        List<Scope> scopes = new ArrayList<>();
        scopes.add(Scope.RIDE_WIDGETS);
        scopes.add(Scope.PROFILE);
        mLoginManager.loginWithScopes(this, scopes);
    }

    private void openDefaultRideRequestWidget() {
        RideRequestView rideRequestView = (RideRequestView) findViewById(R.id.uber_book);
        rideRequestView.setAccessToken(mAccessToken);
        // A connectivity error only shows a toast. An unauthorized error drops the stored token
        // and restarts login. Any other error shows its enum name.
        rideRequestView.setRideRequestViewCallback(new RideRequestViewCallback() {
            @Override
            public void onErrorReceived(RideRequestViewError error) {
                if (error != null) {
                    if(error == RideRequestViewError.CONNECTIVITY_ISSUE)
                    {
                        Utils.showToast(UberBookViewActivity.this, "Connectivity Issue. Please check your network settings", Toast.LENGTH_SHORT);
                    }
                    else if(error == RideRequestViewError.UNAUTHORIZED)
                    {
                        Utils.showToast(UberBookViewActivity.this, "You have been logged out. Please log in again", Toast.LENGTH_SHORT);
                        mAccessTokenManager.removeAccessToken();
                        openLoginView();
                    }
                    else
                        Utils.showToast(UberBookViewActivity.this, error.name(), Toast.LENGTH_SHORT);
                }

            }
        });

        // No product or dropoff is set, so the widget starts from the device's location only.
        RideParameters rideParameters = new RideParameters.Builder()
                .setPickupToMyLocation()
                .build();
        rideRequestView.setRideParameters(rideParameters);

        // load the widget
        rideRequestView.load();
    }

    /**
     * Hides the action bar's title and home controls and writes a fixed label into the toolbar's
     * own text view instead. If the layout has no toolbar, nothing here is set.
     */
    private void setupToolbar() {
        mToolbar = (Toolbar)findViewById(R.id.activity_main_toolbar);
        if(mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            String uberStr = "Uber";
            setTextInToobar(uberStr);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies every original extra into the saved state, which onCreate later reads in their
        // place. Without this, a recreated activity would lose the flag and the ride data.
        outState.putAll(bundle);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is routed through onBackPressed so it shows the same toast and animation.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setTextInToobar(String PlaceName) {

        // Needs mToolbar to be set by setupToolbar. It is only called from there, after the null
        // check.
        TextView tv_placeName = (TextView)mToolbar.findViewById(R.id.place_name_tv);
        tv_placeName.setText(PlaceName);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    private void openRideRequestWidget (){
        Bundle bundle = this.bundle;
        // Used as the ride's product id. It is null if the key is absent.
        String cab_type = bundle.getString("cab_type");

        RideRequestView rideRequestView = (RideRequestView) findViewById(R.id.uber_book);
        rideRequestView.setAccessToken(mAccessToken);
        rideRequestView.setRideRequestViewCallback(new RideRequestViewCallback() {
            @Override
            public void onErrorReceived(RideRequestViewError error) {
                if (error != null) {
                    // Connectivity errors are ignored silently in this widget, unlike in the
                    // default one.
                    if(error == RideRequestViewError.CONNECTIVITY_ISSUE) {
                        return;
                    }
                    else if(error == RideRequestViewError.UNAUTHORIZED || error == RideRequestViewError.NO_ACCESS_TOKEN) {
                        {
                            Utils.showToast(UberBookViewActivity.this, "You have been logged out. Please log in again", Toast.LENGTH_SHORT);
                            mAccessTokenManager.removeAccessToken();
                            openLoginView();
                        }
                    }
                    else {
                        Utils.showToast(UberBookViewActivity.this, error.name(), Toast.LENGTH_SHORT);
                    }
                }

            }
        });
        RideParameters rideParameters;

        // A dropoff is added only when a destination address was passed. The same address string
        // fills both text arguments of each location, and missing coordinate keys default to 0.
        // For example, extras with LATITUDE and SOURCE_ADDRESS but no LONGITTUDE give a pickup at
        // longitude 0.0.
        if(bundle.containsKey("DESTINATION_ADDRESS")){
           rideParameters = new RideParameters.Builder()
                    .setProductId(cab_type)
                    .setPickupLocation(bundle.getDouble("LATITUDE", 0),
                            bundle.getDouble("LONGITTUDE", 0),
                            bundle.getString("SOURCE_ADDRESS"),
                            bundle.getString("SOURCE_ADDRESS"))
                    .setDropoffLocation(bundle.getDouble("DEST_LATITUDE", 0),
                            bundle.getDouble("DEST_LONGITTUDE", 0),
                            bundle.getString("DESTINATION_ADDRESS"),
                            bundle.getString("DESTINATION_ADDRESS"))
                    .build();

        }else {
           rideParameters = new RideParameters.Builder()
                    .setProductId(cab_type)
                    .setPickupLocation(bundle.getDouble("LATITUDE", 0),
                            bundle.getDouble("LONGITTUDE", 0),
                            bundle.getString("SOURCE_ADDRESS"),
                            bundle.getString("SOURCE_ADDRESS"))
                    .build();
        }
        rideRequestView.setRideParameters(rideParameters);

        // load the widget
        rideRequestView.load();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success this opens the default widget when the activity was started from My
        // Bookings, otherwise the trip-specific widget. Cancel and error both finish the activity.
        LoginCallback loginCallback = new LoginCallback() {
            @Override
            public void onLoginCancel() {
                Utils.showToast(UberBookViewActivity.this, "Please login with your uber account to book.", Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void onLoginError(AuthenticationError error) {
                Utils.showToast(UberBookViewActivity.this, "There might be some internal error or your credentials are wrong. Try again.", Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void onLoginSuccess(AccessToken accessToken) {
                Log.v("uber", ":::::" + (accessToken != null));
                mAccessToken = accessToken;
                if (bundle.get("FROM_MY_BOOKINGS_SECTION") != null) {
                    UberBookViewActivity.this.openDefaultRideRequestWidget();
                } else {
                    UberBookViewActivity.this.openRideRequestWidget();
                }
                }
        };

        // mLoginManager is set by openLoginView or by the recreation branches of onCreate. It
        // reads the login result from these arguments and calls one of the callbacks above.
        mLoginManager.onActivityResult(requestCode, resultCode, data, loginCallback);

    }


    @Override
    public void onBackPressed() {
        Utils.showNormalToast(this, "Access your Uber tracking from My Bookings section.", Toast.LENGTH_LONG);
        finish();
        Utils.animateActivity(this, "fadein");

    }
}
