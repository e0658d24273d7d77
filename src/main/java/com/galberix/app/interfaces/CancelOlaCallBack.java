/*
 * Callback pair reporting success or failure of a cancellation; both hand the LoadingDialog back
 * to the receiver.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.OlaCabCancelDetails;
import com.galberix.app.ui.LoadingDialog;

public interface CancelOlaCallBack {
	void onCancelOla(OlaCabCancelDetails olaCabCancelDetails, LoadingDialog loadingDialog, String bookingStatus);
	void onCancelFailureOla(LoadingDialog loadingDialog);
}
