/*
 * Jackson data model for a favorites payload: four JSON keys map to one channel list and three
 * string sets, and each has a plain getter and setter.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

/**
 * Unknown keys in the input are skipped rather than making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoviUserFavoritesData
{
	/**
	 * JSON key names differ from the field names. Renaming a field keeps the key, but editing an
	 * annotation value changes which key is read and written. A key missing from the input leaves
	 * its field null.
	 */
	@JsonProperty("Networks")
	List<ChannelUniqueIdentifierInfo> favChannelArray;
	@JsonProperty("Programs")
	Set<String> favPrograms;
	@JsonProperty("Celebrities")
	Set<String> favCelebrities;
	@JsonProperty("TvSeries")
	Set<String> favTVSeries;
	public List<ChannelUniqueIdentifierInfo> getFavChannelArray() {
		return favChannelArray;
	}
	public void setFavChannelArray(List<ChannelUniqueIdentifierInfo> favChannelArray) {
		this.favChannelArray = favChannelArray;
	}
	public Set<String> getFavPrograms() {
		return favPrograms;
	}
	public void setFavPrograms(Set<String> favPrograms) {
		this.favPrograms = favPrograms;
	}
	public Set<String> getFavCelebrities() {
		return favCelebrities;
	}
	public void setFavCelebrities(Set<String> favCelebrities) {
		this.favCelebrities = favCelebrities;
	}
	public Set<String> getFavTVSeries() {
		return favTVSeries;
	}
	public void setFavTVSeries(Set<String> favTVSeries) {
		this.favTVSeries = favTVSeries;
	}
}
