/*
 * Pages through outstation route cards, each showing heading, fare and extra text, an offer badge
 * and a background image loaded through Volley. Pages are inflated fresh in instantiateItem, added
 * to the container and returned as their own key, which isViewFromObject checks by identity and
 * destroyItem removes again. Each page carries its position as a tag, and onClick passes that
 * position with the view to the PagerItemClickListener.
 */
package com.galberix.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.AnimatedNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.galberix.app.R;
import com.galberix.app.interfaces.PagerItemClickListener;
import com.galberix.app.model.HomeDataOutStationLayerModel;
import com.galberix.app.utils.VolleyImageManager;

import java.util.ArrayList;

public class OneWayPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private LayoutInflater mInflator;
    private Context mContext;
    /**
     * Loader from VolleyImageManager, shared by the network image of every page.
     */
    private ImageLoader mImageLoader;

    protected PagerItemClickListener mPagerItemClickCallback;
    private ArrayList<HomeDataOutStationLayerModel.HomeCardOutStationData> mOutstationData;

    public OneWayPagerAdapter(Context context, PagerItemClickListener itemClickListener, ArrayList<HomeDataOutStationLayerModel.HomeCardOutStationData> mData) {
        this.mContext = context;
        this.mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mImageLoader = VolleyImageManager.getImageLoader(mContext);
        mPagerItemClickCallback = itemClickListener;
        this.mOutstationData = mData;
    }

    @Override
    public int getCount() {
        // A null or empty list gives no pages.
        if (mOutstationData != null && mOutstationData.size() > 0)
            return mOutstationData.size();
        return 0;
    }

    @Override
    public float getPageWidth(int position) {
        // A single card fills the page; otherwise the next card peeks in
        if(mOutstationData != null && mOutstationData.size() == 1){
            return 1.0f;
        }
        return  0.9f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // There is no view recycling here: each page gets a newly inflated layout.
        ViewGroup layout = (ViewGroup) mInflator.inflate(R.layout.new_home_page_pager_view, container, false);
        TextView mRouteName = (TextView) layout.findViewById(R.id.card_city_route_text);
        TextView mRouteFare = (TextView) layout.findViewById(R.id.card_city_route_price);
        TextView mRouteInfo = (TextView) layout.findViewById(R.id.card_city_extra_text);
        AnimatedNetworkImageView mImage = (AnimatedNetworkImageView) layout.findViewById(R.id.card_city_bg);

        mRouteName.setText( mOutstationData.get(position).getHeadingText());;
        mRouteFare.setText( mOutstationData.get(position).getSubHeadingText());;
        mRouteInfo.setText( mOutstationData.get(position).getExtraText());;
        // Only the exact text "Y" shows the offer badge; any other value hides it.
        if(mOutstationData.get(position).getOfferFlag().equals("Y")){
            layout.findViewById(R.id.card_city_offer_type).setVisibility(View.VISIBLE);
        }else{
            layout.findViewById(R.id.card_city_offer_type).setVisibility(View.GONE);
        }

        // The default drawable shows while the image loads and also when the load fails.
        mImage.setDefaultImageResId(R.drawable.default_drawable);
        mImage.setErrorImageResId(R.drawable.default_drawable);
        mImage.setImageUrl(mOutstationData.get(position).getImgUrl(), mImageLoader);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // onClick reads this tag back to know which page was tapped.
        layout.setTag(position);
        layout.setOnClickListener(this);
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View view) {
        Integer position = (Integer) view.getTag();
        // Only a view whose id is card_from_server is handled; a click on any other id does
        // nothing, and a view without a tag is skipped.
        switch(view.getId()) {
            case R.id.card_from_server:
                if (position != null) {
                    mPagerItemClickCallback.openDataOnClickOfPagerAdapter(view, position);
                }
                break;
        }
    }
}
