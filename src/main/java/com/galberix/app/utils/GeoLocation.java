/*
 * Produces one location fix for a LocationResult callback. getLocation registers listeners on
 * whichever of the GPS and network providers are enabled, then schedules a one-shot task 3 seconds
 * later that falls back to the providers' last known locations. The first of the two listeners and
 * the timer task to win claim() delivers the result and removes both listeners; later arrivals are
 * dropped. The callback gets null when no provider is enabled or no last location exists. It may
 * run on the Timer's background thread.
 */
package com.galberix.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class GeoLocation {
	
	Timer timer;
	LocationManager lm;
	LocationResult locationResult;
	/**
	 * Counts runs of the timer task; reset by each getLocation call.
	 */
	int count = 0;
	boolean gps_enabled = false;
	boolean network_enabled = false;
	/**
	 * Set once a result has been delivered; read and written only through claim().
	 */
	private boolean found = false;
	
	public boolean getLocation(Context context, LocationResult result) {
		//the LocationResult callback passes the location back to the caller
		locationResult = result;
		count = 0;
		// Resetting found lets one instance be reused, but overlapping calls share these fields
		// and would race each other.
		found = false;
		if(lm == null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		//exceptions will be thrown if provider is not permitted.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		
		//don't start listeners if no provider is enabled
		if (!gps_enabled && !network_enabled) {
			// The callback fires synchronously here, before false is returned.
			locationResult.gotLocation(null);
			return false;
		}
		
		// A minimum time and distance of 0 ask for updates as often as the provider gives them;
		// the first update ends the request. Registering without a Looper argument needs a calling
		// thread that has one, such as the main thread.
		if (gps_enabled)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		if (network_enabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, 
					locationListenerNetwork);
		timer = new Timer();
		// Runs GetLastLocation once after 3000 ms unless a listener cancels the timer first.
		timer.schedule(new GetLastLocation(), 3000);
		
		return true;
	}
	
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Cancelling stops a pending fallback, and claim() still guards the case where the
			// timer task has already started.
			timer.cancel();
			if (claim())
				locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer.cancel();
			if (claim())
				locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			 count++;
			 // The schedule is one-shot, so the first run sees 1 and cancels the timer, letting
			 // its thread end after this task.
			 if (count == 1) {
				 timer.cancel();
			 }
			 // Stops here when a listener has already delivered.
			 if (!claim())
				 return;
			 
			 lm.removeUpdates(locationListenerGps);
			 lm.removeUpdates(locationListenerNetwork);
		
			Location net_loc=null, gps_loc=null;
			if(gps_enabled)
			    gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(network_enabled)
			    net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			//if there are both values use the latest one
			if(gps_loc!=null && net_loc!=null){
			    // If GPS time is 1000 and network time 2000, the network fix is sent; equal times
			    // also pick the network fix.
			    if(gps_loc.getTime()>net_loc.getTime())
			        locationResult.gotLocation(gps_loc);
			    else
			        locationResult.gotLocation(net_loc);
			    return;
			}
			
			if(gps_loc!=null){
			    locationResult.gotLocation(gps_loc);
			    return;
			}
			if(net_loc!=null){
			    locationResult.gotLocation(net_loc);
			    return;
			}
			locationResult.gotLocation(null);
		}
	}
	
	/**
	 * Synchronized because the listeners and the timer thread can call this concurrently; exactly
	 * one caller per getLocation gets true.
	 */
	private synchronized boolean claim() {
		if (found)
			return false;
		found = true;
		return true;
	}
	
	/**
	 * Callers subclass this; gotLocation may receive null and may run off the main thread.
	 */
	public static abstract class LocationResult{
	    public abstract void gotLocation(Location location);
	}

}
