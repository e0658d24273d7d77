/*
 * Keeps the favourite-places screen in step with the local database: every change goes through
 * FavouritePlacesDBHelper and is followed by refreshList, which rereads all rows and refills the
 * adapter. The adapter reports edit and delete taps through the DeleteIconsClickCallback methods,
 * and each opens a small dialog whose OK button does the database work. The add button passes the
 * user's coordinates on to the picker, and onActivityResult reloads only for this screen's request
 * code together with RESULT_OK.
 */
package com.galberix.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galberix.app.R;
import com.galberix.app.adapter.FavouritePlacesActivityAdapter;
import com.galberix.app.db.FavouritePlacesDBHelper;
import com.galberix.app.interfaces.DeleteIconsClickCallback;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.utils.Utils;

import java.util.List;

/**
 * Lists the saved favourite places, renames and deletes them, and adds new ones through
 * FavouritePlacesAutosuggestorActivity, which saves the picked place itself and answers RESULT_OK
 * with an empty Intent, so a successful result only reloads the list.
 */
public class FavouritePlacesActivity extends AppCompatActivity implements DeleteIconsClickCallback, View.OnClickListener {

    /**
     * Request code matched in onActivityResult; any other request, or a cancelled pick, leaves the
     * list as it is.
     */
    private static final int REQUEST_CODE_ADD_FAVOURITE_PLACE = 301;

    private FavouritePlacesActivityAdapter mAdapter;
    private FavouritePlacesDBHelper mFavouritePlacesDBHelper;
    /**
     * User's coordinates from the launching Intent, kept only to pass on to the picker.
     */
    private double mLat, mLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourite_places_activity_screen);

        // The screen must be started with extras; a missing LATITUDE or LONGITTUDE key reads as
        // 0.0 from the Bundle.
        Bundle b = getIntent().getExtras();
        mLat = b.getDouble("LATITUDE");
        mLng = b.getDouble("LONGITTUDE");

        mFavouritePlacesDBHelper = new FavouritePlacesDBHelper(this);
        // The activity is both the adapter's context and its icon-click callback, so row taps come
        // back to onEditIconClick and onDeleteIconClick.
        mAdapter = new FavouritePlacesActivityAdapter(this, this);
        ((ListView) findViewById(R.id.favourite_places_lv)).setAdapter(mAdapter);
        findViewById(R.id.favourite_places_add_btn).setOnClickListener(this);
        refreshList();
    }

    /**
     * Rereads the whole table instead of patching the adapter, so after an add, rename or delete
     * the list matches the database.
     */
    private void refreshList() {
        List<PlaceModel> places = mFavouritePlacesDBHelper.fetchCompleteData();
        mAdapter.setData(places);
        mAdapter.notifyDataSetChanged();
        // A null or empty result shows the empty-state text and a non-empty one hides it, so the
        // text follows each reload.
        findViewById(R.id.favourite_places_empty_tv).setVisibility(places == null || places.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.favourite_places_add_btn) {
            // The picker biases its suggestions around the user's place.
            Intent intent = new Intent(this, FavouritePlacesAutosuggestorActivity.class);
            intent.putExtra("LATITUDE", mLat);
            intent.putExtra("LONGITTUDE", mLng);
            startActivityForResult(intent, REQUEST_CODE_ADD_FAVOURITE_PLACE);
            Utils.animateActivity(this, "fadein");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD_FAVOURITE_PLACE && resultCode == Activity.RESULT_OK) {
            refreshList();
        }
    }

    @Override
    public void onEditIconClick(final PlaceModel data) {
        // A new dialog is built on each tap, prefilled with the current upper name and with the
        // cursor placed at its end.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_to_favourite);
        final EditText placeNameEt = (EditText) dialog.findViewById(R.id.place_name_et);
        placeNameEt.setText(data.getPlaceNameUpper());
        placeNameEt.setSelection(placeNameEt.getText().length());
        // The dialog is not shown once the activity is finishing, but the listeners below are
        // still set on it.
        if (!isFinishing()) {
            dialog.show();
        }
        dialog.findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String placeName = placeNameEt.getText().toString();
                // Names need at least two characters, as when a place is first bookmarked.
                if (placeName.length() > 1) {
                    // For example "Ab" is saved and the list reloaded, while "A" keeps the dialog
                    // open and shows the toast.
                    mFavouritePlacesDBHelper.changePlaceNameUpper(data, placeName);
                    Utils.hideKeyboard(FavouritePlacesActivity.this, placeNameEt);
                    dialog.dismiss();
                    refreshList();
                } else {
                    Utils.showToast(FavouritePlacesActivity.this, "Enter minimum two characters", Toast.LENGTH_SHORT);
                }
            }
        });
        dialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel changes nothing in the database, so no reload follows.
                Utils.hideKeyboard(FavouritePlacesActivity.this, placeNameEt);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onDeleteIconClick(final PlaceModel data) {
        // Confirmation dialog; the prompt quotes the place's upper name so the user sees which row
        // will go.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_remove_from_favourite);
        ((TextView) dialog.findViewById(R.id.dialog_prompt_tv)).setText("Remove '" + data.getPlaceNameUpper() + "' from favourites ?");
        if (!isFinishing()) {
            dialog.show();
        }
        dialog.findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is removed first and the list reread after, so the deleted place
                // disappears at once.
                mFavouritePlacesDBHelper.removeData(data);
                dialog.dismiss();
                refreshList();
            }
        });
        dialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The "back" animation is asked for after super.onBackPressed() has begun closing the
        // screen.
        Utils.animateActivity(this, "back");
    }
}
