/*
 * Base for screens that share a bottom navigation bar. onCreate inflates the subclass layout,
 * binds the bar, turns off its shifting animation and registers this activity as the item
 * listener, and onStart checks the subclass's item each time the screen becomes visible. Choosing
 * a different item starts that item's activity and finishes the current one with no transition, so
 * the bar swaps screens instead of stacking them.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.galberix.app.R;
import com.galberix.app.interfaces.LocationDetectorInterface;

import java.lang.reflect.Field;

public abstract class BaseActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    @Bind(R.id.bottom_navigation)
    BottomNavigationView bottomNavigationView;
    private LocationDetectorInterface locationDetector;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        // Binding must follow setContentView because the bar is looked up in the inflated layout,
        // and the two calls below depend on the bound field.
        ButterKnife.bind(this);
        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
    }

    /**
     * Override this method to return the layout resource file
     */
    protected abstract int getContentViewId();

    /**
     * Override this to return selected item in bottom navigation
     * Can be different for each Activity
     */
    protected abstract int getNavigationMenuItemId();

    /**
     * onStart acitvity, set proper state to bottom navList Menu
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-checking the item on every start keeps the bar correct when the user returns to this
        // screen.
        updateNavigationBarState();
    }

    private void updateNavigationBarState() {
        int actionId = getNavigationMenuItemId();
        selectBottomNavigationBarItem(actionId);
    }

    void selectBottomNavigationBarItem(int itemId) {
        Menu menu = bottomNavigationView.getMenu();
        MenuItem item = menu.findItem(itemId);
        // getNavigationMenuItemId must return an id that is in the bar's menu, or findItem returns
        // null and this line throws.
        item.setChecked(true);
    }

    /**
     * bottom nav list drawer menu selection interface
     */

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int currentActionId = getNavigationMenuItemId();
        int menuId = item.getItemId();

        // Reselecting the current screen's item does nothing, and returning true keeps it shown as
        // selected.
        if (currentActionId == menuId) {
            return true;
        }

        if (menuId == R.id.nav_ola) {
            // Launch taxi list screen
            Intent taxiListScreen = new Intent(this, TaxiOnListViewActivity.class);
            Bundle bundleData = new Bundle();
            bundleData.putDouble("LONGITTUDE", 0.0);
            bundleData.putDouble("LATITUDE", 0.0);
            taxiListScreen.putExtra("SOURCE_ADDRESS", "My Location");
            taxiListScreen.putExtras(bundleData);
            startActivity(taxiListScreen);
            // Finishing, then overriding the transition with 0, 0, removes this screen without
            // animation, so the switch looks like it happens in place.
            finish();
            overridePendingTransition(0, 0);
        } else if (menuId == R.id.nav_favourite) {
            // Launch HomeScreen
            Intent homeScreen = new Intent(this, HomePageActivity.class);
            Bundle bundleData = new Bundle();
            bundleData.putDouble("LONGITTUDE", 0.0);
            bundleData.putDouble("LATITUDE", 0.0);
            // The source label comes from a static field on SplashActivity.
            homeScreen.putExtra("SOURCE_ADDRESS", SplashActivity.sourceLocationName);
            homeScreen.putExtras(bundleData);
            startActivity(homeScreen);
            finish();
            overridePendingTransition(0, 0);
        } else if (menuId == R.id.nav_profile) {
            Intent intent = new Intent(BaseActivity.this, ProfileActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        } else if (menuId == R.id.nav_outstation) {
            Intent intent = new Intent(BaseActivity.this, OutStationSearchFormActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
        // True is returned for every item, including ids matched by no branch, so the bar always
        // marks the tapped item as selected.
        return true;
    }



    public static class BottomNavigationViewHelper {

        /**
         * Turns off shifting through reflection on the private mShiftingMode field of the menu
         * view, which is the bar's first child. Each item then has shifting turned off and its
         * checked state set again so it redraws. If the field is missing or cannot be written, the
         * loop is skipped, the error is logged and the bar keeps its default shifting behaviour.
         */
        public static void disableShiftMode(BottomNavigationView view) {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
            try {
                Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
                shiftingMode.setAccessible(true);
                shiftingMode.setBoolean(menuView, false);
                // Restores the field's accessibility flag after the write.
                shiftingMode.setAccessible(false);
                for (int i = 0; i < menuView.getChildCount(); i++) {
                    BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                    //noinspection RestrictedApi
                    item.setShiftingMode(false);
                    // set once again checked value, so view will be updated
                    //noinspection RestrictedApi
                    item.setChecked(item.getItemData().isChecked());
                }
            } catch (NoSuchFieldException e) {
                Log.e("BNVHelper", "Unable to get shift mode field", e);
            } catch (IllegalAccessException e) {
                Log.e("BNVHelper", "Unable to change value of shift mode", e);
            }
        }
    }


}
