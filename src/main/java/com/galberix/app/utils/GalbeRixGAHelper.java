/*
 * Reports one screen view to Google Analytics: each call builds a new tracker for the fixed
 * property ID, names the screen and sends an app-view hit.
 */
package com.galberix.app.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GalbeRixGAHelper {
	
	public void sendView(String screenName, Context ctx) {
		GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);
		Tracker tracker = ga.newTracker("UA-XXXXXXXX-X");
		tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
	}

}
