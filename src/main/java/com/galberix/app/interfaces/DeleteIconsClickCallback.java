/*
 * Receives edit and delete icon taps, each with the tapped PlaceModel.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.PlaceModel;

public interface DeleteIconsClickCallback {
	 void  onEditIconClick(PlaceModel data);
	 void  onDeleteIconClick(PlaceModel data);
}
