/*
 * Splash screen that gets location and storage permissions on API 23+, starts a location detector
 * from LocationDetectorFactory and the GCM registration service, then opens
 * TaxiOnListViewActivity. The detector reports back through the callback methods at the end of the
 * class. A detected location or a timeout both lead to initialServiceCalls, which sends an
 * "OPENED_APP" tracking call, and then to startHomeActivity 200 ms later. The lifecycle callbacks
 * pass each event on to the detector once init has created it. If the user refuses to change
 * location settings, the activity either finishes with a toast or offers a dialog that opens the
 * system location settings.
 */
package com.galberix.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.galberix.app.Factory.LocationDetectorFactory;
import com.galberix.app.R;
import com.galberix.app.interfaces.LocationDetectorInterface;
import com.galberix.app.service.GCMRegistrationIntentService;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.utils.LocationDetectorNew;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.TrackGalbeRix;
import com.galberix.app.utils.Utils;

public class SplashActivity extends Activity implements LocationDetectorNew.LocationDetectorNewCallback {

    /**
     * Request code for the runtime permission prompt; onRequestPermissionsResult acts only on this
     * value, and the retry in the rationale dialog reuses it so its answer lands in the same
     * branch.
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;
    private String mDeviceId;
    private RegistrationService regservice;
    /**
     * Set only in handleLocation; stays null on the timeout path, so tracking then sends 0.0/0.0
     * and the home screen gets no coordinates.
     */
    private Location mLocation;
    public static String sourceLocationName = "my_location";
    /**
     * Null until init runs, which on API 23+ waits for the permission grant; this is why every
     * lifecycle forwarder below checks for null first.
     */
    private LocationDetectorInterface locationDetector;

