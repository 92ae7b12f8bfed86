package com.brivoto.totalguide;

/**
 * Class to define something to do when an alert is dismissed
 */
public interface OnAlertDismissedListener {
	/**
	 * Method called when an alert is dismissed
	 */
	public void onAlertDismiss();
}
