/*
 * Reports a pager item tap with its view and its position.
 */
package com.galberix.app.interfaces;

import android.view.View;

public interface PagerItemClickListener {
	void openDataOnClickOfPagerAdapter(View view, int position);
}
