/*
 * Shows outstation bookings for a logged-in user, or a login prompt otherwise. Each onStart checks
 * the login state. When the user is logged in, it shows the progress wheel and asks
 * MyBookingsSourceOutstation to fetch, with this fragment as the callback that fills the adapter
 * through myBookingsDataAvailable. Cancel and status clicks pass the booking, the shared loading
 * dialog and this fragment to the booking's cab service. That service's callbacks update the
 * booking's status or just redraw the list.
 */
package com.galberix.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.activity.LoginActivityNewFlow;
import com.galberix.app.activity.MyBookingsActivity;
import com.galberix.app.adapter.MyBookingsAdapterOutstation;
import com.galberix.app.asynctask.MyBookingsSourceOutstation;
import com.galberix.app.interfaces.MyBookingCabServiceCheckStatusOrCancelCallbackOutstation;
import com.galberix.app.interfaces.MyBookingCancelClickListenerOutstation;
import com.galberix.app.interfaces.MyBookingStatusClickListenerOutstation;
import com.galberix.app.interfaces.MyBookingsDataAvailableListenerOutstation;
import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.model.MyBookingsModelOutstation;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.Utils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyBookingsFragmentOutstation extends Fragment implements 
MyBookingCancelClickListenerOutstation, MyBookingStatusClickListenerOutstation, LoadingDialog.LoadDialogListener,
MyBookingsDataAvailableListenerOutstation, MyBookingCabServiceCheckStatusOrCancelCallbackOutstation, View.OnClickListener{

    /**
     * Set in onAttach by casting the host, so any host other than MyBookingsActivity throws
     * ClassCastException.
     */
    private MyBookingsActivity activity;
    private View parentView;
    private LoadingDialog loadingDialog;
    private Bundle bundle;

    private MyBookingsAdapterOutstation myBookingsAdapter;
    private MyBookingsSourceOutstation myBookingsSourceOutstation;
    /**
     * Holds the last non-empty list received. Dialog cancel and close hand it back to the adapter.
     */
    private List<MyBookingOutstation> dataList;

    private StickyListHeadersListView listView;

    public static Fragment newInstance(String source, String adapter) {
        MyBookingsFragmentOutstation fragment = new MyBookingsFragmentOutstation();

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

  //if activity has been killed while on the same segment
  if (savedInstanceState != null) {
   // Restored state replaces the arguments, so the keys survive recreation through
   // onSaveInstanceState.
   bundle = savedInstanceState;
  } else {
   bundle = getArguments();
  }

  myBookingsSourceOutstation = new MyBookingsSourceOutstation(this.activity);
        myBookingsAdapter = new MyBookingsAdapterOutstation(this.activity, this, this);
        // One dialog serves every cancel and status request for this fragment's lifetime.
        loadingDialog = new LoadingDialog(activity, this, true);
    }

    @Override
  public void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);

  outState.putAll(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
  parentView = inflater.inflate(R.layout.fragment_outstation, container, false);



  listView = (StickyListHeadersListView) parentView.findViewById(R.id.previous_booking_list);
  listView.setAdapter(myBookingsAdapter);

  Button login_b = (Button) parentView.findViewById(R.id.b_login);
  login_b.setOnClickListener(this);

  return parentView;
    }

    @Override
    public void onStart() {
  super.onStart();
  // onStart runs again on return from the login screen, so a user who has just logged in sees the
  // list load without the fragment being recreated.
  if(Utils.isUserLoggedIn(activity)) {
   parentView.findViewById(R.id.progress_wheel).setVisibility(View.VISIBLE);
   parentView.findViewById(R.id.vg_go_to_login).setVisibility(View.GONE);
   parentView.findViewById(R.id.previous_booking_list).setVisibility(View.VISIBLE);
   // Passes this as the callback. The result arrives in myBookingsDataAvailable, which hides the
   // wheel.
   myBookingsSourceOutstation.triggerDataExtraction(this);
  }
  else
  {
   parentView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
   parentView.findViewById(R.id.vg_go_to_login).setVisibility(View.VISIBLE);
   parentView.findViewById(R.id.previous_booking_list).setVisibility(View.GONE);
  }
    }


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
    public void onClickMyBookingCancel(MyBookingOutstation myBookingData) {
        myBookingData.getCabService().makeCancellationServerRequest(activity, myBookingData, loadingDialog, this);
    }

    @Override
    public void onClickMyBookingStatus(MyBookingOutstation myBookingData) {
        myBookingData.getCabService().makeCabBookingStatusServerRequest(activity, myBookingData, loadingDialog, this);
    }

    @Override
    public void myBookingsDataAvailable(MyBookingsModelOutstation myBookingsModel, List<MyBookingOutstation> myBookingsDataList) {

  parentView.findViewById(R.id.progress_wheel).setVisibility(View.GONE);
  TextView status_message = (TextView) parentView.findViewById(R.id.tv_intr_city);
  // A null or empty list shows the model's status message and returns early, keeping the previous
  // dataList and adapter contents.
  if(myBookingsDataList == null ||myBookingsDataList.size()==0){
   status_message.setText(myBookingsModel.getStatusMessage());
   status_message.setVisibility(View.VISIBLE);
   return;
  }
  status_message.setVisibility(View.GONE);
  this.dataList = myBookingsDataList;
  myBookingsAdapter.setMyBookingsData(myBookingsDataList);

    }

    @Override
    public void onMyBookingCabServiceCheckStatusCompleted(MyBookingOutstation myBookingData) {
      // Only redraws the rows; the list itself is not replaced.
      myBookingsAdapter.notifyDataSetChanged();
    }

  //call from cab services
  @Override
  public void onMyBookingCabServiceCancel(MyBookingOutstation currentBooking, String completionStatus) {
    // Changes the booking object in place to the status given by the cab service, then redraws the
    // rows.
    currentBooking.setBookingStatus(completionStatus);
    myBookingsAdapter.notifyDataSetChanged();
  }


  @Override
  public void onClick(View v) {
   // Only the login button is registered with this listener, in onCreateView.
   if(v.getId() == R.id.b_login){
    Intent loginIntent = new Intent(this.activity, LoginActivityNewFlow.class);
    activity.startActivity(loginIntent);
   }
  }
}
