/*
 * Obtains a GCM registration token from InstanceID and sends it to the backend through a Volley
 * GET queued on the app's request queue. It then stores the token locally through Utils. The work
 * runs on the IntentService worker thread, where the blocking getToken call is allowed. When the
 * server answers successfully, the notification status flag is switched on if it was not already
 * set.
 */
package com.galberix.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.galberix.app.application.AppController;
import com.galberix.app.model.GCMTokenRegistrationModel;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    public static final String SP_KEY_NOTIFICATION_TOKEN = "SP_KEY_NOTIFICATION_TOKEN";
    public static final String SP_KEY_NOTIFICATION_STATUS = "SP_KEY_NOTIFICATION_STATUS";
    public static final String GCM_PROJECT_ID = "YOUR_GCM_SENDER_ID";
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";


    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // Blocking network call. If it throws, the catch below logs it, and neither the send
            // nor the local save happens.
            String token = instanceID.getToken(GCM_PROJECT_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);

            sendTokenToServer(token);
            // Saved as soon as the request is queued, so the token is stored locally whether or
            // not the server later accepts it.
            Utils.setGCMToken(GCMRegistrationIntentService.this, token);

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void sendTokenToServer(String token) {
        GsonRequest<GCMTokenRegistrationModel> gsonRequest = new GsonRequest<GCMTokenRegistrationModel>(
                Request.Method.GET,
                Constants.getRegisterTokenURL(Utils.getDeviceId(this), token,getApplicationContext()),
                GCMTokenRegistrationModel.class,
                null,
                getSuccessListener(),
                getErrorListener());

        // Volley default policy with a 30 s first timeout and up to 2 retries. Each retry's
        // timeout grows by 2.0 times itself, giving 30 s, then 90 s, then 270 s.
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                2,
                2.0F));

        AppController.getInstance().addToRequestQueue(gsonRequest);
    }

    private Response.Listener getSuccessListener(){
        Response.Listener<GCMTokenRegistrationModel> successListener = new Response.Listener<GCMTokenRegistrationModel>() {
            @Override
            public void onResponse(GCMTokenRegistrationModel response) {
                // Writes true only when Utils reports no status stored yet, so a status already
                // stored is left unchanged by later token refreshes.
                if(!Utils.isNotificationStatusSet(GCMRegistrationIntentService.this)){
                    Utils.updateNotificationStatus(GCMRegistrationIntentService.this, true);
                }
            }
        };
        return successListener;
    }

    private Response.ErrorListener getErrorListener(){
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged. There is no retry beyond the policy above, and the
                // locally stored token is kept.
                Log.e("GCM", "Volley error = "+error.getMessage());
            }
        };
        return errorListener;
    }

}
