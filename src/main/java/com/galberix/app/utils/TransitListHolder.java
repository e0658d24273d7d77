/*
 * Holds the three text views and two view groups of one transit entry as public fields, without
 * logic.
 */
package com.galberix.app.utils;

import android.view.ViewGroup;
import android.widget.TextView;

public class TransitListHolder {
    public TextView transitTripInfoTextFirst;
    public TextView transitTripInfoTextSecond;
    public TextView transitWalkInfoText;
    public ViewGroup transitImageLayout;
    public ViewGroup transitNearbyPublicOption;

}
