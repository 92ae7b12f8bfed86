/*
 * Carries two server timestamps as Date objects, one for the current time and one labelled as the
 * build time, with plain accessors and no parsing or validation.
 */
package com.brivoto.totalguide.models;

import java.util.Date;

public class ServerDateTimeInfo {

	/**
	 * Both fields stay null until their setters are called.
	 */
	private Date serverUTCDateTime;
	private Date serverBuiltUTCDateTime;

	public Date getServerUTCDateTime() {
		return serverUTCDateTime;
	}

	public void setServerUTCDateTime(Date serverUTCDateTime) {
		this.serverUTCDateTime = serverUTCDateTime;
	}

	public Date getServerBuiltUTCDateTime() {
		return serverBuiltUTCDateTime;
	}

	public void setServerBuiltUTCDateTime(Date serverBuiltUTCDateTime) {
		this.serverBuiltUTCDateTime = serverBuiltUTCDateTime;
	}

}
