/*
 * Places a cab booking as soon as the screen is first created, using a URL built from intent
 * extras: either a prebuilt URL under EASY_CAB_URL_IN_INTENT or coordinates and addresses. A
 * successful response fills the booking views, saves a JSON record through MyBookingsDb and only
 * then attaches the cancel, call and share actions. A failure or empty response shows a toast and
 * finishes. Cancelling goes through a confirmation dialog and a LoadingDialog, then a tagged GET
 * request whose outcome is written into that dialog. The dialog's callbacks either finish the
 * screen or cancel the pending request. mBookingResponse is shared state: the cancel URL, the call
 * button and sharing all read it.
 */
package com.galberix.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.db.MyBookingsDb;
import com.galberix.app.model.BookedCabDetailsForMega;
import com.galberix.app.model.BookingCabCancelDetailsForMega;
import com.galberix.app.model.MegaCabBookingData;
import com.galberix.app.model.MegaCabCancelDetails;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Share;
import com.galberix.app.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class BookingPageActivityForMega extends AppCompatActivity implements LoadingDialog.LoadDialogListener {
	
	private Toolbar mToolbar;
	private String pickupTime = "";
	
	private LoadingDialog mDialog;
	/**
	 * Request kinds; makeNetworkRequest treats mBooking as a booking and any other value as a
	 * cancel.
	 */
	private String mBooking ="booking",mCancelBooking = "cancel_booking";
	/**
	 * Fixed cab type written into every saved booking record.
	 */
	private String mUrl,mMegaType="Sedan";
	
	/**
	 * Starts empty and is replaced by the server data on success; the cancel URL takes its booking
	 * ID from here.
	 */
	private MegaCabBookingData mBookingResponse = new MegaCabBookingData();
	private MyBookingData mBookingDataToSave = new MyBookingData();
	 Map<String, String> mPostParams = new HashMap<String, String>();
	 /**
	  * Kept as a field so onClickDialogClose can cancel the request while it is still pending.
	  */
	 private GsonRequest gsonReqCancel;
	 private MegaCabCancelDetails cancelBookingDataForMega;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.booking_page_mega);
        Constants.setRefreshedValue("N"); //On this activity the current status of value is change to "N"
        setToolbar();
        if (savedInstanceState != null) {
			extras = savedInstanceState;
		}
		else {
			extras = getIntent().getExtras();
		}  
		
		
		// The pickup time is optional and stays an empty string when absent; both URL builders
		// receive it.
		if(extras.containsKey("pickUpTime")) {
			pickupTime = extras.getString("pickUpTime");
		}
		
		// A prebuilt URL takes priority; otherwise the URL is assembled from the individual
		// location extras.
		if(extras.containsKey("EASY_CAB_URL_IN_INTENT")) {
			
			mUrl = Constants.getCabsBookingUrlForMegaAfterLogin(extras.getString("EASY_CAB_URL_IN_INTENT"),pickupTime,"",getApplicationContext()); 
		}
		else {
			mUrl = makeBookingUrl(extras);
		}
		// The booking request goes out as soon as the activity is first created, with no user action.
		if (savedInstanceState == null) {
			makeNetworkRequest(mBooking);
		}
	}

    /**
     * Starts as an empty bundle and is replaced in onCreate before any read.
     */
    Bundle extras = new Bundle();
    
	private void setToolbar() {
    	
    	mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
    	if(mToolbar != null) {
    		
    		setSupportActionBar(mToolbar);
    		getSupportActionBar().setDisplayShowTitleEnabled(false);
    		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    		
    		getSupportActionBar().setDisplayShowHomeEnabled(false);
    		getSupportActionBar().setHomeButtonEnabled(false);
    		
    		
    		setTextInToolbar("Booking Details");
    	}
    }
    
    /**
     * Missing coordinate keys read as 0.0 through Bundle.getDouble, and missing address strings
     * pass through as null.
     */
    private String makeBookingUrl(Bundle extras) {
		
		Double PickUpLatitude = extras.getDouble("LATITUDE");
		Double PickUpLongitude = extras.getDouble("LONGITTUDE");
		Double DestinationLatitude = extras.getDouble("DEST_LATITUDE");
		Double DestinationLongitude = extras.getDouble("DEST_LONGITTUDE");
		String pickUpAddress = extras.getString("SOURCE_ADDRESS");
		String megaCarType = extras.getString("MEGA_CITY");
		String destinationAddress = extras.getString("DESTINATION_ADDRESS");
		
		return Constants.getCabsBookingUrlForMega(PickUpLatitude, PickUpLongitude, pickUpAddress,megaCarType,DestinationLatitude, DestinationLongitude, destinationAddress,pickupTime, "", getApplicationContext());
	}

	private void makeNetworkRequest(String Request) {
		
    	if(Request.equals(mBooking))  {
    		GsonRequest<BookedCabDetailsForMega> jsObjRequest = new GsonRequest<BookedCabDetailsForMega>(Method.GET, mUrl, BookedCabDetailsForMega.class,null, megaBookingReqSuccessListener(), megaBookingErrorListener());
    		// No retries, so the booking GET goes out once with a 30 s timeout, while the cancel
    		// request below allows two retries.
    		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0,2));  
    		AppController.getInstance().addToRequestQueue(jsObjRequest);
    	}
    	else {
    		// Built from mBookingResponse, so it carries a real booking ID only after a successful
    		// booking; the cancel button is wired up only at that point.
    		gsonReqCancel = new GsonRequest<BookingCabCancelDetailsForMega>(Method.GET, Constants.getCabsBookingCancelUrlForMega(mBookingResponse.getBookingId(), getApplicationContext()), BookingCabCancelDetailsForMega.class,null, megaBookingCancelReqSuccessListener(), megaBookingCancelErrorListener());
    		// onClickDialogClose checks this tag before cancelling.
    		gsonReqCancel.setTag("Cancel");
    		gsonReqCancel.setRetryPolicy(new DefaultRetryPolicy(30000,2,2));  
    		AppController.getInstance().addToRequestQueue(gsonReqCancel);
    	}
		
		
	}
	
    private Response.ErrorListener megaBookingCancelErrorListener() {
		
		return new Response.ErrorListener() {
    		@Override
    		public void onErrorResponse(VolleyError volleyError) {
    			// Failures are reported only into a dialog that is still showing, as a null
    			// message with the failure flag.
    			if(mDialog != null && mDialog.isShowing()) {
    				mDialog.setData(null, false);
    			}
    		}
    	};
	}
    
    private Response.Listener<BookingCabCancelDetailsForMega> megaBookingCancelReqSuccessListener() {
    	
    	return new Response.Listener<BookingCabCancelDetailsForMega>() {

            @Override
    		public void onResponse(BookingCabCancelDetailsForMega cabDetails) {
    			
    			if(cabDetails == null) {
    				if(mDialog != null && mDialog.isShowing()) {
    					mDialog.setData(null, false);
    				}
    				return;
    			}
    			// Status 1 shows the server's cancel message with the success flag; any other
    			// status shows the status message with the failure flag.
    			if(cabDetails.getStatus() == 1) {
    				
    				setCancelBookingDataForJugnoo(cabDetails.getData());
    				return;
    			}
    			else {
    				if(mDialog != null && mDialog.isShowing()) {
    					mDialog.setData(cabDetails.getStatusMessage(), false);
    				}
    				return;
    			}
    			
    			
    		}
    	};
    	
    	
    }
	
	private Response.ErrorListener megaBookingErrorListener() {
    	
    	return new Response.ErrorListener() {
    		@Override
    		public void onErrorResponse(VolleyError volleyError) {
    			// A network failure ends the screen, since no booking data exists to display.
    			Utils.showToast(BookingPageActivityForMega.this, "Some error happened . Please try again", Toast.LENGTH_SHORT);
    			finish();
    		}
    	};
    	
    }
    
    private Response.Listener<BookedCabDetailsForMega> megaBookingReqSuccessListener() {
    	
    	return new Response.Listener<BookedCabDetailsForMega>() {

            @Override
    		public void onResponse(BookedCabDetailsForMega cabDetails) {

				Constants.setRefreshedValue("Y"); //A booking response has arrived, so the value is changed to "Y"
				
				String msg="";
				
    			// A null body and a rejected booking both fall back to the same generic text
    			// unless the server sent its own message.
    			if(cabDetails == null) {
    				msg = "For some reason, booking didn't go through successfully. Try again from booking page.";
    				Utils.showToast(BookingPageActivityForMega.this, msg, Toast.LENGTH_SHORT);
	    			finish();
	    			return;
	    		}
	    		// Both status 1 and non-null data are required before any view or database write
	    		// happens.
	    		if(cabDetails.getStatus() == 1 && cabDetails.getData() != null) {
	    			setBookingDataForMegaAndSaveInLocalDb(cabDetails.getData());
	    		}
	    		else {
	    			msg = cabDetails.getStatusMessage() != null ?  cabDetails.getStatusMessage() : "For some reason, booking didn't go through successfully. Try again from booking page.";
	    			Utils.showToast(BookingPageActivityForMega.this, msg, Toast.LENGTH_SHORT);
	    			finish();
	    		}
    		}
    	};
    	
    }
	
	private void setBookingDataForMegaAndSaveInLocalDb(MegaCabBookingData megaBookingData) {
		mBookingResponse = megaBookingData;
		// Tags the response so the share action picks the matching service text.
		mBookingResponse.setCabService("mega");
		
		// Hides the progress indicator and reveals the details, actions and call button only now
		// that data exists.
		findViewById(R.id.booking_progress).setVisibility(View.INVISIBLE);
		findViewById(R.id.booking_view).setVisibility(View.VISIBLE);
		findViewById(R.id.booking_actions).setVisibility(View.VISIBLE);
		findViewById(R.id.booking_call).setVisibility(View.VISIBLE);
		
	
		setLayoutData(R.id.booking_id, "Booking ID: "+ mBookingResponse.getBookingId());
		setLayoutData(R.id.driver_name, mBookingResponse.getDriverName());
		setLayoutData(R.id.driver_number, mBookingResponse.getDriverNumber());
		setLayoutData(R.id.cab_desc, mBookingResponse.getCabNumber());
		
		String msg = "Your Mega Cab is arriving in few mins";
		
		// With an ETA of "4" the text renders "4 mins" in bold through Html.fromHtml; without one,
		// the generic message stays.
		if(mBookingResponse.getEta() != null) {
			msg = "Your Mega is arriving in <b>"+mBookingResponse.getEta()+" mins</b> ";
		}
		
		TextView etaText = (TextView) findViewById(R.id.cab_eta);
		etaText.setText(Html.fromHtml(msg));
		
		Gson gson = new Gson();
		
		
		// The record is stored with status "B". Its source address comes from shared preferences,
		// not from the extras.
		mBookingDataToSave.setBookingStatus("B");
		mBookingDataToSave.setCabService("mega");
		mBookingDataToSave.setBookingId(mBookingResponse.getBookingId());
		mBookingDataToSave.setSourceAddress(AndroidUtils.getSharedPreference(BookingPageActivityForMega.this, "SOURCE_ADDRESS"));
		mBookingDataToSave.setDriverName(mBookingResponse.getDriverName());
		mBookingDataToSave.setDriverNumber(mBookingResponse.getDriverNumber());
		mBookingDataToSave.setCabType(mMegaType);
		mBookingDataToSave.setCabNumber(mBookingResponse.getCabNumber());
		mBookingDataToSave.setTime(Utils.getCurrentTime());
		
		// The record goes to MyBookingsDb both as JSON and as the object itself.
		String jsonToSave = gson.toJson(mBookingDataToSave);
		savetoMyBookingsDb(jsonToSave);
		
		// Attached last, so none of these actions can run before a booking exists.
		setActionClickListeners();
		
	}
	
	private void savetoMyBookingsDb(String jsonToSave) {
		if(jsonToSave != null) {
			new MyBookingsDb(BookingPageActivityForMega.this).insertData(jsonToSave,mBookingDataToSave);
		}
		
	}
	
	private void setActionClickListeners() {
		((TextView) findViewById(R.id.booking_cancel)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(BookingPageActivityForMega.this)
                .setMessage("Cancel your Booking? ")
                .setPositiveButton("Yes", 
                  new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          
                          // The loading dialog is created before the request so both cancel
                          // listeners can write their result into it.
                          mDialog = new LoadingDialog(BookingPageActivityForMega.this);
                          mDialog.setTitle("Cancel Booking");
                          mDialog.show();
                          makeNetworkRequest(mCancelBooking);
                          
                      }
                 })
                 .setNegativeButton("No", new DialogInterface.OnClickListener() {
                     
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     } 
                 })
                 .setIcon(android.R.drawable.ic_dialog_alert)
                 .show();
				
			}
		});
		
		((TextView) findViewById(R.id.booking_call)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = mBookingResponse.getDriverNumber();
				// Numbers starting with neither "0" nor "+91" get "+91" added, so "12345" becomes
				// "+9112345"; a null number is passed on unchanged.
				if(number!= null && !number.startsWith("0") && !number.startsWith("+91")) {
					number = "+91"+ number;
				}
				Utils.callPhone(BookingPageActivityForMega.this, number);
				
			}
		});
		
		
		
		((ImageView) findViewById(R.id.booking_share)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shares the saved record, using the service tag set on the response.
				Share share = new Share(BookingPageActivityForMega.this, mBookingDataToSave);
				share.onShareClick(mBookingResponse.getCabService());
			}
		});
		
		
		
	}
	
	/**
	 * Assumes the id belongs to a TextView in this layout.
	 */
	private void setLayoutData(int id, String msg) {
		TextView textView = (TextView) findViewById(id);
		textView.setText(msg);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }


    private void setTextInToolbar(String text) {
    	TextView mToolbarText = (TextView) mToolbar.findViewById(R.id.place_name_tv);
    	mToolbarText.setText(text);
    }

	@Override
	public void onClickDialogCancel(String msg) {
		finish();
		Utils.animateActivity(BookingPageActivityForMega.this, "back");
	}

	@Override
	public void onClickDialogClose(String msg) {
		// Only cancels the stored cancel request when its tag matches; any exception from this is
		// ignored.
		try {
			if(gsonReqCancel != null ) {
				if(gsonReqCancel.getTag().equals("Cancel")) {
					gsonReqCancel.cancel();
				}
			}
		}
		catch (Exception e) {
		}
	}

	
	public void setCancelBookingDataForJugnoo(MegaCabCancelDetails cancelBookingDataForJugnoo) {
		// Shows the server's cancel message with the success flag, and only while the loading
		// dialog is still showing.
		if(mDialog != null && mDialog.isShowing() ) {
			mDialog.setData(cancelBookingDataForJugnoo.getMsg(), true);
		}
	}
}
