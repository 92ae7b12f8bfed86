/*
 * Callback told the serial number of a finished zip asset request, on success or failure.
 */
package com.brivoto.totalguide.handlers;

public interface ZipDataHandler {
	public void onCallFinish(int sn);
}
