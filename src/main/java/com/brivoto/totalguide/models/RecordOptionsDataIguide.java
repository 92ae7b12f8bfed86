/*
 * Builds the option menus for recording settings by filling lists that the RecordingOptionsData
 * base class declares. Each list holds RecordingStringidObjectvalueTuple entries, each pairing a
 * string resource id with the value that choosing that entry stands for. Four lists set out which
 * option rows appear: one-time only, one-time with a series switch, series only, and all rows. One
 * list per option gives that option's choices. getDefautSeriesOpts returns settings whose values
 * match the first choice in the matching value lists.
 */
package com.brivoto.totalguide.models;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.RecordingService;

import java.util.ArrayList;

public class RecordOptionsDataIguide extends RecordingOptionsData {

    /**
     * Each populate method assigns a new ArrayList before adding entries, so calling it again
     * replaces the list rather than adding duplicate rows. The order of the add calls is the order
     * the rows are stored in.
     */
    @Override
    protected void populateOneTimeOnlyOptionsList() {
        // Three rows, with no series switch and no series-only options.
        dvr_recording_options_list_one_time_only=new ArrayList<RecordingStringidObjectvalueTuple>();
        dvr_recording_options_list_one_time_only.add(new RecordingStringidObjectvalueTuple(R.string.save_until, RecordingService.RecordingOption.SAVE_UNTIL));
        dvr_recording_options_list_one_time_only.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_start_rec, RecordingService.RecordingOption.START_RECORDING));
        dvr_recording_options_list_one_time_only.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_stop_rec, RecordingService.RecordingOption.STOP_RECORDING));
    }

    /**
     * Holds the same three rows as the one-time-only list, plus a fourth row for the series
     * switch.
     */
    @Override
    protected void populateOneTimeWithSwitchOptionsList() {
        dvr_recording_options_list_one_time_with_switch = new ArrayList<RecordingStringidObjectvalueTuple>();
        dvr_recording_options_list_one_time_with_switch.add(new RecordingStringidObjectvalueTuple(R.string.save_until, RecordingService.RecordingOption.SAVE_UNTIL));
        dvr_recording_options_list_one_time_with_switch.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_start_rec, RecordingService.RecordingOption.START_RECORDING));
        dvr_recording_options_list_one_time_with_switch.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_stop_rec, RecordingService.RecordingOption.STOP_RECORDING));
        // The switch row carries null instead of a RecordingOption, so code that reads the value
        // of this row gets null rather than an enum constant.
        dvr_recording_options_list_one_time_with_switch.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_series_rec_switch, null));
    }

    /**
     * Holds the three timing rows plus the three series rows: episodes to record, episodes to
     * keep, and channel. It has no switch row, unlike the with-switch list and the entire list.
     */
    @Override
    protected void populateSeriesOnlyOptionsList() {
        dvr_recording_options_list_only_series=new ArrayList<RecordingStringidObjectvalueTuple>();
        dvr_recording_options_list_only_series.add(new RecordingStringidObjectvalueTuple(R.string.save_until, RecordingService.RecordingOption.SAVE_UNTIL));
        dvr_recording_options_list_only_series.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_start_rec, RecordingService.RecordingOption.START_RECORDING));
        dvr_recording_options_list_only_series.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_stop_rec, RecordingService.RecordingOption.STOP_RECORDING));
        dvr_recording_options_list_only_series.add(new RecordingStringidObjectvalueTuple(R.string.record, RecordingService.RecordingOption.EPISODES_TO_RECORD));
        dvr_recording_options_list_only_series.add(new RecordingStringidObjectvalueTuple(R.string.save, RecordingService.RecordingOption.EPISODES_TO_KEEP));
        dvr_recording_options_list_only_series.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_record_on, RecordingService.RecordingOption.CHANNEL));
    }

    /**
     * The union of the other layouts in a fixed order: three timing rows, then the null-valued
     * switch row, then the three series rows, seven entries in all.
     */
    @Override
    protected void populateEntireOptionsList() {
        dvr_recording_options_list=new ArrayList<RecordingStringidObjectvalueTuple>();
        dvr_recording_options_list.add(new RecordingStringidObjectvalueTuple(R.string.save_until, RecordingService.RecordingOption.SAVE_UNTIL));
        dvr_recording_options_list.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_start_rec, RecordingService.RecordingOption.START_RECORDING));
        dvr_recording_options_list.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_stop_rec, RecordingService.RecordingOption.STOP_RECORDING));
        dvr_recording_options_list.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_series_rec_switch, null));
        dvr_recording_options_list.add(new RecordingStringidObjectvalueTuple(R.string.record,RecordingService.RecordingOption.EPISODES_TO_RECORD));
        dvr_recording_options_list.add(new RecordingStringidObjectvalueTuple(R.string.save,RecordingService.RecordingOption.EPISODES_TO_KEEP));
        dvr_recording_options_list.add(new RecordingStringidObjectvalueTuple(R.string.recording_option_record_on, RecordingService.RecordingOption.CHANNEL));
    }

    /**
     * The values are enum name() strings rather than enum constants. getDefautSeriesOpts stores
     * SPACE_NEEDED in the same string form.
     */
    @Override
    protected void populateSaveUntilOptionMap() {
        saveUntilValuesList=new ArrayList<RecordingStringidObjectvalueTuple>();
        saveUntilValuesList.add(new RecordingStringidObjectvalueTuple(R.string.space_is_needed, RecordingService.SaveUntilValues.SPACE_NEEDED.name()));
        saveUntilValuesList.add(new RecordingStringidObjectvalueTuple(R.string.i_delete, RecordingService.SaveUntilValues.DELETE.name()));
    }

    /**
     * Values run from 0 to 15 in steps of one. The first entry, 0, is paired with on_time, and
     * that is the value the defaults use for startOffsetMin.
     */
    @Override
    protected void populateStartRecordingOptionMap() {
        startRecordingValuesList=new ArrayList<RecordingStringidObjectvalueTuple>();
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.on_time, 0));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_1, 1));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_2, 2));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_3, 3));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_4, 4));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_5, 5));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_6, 6));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_7, 7));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_8, 8));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_9, 9));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_10, 10));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_11, 11));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_12, 12));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_13, 13));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_14, 14));
        startRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_early_15, 15));
    }

    /**
     * The steps widen after 10: 15, 30, 60, 90 and then 120. The stored number is the value, not
     * the label, so hr_late_1 yields 60 and hr_late_1half yields 90.
     */
    @Override
    protected void populateStopRecordingOptionMap() {
        stopRecordingValuesList=new ArrayList<RecordingStringidObjectvalueTuple>();
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.on_time, 0));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_1, 1));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_2, 2));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_3, 3));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_4, 4));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_5, 5));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_6, 6));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_7, 7));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_8, 8));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_9, 9));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_10, 10));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_15, 15));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.min_late_30, 30));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.hr_late_1, 60));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.hr_late_1half, 90));
        stopRecordingValuesList.add(new RecordingStringidObjectvalueTuple(R.string.hr_late_2, 120));
    }

    /**
     * Stores EpisodeType constants directly. NEW comes first, and it is also the episodeType in
     * the defaults.
     */
    @Override
    protected void populateEpisodesToRecordOptionMap() {
        episodesToRecordValuesList=new ArrayList<RecordingStringidObjectvalueTuple>();
        episodesToRecordValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_type_only_new, RecordingDetail.EpisodeType.NEW));
        episodesToRecordValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_type_new_repeats, RecordingDetail.EpisodeType.NEW_AND_REPEAT));
        episodesToRecordValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_type_all, RecordingDetail.EpisodeType.ALL));
    }

    /**
     * 0 is paired with the ro_epi_tokeep_all label, not with a count of zero. Entries 1 through 7
     * are paired with the matching "only" labels, and the defaults use 0.
     */
    @Override
    protected void populateEpisodesToKeepOptionMap() {
        episodesToKeepValuesList=new ArrayList<RecordingStringidObjectvalueTuple>();
        episodesToKeepValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_all, 0));
        episodesToKeepValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_only1, 1));
        episodesToKeepValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_only2, 2));
        episodesToKeepValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_only3, 3));
        episodesToKeepValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_only4, 4));
        episodesToKeepValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_only5, 5));
        episodesToKeepValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_only6, 6));
        episodesToKeepValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_epi_tokeep_only7, 7));
    }

    /**
     * Boolean values: true goes with the ro_channel_this label and false with ro_channel_all.
     */
    @Override
    protected void populateChannelOptionMap() {
        channelValuesList=new ArrayList<RecordingStringidObjectvalueTuple>();
        channelValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_channel_this, true));
        channelValuesList.add(new RecordingStringidObjectvalueTuple(R.string.ro_channel_all, false));
    }

    /**
     * This method and populateDaysToRecordOptionMap assign nothing here. This class therefore
     * builds no value list for air times or days.
     */
    @Override
    protected void populateAirTimesOptionMap() {
        // UNSUPPORTED in iguide
    }

    @Override
    protected void populateDaysToRecordOptionMap() {
        // UNSUPPORTED in iguide
    }

    /**
     * Builds a new SeriesOpts on every call, so one caller's changes never reach another. Each
     * value matches an entry in the lists above: SPACE_NEEDED as a string, 0 for both offsets
     * (on_time), NEW, and 0 for episodes to keep. Two settings have no list here:
     * positionInPriorityList is the literal "top" and baseVCNOnly is true.
     */
    @Override
    public RecordingService.SeriesOpts getDefautSeriesOpts() {
        RecordingService.SeriesOpts defaultOpts = new RecordingService.SeriesOpts();
        defaultOpts.saveUntil = RecordingService.SaveUntilValues.SPACE_NEEDED.name();
        defaultOpts.startOffsetMin = 0;
        defaultOpts.endOffsetMin = 0;
        defaultOpts.episodeType = RecordingDetail.EpisodeType.NEW;
        defaultOpts.episodesToKeep = 0;
        defaultOpts.thisTimeAiringOnly = false;
        defaultOpts.positionInPriorityList = "top";
        defaultOpts.baseVCNOnly = true;
        return defaultOpts;
    }
}
