/*
 * Lets a host forward its activity lifecycle calls and activity results to an implementer, and
 * start or stop its updates.
 */
package com.galberix.app.interfaces;

import android.content.Intent;

public interface LocationDetectorInterface {
	public void onActivityPause();
	public void onActivityResume();
	public void onActivityStart();
	public void onActivityStop();
	public void onActivityResult(int requestCode, Intent data);
	public void startUpdatesHandler();
	public void stopUpdatesHandler();

}
