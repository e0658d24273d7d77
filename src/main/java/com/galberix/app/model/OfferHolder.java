/*
 * Bundles three public TextViews for one offer's title, description and date.
 */
package com.galberix.app.model;

import android.widget.TextView;

public class OfferHolder {
    public TextView mOfferTitle, mOfferDesc, mOfferDate;
}
