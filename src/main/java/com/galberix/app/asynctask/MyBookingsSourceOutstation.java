/*
 * Builds the outstation bookings URL from the activity's application context and queues one
 * GsonRequest on the shared AppController queue. Both outcomes call the same listener method, so
 * the listener tells success from failure by the list it gets and by the status message.
 */
package com.galberix.app.asynctask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.activity.MyBookingsActivity;
import com.galberix.app.application.AppController;
import com.galberix.app.interfaces.MyBookingsDataAvailableListenerOutstation;
import com.galberix.app.model.MyBookingsModelOutstation;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;

/**
 * Loads the logged-in user's outstation bookings from the server and hands the response and its
 * "myBookings" list to the listener. A failed request is reported as a response with no list and
 * the error text as its message.
 */
public class MyBookingsSourceOutstation {

    private MyBookingsActivity mActivity;

    public MyBookingsSourceOutstation(MyBookingsActivity activity) {
        this.mActivity = activity;
    }

    public void triggerDataExtraction(final MyBookingsDataAvailableListenerOutstation listener) {
        String url = Constants.getMyBookingsOutstationUrl(mActivity.getApplicationContext());
        GsonRequest<MyBookingsModelOutstation> gsonRequest = new GsonRequest<>(Request.Method.GET, url, MyBookingsModelOutstation.class, null,
                new Response.Listener<MyBookingsModelOutstation>() {
                    @Override
                    public void onResponse(MyBookingsModelOutstation response) {
                        // A null parsed body is replaced by an empty model, so the listener never
                        // gets a null response object.
                        if (response == null)
                            response = new MyBookingsModelOutstation();
                        listener.myBookingsDataAvailable(response, response.getMyBookingOutstationList());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyBookingsModelOutstation failed = new MyBookingsModelOutstation();
                        failed.setStatusMessage(AndroidUtils.errorExceptionHandling(error));
                        listener.myBookingsDataAvailable(failed, null);
                    }
                });
        // The timeout starts at 30 s and grows by the 2.0 multiplier over two retries, to 90 s and
        // then 270 s.
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(gsonRequest);
    }
}
