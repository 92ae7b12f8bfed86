/*
 * Maps one list entry of a JSON feed: its title, numeric list type, item count and the nested
 * select items read from the SelectList array. The ListType_ constants give names to the integer
 * list types 0 to 9. They are public and not final, so any code can reassign them.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ForYouList {

	public static int ListType_TVShowTiles = 0;
	public static int ListType_MoviesTiles = 1;
	public static int ListType_Advertisement = 2;
	public static int ListType_FeatureContent = 3;
	public static int ListType_ProgramList = 4;
	public static int ListType_FavoriteChannels = 5;
	public static int ListType_MyDVR = 6;
	public static int ListType_SelectList = 7;
	public static int ListType_Recommendations = 8;
	public static int ListType_FavoriteCelebrities = 9;

	@JsonProperty("ListTitle")
	private String ListTitle;

	@JsonProperty("ListType")
	private Integer ListType;
	
	/**
	 * The JSON key SelectList fills genrelist, which getGenrelist returns as is; it is null when
	 * the key is absent.
	 */
	@JsonProperty("SelectList")
	private List<ForYouListType> genrelist;

	@JsonProperty("Count")
	private Integer Count;

	public List<ForYouListType> getGenrelist() {
		return genrelist;
	}

	public void setGenrelist(List<ForYouListType> genrelist) {
		this.genrelist = genrelist;
	}

	public String getListTitle() {
		return ListTitle;
	}

	public void setListTitle(String listTitle) {
		ListTitle = listTitle;
	}

	public Integer getCount() {
		return Count;
	}

	public void setCount(Integer count) {
		Count = count;
	}

	public Integer getListType() {
		return ListType;
	}

	public void setListType(Integer listType) {
		ListType = listType;
	}

}
