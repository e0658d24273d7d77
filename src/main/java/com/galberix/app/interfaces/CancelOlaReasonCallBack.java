/*
 * Single callback that delivers an OlaCancelReasons result to its receiver.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.OlaCancelReasons;

public interface CancelOlaReasonCallBack {
	void onCancelOlaReason(OlaCancelReasons olaCabReasonDetails);
}
