package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One address of an ad: an image to show, or an audit to call on "click" or "impression".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvertiseUrl {

	@JsonProperty("action")
	private String action;
	@JsonProperty("url")
	private String url;

	public String getAction() {
		return action;
	}

	public String getUrl() {
		return url;
	}
}
