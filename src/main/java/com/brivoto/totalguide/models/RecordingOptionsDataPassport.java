/*
 * Supplies the Passport variant of the recording option tables: each populate override replaces
 * one inherited list with a fresh ArrayList of tuples, and each tuple pairs a string resource id
 * with the value that choice stands for. The first four lists decide which option rows appear and
 * in what order. The later lists hold the values a user can pick for each RecordingOption row.
 * Value types differ per list: enum constants, enum names as Strings, whole-number minutes or
 * counts, and Booleans. getDefautSeriesOpts builds a SeriesOpts whose fields each match one entry
 * of the corresponding value list.
 */
package com.brivoto.totalguide.models;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.RecordingService;

import java.util.ArrayList;

/**
 * Every method here only assigns inherited protected fields or builds a new object, so the class
 * keeps no state of its own.
 */
public class RecordingOptionsDataPassport extends RecordingOptionsData
{
	/**
	 * Three rows only: save, start and stop. The other option lists begin with these same three
	 * rows in the same order, so save, start and stop sit at indices 0, 1 and 2 in all four lists.
	 */
	@Override
	protected void populateOneTimeOnlyOptionsList()
	{
	    // A new list is assigned on each call, so calling this again replaces the earlier contents
	    // instead of appending duplicate rows.
	    dvr_recording_options_list_one_time_only = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    dvr_recording_options_list_one_time_only.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_save,
	                RecordingService.RecordingOption.SAVE_UNTIL));
	    dvr_recording_options_list_one_time_only.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_start_rec,
	            RecordingService.RecordingOption.START_RECORDING));
	    dvr_recording_options_list_one_time_only.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_stop_rec,
	            RecordingService.RecordingOption.STOP_RECORDING));
	}

	/** This array holds the list of recording options to be displayed for one time recordings with a
	 *  switch to make a series recording, in a pre-defined order
	 */
	@Override
	protected void populateOneTimeWithSwitchOptionsList()
	{
	    // The leading three rows match the one-time list, and the series switch row is appended
	    // after them.
	    dvr_recording_options_list_one_time_with_switch = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    dvr_recording_options_list_one_time_with_switch.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_save, 
	            RecordingService.RecordingOption.SAVE_UNTIL));
	    dvr_recording_options_list_one_time_with_switch.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_start_rec,
	            RecordingService.RecordingOption.START_RECORDING));
	    dvr_recording_options_list_one_time_with_switch.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_stop_rec,
	            RecordingService.RecordingOption.STOP_RECORDING));
	    // The switch row carries null instead of a RecordingOption, so any code that maps a row of
	    // this list to an option must allow for null at index 3.
	    dvr_recording_options_list_one_time_with_switch.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_series_rec_switch,
	            null));
	}

	/** This array holds the list of recording options to be displayed for series only recordings
	 *  in a pre-defined order
	 */
	@Override
	protected void populateSeriesOnlyOptionsList()
	{
	    // There is no switch row here, so the series options follow straight after the stop row:
	    // EPISODES_TO_RECORD is at index 3 in this list but at index 4 in the entire list.
	    dvr_recording_options_list_only_series = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    dvr_recording_options_list_only_series.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_save,
	            RecordingService.RecordingOption.SAVE_UNTIL));
	    dvr_recording_options_list_only_series.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_start_rec,
	            RecordingService.RecordingOption.START_RECORDING));
	    dvr_recording_options_list_only_series.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_stop_rec,
	            RecordingService.RecordingOption.STOP_RECORDING));
	    dvr_recording_options_list_only_series.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_episodes_to_record,
	            RecordingService.RecordingOption.EPISODES_TO_RECORD));
	    dvr_recording_options_list_only_series.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_episodes_to_keep,
	            RecordingService.RecordingOption.EPISODES_TO_KEEP));
	    dvr_recording_options_list_only_series.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_air_times,
	            RecordingService.RecordingOption.AIR_TIMES));
	    dvr_recording_options_list_only_series.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_channel,
	            RecordingService.RecordingOption.CHANNEL));
	    dvr_recording_options_list_only_series.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_days_to_rec,
	            RecordingService.RecordingOption.DAYS_TO_RECORD));
	}

	/** This array holds the list of entire recording options in a pre-defined order
	 */
	@Override
	protected void populateEntireOptionsList()
	{
	    // Joins the with-switch rows and the series-only rows, nine in all. Indices 0 to 3 match
	    // the with-switch list, and indices 4 to 8 hold the five series options in the same order
	    // as the series-only list.
	    dvr_recording_options_list = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    dvr_recording_options_list.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_save,
	            RecordingService.RecordingOption.SAVE_UNTIL));
	    dvr_recording_options_list.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_start_rec,
	            RecordingService.RecordingOption.START_RECORDING));
	    dvr_recording_options_list.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_stop_rec,
	            RecordingService.RecordingOption.STOP_RECORDING));
	    // The null value again marks the series switch row, at index 3.
	    dvr_recording_options_list.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_series_rec_switch,
	            null));
	    dvr_recording_options_list.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_episodes_to_record,
	            RecordingService.RecordingOption.EPISODES_TO_RECORD));
	    dvr_recording_options_list.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_episodes_to_keep,
	            RecordingService.RecordingOption.EPISODES_TO_KEEP));
	    dvr_recording_options_list.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_air_times,
	            RecordingService.RecordingOption.AIR_TIMES));
	    dvr_recording_options_list.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_channel,
	            RecordingService.RecordingOption.CHANNEL));
	    dvr_recording_options_list.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.recording_option_days_to_rec,
	            RecordingService.RecordingOption.DAYS_TO_RECORD));
	}

	/** This array holds the list of save-until options */
	@Override
	protected void populateSaveUntilOptionMap()
	{
	    // Values are stored as enum name Strings rather than as the constants, matching the String
	    // that getDefautSeriesOpts assigns to saveUntil.
	    saveUntilValuesList = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    // SPACE_NEEDED comes first and is also the default.
	    saveUntilValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_save_until_space_needed,
	            RecordingService.SaveUntilValues.SPACE_NEEDED.name()));
	    saveUntilValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_save_until_delete,
	            RecordingService.SaveUntilValues.DELETE.name()));
	}

    /** This array holds the list of startOffsetMinutes options */
    @Override
    protected void populateStartRecordingOptionMap() {
        // A positive start offset means starting before the scheduled time. min_early_10 maps to
        // 10, on_time to 0 and min_late_10 to -10, giving 21 entries from +10 down to -10 in steps
        // of one.
        startRecordingValuesList = new ArrayList<RecordingStringidObjectvalueTuple>();
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_10,10));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_9,9));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_8,8));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_7,7));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_6,6));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_5,5));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_4,4));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_3,3));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_2,2));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_1,1));
        // The 0 entry, at index 10, matches the default startOffsetMin of 0.
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.on_time,0));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_1,-1));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_2,-2));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_3,-3));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_4,-4));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_5,-5));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_6,-6));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_7,-7));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_8,-8));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_9,-9));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_10,-10));
    }

    /** This array holds the list of endOffsetMinutes options */
    @Override
    protected void populateStopRecordingOptionMap() {
        // The sign runs opposite to the start list: for the end offset, early resource names map
        // to negative numbers and over names to positive ones. So min_early_5 is 5 in the start
        // list but -5 here.
        stopRecordingValuesList = new ArrayList<RecordingStringidObjectvalueTuple>();
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_10,-10));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_9,-9));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_8,-8));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_7,-7));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_6,-6));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_5,-5));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_4,-4));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_3,-3));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_2,-2));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_1,-1));
        // The 0 entry at index 10 matches the default endOffsetMin.
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.on_time,0));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_over_1,1));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_over_2,2));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_over_3,3));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_over_4,4));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_over_5,5));
        // Past five minutes, the steps jump to 15 and 30 and then to whole hours written in
        // minutes: hr_over_1 is 60 and hr_over_2 is 120, so every value in this list is in
        // minutes.
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_over_15,15));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_over_30,30));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.hr_over_1,60));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.hr_over_2,120));
    }

	/** This array holds the list of episodes-to-record options */
	@Override
	protected void populateEpisodesToRecordOptionMap()
	{
	    // This list holds the EpisodeType constants themselves, not their names. ALL comes first
	    // and is the default episodeType.
	    episodesToRecordValuesList = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    episodesToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_epi_torec_with_repeats,
	            RecordingDetail.EpisodeType.ALL));
	    episodesToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_epi_torec_first_run,
	            RecordingDetail.EpisodeType.NEW));
	}

	/** This array holds the list of episodes-to-keep options */
	@Override
	protected void populateEpisodesToKeepOptionMap()
	{
	    episodesToKeepValuesList = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    // 0 is paired with the keep-all resource and is the default episodesToKeep. The values 1
	    // to 5 follow the resource names one to one.
	    episodesToKeepValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_all,0));
	    episodesToKeepValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_1,1));
	    episodesToKeepValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_2,2));
	    episodesToKeepValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_3,3));
	    episodesToKeepValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_4,4));
	    episodesToKeepValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_5,5));
	}

	/** This array holds the list of air-times options */
	@Override
	protected void populateAirTimesOptionMap()
	{
	    airTimesValuesList = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    // true pairs with ro_air_time_this and false with ro_air_time_all. The default
	    // thisTimeAiringOnly of false therefore selects the second row.
	    airTimesValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_air_time_this,true));
	    airTimesValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_air_time_all,false));
	}

	/** This array holds the list of channel options */
	@Override
	protected void populateChannelOptionMap()
	{
	    channelValuesList = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    // Stored as enum names, like the save-until list. SPECIFIC at index 1 is the default
	    // channelType, not ANY at index 0.
	    channelValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_channel_any,RecordingService.ChannelTypes.ANY.name()));
	    channelValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_channel_this,RecordingService.ChannelTypes.SPECIFIC.name()));
	    channelValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_channel_sd,RecordingService.ChannelTypes.ANY_SD.name()));
	    channelValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_channel_hd,RecordingService.ChannelTypes.ANY_HD.name()));
	}

	/** This array holds the list of days-to-record options */
	@Override
	protected void populateDaysToRecordOptionMap()
	{
	    // Holds RecordingDaysOptions constants: three grouped choices, then one entry per day from
	    // Monday to Sunday, ten in all. ANY_DAY is first and is the default.
	    daysToRecordValuesList = new ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple>();
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_any,
	            RecordingService.RecordingDaysOptions.ANY_DAY));
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_weekday,
	            RecordingService.RecordingDaysOptions.WEEKDAYS));
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_weekend,
	            RecordingService.RecordingDaysOptions.WEEKENDS));
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_monday,
	            RecordingService.RecordingDaysOptions.MONDAY));
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_tuesday,
	            RecordingService.RecordingDaysOptions.TUESDAY));
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_wednesday,
	            RecordingService.RecordingDaysOptions.WEDNESDAY));
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_thursday,
	            RecordingService.RecordingDaysOptions.THURSDAY));
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_friday,
	            RecordingService.RecordingDaysOptions.FRIDAY));
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_saturday,
	            RecordingService.RecordingDaysOptions.SATURDAY));
	    daysToRecordValuesList.add(new RecordingOptionsData.RecordingStringidObjectvalueTuple(R.string.ro_rec_days_sunday, 
	            RecordingService.RecordingDaysOptions.SUNDAY));
	}

	/**
	 * A new SeriesOpts is built on every call, so no two callers share one. Each field is set to a
	 * value that appears in its matching list: the SPACE_NEEDED name, 0 for both offsets,
	 * EpisodeType.ALL, 0 episodes to keep, the SPECIFIC name, false for air times, and ANY_DAY.
	 */
	@Override
	public RecordingService.SeriesOpts getDefautSeriesOpts()
	{
		RecordingService.SeriesOpts	seriesOpts = new RecordingService.SeriesOpts();
		seriesOpts.saveUntil = RecordingService.SaveUntilValues.SPACE_NEEDED.name();
		seriesOpts.startOffsetMin = 0;
		seriesOpts.endOffsetMin = 0;
		seriesOpts.episodeType = RecordingDetail.EpisodeType.ALL;
		seriesOpts.episodesToKeep = 0;
		seriesOpts.channelType = RecordingService.ChannelTypes.SPECIFIC.name();
		seriesOpts.thisTimeAiringOnly = false;
		seriesOpts.recordingDays = RecordingService.RecordingDaysOptions.ANY_DAY;
		
		return seriesOpts;
	}
}