    /**
     * Either the saved instance state or the launching intent's extras; it can be null when the
     * activity is started with no extras, so initialServiceCalls checks it before reading.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }

        // Runtime permissions exist from API 23 (M); below that they are granted at install time,
        // so init can run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (!checkPermission()) {
                // init is deferred until the user answers; onRequestPermissionsResult calls it on
                // a grant.
                requestPermission();
            } else {
                init();
            }
        } else {
            // Pre-Marshmallow
            init();
        }
    }

    /**
     * Creates the detector with this activity as both context and callback and starts updates. It
     * also reads the device id and starts the GCM registration service, but only when
     * Utils.checkPlayServices passes. Results come back later through onLocationDetected,
     * onLocationDetectorTimeout or onUserRefusalToChangeLocationSettings.
     */
    private void init() {
        // Get the location detector from the factory and start location updates
        this.locationDetector = LocationDetectorFactory.getLocationDetector(this, this);
        this.locationDetector.startUpdatesHandler();

        mDeviceId = Utils.getDeviceId(this);

        // Check device for Google Play Services and start service for GCM registration
        if (Utils.checkPlayServices(this)) {
            Intent intent = new Intent(this, GCMRegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * True only when fine location, read storage and write storage are all granted; if any one is
     * missing, all three are requested again.
     */
    private boolean checkPermission() {
        int ourFineLoc = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int ozTaxiDirectoryCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int ozTaxiSenderWriteCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return ourFineLoc == PackageManager.PERMISSION_GRANTED &&
                ozTaxiDirectoryCheck == PackageManager.PERMISSION_GRANTED &&
                ozTaxiSenderWriteCheck == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The order of this array fixes the indexes used in onRequestPermissionsResult:
        // grantResults[0] is fine location and grantResults[1] is read storage.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        findViewById(R.id.splashLayout);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array means the request was interrupted; nothing happens then.
                if (grantResults.length > 0) {
                    boolean isPermissionGrantedLoc = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean isPermissionGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    // For example, location granted but storage denied fails this test and goes to
                    // the rationale branch instead of init.
                    if (isPermissionGrantedLoc && isPermissionGranted) {
                        init();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The explanation dialog is offered only when the system reports that
                            // a rationale should be shown for read storage.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                showMessageOKCancel("You need to allow access to both the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    // Asking again sends the answer back into this
                                                    // method with the same code, so the grant/rationale
                                                    // cycle repeats until everything is granted or the
                                                    // user cancels.
                                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            PERMISSION_REQUEST_CODE);
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * The Cancel button has no listener, so it only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(SplashActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Call onActivityStart() of the location detector
        if (this.locationDetector != null) {
            this.locationDetector.onActivityStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Call onActivityResume() of the location detector
        if (this.locationDetector != null) {
            this.locationDetector.onActivityResume();
        }
        // Facebook app-event activation; it is paired with deactivateApp in onPause.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Call onActivityPause() of the location detector
        if (this.locationDetector != null) {
            this.locationDetector.onActivityPause();
        }
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Call onActivityStop() of the location detector
        if (this.locationDetector != null) {
            this.locationDetector.onActivityStop();
        }
    }

    /**
     * Only request code 9999 is passed on; that is the code used when the refusal dialog opens the
     * location settings screen, so the detector can react to the user's return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("LOCATION", "onActivityResult()");
        Log.d("outstation:ACTIVITY", "RESULT#######");
        // Pass the location settings result to the location detector
        if (requestCode == 9999) {
            this.locationDetector.onActivityResult(resultCode, data);
        }
    }

    /**
     * Runs on the UI thread, posted there from onLocationDetected, so the new Handler posts the
     * delayed start to the main thread.
     */
    private void handleLocation(Location loc) {
        Log.e("LOCATION", "handleLocation()");
        mLocation = loc;
        // Tracking runs before the delayed start so that it uses the location just stored.
        initialServiceCalls();
        // Handler to open home activity on screen with some delay
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        startHomeActivity();
                    }
                }, 200);
    }

    /**
     * The source starts as "initial_source" and becomes "SOURCE_NOTIFICATION" only when the bundle
     * has INTENT_KEY_SOURCE with exactly that value.
     */
    private void initialServiceCalls() {
        Log.e("LOCATION", "initialServiceCalls()");
        TrackGalbeRix trackGalbeRix = new TrackGalbeRix(SplashActivity.this);
        String source = "initial_source";

        if (bundle != null && bundle.containsKey("INTENT_KEY_SOURCE")) {
            if (bundle.getCharSequence("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                source = "SOURCE_NOTIFICATION";
            }
        }

        // mLocation is null when this is reached from onLocationDetectorTimeout, so zeros are sent
        // instead of coordinates.
        if (mLocation != null) {
            trackGalbeRix.sendOpenAppTrackingtoServer("OPENED_APP", source, mLocation.getLatitude(), mLocation.getLongitude());
        } else {
            trackGalbeRix.sendOpenAppTrackingtoServer("OPENED_APP", source, 0.0, 0.0);
        }
    }

    /**
     * Coordinates and the "My Location" source label are added only when a location was found. The
     * key "LONGITTUDE" is spelled this way in every class shown here, so renaming it means
     * changing all of them together.
     */
    private void startHomeActivity() {
        Log.e("LOCATION", "startHomeActivity()");
        Intent intent = new Intent(this, TaxiOnListViewActivity.class);
        Bundle bundle = new Bundle();
        if (null != mLocation) {
            bundle.putDouble("LONGITTUDE", mLocation.getLongitude());
            bundle.putDouble("LATITUDE", mLocation.getLatitude());
            intent.putExtra("SOURCE_ADDRESS", "My Location");
        }
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing after startActivity takes the splash off the back stack, so Back from the home
        // screen does not come back here.
        finish();
        Utils.animateActivity(SplashActivity.this, "fadein");
    }

    /*
     *  Notify Location updates
     *
     * @see com.galberix.app.utils.LocationDetectorNew.LocationDetectorNewCallback#onLocationDetected(android.location.Location)
     */
    @Override
    public void onLocationDetected(final Location loc) {
        Log.e("LOCATION", "onLocationDetected()");
        // Stop location listeners after getting location loc
        this.locationDetector.stopUpdatesHandler();

        // Handle location
        SplashActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                handleLocation(loc);
            }
        });
    }

    /*
     * User refusal notification for change location settings
     *
     * @see com.galberix.app.utils.LocationDetectorNew.LocationDetectorNewCallback#onUserRefusalToChangeLocationSettings(java.lang.String)
     */
    @Override
    public void onUserRefusalToChangeLocationSettings(String locationDetectorType) {
        Log.e("LOCATION", "onUserRefusalToChangeLocationSettings()");
        this.locationDetector.stopUpdatesHandler();
        // The "LOCATION_DETECTOR_TYPE_NEW" detector type ends the splash at once with a toast; any
        // other type gets a yes/no dialog offering the system location settings.
        if (locationDetectorType.equals("LOCATION_DETECTOR_TYPE_NEW")) {
            finish();
            Utils.showToast(SplashActivity.this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);
        } else {
            SplashActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setTitle(R.string.location_not_found_title);
                    builder.setMessage(R.string.location_not_found_message);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Open location settings
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                    9999);
                            builder.create().dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            Utils.showToast(SplashActivity.this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);
                        }
                    });
                    AlertDialog alert = builder.create();
                    // Not cancelable, so Back or an outside tap cannot close it; the user must
                    // choose yes or no.
                    alert.setCancelable(false);
                    alert.show();
                }
            });
        }
    }

    @Override
    public void onLocationDetectorTimeout() {

        // Same steps as handleLocation, but mLocation has not been set on this path, so tracking
        // sends 0.0/0.0 and the home screen opens without coordinates.
        initialServiceCalls();
        // Handler to open home activity on screen with some delay
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        startHomeActivity();
                    }
                }, 200);
    }

}
