/*
 * Defines the contract a recording host activity offers its fragments: they read and update the
 * shared RecordingOptionsData, ask the host to load the add, edit, modify or view-episodes
 * fragment, and trigger add, modify and delete operations. Each of those operations takes a
 * request id to tag it.
 */
package com.brivoto.totalguide;

import com.brivoto.totalguide.models.RecordingOptionsData;
import com.brivoto.totalguide.services.RecordingService;

public interface IRecordingMainActivityFragmentInterface
{
    RecordingOptionsData getDataSource();

    void loadFragmentForAddRecording(boolean showConflictThumbnails);

    void loadFragmentForAddSeriesOfOneTimeRecording();

    void loadFragmentForEditRecordingBeforeSchedule();

    void addRecording( RecordingService.RecordingOpts recordingDefaultOptions, boolean isSeries, int requestId);

    void loadFragmentForViewEpisodes();

    void loadFragmentForEditRecordingBeforeSchedule(RecordingService.RecordingOption option, boolean showConflictThumbnails);

    void updateRecordingOption(RecordingService.RecordingOption option, RecordingOptionsData.RecordingStringidObjectvalueTuple data);

    void loadFragmentForEditRecordingAfterSchedule(boolean showConflictThumbnails);

    void loadFragmentForModifyRecording(boolean showConflictThumbnails);

    /**
     * Supplies the request ids passed to addRecording, modifyRecording, deleteRecording,
     * deleteClashingRecording and modifyOneTimeWithWillRecordFalse.
     */
    int genRequestId();

    void modifyRecording(boolean isSeries, int requestId);

    void deleteClashingRecording(int requestId, int recordingSlotId);

    void deleteRecording(boolean isSeries, RecordingService.RecordingType type, int requestId);

    RecordingOptionsData.RecordingStringidObjectvalueTuple getRecordingOptionValue(RecordingService.RecordingOption field);

    void modifyOneTimeWithWillRecordFalse(int requestId);

    boolean isExistingRecordingWithWillRecordFalse();

    void setTabBarTitle(int titleResId);
}
