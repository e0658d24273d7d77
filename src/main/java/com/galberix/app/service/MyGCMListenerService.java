/*
 * Receives GCM push messages and shows each as a system notification that opens an activity chosen
 * by the message's LANDING_SCREEN value. It also reports receipt back to the server. A message
 * with PHOTO_URL first has its image fetched by LoadImageAsyncTask; once the image arrives, it is
 * shown in big-picture style, or as plain big text if no bitmap comes back. Other messages are
 * shown at once. The builders read the current message from the shared bundleData field, so
 * message handling and the image callback both lock on the service instance.
 */
package com.galberix.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmListenerService;
import com.galberix.app.R;
import com.galberix.app.activity.HomePageActivity;
import com.galberix.app.activity.OutStationSearchFormActivity;
import com.galberix.app.activity.SplashActivity;
import com.galberix.app.activity.TaxiOnListViewActivity;
import com.galberix.app.activity.UberActivity;
import com.galberix.app.application.AppController;
import com.galberix.app.asynctask.LoadImageAsyncTask;
import com.galberix.app.model.ResponseMetaOye;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

public class MyGCMListenerService extends GcmListenerService implements LoadImageAsyncTask.ImageLoaderCallback{

    private static final String TAG = "MyGcmListenerService";
    private Location mLocation;
    /**
     * Holds the message being shown. An image load puts its own message back here before
     * onImageLoaded builds that message's notification.
     */
    private Bundle bundleData;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public synchronized void onMessageReceived(String from, Bundle data) {
        // Stored first because readyToSendNotification and getLandingPage read the message from
        // this field rather than taking it as a parameter.
        bundleData = data;
        Log.d("GCM", "From: " + from);
        if(bundleData!=null)
        {
            Log.d("GCM", "Message: " + bundleData.getCharSequence("MESSAGE"));
        }

        if(bundleData != null) {
            if(bundleData.containsKey("PHOTO_URL")) {
                // Captured locally so the callback can restore this exact message, even if a newer
                // onMessageReceived has replaced bundleData while the image was loading.
                final Bundle messageData = bundleData;
                LoadImageAsyncTask loadImageAsyncTask = new LoadImageAsyncTask(this, new LoadImageAsyncTask.ImageLoaderCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bmp) {
                        // Holding the same lock as onMessageReceived keeps another message from
                        // swapping bundleData between the restore and the notification build.
                        synchronized (MyGCMListenerService.this) {
                            bundleData = messageData;
                            MyGCMListenerService.this.onImageLoaded(bmp);
                        }
                    }
                });
                // Starts the load and returns at once. This message's notification is posted later
                // from the callback, while the acknowledgement below is queued now.
                loadImageAsyncTask.execute(bundleData.getCharSequence("PHOTO_URL").toString());
            }else{
                readyToSendNotification();
            }
            CharSequence msgID = bundleData.getCharSequence("MSG_ID");
            // Missing keys are sent as empty strings rather than null.
            String messageID = msgID != null ? msgID.toString() : "";

            CharSequence notificationKey = bundleData.getCharSequence("NOTIFICATION_KEY");
            String notification_key = notificationKey != null ? notificationKey.toString() : "";

