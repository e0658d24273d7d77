/*
 * Lists cab providers from a TaxiListResponse and opens the provider's app when a row is tapped.
 * The response travels as a string in the arguments: init builds it, and onCreateView turns it
 * back into an object. onCreateView then binds CabProvidersListAdapter to the list and wires up
 * swipe-to-refresh.
 */
package com.galberix.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.galberix.app.R;
import com.galberix.app.adapter.CabProvidersListAdapter;
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.utils.Utils;

public class TaxiOnListFragment extends Fragment implements
		OnItemClickListener, OnRefreshListener {

	private View rootView;
	private Context ctx;
	public TaxiListResponse cabDataList;
	private String cabData;
	public CabProvidersListAdapter adapter;

	public static TaxiOnListFragment init(int val,
			TaxiListResponse cabDataItemList) {
		TaxiOnListFragment truitonSampleList = new TaxiOnListFragment();
		Bundle args = new Bundle();
		args.putInt("num", val);
		// The list is stored as a string under cabData and rebuilt from that string in
		// onCreateView.
		args.putString("cabData",
				Utils.getDeSeriallizedData(cabDataItemList));
		truitonSampleList.setArguments(args);
		return truitonSampleList;
	}
	
	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is captured here, and getFragementActivity casts it back to
		// FragmentActivity for the adapter and for opening apps.
		ctx = super.getActivity();
	}

	public FragmentActivity getFragementActivity() {
		return (FragmentActivity) ctx;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.taxi_list, container, false);
		Bundle arguments = getArguments();
		// Arguments take priority; saved state is read only when no arguments were set.
		if (arguments != null) {
			cabData = arguments.getString("cabData");
			cabDataList = Utils.getSeriallizedData(cabData);
		} else if (savedInstanceState != null) {
			cabData = savedInstanceState.getString("cabData");
			cabDataList = Utils.getSeriallizedData(cabData);
		}
		setTaxiListAdapter();
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		return rootView;
	}

	private void setTaxiListAdapter() {
		
		// Requires cabDataList to be set by onCreateView first. The adapter and onItemClick index
		// the same getData() list, so a row position maps straight to its provider and the package
		// name of the app to open.
		adapter = new CabProvidersListAdapter(
				getFragementActivity(), cabDataList.getData());
		ListView listOfTaxis = (ListView) rootView.findViewById(R.id.taxiList);
		listOfTaxis.setAdapter(adapter);
		listOfTaxis.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		String servicePackageName = cabDataList.getData().get(position)
				.getCabServicePackage();
		Utils.openApp(getFragementActivity(), servicePackageName);

	}

	@Override
	public void onRefresh() {
	}

}
