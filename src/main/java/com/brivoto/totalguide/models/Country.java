/*
 * Maps a country record from JSON, keeping locales as raw strings and turning them into Locale
 * objects on each read. Each locale string is split on a hyphen into language and country; a
 * string that fails to parse is logged and skipped rather than thrown. The two postal-code flags
 * arrive as integers and are exposed as booleans that are true only for the value 1.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Country {

	@JsonProperty("CountryName")
	private String name;
	@JsonProperty("CountryCode")
	private String code;
	@JsonProperty("Locales")
	private List<String> locales;
	@JsonProperty("DefaultLocale")
	private String defaultLocale;
	@JsonProperty("IsPostalCodeAlphaNumeric")
	private Integer postalCodeNonNumber;
	@JsonProperty("IsPostalCodeSupported")
	private Integer postalCodeSupported;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<Locale> getLocales() {
		ArrayList<Locale> localeObjs = new ArrayList<Locale>();
		
		// Throws NullPointerException if locales was never set. A string without a hyphen such as
		// "en" raises ArrayIndexOutOfBoundsException inside the try, which is logged, and that
		// entry is left out of the result.
		for (String s : locales) {
			try {
				String[] localeArray = s.split("-");
				localeObjs.add(new Locale(localeArray[0], localeArray[1]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return localeObjs;
	}

	public void setLocales(List<String> locales) {
		this.locales = locales;
	}

	public boolean isPostalCodeNonNumber() {
		// Comparing the Integer to 1 unboxes it, so a missing JSON field throws
		// NullPointerException instead of returning false.
		return this.postalCodeNonNumber == 1;
	}

	public boolean isPostalCodeSupported() {
		return this.postalCodeSupported == 1;
	}

	public void setPostalCodeSupported(Integer postalCodeSupported) {
		this.postalCodeSupported = postalCodeSupported;
	}

	public void setPostalCodeNonNumber(Integer postalCodeNonNumber) {
		this.postalCodeNonNumber = postalCodeNonNumber;
	}

	

	public Locale getDefaultLocale() {
		Locale locale = null;
		// "en-US" gives Locale("en", "US"); a null or hyphenless defaultLocale is caught and
		// logged, and null is returned.
		try {
			String[] localeArray = defaultLocale.split("-");
			locale = new Locale(localeArray[0], localeArray[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return locale;
	}

	public void setDefaultLocale(String defaultLocale) {
		this.defaultLocale = defaultLocale;
	}

}
