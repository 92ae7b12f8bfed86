/*
 * Receives a security token and user id from JSON under the capitalized keys SecurityToken and
 * UserId, ignoring any other keys.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAccountDetails {
	/**
	 * The JsonProperty name is what matches the wire key; the capitalized field name plays no part
	 * in binding.
	 */
	@JsonProperty("SecurityToken")
	private String SecurityToken;
	@JsonProperty("UserId")
	private String UserId;

	public String getSecurityToken() {
		return SecurityToken;
	}

	public void setSecurityToken(String securityToken) {
		SecurityToken = securityToken;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}

}
