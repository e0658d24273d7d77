/*
 * Shows the user's bookings in two swipeable tabs, intra-city and outstation, by linking a
 * ViewPager and a TabLayout to a FragmentPagerAdapter. The adapter fills an activity-level
 * position-to-title map, which drives the tab count and the tab labels. getItem creates the
 * fragment for a tab by switching on that title. When INTENT_KEY_SOURCE marks a launch from the
 * outstation booking-complete flow, the outstation tab opens first. In that case Back starts the
 * home page with the caller's coordinates instead of returning to the previous screen.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.fragment.MyBookingsFragmentIntraCity;
import com.galberix.app.fragment.MyBookingsFragmentOutstation;
import com.galberix.app.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class MyBookingsActivity extends AppCompatActivity {


    private Toolbar mToolbar;
    public static final String SOURCE_OUTSTATION_BOOKING_COMPLETE_ACTIVITY = "SOURCE_OUTSTATION_BOOKING_COMPLETE_ACTIVITY";
    public static final String INTENT_KEY_SOURCE = "INTENT_KEY_SOURCE";
    /**
     * Filled by the pager adapter's constructor, so it is empty until setupPagerAdapter has run.
     */
    private Map<Integer, String> mFragmentPositionVsTitleMap; // HashMap used to link the positions of the fragments with their titles.
    private MyBookingsFragmentPagerAdapter myBookingsFragmentPagerAdapter;
    private ViewPager viewPager;
    private int socketTimeout = 30000;
    private String mToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_bookings);
        setupToolbar();
        // The adapter must already be attached before the source check below, since setCurrentItem
        // needs its pages.
        setupPagerAdapter();

        String intentKeySource = getIntent().getStringExtra(INTENT_KEY_SOURCE);
        if (intentKeySource != null && intentKeySource.equals(SOURCE_OUTSTATION_BOOKING_COMPLETE_ACTIVITY)) {
            // Position 1 is the OUTSTATION entry of the title map.
            viewPager.setCurrentItem(1);
        }
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (null != mToolbar) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            TextView nameTextView = (TextView) mToolbar.findViewById(R.id.place_name_tv);
            nameTextView.setText("My Bookings");
        }
    }


    private void setupPagerAdapter() {
        myBookingsFragmentPagerAdapter = new MyBookingsFragmentPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(myBookingsFragmentPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Delegates to onBackPressed so the toolbar's up button follows the same home-page
                // routing as the hardware Back key.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        String intentKeySource = getIntent().getStringExtra(INTENT_KEY_SOURCE);
        if (intentKeySource != null && intentKeySource.equals(SOURCE_OUTSTATION_BOOKING_COMPLETE_ACTIVITY)) {
            Intent gotoHomeActivityIntent = new Intent(MyBookingsActivity.this, HomePageActivity.class);
            // Bundle.getDouble returns 0.0 when the caller did not supply a coordinate; the
            // LONGITTUDE spelling is the key HomePageActivity is given.
            gotoHomeActivityIntent.putExtra("LATITUDE", getIntent().getExtras().getDouble("LATITUDE"));
            gotoHomeActivityIntent.putExtra("LONGITTUDE", getIntent().getExtras().getDouble("LONGITTUDE"));
            startActivity(gotoHomeActivityIntent);
            // Finishing keeps this screen from staying under the home page.
            finish();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Pager adapter supplying the intra-city and outstation booking fragments.
     */
    private class MyBookingsFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Being constant strings, these titles can serve both as tab labels and as case labels in
         * getItem.
         */
        public static final String INTRA_CITY = "INTRA CITY";
        public static final String OUTSTATION = "OUTSTATION";
        /**
         * Records the fragment most recently created for each position; getFragment returns null
         * for a position until getItem has run for it.
         */
        private Map<Integer, Fragment> mPageReferenceMap = new HashMap<>();


        public MyBookingsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            // Filling the map here means getCount and getPageTitle already return two entries by
            // the time the ViewPager and TabLayout query this adapter.
            initializeFragmentPositionVsTitleMap();
        }

        private void initializeFragmentPositionVsTitleMap() {
            mFragmentPositionVsTitleMap = new HashMap<>();
            mFragmentPositionVsTitleMap.put(0, INTRA_CITY);
            mFragmentPositionVsTitleMap.put(1, OUTSTATION);
        }


        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // The ViewPager asks only for positions 0 to getCount() - 1, all of which are keys in
            // the map, so a title is always found.
            String fragmentTitle = mFragmentPositionVsTitleMap.get(position);


            switch (fragmentTitle) {
                case OUTSTATION:
                    // Outstation bookings are set up with a server source and intra-city ones with
                    // a database source, each with its own adapter tag.
                    fragment = MyBookingsFragmentOutstation.newInstance("MY_BOOKING_SOURCE_SERVER", "MY_BOOKINGS_ADAPTER_OUTSTATION");
                    break;

                case INTRA_CITY:
                    fragment = MyBookingsFragmentIntraCity.newInstance("MY_BOOKING_SOURCE_DB", "MY_BOOKINGS_ADAPTER_INTRA_CITY");
                    break;

                default:
                    fragment = null;
                    Log.e("pager", "default");
            }
            // Overwrites any earlier entry for this position, so the map keeps only the latest
            // instance.
            mPageReferenceMap.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentPositionVsTitleMap.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentPositionVsTitleMap.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

    }


}
