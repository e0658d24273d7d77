/*
 * Bundles the image, text and layout views of one taxi entry as public fields with no logic, so
 * code that builds the entry can find each view once and set it later: brand icon, name, surge,
 * fare, ETA, book action, rate-card group and a details table.
 */
package com.galberix.app.utils;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

public class TaxiListHolder {
    public ImageView taxiBrandIcon;
    public TextView taxiName;
    public TextView taxiSurge;
    public TextView taxiFare;
    public TextView taxiEta;
    public TextView taxiBook;
    public LinearLayout taxiRateContainer;
    public RelativeLayout taxiRateCardImageContainer;
    public ImageView taxiRateCardImage;
    public TextView taxiRateCard;
    public TextView taxiRateCardUpper;
    public TextView taxiRateCardLower;
    public TextView taxiSurgeImage;
    public TableLayout taxiInfo;
}
