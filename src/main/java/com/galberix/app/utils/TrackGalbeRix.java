/*
 * Reports usage events to the tracking endpoint by building a URL through Constants and handing it
 * to RegistrationService in an intent. Every report first refreshes the app's version name and
 * code; trip reports also attach an Uber access token or a stored Ola email, depending on the
 * vendor. The three entry points differ in the URL builder, the REQUEST_TYPE value and extra
 * location fields.
 */
package com.galberix.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galberix.app.service.RegistrationService;
import com.uber.sdk.android.rides.auth.AccessTokenManager;

public class TrackGalbeRix {

    private Context mCtx;
    AccessTokenManager uberTokenManager;
    private RegistrationService mRegservice = null;
    private String version;
    private int versionCode;
    private String olaEmailOrUberToken = null;
    public TrackGalbeRix(Context ctx) {
        this.mCtx = ctx;
        mRegservice = new RegistrationService();
    }

    /**
     * Falls back to an empty version name and code 0 if the package cannot be found.
     */
    private void setPackageDetails() {
        try {
            PackageInfo pInfo = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
            versionCode = 0;
        }
    }

    public void sendTrackingtoServer(String typeOfTrip,String vendor,double lat, double lng,String destinationAddress,String referrer,String campaign) {
        setPackageDetails();
        // Vendor names containing com.uber use the saved Uber token; all others read the EMAIL_OLA
        // preference. With no Uber token the field keeps the value from an earlier call on this
        // object, or null.
        if (vendor != null && vendor.contains("com.uber")) {
            uberTokenManager = new AccessTokenManager(mCtx.getApplicationContext());
            if (uberTokenManager.getAccessToken() != null) {
                olaEmailOrUberToken = uberTokenManager.getAccessToken().getToken();
            }
        } else {
            olaEmailOrUberToken = AndroidUtils.getSharedPreference(mCtx, "EMAIL_OLA");
        }
        String trackingUrl = Constants.getTrackingUrl(Utils.getDeviceId(mCtx), lat, lng, destinationAddress,typeOfTrip,vendor,version,versionCode,referrer,olaEmailOrUberToken,campaign);
        Intent intent = new Intent(mCtx, RegistrationService.class);
        intent.putExtra("REQUEST_TYPE", 1);
        intent.putExtra("url", trackingUrl);
        mCtx.startService(intent);
    }

    public void sendOpenAppTrackingtoServer(String source, String campaignType, double lat, double lon) {
        setPackageDetails();
        // Besides the URL, this report passes the raw coordinates under LATITUDE and LONGITTUDE.
        String trackingUrl = Constants.getInitialTrackingUrl(Utils.getDeviceId(mCtx), lat, lon, source, campaignType,version,versionCode);
        Intent intent = new Intent(mCtx, RegistrationService.class);
        intent.putExtra("REQUEST_TYPE", 5);
        intent.putExtra("LATITUDE",lat);
        intent.putExtra("LONGITTUDE",lon);
        intent.putExtra("url", trackingUrl);
        mCtx.startService(intent);
    }
    /**
     * Like a trip report, but with no token or email in the URL.
     */
    public void sendOpenAppFromNotificationTrackingToServer(String typeOfTrip,String vendor,double lat, double lng,String destinationAddress,String referrer,String campaign) {
        setPackageDetails();
        String trackingUrl = Constants.getNotificationTrackingUrl(Utils.getDeviceId(mCtx), lat, lng, destinationAddress,typeOfTrip,vendor,version,versionCode,referrer,campaign);
        Intent intent = new Intent(mCtx, RegistrationService.class);
        intent.putExtra("REQUEST_TYPE", 1);
        intent.putExtra("url", trackingUrl);
        mCtx.startService(intent);
    }
}
