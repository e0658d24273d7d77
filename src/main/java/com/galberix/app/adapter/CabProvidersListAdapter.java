/*
 * Binds a list of cab offers to rows showing name, ETA, brand icon and either a fare or a per-km
 * rate, and narrows that list by transport category. getView fills each row through a shared view
 * holder, and setCabIcon picks the brand drawable through the same holder. onClick reacts to taps
 * on the ETA, which go to the MapViewClick host, or on the rate card, which opens a dialog of fare
 * details. Rows are read from mCabDataListArray rather than ArrayAdapter's own store, so filtering
 * and setCabDataList both work by swapping that field.
 */
package com.galberix.app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.interfaces.MapViewClick;
import com.galberix.app.model.TaxiListInfoData;
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.utils.TaxiListHolder;

import java.util.ArrayList;

public class CabProvidersListAdapter extends ArrayAdapter<TaxiListInfoData>implements
		View.OnClickListener, Filterable
{
	/**
	 * Backing list for every row; getCount, getView, onClick and the filter all read it, and
	 * publishResults replaces it with the filtered list.
	 */
	private ArrayList<TaxiListResponse.CabsData> mCabDataListArray;
	/**
	 * Holder of the row currently being bound; getView sets it before calling setCabIcon, which
	 * writes through it, so the two must run in that order.
	 */
	private TaxiListHolder mHolder;

	// Strings Defining Each Cab Service
	private static final String tfsService = "Taxi For Sure";
	private static final String uberService = "Uber";
	private static final String olaService = "Ola";
	private static final String meruService = "Meru";
	private static final String jugnooService = "JUGNOO";
	private static final String easycabs = "easy";
	private static final String autoncab = "ANC";
	private static final String mega = "Mega";

	/**
	 * Last list size recorded by getCount, kept when the list is null.
	 */
	private int mSize = 0;

	// Context
	private Context mCtx;
	private LayoutInflater mInflater;
	private boolean mShowMap = false;

	private int lastPosition = -1;

	/**
	 * Optional host for ETA taps; when it is null, getView does not attach the ETA click listener.
	 */
	private MapViewClick mapClick;
	public void setMapClick(MapViewClick mapClick) { this.mapClick = mapClick; }
	public CabProvidersListAdapter(FragmentActivity context, ArrayList<TaxiListResponse.CabsData> cabDataListArray)
	{
		super(context, R.layout.taxi_provider_info_layout);
		this.mCabDataListArray = cabDataListArray;
		this.mCtx = context;
		mInflater = (LayoutInflater) this.mCtx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		// With a null list the count stays at the last recorded size, which is 0 before any list
		// was seen.
		if (null != mCabDataListArray)
			mSize = mCabDataListArray.size();
		return mSize;
	}

	/**
	 * Swaps the list without notifying, so call notifyDataSetChanged afterwards for rows to
	 * redraw; this is also how a full list comes back after a category filter has narrowed it.
	 */
	public void setCabDataList(
			ArrayList<TaxiListResponse.CabsData> cabDataListArray)
	{
		this.mCabDataListArray = cabDataListArray;
	}

	public ArrayList<TaxiListResponse.CabsData> getCabDataListArray()
	{
		return mCabDataListArray;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (null == mCabDataListArray)
		{
			return null;
		}
		View view; 
		// Child views are looked up only for a freshly inflated row; a recycled row carries its
		// holder in its tag.
		if (null == convertView)
		{
			view = mInflater.inflate(R.layout.taxi_provider_info_layout, parent,
					false);
			mHolder = new TaxiListHolder();
			mHolder.taxiBook = (TextView) view.findViewById(R.id.cabName);
			mHolder.taxiEta = (TextView) view.findViewById(R.id.eta);
			mHolder.taxiBrandIcon = (ImageView) view
					.findViewById(R.id.cabBrandIcon);
			mHolder.taxiRateCard = (TextView) view.findViewById(R.id.rateCard);
			mHolder.taxiRateCardImageContainer = (RelativeLayout) view
					.findViewById(R.id.rateCardImageContainer);
			mHolder.taxiRateCardUpper = (TextView) view.findViewById(R.id.rate);
			mHolder.taxiRateCardLower = (TextView) view.findViewById(R.id.card);
			mHolder.taxiRateContainer = (LinearLayout) view
					.findViewById(R.id.rateContainer);

			view.setTag(mHolder);
		}
		else
		{
			view = convertView;
			mHolder = (TaxiListHolder) view.getTag();
		}
		// A null entry returns the row untouched, so a recycled row keeps whatever it showed
		// before.
		if (null == mCabDataListArray.get(position)
				|| mCabDataListArray.size() == 0)
			return view;
		mHolder.taxiBook.setText(mCabDataListArray.get(position)
				.getUserDisplayName());
		mHolder.taxiEta.setText(mCabDataListArray.get(position)
				.getEstimateTime());
		/*
		 * Rate Cards will be available
		 */
		
			// Here the Content visibility set to visible
			mHolder.taxiRateCardImageContainer.setVisibility(View.VISIBLE);
			// The rate card container is first styled as visible with RATE and CARD labels; each
			// fare branch below then decides its final visibility and clickability.
			mHolder.taxiRateCardUpper.setText("RATE");
			mHolder.taxiRateCardLower.setText("CARD");
			mHolder.taxiRateCardImageContainer
					.setBackgroundResource(R.drawable.rate_card_drawable_shape);
			mHolder.taxiRateCardLower.setTextColor(mCtx.getResources().getColor(
					R.color.light_text_color));
			mHolder.taxiRateCardUpper.setTextColor(mCtx.getResources().getColor(
					R.color.light_text_color));

			// Setting cab icon

			setCabIcon(position);
			// With a fare present it is shown unless it is "-1" or "100000", which both print
			// "Rate N/A"; for example currency "INR" and fare "250" give "INR 250 apprx.", and the
			// rate card is hidden and not clickable.
			if (mCabDataListArray.get(position).getFare()!=null){
			if (!mCabDataListArray.get(position).getFare().equals("-1") && !mCabDataListArray.get(position).getFare().equals("100000"))
			{
			mHolder.taxiRateCard.setText(mCabDataListArray.get(position)
					.getCurrency()
					+ " "
					+ mCabDataListArray.get(position).getFare() + " apprx.");
			} else{
				mHolder.taxiRateCard.setText("Rate N/A");
			}
			mHolder.taxiRateCard.setTextColor(mCtx.getResources().getColor(
					R.color.textBlack));
			mHolder.taxiRateCardImageContainer.setClickable(false);
			mHolder.taxiRateCardImageContainer.setVisibility(View.GONE);
			}
			else
			{
				// Without a fare, a per-km rate shows as for example "INR 12/km" and turns the
				// rate card into a tappable button for the detail dialog.
				if(mCabDataListArray.get(position).getRatePerKm() != null)
				{
					mHolder.taxiRateCardImageContainer.setVisibility(View.VISIBLE);
					mHolder.taxiRateCardImageContainer.setClickable(true);
					mHolder.taxiRateCardImageContainer.setOnClickListener(this);
					mHolder.taxiRateCard.setText(mCabDataListArray.get(position)
							.getCurrency()
							+ " "
							+ mCabDataListArray.get(position).getRatePerKm() + "/km");
				}
				else
				{
					// Without fare or rate, an Ola Share offer shows its own fare text and any
					// other offer shows "Rate N/A".
					if (mCabDataListArray.get(position).getUserDisplayName().equalsIgnoreCase("Share") && mCabDataListArray.get(position).getCabServiceDisplayName().equalsIgnoreCase("ola"))	 {
						mHolder.taxiRateCard.setText(mCabDataListArray.get(position).getOlaShareFareText());
					}
					else {
				mHolder.taxiRateCard.setText("Rate N/A");
					}
					mHolder.taxiRateCardImageContainer.setVisibility(View.GONE);
					mHolder.taxiRateCardImageContainer.setClickable(false);
				}
				mHolder.taxiRateCard.setTextColor(mCtx.getResources().getColor(
						R.color.dark_text_color));
			}
			
			// onClick reads this tag back as the row position.
			mHolder.taxiRateCardImageContainer.setTag(position);
			// With a map host, a tap on the ETA opens this provider's cabs on the map.
			if (mapClick != null) { mHolder.taxiEta.setTag(position); mHolder.taxiEta.setOnClickListener(this); }
			
		
		return view;
	}

	/**
	 * Matches the provider display name case-insensitively against the known brands, and any other
	 * name gets the logout_icon drawable. It writes through mHolder, so it must follow the holder
	 * setup in getView.
	 */
	private void setCabIcon(int position)
	{
		if (mCabDataListArray.get(position).getCabServiceDisplayName()
				.equalsIgnoreCase("ola"))
		{
			mHolder.taxiBrandIcon.setImageDrawable(mCtx.getResources()
					.getDrawable(R.drawable.ola));
		}
		else if (mCabDataListArray.get(position).getCabServiceDisplayName()
				.equalsIgnoreCase("Uber"))
		{
			mHolder.taxiBrandIcon.setImageDrawable(mCtx.getResources()
					.getDrawable(R.drawable.uber_new));
		}
		else if (mCabDataListArray.get(position).getCabServiceDisplayName()
				.equalsIgnoreCase("Taxi For Sure"))
		{
			mHolder.taxiBrandIcon.setImageDrawable(mCtx.getResources()
					.getDrawable(R.drawable.tfs));
		}
		else if (mCabDataListArray.get(position).getCabServiceDisplayName()
				.equalsIgnoreCase("Meru"))
		{
			mHolder.taxiBrandIcon.setImageDrawable(mCtx.getResources()
					.getDrawable(R.drawable.meru));
		}
		// Jugnoos
		else if (mCabDataListArray.get(position).getCabServiceDisplayName()
				.equalsIgnoreCase("jugnoo"))
		{
			mHolder.taxiBrandIcon.setImageDrawable(mCtx.getResources()
					.getDrawable(R.drawable.jugnoo));
		}// Easy Cabs
		else if (mCabDataListArray.get(position).getCabServiceDisplayName()
				.equalsIgnoreCase("easy"))
		{
			mHolder.taxiBrandIcon.setImageDrawable(mCtx.getResources()
					.getDrawable(R.drawable.easycabs));
		}// Anc Cabs
		else if (mCabDataListArray.get(position).getCabServiceDisplayName()
				.equalsIgnoreCase("anc"))
		{
			mHolder.taxiBrandIcon.setImageDrawable(mCtx.getResources()
					.getDrawable(R.drawable.autoncab));
		}// Mega Cabs
		else if (mCabDataListArray.get(position).getCabServiceDisplayName()
				.equalsIgnoreCase("mega"))
		{
			mHolder.taxiBrandIcon.setImageDrawable(mCtx.getResources()
					.getDrawable(R.drawable.mega));
		}
		else
		{
			mHolder.taxiBrandIcon.setImageDrawable(mCtx.getResources()
					.getDrawable(R.drawable.logout_icon));
		}

	}

	@Override
	public void onClick(View view)
	{
		// The tag is the Integer position set in getView. The rate card container and, with a map
		// host, the ETA register this listener.
		int position = (Integer) view.getTag();
		// The ETA listener is registered only when mapClick is non-null; the whole current list
		// and the tapped position go to the host.
		if (view.getId() == R.id.eta) mapClick.onMapClick(mCabDataListArray, position);
		if (view.getId() == R.id.rateCardImageContainer)
		{
			Dialog dialog = new Dialog(mCtx);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.rate_card_layout);
			TextView baseFair = (TextView) dialog
					.findViewById(R.id.rateBaseFair);
			TextView waitingCharge = (TextView) dialog
					.findViewById(R.id.rateWaitingCharge);
			TextView perKm = (TextView) dialog.findViewById(R.id.ratePerKm);
			TextView surge = (TextView) dialog.findViewById(R.id.rateSurge);

			// The cast needs mCtx to be an Activity, which the FragmentActivity constructor
			// argument provides; no dialog is shown once the activity is finishing.
			if (!((Activity) mCtx).isFinishing())
			{
				dialog.show();
				String baseDistance="";
				// A base distance other than "0" is appended, so currency "INR", base fare "50"
				// and distance "4" give "INR 50 BASE FARE (4 km)".
				if(!mCabDataListArray.get(position).getBaseDistance().equals("0"))
					baseDistance=" ("+mCabDataListArray.get(position).getBaseDistance()+" km)";
				
				baseFair.setText(mCabDataListArray.get(position).getCurrency()
						+ " " + mCabDataListArray.get(position).getBaseFare()+" BASE FARE"
						+ baseDistance);
				waitingCharge.setText(mCabDataListArray.get(position)
						.getCurrency()
						+ " "
						+ mCabDataListArray.get(position).getPerMinCharge()
						+ "/Min");
				perKm.setText(mCabDataListArray.get(position).getCurrency()
						+ " "
						+ mCabDataListArray.get(position).getRatePerKm()
						+ "/km");
				// The surge line is always hidden in this dialog.
				surge.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public Filter getFilter()
	{
		return new Filter()
		{

			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				ArrayList<TaxiListResponse.CabsData> filteredList = new ArrayList<TaxiListResponse.CabsData>();
				FilterResults results = new FilterResults();
				// A null constraint or "all" keeps the current list; any other value keeps only
				// entries whose transport category equals it exactly, case included, in their
				// original order.
				if (null != constraint
						&& !constraint.toString().equals("all"))
				{
					int size = mCabDataListArray.size();
					int i = 0;
					int j = 0;
					for (i = 0; i < size; i++)
					{
						if (mCabDataListArray.get(i).getTransportCategory()
								.equals(constraint.toString()))
						{
							filteredList.add(j++, mCabDataListArray.get(i));
						}
					}
					results.values = filteredList;
				}
				else
					results.values = mCabDataListArray;
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results)
			{
				// The result replaces the backing list, so a later filter, "all" included, works
				// over this narrowed list until setCabDataList supplies another.
				mCabDataListArray = (ArrayList<TaxiListResponse.CabsData>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
