package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ForYouDetails {
	
	/**
	 * Private fields without getters are filled from JSON through the annotations only.
	 */
	@JsonProperty("ProgramInfos")
	private List<Program> ForYouProgramInfoList;
	
	@JsonProperty("Count")
	private Integer Count;
	
	@JsonProperty("ListTitle")
	private String ListTitle;
	
	/**
	 * Static, so the value is shared by every instance and is not read from JSON.
	 */
	private static String tvUrl;
	private static String movieUrl;

	/**
	 * @return the tvUrl
	 */
	public static String getTvUrl() {
		return tvUrl;
	}

	/**
	 * @param tvUrl the tvUrl to set
	 */
	public static void setTvUrl(String tvUrl) {
		ForYouDetails.tvUrl = tvUrl;
	}

	/**
	 * @return the movieUrl
	 */
	public static String getMovieUrl() {
		return movieUrl;
	}

	/**
	 * @param movieUrl the movieUrl to set
	 */
	public static void setMovieUrl(String movieUrl) {
		ForYouDetails.movieUrl = movieUrl;
	}

}