            sendAcknowledgementOfNotificationReceivedToServer(messageID, notification_key);
        }
    }

    /**
     * Builds the picture notification from bundleData. MSG_ID must parse as an int because it is
     * also the notification id; otherwise Integer.parseInt throws and nothing is posted. A later
     * message with the same MSG_ID therefore replaces the shown notification instead of adding
     * another.
     */
    private void readyToSendNotification(Bitmap bigImage){
        Intent intent = new Intent(this, getLandingPage());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_KEY_SOURCE", "SOURCE_NOTIFICATION");
        intent.putExtra("MSG_ID", bundleData.getString("MSG_ID"));
        intent.putExtra("NOTIFICATION_KEY", bundleData.getString("NOTIFICATION_KEY"));

        // The request code is MSG_ID as an int, so only PendingIntents with the same MSG_ID and
        // landing class match each other. FLAG_UPDATE_CURRENT overwrites their extras with this
        // message's MSG_ID and NOTIFICATION_KEY.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(bundleData.getString("MSG_ID")) /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

        bigPictureStyle.setBigContentTitle(bundleData.getCharSequence("TITLE"));
        bigPictureStyle.setSummaryText(bundleData.getCharSequence("MESSAGE"));
        // Collapsed, the notification shows TITLE and MESSAGE from the builder. Expanded, it shows
        // the image with TITLE as heading and MESSAGE as summary.
        bigPictureStyle.bigPicture(bigImage);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.oye_logo)
                .setStyle(bigPictureStyle)
                .setContentTitle(bundleData.getCharSequence("TITLE"))
                .setContentText(bundleData.getCharSequence("MESSAGE"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(Integer.parseInt(bundleData.getString("MSG_ID")), notificationBuilder.build());
    }

    /**
     * Text-only variant, used when there is no PHOTO_URL or the image load returned null.
     * BigTextStyle lets a long MESSAGE show in full when expanded.
     */
    private void readyToSendNotification(){
        Intent intent = new Intent(this, getLandingPage());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_KEY_SOURCE", "SOURCE_NOTIFICATION");
        intent.putExtra("MSG_ID", bundleData.getCharSequence("MSG_ID").toString());
        intent.putExtra("NOTIFICATION_KEY", bundleData.getString("NOTIFICATION_KEY"));
        // FLAG_ONE_SHOT makes this PendingIntent usable only once, unlike the FLAG_UPDATE_CURRENT
        // of the picture variant.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(bundleData.getString("MSG_ID")) /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.oye_logo)
                .setContentTitle(bundleData.getCharSequence("TITLE"))
                .setContentText(bundleData.getCharSequence("MESSAGE"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(bundleData.getCharSequence("MESSAGE")));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the same id as the picture variant, so text and picture notifications for one
        // MSG_ID replace each other.
        notificationManager.notify(Integer.parseInt(bundleData.getString("MSG_ID")), notificationBuilder.build());
    }

    /**
     * Maps LANDING_SCREEN to the activity to open. For example, "2" opens UberActivity, and "9" or
     * any other unlisted value opens SplashActivity. A missing key makes the switch on a null
     * String throw NullPointerException.
     */
    private Class getLandingPage(){
        switch (bundleData.getString("LANDING_SCREEN")){
            case "1"://Normal Taxi
                return HomePageActivity.class;
            case "2"://Uber
                return UberActivity.class;
            case "3":
                return TaxiOnListViewActivity.class;
            case "4"://OutStation
                return OutStationSearchFormActivity.class;
            default:
                return SplashActivity.class;
        }
    }

    /**
     * The per-message anonymous callback calls this after restoring bundleData. A null bitmap,
     * from a failed load, falls back to the text-only notification.
     */
    @Override
    public void onImageLoaded(Bitmap bmp) {
        Log.d(TAG, "inside onImageLoaded()");
        if(bmp!=null)
            readyToSendNotification(bmp);
        else
            readyToSendNotification();
    }

    /**
     * Fire-and-forget GET telling the server this message reached the device. Both listeners
     * ignore the outcome, and the request uses a 30 s timeout, 2 retries and 2.0 backoff.
     */
    private void sendAcknowledgementOfNotificationReceivedToServer(String msg_id, String notification_key){
        GsonRequest<ResponseMetaOye> gsonRequest = new GsonRequest<ResponseMetaOye>(
                Request.Method.GET,
                Constants.getNotificationReceivedAcknowledgementURL(msg_id, notification_key, Utils.getDeviceId(getApplicationContext())),
                ResponseMetaOye.class,
                null,
                new Response.Listener<ResponseMetaOye>() {
                    @Override
                    public void onResponse(ResponseMetaOye response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                2,
                2.0F));


        AppController.getInstance().addToRequestQueue(gsonRequest);
    }
}
