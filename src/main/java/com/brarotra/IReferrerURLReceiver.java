/*
 * Callback pair reporting a referrer URL on success or an error text on failure.
 */
package com.brarotra;

public interface IReferrerURLReceiver {
	void OnSuccess(String url);
	void OnFail(String error);
}
