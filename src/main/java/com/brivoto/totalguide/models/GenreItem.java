/*
 * Maps a genre id and name from JSON and also holds static genre tables for movies and TV that
 * every instance shares. The static lists collect ids and names. setMovieArrays and setTvArrays
 * copy the lists' current contents into the matching arrays, so the arrays reflect only additions
 * made before the last call.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GenreItem implements Serializable{
	private static final long serialVersionUID = 3680850765426729098L;
	@JsonProperty("GenreId")
	private String id;
	
	@JsonProperty("GenreName")
	private String name;
	
	
	/**
	 * These lists and the arrays below are static, so they are shared by every instance and are
	 * not synchronised.
	 */
	public static List<String> movieIds = new ArrayList<String>();
	public static List<String> movieNames = new ArrayList<String>();
	public static List<String> tvIds = new ArrayList<String>();
	public static List<String> tvNames = new ArrayList<String>();

	public static String MovieIds[];
	public static String MovieNames[];
	public static String TvIds[];
	public static String TvNames[];
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public static void setMovieArrays(){
		
		// Each call builds new arrays sized to the lists at that moment; an empty list yields an
		// empty array. The arrays stay null until the first call.
		MovieIds = movieIds.toArray(new String[movieIds.size()]);
		MovieNames = movieNames.toArray(new String[movieNames.size()]);
	}
	
	public static void setTvArrays(){
		
		TvIds = tvIds.toArray(new String[tvIds.size()]);
		TvNames = tvNames.toArray(new String[tvNames.size()]);
	}
}
