/*
 * Carries the locale, country code and postal-code-required setting that Jackson reads from JSON
 * keys of the same names, ignoring unknown keys.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PostalCode implements Serializable{
	
	private static final long serialVersionUID = 1067048174763605897L;
	
	@JsonProperty("Locale")
	private String Locale;
	
	@JsonProperty("MSOCountryCode")
	private String MSOCountryCode;
	
	/**
	 * Kept as the text the JSON sent rather than as a boolean, so callers compare strings to learn
	 * whether a postal code is needed.
	 */
	@JsonProperty("PostalCodeRequired")
	private String PostalCodeRequired;
	
	public String getMSOCountryCode() {
		return MSOCountryCode;
	}

	public void setMSOCountryCode(String mSOCountryCode) {
		MSOCountryCode = mSOCountryCode;
	}

	public String getPostalCodeRequired() {
		return PostalCodeRequired;
	}

	public void setPostalCodeRequired(String postalCodeRequired) {
		PostalCodeRequired = postalCodeRequired;
	}

	public String getLocale() {
		return Locale;
	}

	public void setLocale(String locale) {
		Locale = locale;
	}

	
}
