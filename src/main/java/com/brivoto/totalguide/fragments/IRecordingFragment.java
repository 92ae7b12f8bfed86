/*
 * Recording screens expose their request id and react to success or failure callbacks.
 */
package com.brivoto.totalguide.fragments;

public interface IRecordingFragment {
	void updateStateOnSuccess();
	void updateStateOnFailure();
	int getRequestId();
}
