/*
 * Shows the user's intra-city cab bookings and routes per-booking actions to each booking's cab
 * service. Once the view exists, it fetches the bookings with a Volley GET request, sorts them in
 * reverse natural order and hands them to an adapter chosen by the KEY_ADAPTER argument. The same
 * list is pushed to the adapter again when a loading dialog is cancelled or closed. Cancel and
 * status clicks pass the booking, a loading dialog and this fragment, as the booking source, to
 * the booking's cab service. That service reports changes through updateDataForBookingId, which
 * forwards them to RegistrationService.
 */
package com.galberix.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.Factory.MyBookingsAdapterFactory;
import com.galberix.app.R;
import com.galberix.app.activity.MyBookingsActivity;
import com.galberix.app.activity.UberBookViewActivity;
import com.galberix.app.adapter.AbstractMyBookingsAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.interfaces.MyBookingCabServiceCheckStatusCallback;
import com.galberix.app.interfaces.MyBookingCancelClickListener;
import com.galberix.app.interfaces.MyBookingSourceInterface;
import com.galberix.app.interfaces.MyBookingStatusClickListener;
import com.galberix.app.interfaces.MyBookingsDataAvailableListener;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.model.MyBookingsList;
import com.galberix.app.model.OlaCabService;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;
import com.uber.sdk.android.rides.auth.AccessTokenManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyBookingsFragmentIntraCity extends Fragment implements MyBookingCancelClickListener, MyBookingStatusClickListener, LoadingDialog.LoadDialogListener, MyBookingsDataAvailableListener, MyBookingCabServiceCheckStatusCallback, MyBookingSourceInterface{

  /**
   * Set in onAttach by casting the host, so the fragment only works inside MyBookingsActivity; any
   * other host throws ClassCastException.
   */
  private MyBookingsActivity activity;
  private View parentView;
  private LoadingDialog loadingDialog;
  /**
   * Holds either the arguments from newInstance or the state restored after the activity was
   * killed. onSaveInstanceState copies it back out, so KEY_ADAPTER survives recreation.
   */
  private Bundle bundle;

  /**
   * Null until a response with status 1 arrives. The dialog handlers pass it to the adapter as it
   * stands.
   */
  private List<MyBookingData> dataList;
  private MyBookingSourceInterface myBookingSource;

  private AbstractMyBookingsAdapter myBookingsAdapter;
  private StickyListHeadersListView listView;

  private Context ctx;

  /**
   * The arguments carry a source key and an adapter key. onCreate reads only KEY_ADAPTER, while
   * KEY_SOURCE is carried along in the saved bundle.
   */
  public static Fragment newInstance(String source, String adapter) {
    MyBookingsFragmentIntraCity fragment = new MyBookingsFragmentIntraCity();

    Bundle bundle = new Bundle();
    bundle.putString("KEY_SOURCE", source);
    bundle.putString("KEY_ADAPTER", adapter);
    fragment.setArguments(bundle);

    return fragment;
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    this.activity = (MyBookingsActivity) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ctx = getActivity();

    //if activity has been killed while on the same segment
    if (savedInstanceState != null) {
      bundle = savedInstanceState;
    } else {
      bundle = getArguments();
    }

    // The fragment itself is the booking source handed to the cab services, which call back
    // updateDataForBookingId.
    this.myBookingSource = this;
    // bundle must be set first, because the factory picks the adapter type from KEY_ADAPTER.
    myBookingsAdapter = MyBookingsAdapterFactory.getMyBookingsAdapter(this.activity, this, this, bundle.getString("KEY_ADAPTER"));
    loadingDialog = new LoadingDialog(activity, this, false);
  }


  /**
   * Shows the Uber tracking button only when the Uber SDK holds an access token. Tapping it opens
   * UberBookViewActivity with an extra marking the my-bookings section as the origin.
   */
  private void checkUberTracking() {
    AccessTokenManager accessTokenManager = new AccessTokenManager(this.activity.getApplicationContext());
    if (accessTokenManager.getAccessToken() != null) {
      parentView.findViewById(R.id.uber_track).setVisibility(View.VISIBLE);
      parentView.findViewById(R.id.uber_track).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent uberBookView = new Intent(activity, UberBookViewActivity.class);
          uberBookView.putExtra("FROM_MY_BOOKINGS_SECTION", "FROM_MY_BOOKINGS_SECTION");
          startActivity(uberBookView);
        }
      });
    }else{
      parentView.findViewById(R.id.uber_track).setVisibility(View.GONE);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putAll(bundle);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    parentView = inflater.inflate(R.layout.fragment_intra_city, container, false);

    listView = (StickyListHeadersListView) parentView.findViewById(R.id.previous_booking_list);
    // The adapter already exists from onCreate, so the list is bound before any data loads and is
    // filled later by the success listener.
    listView.setAdapter(myBookingsAdapter);
    checkUberTracking();
    return parentView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Runs after onCreateView because triggerDataExtraction uses parentView to show the progress
    // wheel. Each view recreation issues a new request.
    triggerDataExtraction();
  }

  @Override
  public void onStart() {
    super.onStart();
  }


  /**
   * Restores the last fetched list in the adapter and redraws it, whatever the status message.
   */
  @Override
  public void onClickDialogCancel(String statusMessage) {
    myBookingsAdapter.setMyBookingsData(dataList);
    myBookingsAdapter.notifyDataSetChanged();
  }

  @Override
  public void onClickDialogClose(String statusMessage) {
    myBookingsAdapter.setMyBookingsData(dataList);
    myBookingsAdapter.notifyDataSetChanged();
  }

  @Override
  public void onClickMyBookingCancel(MyBookingData myBookingData) {
    // Creates a new dialog for each click and replaces the field, so the previous instance is no
    // longer referenced here.
    loadingDialog = new LoadingDialog(activity, this, false);
    loadingDialog.setTitle("Cancel Booking");
    loadingDialog.show();

    myBookingData.getActualCabService().makeCancellationServerRequest(activity, myBookingSource, myBookingData, loadingDialog);
  }

  @Override
  public void onClickMyBookingCancelOla(MyBookingData myBookingData) {
    loadingDialog = new LoadingDialog(activity, this, false);

    // The Ola cancel flow shows its own cancel dialog, so the loading dialog is created here but
    // not shown.
    new OlaCabService(activity, myBookingSource, myBookingData, loadingDialog).setCancelDialog();
  }

  @Override
  public void onClickMyBookingStatus(MyBookingData myBookingData) {
    loadingDialog = new LoadingDialog(activity, this, false);
    loadingDialog.setTitle("Booking Status");
    loadingDialog.show();

    myBookingData.getActualCabService().makeCabBookingStatusServerRequest(activity, myBookingSource, myBookingData, loadingDialog, this);
  }

  public void triggerDataExtraction(){

    parentView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);

    String url = Constants.getMyBookingUrl(getActivity().getApplicationContext());

    GsonRequest<MyBookingsList> gsonRequest = new GsonRequest<>(Request.Method.GET, url, MyBookingsList.class, new HashMap<String, String>(),
            myBookingReqSuccessListener(), myBookingReqFailureListener());

    // First attempt times out after 30 s, and up to two retries follow. Volley grows each timeout
    // by the 2.0 multiplier, giving 30 s, then 90 s, then 270 s.
    gsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));

    // Adding request to request queue
    AppController.getInstance().addToRequestQueue(gsonRequest);
  }

  /**
   * On failure, only the progress wheel is hidden and the error message is toasted. The list and
   * the empty-state text stay as they were.
   */
  private Response.ErrorListener myBookingReqFailureListener() {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

        parentView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        // display failure message
        Utils.showNormalToast(activity, error.getMessage(), Toast.LENGTH_SHORT);
      }
    };
  }

  private Response.Listener<MyBookingsList> myBookingReqSuccessListener() {
    return new Response.Listener<MyBookingsList>() {
      @Override
      public void onResponse(MyBookingsList response) {

        parentView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
        // A null response, or any status other than 1, only hides the wheel and leaves the list
        // untouched.
        if (response != null && response.getStatus() == 1) {
          dataList = response.getMyBookingsData();
          if (dataList != null && dataList.size() > 0) {
            parentView.findViewById(R.id.tv_intr_city).setVisibility(View.GONE);
            // Sorts in place, in the reverse of MyBookingData's natural ordering, before the
            // adapter sees the list.
            Collections.sort(dataList, Collections.<MyBookingData>reverseOrder());
            myBookingsAdapter.setMyBookingsData(dataList);
          }else
          {
            // A status-1 response with an empty or missing list shows the empty-state text.
            parentView.findViewById(R.id.tv_intr_city).setVisibility(View.VISIBLE);

          }
        }

      }
    };
  }

  @Override
  public void myBookingsDataAvailable(List<MyBookingData> myBookingsDataList) {
  }

  @Override
  public void onMyBookingCabServiceCheckStatusCompleted(MyBookingData myBookingData) {
  }

  /**
   * Casts the context stored in onCreate, which is the host activity.
   */
  public FragmentActivity getFragementActivity() {
    return (FragmentActivity) ctx;
  }

  @Override
  public void updateDataForBookingId(MyBookingData myBookingData) {
    Log.v("URL", "Cancelled/Updated");
    // Hands the updated booking to RegistrationService as request type 3. The intent carries the
    // id, status, cab service, driver details and cancel reason, plus an update URL built from the
    // device id.
    Intent intent = new Intent(getFragementActivity(), RegistrationService.class);
    intent.putExtra("REQUEST_TYPE", 3);
    intent.putExtra("BOOKING_ID_SENT", myBookingData.getBookingId());
    intent.putExtra("BOOKING_STATUS_SENT", myBookingData.getBookingStatus());
    intent.putExtra("CAB_SERVICE_SENT", myBookingData.getCabService());
    intent.putExtra("DRIVER_NAME_SENT", myBookingData.getDriverName());
    intent.putExtra("DRIVER_NUMBER_SENT", myBookingData.getDriverNumber());
    intent.putExtra("OLA_CANCELLATION_REASON", myBookingData.getCancelReason());
    intent.putExtra("url", Constants.getCabsUpdateBookingUrlForOyeServer(Utils.getDeviceId(getFragementActivity())));
    getFragementActivity().startService(intent);
  }
}
