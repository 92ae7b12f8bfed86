/*
 * Receives the server's current time and minimum app version time from JSON under the keys
 * CurrentDateTime and MinAppVersionDateTime, keeping both as raw strings. Unknown keys are
 * ignored.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerUTCInfo {

	/**
	 * Kept as text; any parsing into a date is left to the caller, so the format the server sends
	 * passes through unchanged.
	 */
	@JsonProperty("CurrentDateTime")
	private String CurrentDateTime;

	@JsonProperty("MinAppVersionDateTime")
	private String MinAppVersionDateTime;

	public String getCurrentDateTime() {
		return CurrentDateTime;
	}

	public void setCurrentDateTime(String currentDateTime) {
		CurrentDateTime = currentDateTime;
	}

	public String getMinAppVersionDateTime() {
		return MinAppVersionDateTime;
	}

	public void setMinAppVersionDateTime(String minAppVersionDateTime) {
		MinAppVersionDateTime = minAppVersionDateTime;
	}

}
