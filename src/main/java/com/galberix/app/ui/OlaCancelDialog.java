/*
 * Shows a dialog that loads the cancellation reasons and the fee policy for a cab booking, lets
 * the user pick a reason, and then posts the cancellation. onCreate starts a GET for the reasons.
 * Its JSON listener fills a radio group and the policy text, and checking a button updates
 * mCancelReason, which keeps its default when nothing is picked. The OK button shows the shared
 * loading dialog, dismisses this one and sends a POST with the booking id and the reason. The
 * result, success or failure, goes to mCancelOla together with the loading dialog, so the receiver
 * has to close it.
 */
package com.galberix.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.interfaces.CancelOlaCallBack;
import com.galberix.app.model.CancelReasons;
import com.galberix.app.model.OlaCabCancelDetails;
import com.galberix.app.model.OlaCabService;
import com.galberix.app.model.OlaCancelReasons;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonJsonObjectRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.OlaCancelJsonObjectRequest;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OlaCancelDialog extends Dialog {

    private String mCabType;
    OlaCabService mOla;
    private String mBookingId;
    String mToken;
    Context mCtx;
    /**
     * Coordinates sent with the cab type to the reasons URL.
     */
    private double lat,lng;
    /**
     * Type tag that makeNetworkRequest compares against to choose the cancel POST; any other
     * string selects the reasons GET.
     */
    private String mCancelBooking = "Cancel";
    /**
     * Reason posted when the user checks no button or the reasons never load; each checked radio
     * button overwrites it.
     */
    private String mCancelReason = "My reason is not listed";
    private ArrayList<String> reasonsArray;
    /**
     * Loading dialog shown while the cancel POST runs and handed to the callback so it can be
     * closed there.
     */
    private LoadingDialog mDialog;

    /**
     * Uses the given service as the result callback, so the service must also be a
     * CancelOlaCallBack.
     */
    public OlaCancelDialog(Context context, OlaCabService ola, String token, String bookingId, String cabType, LoadingDialog loadingDialog, double latitude,  double longitude) {
        super(context);
        this.mCtx = context;
        this.mOla = ola;
        this.mToken = token;
        this.mBookingId = bookingId;
        this.mCabType = cabType;
        mCancelOla = mOla;
        mDialog = loadingDialog;
        this.lat = latitude;
        this.lng = longitude;
    }

    /**
     * Uses the context itself as the callback; a context that does not implement CancelOlaCallBack
     * makes the cast throw ClassCastException during construction.
     */
    public OlaCancelDialog(Context mCtx, String mToken, final String bookingId, String cabType, LoadingDialog mDialog, double latitude,  double longitude) {
        super(mCtx);
        this.mCtx = mCtx;
        this.mToken = mToken;
        this.mBookingId = bookingId;
        this.mCabType = cabType;
        mCancelOla = (CancelOlaCallBack) mCtx;
        this.mDialog = mDialog;
        this.lat = latitude;
        this.lng = longitude;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_ola_dialog);

        // "CancelReason" differs from "Cancel", so this takes the GET branch. It loads the reasons
        // only after the layout is set, because the listener looks up views in that layout.
        makeNetworkRequest("CancelReason");

        findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.setTitle("Cancel Booking");
                mDialog.show();
                // This dialog closes before the request is sent, so from here on only the loading
                // dialog is visible; the listeners still reach mCancelOla and mDialog through
                // fields.
                dismiss();
                makeNetworkRequest(mCancelBooking);
            }
        });

        findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backing out only logs a tracking event keyed by the device id and closes the
                // dialog; no request is sent.
                Utils.sendTrackingEvent("MAND_CAB_AUTO_BOOK", "MAND_BOOK_OLA_CANCEL", Utils.getDeviceId(mCtx));
                dismiss();
            }
        });
    }

    /**
     * Kept as a field, so a second cancel overwrites the same two keys instead of adding new ones.
     */
    Map<String, String> mPostCancelParams = new HashMap<String, String>();

    private void makeNetworkRequest(String type) {

        Map<String, String> headers = new HashMap<String, String>();
        // Both requests send the same headers: the stored app token, the bearer token from the
        // constructor and a JSON content type.
        headers.put("X-APP-TOKEN", AndroidUtils.getSharedPreference(mCtx, "OLA_TOKEN"));
        headers.put("Authorization", "Bearer " + mToken);
        headers.put("Content-Type", "application/json");
        Log.v("Ola", "::" + headers.toString());

        // Exact, case-sensitive match on "Cancel".
        if (type.equals(mCancelBooking)) {
            mPostCancelParams.put("booking_id", mBookingId);
            mPostCancelParams.put("reason", mCancelReason);

            Log.v("Ola", mPostCancelParams.toString());

            // The map becomes the JSON body, for example {"booking_id":..., "reason":"My reason is
            // not listed"} when nothing was checked, and the reply is parsed into
            // OlaCabCancelDetails.
            GsonJsonObjectRequest<OlaCabCancelDetails> cancelOlaReq = new GsonJsonObjectRequest<>(Request.Method.POST, Constants.getCabsBookingCancelUrForOla(),
                    new JSONObject(mPostCancelParams).toString(),
                    OlaCabCancelDetails.class, headers, OlaBookingCancelReqSuccessListener(), OlaBookingCancelErrorListener());
            cancelOlaReq.setTag("Cancel");
            // Volley's policy gives the first try 30 s and allows up to two retries, each timeout
            // growing by the 2.0 multiplier: 30000, then 90000, then 270000 ms.
            cancelOlaReq.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
            AppController.getInstance().addToRequestQueue(cancelOlaReq);

        } else {
            // The reasons are read as a raw JSONObject, so its keys can be matched against the cab
            // type at run time.
            OlaCancelJsonObjectRequest ocr = new OlaCancelJsonObjectRequest(Request.Method.GET, Constants.getCabsBookingCancelReasonUrForOla(mCabType, lat, lng), null,
                    OlaCancelReasonReqSuccessListenerJSON(), OlaCancelReasonReqErrorListener(), headers);
            ocr.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
            AppController.getInstance().addToRequestQueue(ocr);
        }
    }

    /**
     * Typed variant of the reasons handler: it builds the same radio list from a parsed
     * OlaCancelReasons and picks the list through getReasonsArray.
     */
    private Response.Listener OlaCancelReasonReqSuccessListener() {
        return new Response.Listener<OlaCancelReasons>() {
            @Override
            public void onResponse(OlaCancelReasons response) {
                if (response != null && response.getCancelReasons() != null) {
                    findViewById(R.id.cancel_text).setVisibility(View.GONE);
                    ArrayList<String> reasonsArray = getReasonsArray(response.getCancelReasons());
                    if (reasonsArray != null) {
                        int count = 0;
                        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.cancel_text_radiogroup);
                        radioGroup.setVisibility(View.VISIBLE);
                        radioGroup.removeAllViews();
                        for (String reasons : reasonsArray) {
                            RadioButton radioButton = new RadioButton(mCtx);
                            radioButton.setText(reasons);
                            radioButton.setId(count);
                            radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                            radioGroup.addView(radioButton);
                            count++;
                        }

                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                                if (checkId != -1) {
                                    mCancelReason = ((RadioButton)findViewById(checkId)).getText().toString();
                                }
                            }
                        });
                    }
                } else {
                    ((TextView) findViewById(R.id.cancel_text)).setText("Default Reason for cancellation would be sent.");
                }
            }
        };
    }

    /**
     * Handles the reasons reply. Both cancel_reasons and cancellation_policies must be objects;
     * otherwise getJSONObject throws, the handler stops and the layout's cancel text stays as it
     * was.
     */
    private Response.Listener OlaCancelReasonReqSuccessListenerJSON() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    JSONObject cancel_reasons = jsonObject.getJSONObject("cancel_reasons");
                    JSONObject cancel_policies = jsonObject.getJSONObject("cancellation_policies");

                    // The policy text is set before the reasons are read, so it appears even when
                    // no reason list matches.
                    setCancelPolicyText(cancel_policies);
                    Object cabType = null;
                    // Keys are compared ignoring case and the first match wins, so a cab type of
                    // "MINI" finds a "mini" array; a null cab type matches nothing.
                    Iterator subIterator = cancel_reasons.keys();
                    while (subIterator.hasNext()) {
                        String key = (String) subIterator.next();
                        if (key.equalsIgnoreCase(mCabType)) {
                            cabType = (Object) cancel_reasons.get(key);
                            break;
                        }
                    }
                    // Only an array value becomes buttons; a missing key or any other value type
                    // falls through to the default-reason message.
                    if (cabType != null && cabType instanceof JSONArray) {
                        findViewById(R.id.cancel_text).setVisibility(View.GONE);
                        JSONArray jsonArray = (JSONArray)cabType;
                        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.cancel_text_radiogroup);
                        radioGroup.setVisibility(View.VISIBLE);
                        // Clears earlier buttons so a repeated response does not stack duplicates.
                        radioGroup.removeAllViews();
                        for(int j = 0; j < jsonArray.length(); j++) {
                            String reasons = jsonArray.getString(j);
                            RadioButton radioButton = new RadioButton(mCtx);
                            radioButton.setText(reasons);
                            // Button ids are the array indexes, 0 to length-1, and checkId carries
                            // that index back.
                            radioButton.setId(j);
                            radioButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                            radioGroup.addView(radioButton);
                        }
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                                // -1 marks a cleared selection, which leaves the last chosen
                                // reason in place.
                                if (checkId != -1) {
                                    if (Constants.CANCEL_REASON_OLA != null) {
                                        mCancelReason = Constants.CANCEL_REASON_OLA;
                                    } else {
                                        mCancelReason = ((RadioButton)findViewById(checkId)).getText().toString();
                                    }
                                }
                            }
                        });
                    } else {
                        ((TextView) findViewById(R.id.cancel_text)).setText("Default Reason for cancellation would be sent.");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }  catch (NullPointerException npe) {

                }
            }
        };
    }

    /**
     * Shows the fee text for the current cab type, or hides the view when makeCancelPolicyText
     * returns null.
     */
    public void setCancelPolicyText(JSONObject cancel_policies) {
        final TextView cancelPolicyTV = (TextView) findViewById(R.id.cancel_policy);

        String toShow = makeCancelPolicyText(cancel_policies);
        if (toShow != null) {
            cancelPolicyTV.setVisibility(View.VISIBLE);
            cancelPolicyTV.setText(toShow);
        } else {
            cancelPolicyTV.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the cancellation fee text for the current cab type, or null when no fee applies.
     */
    private String makeCancelPolicyText(JSONObject jsonObject) {
        // Stays null when the cab-type key, matched case-sensitively here, is missing, when any
        // field read throws, or when the charge is zero or less.
        String ret = null;

        try {
            if (jsonObject.getJSONObject(mCabType) != null) {
                JSONObject cabType = (JSONObject) jsonObject.getJSONObject(mCabType);
                if (cabType.getDouble("cancellation_charge") > 0) {
                    // Example: charge 50, currency "X", applies-after 5 and time unit "minutes"
                    // give "50.0 X cancellation fee may be charged for this booking. Charges will
                    // be applied after 5.0 minutes", because getDouble prints a decimal.
                    if (cabType.has("cancellation_charge_applies_after_time"))
                        ret = cabType.getDouble("cancellation_charge") + " " + cabType.getString("currency") + " cancellation fee may be charged for this booking. Charges will be applied after " + cabType.getDouble("cancellation_charge_applies_after_time") + " " + cabType.getString("time_unit");
                    else
                        ret = cabType.getDouble("cancellation_charge") + " " + cabType.getString("currency") + " cancellation fee may be charged on this booking";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * When the reasons fail to load, the default message shows; the OK button still works and
     * posts the default reason.
     */
    private Response.ErrorListener OlaCancelReasonReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ((TextView) findViewById(R.id.cancel_text)).setText("Default Reason for cancellation would be sent.");
            }
        };
    }

    /**
     * Cancel result: a parsed body goes to onCancelOla with the loading dialog and the reason that
     * was sent, and a null body is treated like an error.
     */
    private Response.Listener<OlaCabCancelDetails> OlaBookingCancelReqSuccessListener() {
        return new Response.Listener<OlaCabCancelDetails>() {
            @Override
            public void onResponse(OlaCabCancelDetails olaCabCancelDetails) {
                if (olaCabCancelDetails != null) {
                    mCancelOla.onCancelOla(olaCabCancelDetails, mDialog, mCancelReason);
                } else {
                    mCancelOla.onCancelFailureOla(mDialog);
                }
            }
        };
    }

    /**
     * A network or parse failure of the cancel POST goes to onCancelFailureOla with the loading
     * dialog.
     */
    private Response.ErrorListener OlaBookingCancelErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mCancelOla.onCancelFailureOla(mDialog);
            }
        };
    }

    /**
     * Receiver of the cancel results; each constructor sets it, from the service or from the
     * context.
     */
    public  CancelOlaCallBack mCancelOla;


    /**
     * Maps the cab type, ignoring case, to one of the typed reason lists. A null type gives an
     * empty list, and an unknown type such as "sedan" falls back to the mini list.
     */
    public ArrayList<String> getReasonsArray(CancelReasons cancelReasons) {
        if (mCabType == null) {
            return new ArrayList<String>();
        }

        if (mCabType.equalsIgnoreCase("auto")) {
            return cancelReasons.getAuto();
        } else if (mCabType.equalsIgnoreCase("mini")) {
            return cancelReasons.getMini();
        } else if (mCabType.equalsIgnoreCase("micro")) {
            return cancelReasons.getMicro();
        } else if (mCabType.equalsIgnoreCase("prime")) {
            return cancelReasons.getPrime();
        }
        return cancelReasons.getMini();
    }
}
