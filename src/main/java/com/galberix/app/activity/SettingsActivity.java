/*
 * Settings screen with one notifications switch, initialised from the locally stored status. Each
 * toggle sends a GET to the server carrying the device ID, the GCM token and "Y" or "N", and the
 * stored status is written only on success. On failure the switch is put back to the stored value
 * without firing a new request, and a toast reports the error.
 */
package com.galberix.app.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.UpdateNotificationStatusModel;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

public class SettingsActivity extends AppCompatActivity implements
		CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setupToolbar();
		Switch notificationsSwitch = (Switch) findViewById(R.id
				.notifications_switch);
		notificationsSwitch.setChecked(Utils.getNotificationStatus(this));
		notificationsSwitch.setOnCheckedChangeListener(this);
	}

	/**
	 * The built-in title is hidden and the toolbar's own TextView shows "Settings"; the home
	 * button is handled in onOptionsItemSelected.
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			((TextView) toolbar.findViewById(R.id.place_name_tv)).setText
					("Settings");
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean
			isChecked) {
		// Each toggle, including quick repeats, sends its own request.
		updateNotificationStatus(isChecked);
	}

	private void updateNotificationStatus(boolean isChecked) {
		GsonRequest<UpdateNotificationStatusModel> request;
		request = new GsonRequest<>(Request.Method.GET, Constants
				.getUpdateNotificationStatusURL(Utils.getDeviceId(this), Utils
				.getGCMToken(this), isChecked ? "Y" : "N"),
				UpdateNotificationStatusModel.class, null,
				getUpdateNotificationStatusSuccessListener(isChecked),
				getUpdateNotificationStatusErrorListener());
		// First timeout 30000 ms, up to 2 retries, each timeout growing by twice itself: 30 s,
		// then 90 s, then 270 s.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
		AppController.getInstance().addToRequestQueue(request);
	}

	private Response.Listener<UpdateNotificationStatusModel>
	getUpdateNotificationStatusSuccessListener(final boolean isChecked) {
		return new Response.Listener<UpdateNotificationStatusModel>() {
			@Override
			public void onResponse(UpdateNotificationStatusModel
					updateNotificationStatusModel) {
				// The stored status changes only once the server answers. On error nothing is
				// stored, and the switch is set back to the stored value.
				Utils.updateNotificationStatus(SettingsActivity.this,
						isChecked);
			}
		};
	}

	private Response.ErrorListener getUpdateNotificationStatusErrorListener
			() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Switch notificationsSwitch = (Switch) findViewById(R.id
						.notifications_switch);
				// Removing the listener first keeps setChecked from calling onCheckedChanged and
				// sending another request.
				notificationsSwitch.setOnCheckedChangeListener(null);
				notificationsSwitch.setChecked(Utils.getNotificationStatus(
						SettingsActivity.this));
				notificationsSwitch.setOnCheckedChangeListener(SettingsActivity.this);
				Toast.makeText(SettingsActivity.this,
						"Could not update notification settings",
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home arrow closes the screen like Back.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
