/*
 * Models one airing of a program as Jackson reads it from a JSON object, with unknown keys ignored
 * and with start time and duration kept as strings. Derived values are parsed fresh on each call:
 * getStartTimeD converts StartTime through DateTimeUtility, getEndTimeD adds the parsed duration
 * to it, and isStale and compareOnStartTime build on those two. StartTimeComparator exposes the
 * start-time ordering for sorting. getChannelAsModel finds the matching channel in the shared
 * GlobalServiceDetailsHolder by a key built from source id and channel name.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.Utils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Program implements Serializable, Cacheble, ICastProgramGenericModel{

	/**
	 * Sorts programs earliest start first by delegating to compareOnStartTime, so it has the same
	 * preconditions.
	 */
	public static class StartTimeComparator implements Comparator<Program> {

		@Override
		public int compare(Program _this, Program _that) {
			return _this.compareOnStartTime(_that);
		}
	}
	
	private static final long serialVersionUID = 767635507730919937L;
	
	@JsonProperty("Id")
	private String 						id;

	@JsonProperty("ProgramType")
	private String 						ProgramType;
	
	@JsonProperty("Title")
	private String 						title;
	
	@JsonProperty("EpisodeTitle")
	private String 						episodeTitle;
	
	  @JsonProperty("secondaryTitle")
	  private String 	                              secondaryTitle;
	  
	@JsonProperty("DetailUrl")
	private String 						detailUrl;
	
	@JsonProperty("ImageUrl")
	private String 						imageUrl;
	
	@JsonProperty("Synopsis")
	private String 						synopsis;
	
	@JsonProperty("SimilarUrl")
	private String 						similarUrl;
	
	@JsonProperty("CreditUrl")
	private String 						creditUrl;
	
	@JsonProperty("AiringsUrl")
	private String 						airingsUrl;

	@JsonProperty("Channel")
	private String 						Channel;
	
	@JsonProperty("ChannelLogo")
	private String 						ChannelLogo;
	
	/**
	 * Kept as text and parsed only when getStartTimeD is called.
	 */
	@JsonProperty("StartTime")
	private String 						StartTime;
	
	/**
	 * Minutes as a string, which getEndTimeD parses with Integer.parseInt, so it must hold a plain
	 * decimal integer.
	 */
	@JsonProperty("DurationInMinutes")
	private String 						durationInMinutes;
	
	@JsonProperty("Subcategory")
	private String 						Subcategory;
	
	@JsonProperty("SeriesId")
	private String	seriesId;
	
	private String serverDetailUrl;
	
	private String						airingInfo;
	
	/**
	 * First half of the lookup key that getChannelAsModel builds.
	 */
	@JsonProperty("SourceId")
	private Integer			ChannelSourceId;
	
	@JsonProperty("CallLetters")
	private String	CallLetters;
	
	  @JsonProperty("ParentalRating")
	  private String	parentalRating;
	
	/**
	 * Defaults to -1 rather than 0, so a count that was never set reads as -1.
	 */
	private int airings = -1;
	

	/**
	 * Compares on start time
	 */
	public int compareOnStartTime(Program that) {
		// Both start times must convert to a Date, because the results are used directly. Equal
		// instants give 0, and each call parses the strings again.
		return (this.getStartTimeD().before(that.getStartTimeD()) ? -1 : (this.getStartTimeD().after(that.getStartTimeD()) ? 1 : 0 ) );
	}
	
	
	@Override
	public String getId() {
		// Whatever Utils.isEmpty treats as empty comes back as null, as in getSeriesId.
		return Utils.isEmpty(id) ? null : id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}



	public String getDetailUrl() {
		return detailUrl;
	}



	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}



	public String getImageUrl() {
		return imageUrl;
	}



	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}



	public String getSynopsis() {
		return synopsis;
	}



	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}



	public String getSimilarUrl() {
		return similarUrl;
	}



	public void setSimilarUrl(String similarUrl) {
		this.similarUrl = similarUrl;
	}



	public String getCreditUrl() {
		return creditUrl;
	}



	public void setCreditUrl(String creditUrl) {
		this.creditUrl = creditUrl;
	}



	public String getAiringsUrl() {
		return airingsUrl;
	}



	public void setAiringsUrl(String airingsUrl) {
		this.airingsUrl = airingsUrl;
	}


	/**
	 * Reports the same size of 1 for every instance through Cacheble.
	 */
	@Override
	public Integer size() {
		return 1;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}



	public void setEpisodeTitle(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}



	public String getDurationInMinutes() {
		return durationInMinutes;
	}



	public void setDurationInMinutes(String durationInMinutes) {
		this.durationInMinutes = durationInMinutes;
	}



	public String getChannel() {
		return Channel;
	}



	public void setChannel(String channel) {
		Channel = channel;
	}



	public String getChannelLogo() {
		return ChannelLogo;
	}



	public void setChannelLogo(String channelLogo) {
		ChannelLogo = channelLogo;
	}



	public String getStartTime() {
		return StartTime;
	}



	public void setStartTime(String startTime) {
		StartTime = startTime;
	}

	public String getProgramType() {
		return ProgramType;
	}


	public void setProgramType(String programType) {
		ProgramType = programType;
	}


	public int getAirings() {
		return airings;
	}


	public void setAirings(int airings) {
		this.airings = airings;
	}

	public String getSubcategory() {
		return Subcategory;
	}


	public void setSubcategory(String subcategory) {
		Subcategory = subcategory;
	}

	public Integer getChannelSourceId() {
		return ChannelSourceId;
	}

	public void setChannelSourceId(Integer channelSourceId) {
		ChannelSourceId = channelSourceId;
	}
	public String getAiringInfo() {
		return airingInfo;
	}
	
	public void setAiringInfo(String as) {
		airingInfo = as;
	}
	
	public void calculateAiringInfo() {
		// Passes the raw start and duration strings, and DateTimeUtility does the parsing for this
		// overload.
		setAiringInfo(DateTimeUtility.getTimeInfo(getStartTime(), getDurationInMinutes()));
	}

	public String getServerDetailUrl() {
		return serverDetailUrl;
	}

	public void setServerDetailUrl(String serverDetailUrl) {
		this.serverDetailUrl = serverDetailUrl;
	}

	public String getSeriesId() {
		return Utils.isEmpty(seriesId) ? null : seriesId;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}


	/**
	 * @return the callLetters
	 */
	public String getCallLetters() {
		return CallLetters;
	}


	/**
	 * @param callLetters the callLetters to set
	 */
	public void setCallLetters(String callLetters) {
		CallLetters = callLetters;
	}
	
	/**
	 * Returns the channel model which this program is associated with
	 * @return the channelAsModel
	 */
	public Channel getChannelAsModel() {	
		// The key is source id, underscore, channel. Source 1234 and channel "ABC" give
		// "1234_ABC", and a null part turns into the text "null" through string concatenation, for
		// example "null_ABC".
		return GlobalServiceDetailsHolder.getInstance().getChannel(getChannelSourceId() + "_" + getChannel());
	}


	public Date getStartTimeD() {
		// Nothing is cached, so each call converts StartTime again.
		return DateTimeUtility.convertStringToDate(StartTime);
	}
	
	public Date getEndTimeD() {
		Date d = getStartTimeD();
		// Returns null when the start time does not convert, and in that case the duration is
		// never parsed.
		if (d!=null) {
			// A start of 20:00 with duration "90" gives 21:30. A duration that is not an integer
			// string, null included, makes parseInt throw NumberFormatException.
			d = DateTimeUtility.addMinutes(d, Integer.parseInt(getDurationInMinutes()));
		}
		return d;
	}

	/**
	 * Returns if program has both image and detail_url not empty
	 * @return image found or not
	 */
	public boolean hasSelfAndChannelImage() {
		return ! (Utils.isEmpty(getImageUrl()) || Utils.isEmpty(getDetailUrl()));
	}

	/**
	 * Whether the program has no end time or has already ended
	 * @return staleness
	 */
	public boolean isStale() {
		// A program ending at exactly the current instant already counts as stale, because the
		// test is "not after now" rather than "before now".
		return ((getEndTimeD() == null) || (! getEndTimeD().after(DateTimeUtility.utcNow())));
	}

	public String getSecondaryTitle() {
		return secondaryTitle;
	}

	public void setSecondaryTitle(String secondaryTitle) {
		this.secondaryTitle = secondaryTitle;
	}


  public String getParentalRating() {
    return parentalRating;
  }


  public void setParentalRating(String parentalRating) {
    this.parentalRating = parentalRating;
  }
	
}
