/*
 * Shows a confirmation screen for a cab ride from the extras it was started with, lets the user
 * pick or type a coupon, and forwards everything to BookingPageActivityForJugnoo when the ride is
 * booked. The extras bundle is the shared state: it is read to fill the views, copied on save, and
 * extended with the coupon code just before booking. Applying a coupon opens a dialog and sends a
 * GET request. The success listener marks mCouponCode valid only when the server answers with
 * status 1, and the book button forwards the code only while that flag is set.
 */
package com.galberix.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.Coupons;
import com.galberix.app.model.OyeCouponDetails;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.MyAutoCompleteTextView;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BookingConfirmActivityForJugnoo extends AppCompatActivity {

	private Toolbar mToolbar;
	/**
	 * Taken from the saved state on recreation and from the launching intent otherwise;
	 * onSaveInstanceState copies all of it back, so both sources carry the same keys.
	 */
	private Bundle extras = null;
	private Dialog mCouponDialog;
	/**
	 * The last code the user submitted; it is sent in the request URL and forwarded only while
	 * isCouponValid is true.
	 */
	private String mCouponCode = "";
	/**
	 * Reset to false on every apply and set to true only by a status 1 response, so an edited code
	 * must pass validation again.
	 */
	private boolean isCouponValid;
	private List<Coupons> mCouponDesc = new ArrayList<Coupons>();
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_confirm_view_for_jugnoo);
        
        setToolbar();
        if (savedInstanceState != null) {
        	extras = savedInstanceState;
		}
        else {
        	extras = getIntent().getExtras();
		}
        // Each of these reads extras, so they must run after it is assigned above.
        setCouponArray();
        setConfirmationData();
        initClickListeners();
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the ride extras so a recreated activity reads the same values
        outState.putAll(extras);
    }

    private void setConfirmationData() {
    	TextView msgView = (TextView) findViewById(R.id.cab_eta);
    	TextView cabType = (TextView) findViewById(R.id.cab_type);
    	TextView cabSource = (TextView) findViewById(R.id.cab_source);
    	// The drop-off row is shown only when a destination address was passed in; otherwise it is
    	// removed from the layout with GONE.
    	if(extras.getString("DESTINATION_ADDRESS") != null) {
    		findViewById(R.id.drop_location_view).setVisibility(View.VISIBLE);
    		TextView cabDestination = (TextView) findViewById(R.id.cab_destination);
    		cabDestination.setText(extras.getString("DESTINATION_ADDRESS"));
    	}
    	else {
    		findViewById(R.id.drop_location_view).setVisibility(View.GONE);
    	}
		// For example, cab_eta "5" is shown as "5 mins away".
		msgView.setText(extras.getString("cab_eta")+" mins away");
		cabType.setText(extras.getString("cab_type"));
		cabSource.setText(extras.getString("SOURCE_ADDRESS"));
	}

    private void setToolbar() {
    	
    	mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
    	if(mToolbar != null) {
    		
    		setSupportActionBar(mToolbar);
    		getSupportActionBar().setDisplayShowTitleEnabled(false);
    		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    		
    		getSupportActionBar().setDisplayShowHomeEnabled(false);
    		getSupportActionBar().setHomeButtonEnabled(false);
    		
    		
    		setTextInToolbar("Book Jugnoo");
    	}
    }
	
	private void makeCouponDialog() {
		// A new dialog is built on every apply, replacing the earlier reference, so the listeners
		// always update the dialog for the latest request.
		mCouponDialog = new  Dialog(BookingConfirmActivityForJugnoo.this);
		mCouponDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCouponDialog.setContentView(R.layout.coupon_apply_view);
		// Skips showing a window for an activity that is already finishing; the dialog and its
		// button listener are still set up.
		if(!isFinishing()) {
			mCouponDialog.show();
		}
		
		mCouponDialog.findViewById(R.id.coupon_ok_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
	}
	
    private void setCouponArray() {
		// The coupon input is shown only when the launching screen supplied a coupon list;
		// otherwise the not-active message takes its place and no suggestions exist.
		if(extras.containsKey("COUPON_DESC")) {
			findViewById(R.id.coupon_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.coupon_not_active_message).setVisibility(View.INVISIBLE);
			mCouponDesc = (List<Coupons>) extras.getSerializable("COUPON_DESC");
			
			ArrayList<String> list = new ArrayList<String>();
			for (Coupons coupons: mCouponDesc) {
				list.add(coupons.getName());
			}
			
			// The dropdown offers exactly one entry per coupon, in list order, built from the
			// coupon names.
			String fruits[] = list.toArray(new String[mCouponDesc.size()]);
			MyAutoCompleteTextView  couponAutoCompleteTextView  = (MyAutoCompleteTextView ) findViewById(R.id.coupon_text);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(BookingConfirmActivityForJugnoo.this, android.R.layout.simple_spinner_dropdown_item, fruits);
			couponAutoCompleteTextView.setThreshold(-1);
			couponAutoCompleteTextView.setAdapter(adapter); 
			if(mCouponDesc != null)
				setCouponInfoViews();
		}
		else {
			findViewById(R.id.coupon_not_active_message).setVisibility(View.VISIBLE);
			findViewById(R.id.coupon_layout).setVisibility(View.INVISIBLE);
		}
	}
    
    /**
     * Method used to Refresh Coupon Views Info ..
     */
    private void setCouponInfoViews() {
    	
		// The container is cleared first so repeated calls rebuild the rows instead of appending
		// duplicates.
		int size = mCouponDesc.size();
		ViewGroup linearLayout = (ViewGroup)findViewById(R.id.coupon_detail);
    	linearLayout.removeAllViews();
    	
    	
    	for(int i = 0 ; i < size ; i++) {
    		TextView textView = new TextView(BookingConfirmActivityForJugnoo.this);
    		// 10 dp converted to pixels for this screen's density, used as padding on all four
    		// sides of each row.
    		int pixels = Utils.getPixelsFromDp(10, BookingConfirmActivityForJugnoo.this);
    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		
            textView.setTextColor(getResources().getColor(R.color.dark_text_color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setSingleLine();
            // Each row reads "name - message", for example name "SAVE10" and message "10% off"
            // give "SAVE10 - 10% off", kept to a single line.
            String couponText = mCouponDesc.get(i).getName()+" - "+mCouponDesc.get(i).getMessage();
            
            textView.setText(couponText);
            textView.setPadding(pixels, pixels, pixels, pixels);
            textView.setLayoutParams(layoutParams);
            linearLayout.addView(textView);
		
    	}
		
	}

    
    
    private void initClickListeners() {
		
    	findViewById(R.id.book_ride).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.sendTrackingEvent("MAND_CAB_AUTO_BOOK", "MAND_BOOK_JUGNOO",Utils.getDeviceId(BookingConfirmActivityForJugnoo.this));
				Intent intent = new Intent(BookingConfirmActivityForJugnoo.this, BookingPageActivityForJugnoo.class);
				// The code is added only after the server accepted it; otherwise the extras go on
				// unchanged.
				if(isCouponValid) {
					 extras.putString("OYE_COUPON_CODE",mCouponCode);
				}
				
				// The same bundle that filled this screen, now possibly holding OYE_COUPON_CODE,
				// becomes the next screen's extras.
				intent.putExtras(extras);
				startActivity(intent);
				// Finishing removes this screen from the back stack before the fade-in transition
				// is applied.
				finish();
				Utils.animateActivity(BookingConfirmActivityForJugnoo.this, "fadein");
			}
		});
    	
    	findViewById(R.id.apply_coupon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyAutoCompleteTextView couponText = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
				// An empty field sends no request and opens no dialog.
				if(couponText.getText().length() > 0) {
					mCouponCode = couponText.getText().toString();
					// The new code has to be validated again before it is used
					isCouponValid = false;
					// The dialog must exist before the request is queued, since both listeners
					// read mCouponDialog.
					makeCouponDialog();
					makeNetworkRequest();
				}
				
			}
		});
    	
    	// Show the coupon suggestions when the coupon field is tapped
    	findViewById(R.id.coupon_text).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				MyAutoCompleteTextView couponText = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
				couponText.showDropDown();
			}
		});

    	
	}
	
    private void makeNetworkRequest() {
        // The URL is built from the entered code, the cab type, the pickup coordinates and a fixed
        // service string.
        GsonRequest<OyeCouponDetails> jsObjRequest = new GsonRequest<OyeCouponDetails>(Method.GET,
        		Constants.getCabsCouponUrlForGalberix(mCouponCode,extras.getString("cab_type"),extras.getDouble("LATITUDE"),extras.getDouble("LONGITTUDE"),"jugnoo",getApplicationContext()), OyeCouponDetails.class,null, oyeCouponReqSuccessListener(), oyeCouponErrorListener());
        // 30000 ms initial timeout, up to 2 retries, backoff multiplier 2, so Volley waits 30 s,
        // then 90 s, then 270 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000,2,2));  
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }
	
    private Response.ErrorListener oyeCouponErrorListener() {
    	
    	return new Response.ErrorListener() {
    		@Override
    		public void onErrorResponse(VolleyError volleyError) {
    			
    			// On failure the user sees a toast with the handled error text, the dialog closes,
    			// and isCouponValid stays false.
    			Utils.showToast(BookingConfirmActivityForJugnoo.this, AndroidUtils.errorExceptionHandling(volleyError), Toast.LENGTH_SHORT);
    			dismissDialog();
    		}
    	};
    }
    
    private Response.Listener<OyeCouponDetails> oyeCouponReqSuccessListener() {
    	
    	return new Response.Listener<OyeCouponDetails>() {
			@Override
    		public void onResponse(OyeCouponDetails oyeCouponDetails) {
    			
    			// A null response closes the dialog without a message and leaves the coupon
    			// unvalidated.
    			if(oyeCouponDetails == null) {
    				dismissDialog();
    			}
    			else {
    				// Swaps the loader for the OK button so the user can close the dialog after
    				// reading the server message.
    				mCouponDialog.findViewById(R.id.coupon_ok_loader).setVisibility(View.GONE);
    				mCouponDialog.findViewById(R.id.coupon_ok_button).setVisibility(View.VISIBLE);
    				// Any status other than 1 shows the server message but leaves isCouponValid
    				// false.
    				if(oyeCouponDetails.getStatus() == 1) {
    					TextView couponAppliedText = (TextView) mCouponDialog.findViewById(R.id.coupon_apply_text);
    					couponAppliedText.setText(oyeCouponDetails.getStatusMessage());
    					isCouponValid = true;
    				}
    				else {
    					TextView couponAppliedText = (TextView) mCouponDialog.findViewById(R.id.coupon_apply_text);
    					couponAppliedText.setText(oyeCouponDetails.getStatusMessage());
    				}
    				
    			}
    		}
    	};
    	
    	
    }
	private void dismissDialog() {
		// Guards against a click before any dialog was made and against dismissing on a finishing
		// activity.
		if(mCouponDialog != null && !isFinishing()) {
			mCouponDialog.dismiss();
		}
		
	}
    
    private void setTextInToolbar(String text) {
    	// Relies on mToolbar being set; it is called only from setToolbar after the null check.
    	TextView mToolbarText = (TextView) mToolbar.findViewById(R.id.place_name_tv);
    	mToolbarText.setText(text);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes the screen; any other item falls through to the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
