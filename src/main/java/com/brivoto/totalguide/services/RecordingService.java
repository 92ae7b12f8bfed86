package com.brivoto.totalguide.services;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.RecordingsHandler;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * DVR recordings on the user's current device (set-top box). Keeps the last synced lists of
 * scheduled recordings, series recordings (the series rules) and completed recordings, answers
 * look-ups on them, and sends the add / modify / delete requests.
 *
 * A sync (perform*Sync) always ends with the local broadcast "recordingSync" carrying
 * "callSucceeded" (boolean) and "type" (RecordingType ordinal). An add, modify or delete ends
 * with the local broadcast RECORDING_ACTIONS carrying "req_id" (the id the caller passed in),
 * "type" (Notifications) and "successMessage" (program title) or "errorMsg". After a successful
 * action the lists count as not synced and are synced again, unless syncing is disabled; then the
 * sync runs when it is enabled again.
 */
public class RecordingService {

    private static final String logTag = "RECORDINGSERVICE";

    /**
     * Sent as the apikey query parameter when a recording is added.
     */
    private static final String API_KEY = "totalguide-android";

    private static final String SYNC_INTENT = "recordingSync";

    /**
     * A recording whose start times differ by less than this is the same airing.
     */
    private static final long SAME_START_TOLERANCE_MS = 60 * 1000;

    /**
     * The kind of recording list. The ordinal is what the "recordingSync" broadcast carries as
     * "type", and what MyDvrSecActivity reads from its "RecordingType" extra.
     */
    public enum RecordingType {
        RecordingType_Scheduled,
        RecordingType_Series,
        RecordingType_Completed
    }

    /**
     * The options a user can edit on a recording.
     */
    public enum RecordingOption {
        SAVE_UNTIL,
        START_RECORDING,
        STOP_RECORDING,
        EPISODES_TO_RECORD,
        EPISODES_TO_KEEP,
        AIR_TIMES,
        CHANNEL,
        DAYS_TO_RECORD
    }

    /**
     * Values of RecordingOpts.saveUntil (by name).
     */
    public enum SaveUntilValues {
        SPACE_NEEDED,
        DELETE
    }

    /**
     * Values of SeriesOpts.channelType (by name): where the episodes of a series may be recorded.
     */
    public enum ChannelTypes {
        ANY,
        SPECIFIC,
        ANY_SD,
        ANY_HD
    }

    /**
     * Days a series is recorded on. The device lists the days as an array of day names; getEnum
     * folds such an array into one value.
     */
    public enum RecordingDaysOptions {
        ANY_DAY,
        WEEKDAYS,
        WEEKENDS,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY;

        /**
         * An empty array or all seven days give ANY_DAY, Monday to Friday WEEKDAYS, Saturday and
         * Sunday WEEKENDS and a single name that value. Names are matched without regard to case;
         * any other combination gives ANY_DAY.
         */
        public static RecordingDaysOptions getEnum(String[] days) {
            Set<RecordingDaysOptions> found = EnumSet.noneOf(RecordingDaysOptions.class);
            if (days != null) {
                for (String day : days) {
                    if (day == null) {
                        continue;
                    }
                    String name = day.trim().toUpperCase(Locale.US);
                    for (RecordingDaysOptions option : values()) {
                        if (option.name().equals(name)) {
                            found.add(option);
                        }
                    }
                }
            }
            if (found.size() == 1) {
                return found.iterator().next();
            }
            if (found.equals(EnumSet.range(MONDAY, FRIDAY))) {
                return WEEKDAYS;
            }
            if (found.equals(EnumSet.of(SATURDAY, SUNDAY))) {
                return WEEKENDS;
            }
            return ANY_DAY;
        }
    }

    /**
     * Result of an add, modify or delete, sent as the "type" extra of RECORDING_ACTIONS.
     */
    public enum Notifications {
        SUCCESS,
        FAILURE
    }

    /**
     * Actions of the local broadcasts sent for add, modify and delete results.
     */
    public enum IntentTypes {
        RECORDING_ACTIONS
    }

    /**
     * Options of a single recording. Fields left null are sent with their defaults
     * (SPACE_NEEDED, 0, 0).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RecordingOpts implements Serializable {

        private static final long serialVersionUID = 1L;

        public String saveUntil;
        public Integer startOffsetMin;
        public Integer endOffsetMin;

        public RecordingOpts() {
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || other.getClass() != getClass()) {
                return false;
            }
            RecordingOpts that = (RecordingOpts) other;
            return same(saveUntil, that.saveUntil)
                    && same(startOffsetMin, that.startOffsetMin)
                    && same(endOffsetMin, that.endOffsetMin);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[] { saveUntil, startOffsetMin, endOffsetMin });
        }
    }

    /**
     * Options of a series recording. Read with Jackson from the device's
     * "recordingOptions.series" node (its "day" array is folded in by RecordingsHandler).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SeriesOpts extends RecordingOpts {

        private static final long serialVersionUID = 1L;

        public String seriesId;
        /**
         * A ChannelTypes name (Passport devices).
         */
        public String channelType;
        /**
         * True records from this channel only (iGuide devices).
         */
        public boolean baseVCNOnly;
        public RecordingDetail.EpisodeType episodeType;
        /**
         * 0 keeps all episodes.
         */
        public Integer episodesToKeep;
        public String positionInPriorityList;
        public RecordingDaysOptions recordingDays;
        public boolean thisTimeAiringOnly;

        public SeriesOpts() {
        }

        public SeriesOpts(SeriesOpts other) {
            if (other != null) {
                saveUntil = other.saveUntil;
                startOffsetMin = other.startOffsetMin;
                endOffsetMin = other.endOffsetMin;
                seriesId = other.seriesId;
                channelType = other.channelType;
                baseVCNOnly = other.baseVCNOnly;
                episodeType = other.episodeType;
                episodesToKeep = other.episodesToKeep;
                positionInPriorityList = other.positionInPriorityList;
                recordingDays = other.recordingDays;
                thisTimeAiringOnly = other.thisTimeAiringOnly;
            }
        }

        @Override
        public boolean equals(Object other) {
            if (!super.equals(other)) {
                return false;
            }
            SeriesOpts that = (SeriesOpts) other;
            return same(seriesId, that.seriesId)
                    && same(channelType, that.channelType)
                    && baseVCNOnly == that.baseVCNOnly
                    && episodeType == that.episodeType
                    && same(episodesToKeep, that.episodesToKeep)
                    && same(positionInPriorityList, that.positionInPriorityList)
                    && recordingDays == that.recordingDays
                    && thisTimeAiringOnly == that.thisTimeAiringOnly;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Arrays.hashCode(new Object[] { seriesId, channelType, baseVCNOnly,
                    episodeType, episodesToKeep, positionInPriorityList, recordingDays, thisTimeAiringOnly });
        }
    }

    /**
     * Scheduled recordings of the current device, keyed by program id (recordings without one by
     * their recording id), in start-time order. Also the lock for all lists kept here.
     */
    static final Map<String, List<RecordingDetail>> scheduledRecordings = new LinkedHashMap<String, List<RecordingDetail>>();
    private static ArrayList<RecordingDetail> seriesRecordings = new ArrayList<RecordingDetail>();
    private static ArrayList<RecordingDetail> completedRecordings = new ArrayList<RecordingDetail>();

    // The following are indexed by RecordingType ordinal and only used on the UI thread.
    /**
     * True once the list holds the result of a successful sync, until syncRecordings or a
     * successful add / modify / delete makes it stale.
     */
    private static final boolean[] synced = new boolean[3];
    /**
     * Counts the sync requests; only the reply to the latest one is used.
     */
    private static final int[] syncGeneration = new int[3];
    /**
     * Syncs asked for while syncing is disabled.
     */
    private static final boolean[] pendingSync = new boolean[3];
    private static boolean syncEnabled = true;

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Base of the device recording API; the device profile id follows.
     */
    public static String getBaseUrl() {
        return RequestService.getHost(false, true) + "/puma/v1/device/";
    }

    public static String getApikey() {
        return API_KEY;
    }

    /**
     * Last path segment of the recordings list request for the type.
     */
    public static String getRequestStringForRecordingType(RecordingType type) {
        switch (type) {
        case RecordingType_Series:
            return "series";
        case RecordingType_Completed:
            return "completed";
        case RecordingType_Scheduled:
        default:
            return "scheduled";
        }
    }

    // ------------------------------------------------------------------ lists and sync

    public static ArrayList<RecordingDetail> getScheduledRecordings() {
        ArrayList<RecordingDetail> result = new ArrayList<RecordingDetail>();
        synchronized (scheduledRecordings) {
            for (List<RecordingDetail> recordings : scheduledRecordings.values()) {
                result.addAll(recordings);
            }
        }
        Collections.sort(result, startTimeOrder);
        return result;
    }

    public static ArrayList<RecordingDetail> getSeriesRecordings() {
        synchronized (scheduledRecordings) {
            return new ArrayList<RecordingDetail>(seriesRecordings);
        }
    }

    public static ArrayList<RecordingDetail> getCompletedRecordings() {
        synchronized (scheduledRecordings) {
            return new ArrayList<RecordingDetail>(completedRecordings);
        }
    }

    public static boolean isScheduledSynced() {
        return synced[RecordingType.RecordingType_Scheduled.ordinal()];
    }

    public static boolean isSeriesSynced() {
        return synced[RecordingType.RecordingType_Series.ordinal()];
    }

    public static boolean isCompletedSynced() {
        return synced[RecordingType.RecordingType_Completed.ordinal()];
    }

    /**
     * Drops every list (the device, language or user may have changed) and syncs again what the
     * current device can list.
     */
    public static void syncRecordings() {
        synchronized (scheduledRecordings) {
            scheduledRecordings.clear();
            seriesRecordings = new ArrayList<RecordingDetail>();
            completedRecordings = new ArrayList<RecordingDetail>();
        }
        for (RecordingType type : RecordingType.values()) {
            synced[type.ordinal()] = false;
            // Replies still on their way belong to the old state.
            syncGeneration[type.ordinal()]++;
        }
        DeviceDetailModel device = UserProfileService.getCurrentDeviceDetailModel();
        if (device == null) {
            LogService.d(logTag, "No device, no recordings to sync");
            return;
        }
        if (device.isCanGetScheduledRecordings()) {
            performScheduledRecordingSync();
        }
        if (device.isCanGetScheduledSeriesRecordings()) {
            performSeriesRecordingSync();
        }
        if (device.isCanGetCompletedRecordings()) {
            performCompletedRecordingSync();
        }
    }

    public static void performScheduledRecordingSync() {
        performSync(RecordingType.RecordingType_Scheduled);
    }

    public static void performSeriesRecordingSync() {
        performSync(RecordingType.RecordingType_Series);
    }

    public static void performCompletedRecordingSync() {
        performSync(RecordingType.RecordingType_Completed);
    }

    /**
     * Holds back syncs (asked for ones run on reenableSyncRecordings), e.g. while a chain of
     * deletions runs.
     */
    public static void disableSyncRecordings() {
        syncEnabled = false;
    }

    public static void reenableSyncRecordings() {
        syncEnabled = true;
        for (RecordingType type : RecordingType.values()) {
            if (pendingSync[type.ordinal()]) {
                pendingSync[type.ordinal()] = false;
                performSync(type);
            }
        }
    }

    private static void performSync(RecordingType type) {
        int index = type.ordinal();
        if (!syncEnabled) {
            LogService.d(logTag, "Sync held back: " + type.name());
            pendingSync[index] = true;
            return;
        }
        DeviceDetailModel device = UserProfileService.getCurrentDeviceDetailModel();
        if (device == null) {
            setRecordings(type, new ArrayList<RecordingDetail>());
            sendSyncBroadcast(type, false);
            return;
        }
        if (!canListRecordings(device, type)) {
            // The device cannot list these, so there are none to show.
            setRecordings(type, new ArrayList<RecordingDetail>());
            synced[index] = true;
            sendSyncBroadcast(type, true);
            return;
        }
        int generation = ++syncGeneration[index];
        LogService.d(logTag, "Sync started: " + type.name());
        RequestService.getRecordings(new RecordingSyncHandler(type, generation), type);
    }

    private static boolean canListRecordings(DeviceDetailModel device, RecordingType type) {
        switch (type) {
        case RecordingType_Series:
            return device.isCanGetScheduledSeriesRecordings();
        case RecordingType_Completed:
            return device.isCanGetCompletedRecordings();
        case RecordingType_Scheduled:
        default:
            return device.isCanGetScheduledRecordings();
        }
    }

    /**
     * Runs on the UI thread with the parsed reply of a sync.
     */
    private static void onSyncFinished(RecordingType type, int generation, boolean succeeded, List<RecordingDetail> recordings) {
        int index = type.ordinal();
        if (type == RecordingType.RecordingType_Scheduled) {
            // The periodic sync may run again after its interval.
            SynchronizationService.resetRecordingsSync();
        }
        if (generation != syncGeneration[index]) {
            LogService.d(logTag, "Sync reply superseded: " + type.name());
            return;
        }
        LogService.d(logTag, "Sync finished: " + type.name() + " succeeded: " + succeeded);
        if (succeeded) {
            setRecordings(type, recordings);
            synced[index] = true;
        }
        sendSyncBroadcast(type, succeeded);
    }

    private static void setRecordings(RecordingType type, List<RecordingDetail> recordings) {
        ArrayList<RecordingDetail> sorted = new ArrayList<RecordingDetail>(recordings);
        Collections.sort(sorted, startTimeOrder);
        synchronized (scheduledRecordings) {
            switch (type) {
            case RecordingType_Scheduled:
                scheduledRecordings.clear();
                for (RecordingDetail recording : sorted) {
                    String key = keyFor(recording);
                    List<RecordingDetail> list = scheduledRecordings.get(key);
                    if (list == null) {
                        list = new ArrayList<RecordingDetail>();
                        scheduledRecordings.put(key, list);
                    }
                    list.add(recording);
                }
                break;
            case RecordingType_Series:
                seriesRecordings = sorted;
                break;
            case RecordingType_Completed:
                completedRecordings = sorted;
                break;
            default:
                break;
            }
        }
    }

    private static String keyFor(RecordingDetail recording) {
        if (recording.getProgram() != null && recording.getProgram().getId() != null) {
            return recording.getProgram().getId();
        }
        return "recording_" + recording.getRecordingId();
    }

    private static void sendSyncBroadcast(RecordingType type, boolean succeeded) {
        Intent intent = new Intent(SYNC_INTENT);
        intent.putExtra("callSucceeded", succeeded);
        intent.putExtra("type", type.ordinal());
        LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * After a successful add, modify or delete the device's lists have changed.
     */
    private static void resyncAfterChange(boolean completedChanged) {
        synced[RecordingType.RecordingType_Scheduled.ordinal()] = false;
        synced[RecordingType.RecordingType_Series.ordinal()] = false;
        performScheduledRecordingSync();
        performSeriesRecordingSync();
        if (completedChanged) {
            synced[RecordingType.RecordingType_Completed.ordinal()] = false;
            performCompletedRecordingSync();
        }
    }

    // ------------------------------------------------------------------ look-ups

    /**
     * The scheduled recording of this airing that will record, or null.
     */
    public static RecordingDetail getRecordingFor(Program program) {
        return getRecordingFor(program, true);
    }

    /**
     * The scheduled recording of this airing whose willRecord flag equals willRecord, or null.
     * An airing is matched on program id and start time (and channel when both know it); a
     * program without a start time matches its earliest recording.
     */
    public static RecordingDetail getRecordingFor(Program program, boolean willRecord) {
        if (program == null) {
            return null;
        }
        Date start = startOf(program);
        List<RecordingDetail> candidates = new ArrayList<RecordingDetail>();
        synchronized (scheduledRecordings) {
            if (program.getId() != null) {
                List<RecordingDetail> list = scheduledRecordings.get(program.getId());
                if (list != null) {
                    candidates.addAll(list);
                }
            } else if (start != null) {
                for (List<RecordingDetail> list : scheduledRecordings.values()) {
                    candidates.addAll(list);
                }
            }
        }
        for (RecordingDetail recording : candidates) {
            if (recording.isWillRecord() != willRecord) {
                continue;
            }
            if (start != null && !sameStart(start, recording.getStartTime())) {
                continue;
            }
            Integer sourceId = recording.getChannel() != null ? recording.getChannel().getSourceId() : null;
            if (program.getChannelSourceId() != null && sourceId != null && !program.getChannelSourceId().equals(sourceId)) {
                continue;
            }
            return recording;
        }
        return null;
    }

    public static boolean doesRecordingExistsFor(Program program) {
        return getRecordingFor(program) != null;
    }

    /**
     * The series recording (series rule) a recording belongs to, or null: the rule whose id is
     * the recording's externalSeriesRecordingId, the rule itself, or for a series episode the rule
     * of the same series id.
     */
    public static RecordingDetail getSeriesRecordingFor(RecordingDetail recording) {
        if (recording == null) {
            return null;
        }
        String externalId = recording.getExternalSeriesRecordingId();
        String seriesId = recording.getSeriesId();
        if (seriesId == null && recording.getProgram() != null) {
            seriesId = recording.getProgram().getSeriesId();
        }
        ArrayList<RecordingDetail> rules = getSeriesRecordings();
        for (RecordingDetail rule : rules) {
            if (!Utils.isEmpty(externalId) && externalId.equals(rule.getRecordingId())) {
                return rule;
            }
        }
        for (RecordingDetail rule : rules) {
            if (!Utils.isEmpty(recording.getRecordingId()) && recording.getRecordingId().equals(rule.getRecordingId())) {
                return rule;
            }
        }
        if (recording.belongsToSeriesRecording() && seriesId != null) {
            for (RecordingDetail rule : rules) {
                if (seriesId.equals(rule.getSeriesId())) {
                    return rule;
                }
            }
        }
        return null;
    }

    /**
     * Bumped: the device dropped the recording for a conflicting one (status SKIPPED_CONFLICT).
     */
    public static boolean isBumpedRecording(RecordingDetail recording) {
        return recording != null
                && RecordingDetail.RecordingStatus.SKIPPED_CONFLICT.name().equalsIgnoreCase(recording.getRecordingStatus());
    }

    /**
     * Skipped: the user cancelled this airing (status CANCELED_BY_USER).
     */
    public static boolean isSkippedRecording(RecordingDetail recording) {
        return recording != null
                && RecordingDetail.RecordingStatus.CANCELED_BY_USER.name().equalsIgnoreCase(recording.getRecordingStatus());
    }

    public static boolean isProgramBumpedOrSkipped(Program program) {
        RecordingDetail recording = getRecordingFor(program);
        return isBumpedRecording(recording) || isSkippedRecording(recording);
    }

    /**
     * A movie by its program type or, lacking one, by its detail URL.
     */
    public static boolean isRecordingMovie(RecordingDetail recording) {
        if (recording == null || recording.getProgram() == null) {
            return false;
        }
        Program program = recording.getProgram();
        GatewayDataType type = ProgramUtls.dataTypeFromProgramType(program.getProgramType());
        if (type == GatewayDataType.GatewayDataType_NONE) {
            type = ProgramUtls.dataTypeFromUrl(program.getDetailUrl());
        }
        return type == GatewayDataType.GatewayDataType_MOVIE;
    }

    /**
     * Every recording of a program that is not a movie counts as TV.
     */
    public static boolean isRecordingTv(RecordingDetail recording) {
        return recording != null && recording.getProgram() != null && !isRecordingMovie(recording);
    }

    /**
     * True when the current device can record and the program is an airing that has not ended,
     * on a known channel that allows recording.
     */
    public static boolean canRecordProgram(Program program) {
        DeviceDetailModel device = UserProfileService.getCurrentDeviceDetailModel();
        if (device == null || !device.isCanScheduleRecordings() || program == null) {
            return false;
        }
        if (Utils.isEmpty(program.getStartTime()) || program.getChannelSourceId() == null) {
            return false;
        }
        Channel channel = program.getChannelAsModel();
        if (channel != null && channel.isIncapableOfRecording()) {
            return false;
        }
        try {
            return !program.isStale();
        } catch (Exception e) {
            // start or duration cannot be read
            return false;
        }
    }

    /**
     * Scheduled recordings that would need a tuner at the same time as this one: those active at
     * the busiest moment of its recording window (start and end offsets included). Recordings
     * that will not record, were bumped or skipped, or have ended are left out. Two or more mean
     * the device's tuners are all taken.
     */
    public static List<RecordingDetail> detectConflictingRecordings(RecordingDetail recording) {
        List<RecordingDetail> conflicts = new ArrayList<RecordingDetail>();
        Date start = windowStart(recording);
        Date end = windowEnd(recording);
        if (start == null || end == null) {
            return conflicts;
        }
        Date now = DateTimeUtility.utcNow();
        List<RecordingDetail> overlapping = new ArrayList<RecordingDetail>();
        for (RecordingDetail other : getScheduledRecordings()) {
            if (isSameRecording(recording, other) || !other.isWillRecord()
                    || isBumpedRecording(other) || isSkippedRecording(other)) {
                continue;
            }
            Date otherStart = windowStart(other);
            Date otherEnd = windowEnd(other);
            if (otherStart == null || otherEnd == null || !otherEnd.after(now)) {
                continue;
            }
            if (otherStart.before(end) && otherEnd.after(start)) {
                overlapping.add(other);
            }
        }
        // The most recordings run at once at the start of one of them (or at this one's start).
        for (RecordingDetail candidate : overlapping) {
            Date instant = windowStart(candidate).after(start) ? windowStart(candidate) : start;
            List<RecordingDetail> active = new ArrayList<RecordingDetail>();
            for (RecordingDetail other : overlapping) {
                if (!windowStart(other).after(instant) && windowEnd(other).after(instant)) {
                    active.add(other);
                }
            }
            if (active.size() > conflicts.size()) {
                conflicts = active;
            }
        }
        return conflicts;
    }

    /**
     * As detectConflictingRecordings(RecordingDetail) for an airing not recorded yet.
     */
    public static List<RecordingDetail> detectConflictingRecordings(Program program) {
        if (program == null || Utils.isEmpty(program.getStartTime())) {
            return new ArrayList<RecordingDetail>();
        }
        try {
            return detectConflictingRecordings(new RecordingDetail(program));
        } catch (Exception e) {
            // no readable start or duration
            LogService.d(logTag, "No airing time to check conflicts for: " + e.getMessage());
            return new ArrayList<RecordingDetail>();
        }
    }

    private static boolean isSameRecording(RecordingDetail recording, RecordingDetail other) {
        if (recording == other) {
            return true;
        }
        if (!Utils.isEmpty(recording.getRecordingId()) && recording.getRecordingId().equals(other.getRecordingId())) {
            return true;
        }
        String programId = recording.getProgram() != null ? recording.getProgram().getId() : null;
        String otherProgramId = other.getProgram() != null ? other.getProgram().getId() : null;
        Integer sourceId = recording.getChannel() != null ? recording.getChannel().getSourceId() : null;
        Integer otherSourceId = other.getChannel() != null ? other.getChannel().getSourceId() : null;
        return programId != null && programId.equals(otherProgramId)
                && sameStart(recording.getStartTime(), other.getStartTime())
                && (sourceId == null || otherSourceId == null || sourceId.equals(otherSourceId));
    }

    private static Date windowStart(RecordingDetail recording) {
        if (recording == null || recording.getStartTime() == null) {
            return null;
        }
        int offset = recording.getStartOffsetMinutes() != null ? recording.getStartOffsetMinutes().intValue() : 0;
        return DateTimeUtility.addMinutes(recording.getStartTime(), -offset);
    }

    private static Date windowEnd(RecordingDetail recording) {
        if (recording == null || recording.getStartTime() == null) {
            return null;
        }
        Date end = recording.getEndTime();
        if (end == null) {
            if (recording.getDurationMinutes() == null) {
                return null;
            }
            end = DateTimeUtility.addMinutes(recording.getStartTime(), recording.getDurationMinutes());
        }
        int offset = recording.getEndOffsetMinutes() != null ? recording.getEndOffsetMinutes().intValue() : 0;
        return DateTimeUtility.addMinutes(end, offset);
    }

    private static Date startOf(Program program) {
        if (program == null || Utils.isEmpty(program.getStartTime())) {
            return null;
        }
        return program.getStartTimeD();
    }

    private static boolean sameStart(Date first, Date second) {
        return first != null && second != null && Math.abs(first.getTime() - second.getTime()) < SAME_START_TOLERANCE_MS;
    }

    private static final Comparator<RecordingDetail> startTimeOrder = new Comparator<RecordingDetail>() {
        @Override
        public int compare(RecordingDetail left, RecordingDetail right) {
            Date l = left.getStartTime();
            Date r = right.getStartTime();
            if (l == null || r == null) {
                return l == null ? (r == null ? 0 : -1) : 1;
            }
            return l.compareTo(r);
        }
    };

    // ------------------------------------------------------------------ MSO / UI settings

    public static boolean showRecordButton() {
        return SupportedMSOHelper.getInstance().showRecordButtonForMSO(SupportedMSOHelper.getInstance().getSelectedMSO().getMsoIdentifier());
    }

    public static boolean showModifyOptions() {
        return SupportedMSOHelper.getInstance().showModifyRecordingForMSO(SupportedMSOHelper.getInstance().getSelectedMSO().getMsoIdentifier());
    }

    /**
     * Left padding for the text of a radio button. Up to API 16 the padding also had to cover the
     * button image; later versions place the text after it.
     */
    public static int getRadioGroupPaddingBasedOnOSVersion() {
        Resources resources = MainApplication.getContext().getResources();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return resources.getDimensionPixelSize(R.dimen.radio_btn_paddingLeft_pre_api16);
        }
        return resources.getDimensionPixelSize(R.dimen.radio_btn_gap);
    }

    // ------------------------------------------------------------------ add / modify / delete

    /**
     * Records one airing. existingRecording, when given, supplies airing fields the program
     * lacks. Returns the request number, or -1 when nothing was sent (a FAILURE is broadcast).
     */
    public static int addOneTimeRecording(Program program, RecordingOpts opts, int reqId, RecordingDetail existingRecording) {
        String title = titleOf(program, existingRecording);
        if (!canChangeRecordings()) {
            return notifyLocalFailure(reqId, R.string.recording_error_capability);
        }
        ObjectNode body = recordingBody(RecordingDetail.RecordingTypes.ONE_TIME.name(), null, program, existingRecording, opts, false, null);
        LogService.d(logTag, "Add one-time recording: " + body.toString());
        return RequestService.addRecording(new RecordingActionHandler(reqId, title, R.string.recording_error_default, false), body);
    }

    /**
     * Records the series of the program. Returns the request number, or -1 when nothing was sent
     * (a FAILURE is broadcast).
     */
    public static int addSeriesRecording(Program program, RecordingOpts opts, int reqId) {
        String title = titleOf(program, null);
        if (!canChangeRecordings()) {
            return notifyLocalFailure(reqId, R.string.recording_error_capability);
        }
        ObjectNode body = recordingBody(RecordingDetail.RecordingTypes.SERIES.name(), null, program, null, opts, true, null);
        LogService.d(logTag, "Add series recording: " + body.toString());
        return RequestService.addRecording(new RecordingActionHandler(reqId, title, R.string.recording_error_default, false), body);
    }

    /**
     * Changes the options of one scheduled recording (and asks for it to be recorded again if it
     * was bumped, skipped or will not record). Returns the request number, or -1 when nothing was
     * sent (a FAILURE is broadcast).
     */
    public static int modifyOneTimeRecording(RecordingDetail recording, SeriesOpts opts, int reqId) {
        String title = titleOf(null, recording);
        if (recording == null || Utils.isEmpty(recording.getRecordingId())) {
            return notifyLocalFailure(reqId, R.string.recording_error_default);
        }
        if (!canChangeRecordings()) {
            return notifyLocalFailure(reqId, R.string.recording_error_capability);
        }
        String type = recording.getRecordingType() != null ? recording.getRecordingType() : RecordingDetail.RecordingTypes.ONE_TIME.name();
        ObjectNode body = recordingBody(type, recording.getRecordingId(), null, recording, opts, false, null);
        body.put("recordingStatus", RecordingDetail.RecordingStatus.WILL_BE_RECORDED.name());
        body.put("willRecord", true);
        LogService.d(logTag, "Modify recording: " + body.toString());
        return RequestService.modifyRecording(new RecordingActionHandler(reqId, title, R.string.recording_error_default, false), body, recording.getRecordingId());
    }

    /**
     * Changes the options of a series recording (series rule). Returns the request number, or -1
     * when nothing was sent (a FAILURE is broadcast).
     */
    public static int modifySeriesRecording(RecordingDetail seriesRecording, String seriesId, SeriesOpts opts, int reqId) {
        String title = titleOf(null, seriesRecording);
        if (seriesRecording == null || Utils.isEmpty(seriesRecording.getRecordingId())) {
            return notifyLocalFailure(reqId, R.string.recording_error_default);
        }
        if (!canChangeRecordings()) {
            return notifyLocalFailure(reqId, R.string.recording_error_capability);
        }
        ObjectNode body = recordingBody(RecordingDetail.RecordingTypes.SERIES.name(), seriesRecording.getRecordingId(), null, seriesRecording, opts, true, seriesId);
        LogService.d(logTag, "Modify series recording: " + body.toString());
        return RequestService.modifyRecording(new RecordingActionHandler(reqId, title, R.string.recording_error_default, false), body, seriesRecording.getRecordingId());
    }

    /**
     * Deletes the recording of the program (recording, or the one looked up for the program).
     * type is "scheduled", "series" (the series rule the recording belongs to) or "completed".
     * Returns the request number, or -1 when nothing was sent (no broadcast follows then).
     */
    public static int deleteExistingRecording(Program program, int reqId, String type, RecordingDetail recording) {
        if (recording == null) {
            recording = getRecordingFor(program);
        }
        return deleteRecording(recording, reqId, type, titleOf(program, recording));
    }

    public static int deleteExistingRecording(RecordingDetail recording, int reqId, String type) {
        return deleteRecording(recording, reqId, type, titleOf(null, recording));
    }

    private static int deleteRecording(RecordingDetail recording, int reqId, String type, String title) {
        if (recording == null || !canChangeRecordings()) {
            return -1;
        }
        String recordingId = recording.getRecordingId();
        if (getRequestStringForRecordingType(RecordingType.RecordingType_Series).equals(type)) {
            RecordingDetail seriesRecording = getSeriesRecordingFor(recording);
            if (seriesRecording != null) {
                recordingId = seriesRecording.getRecordingId();
            } else if (!Utils.isEmpty(recording.getExternalSeriesRecordingId())) {
                recordingId = recording.getExternalSeriesRecordingId();
            }
        }
        if (Utils.isEmpty(recordingId)) {
            return -1;
        }
        boolean completed = getRequestStringForRecordingType(RecordingType.RecordingType_Completed).equals(type);
        LogService.d(logTag, "Delete recording " + recordingId + " type " + type);
        return RequestService.deleteRecording(new RecordingActionHandler(reqId, title, R.string.recording_error_delete_default, completed), recordingId, type);
    }

    private static boolean canChangeRecordings() {
        DeviceDetailModel device = UserProfileService.getCurrentDeviceDetailModel();
        return device != null && device.isCanScheduleRecordings();
    }

    private static String titleOf(Program program, RecordingDetail recording) {
        if (program != null && !Utils.isEmpty(program.getTitle())) {
            return program.getTitle();
        }
        if (recording != null && recording.getProgram() != null) {
            return recording.getProgram().getTitle();
        }
        return "";
    }

    private static int notifyLocalFailure(final int reqId, int messageId) {
        final String message = MainApplication.getContext().getResources().getString(messageId);
        Utils.postToUIThread(new Runnable() {
            @Override
            public void run() {
                sendActionBroadcast(reqId, false, null, message);
            }
        });
        return -1;
    }

    private static void sendActionBroadcast(int reqId, boolean succeeded, String title, String errorMessage) {
        Intent intent = new Intent(IntentTypes.RECORDING_ACTIONS.name());
        intent.putExtra("req_id", reqId);
        if (succeeded) {
            intent.putExtra("type", Notifications.SUCCESS);
            intent.putExtra("successMessage", title);
        } else {
            intent.putExtra("type", Notifications.FAILURE);
            intent.putExtra("errorMsg", errorMessage);
        }
        LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * The body of an add or modify request, in the shape of an entry of the recordings list:
     * recordingId (modify), recordingType, startTime, durationMinutes, startOffsetMinutes,
     * endOffsetMinutes, saveUntil, channelNumber, channelSourceId, externalSeriesRecordingId,
     * recordingOptions {autoDelete, episodeType, series {...SeriesOpts fields, "day": [...]}} and
     * Program {id, seriesId, title}. Airing fields come from program, else from recording.
     */
    private static ObjectNode recordingBody(String recordingType, String recordingId, Program program,
            RecordingDetail recording, RecordingOpts opts, boolean withSeriesOptions, String seriesId) {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        Program recordingProgram = recording != null ? recording.getProgram() : null;
        Channel recordingChannel = recording != null ? recording.getChannel() : null;

        if (recordingId != null) {
            body.put("recordingId", recordingId);
        }
        body.put("recordingType", recordingType);

        Date start = startOf(program);
        if (start == null && recording != null) {
            start = recording.getStartTime();
        }
        if (start != null) {
            body.put("startTime", DateTimeUtility.getDateStringWithTimeElement(start));
        }
        Integer duration = null;
        if (program != null && !Utils.isEmpty(program.getDurationInMinutes())) {
            try {
                duration = Integer.valueOf(program.getDurationInMinutes().trim());
            } catch (NumberFormatException e) {
                LogService.d(logTag, "Duration not a number: " + program.getDurationInMinutes());
            }
        }
        if (duration == null && recording != null) {
            duration = recording.getDurationMinutes();
        }
        if (duration != null) {
            body.put("durationMinutes", duration);
        }

        String saveUntil = opts != null && opts.saveUntil != null ? opts.saveUntil : SaveUntilValues.SPACE_NEEDED.name();
        body.put("startOffsetMinutes", opts != null && opts.startOffsetMin != null ? opts.startOffsetMin.intValue() : 0);
        body.put("endOffsetMinutes", opts != null && opts.endOffsetMin != null ? opts.endOffsetMin.intValue() : 0);
        body.put("saveUntil", saveUntil);

        String channelNumber = program != null ? program.getChannel() : null;
        if (channelNumber == null && recordingChannel != null) {
            channelNumber = recordingChannel.getChannelNo();
        }
        if (channelNumber != null) {
            body.put("channelNumber", channelNumber);
        }
        Integer sourceId = program != null ? program.getChannelSourceId() : null;
        if (sourceId == null && recordingChannel != null) {
            sourceId = recordingChannel.getSourceId();
        }
        if (sourceId != null) {
            body.put("channelSourceId", String.valueOf(sourceId));
        }
        if (recording != null && !Utils.isEmpty(recording.getExternalSeriesRecordingId())) {
            body.put("externalSeriesRecordingId", recording.getExternalSeriesRecordingId());
        }

        ObjectNode recordingOptions = body.putObject("recordingOptions");
        recordingOptions.put("autoDelete", SaveUntilValues.SPACE_NEEDED.name().equalsIgnoreCase(saveUntil));

        Program idSource = program != null ? program : recordingProgram;
        String programSeriesId = idSource != null ? idSource.getSeriesId() : null;
        if (programSeriesId == null && recording != null) {
            programSeriesId = recording.getSeriesId();
        }
        if (withSeriesOptions) {
            SeriesOpts series = opts instanceof SeriesOpts ? (SeriesOpts) opts : new SeriesOpts();
            if (series.episodeType != null) {
                recordingOptions.put("episodeType", series.episodeType.name());
            }
            ObjectNode seriesNode = recordingOptions.putObject("series");
            String id = series.seriesId != null ? series.seriesId : (seriesId != null ? seriesId : programSeriesId);
            if (id != null) {
                seriesNode.put("seriesId", id);
            }
            // Passport devices set channelType, iGuide devices baseVCNOnly; both are sent.
            String channelType = series.channelType;
            if (channelType == null) {
                channelType = series.baseVCNOnly ? ChannelTypes.SPECIFIC.name() : ChannelTypes.ANY.name();
            }
            seriesNode.put("channelType", channelType);
            seriesNode.put("baseVCNOnly", series.baseVCNOnly);
            seriesNode.put("thisTimeAiringOnly", series.thisTimeAiringOnly);
            if (series.episodesToKeep != null) {
                seriesNode.put("episodesToKeep", series.episodesToKeep.intValue());
            }
            if (series.positionInPriorityList != null) {
                seriesNode.put("positionInPriorityList", series.positionInPriorityList);
            }
            if (series.recordingDays != null) {
                ArrayNode days = seriesNode.putArray("day");
                for (RecordingDaysOptions day : daysOf(series.recordingDays)) {
                    days.add(day.name());
                }
            }
        }

        ObjectNode programNode = body.putObject("Program");
        if (idSource != null && idSource.getId() != null) {
            programNode.put("id", idSource.getId());
        }
        if (programSeriesId != null) {
            programNode.put("seriesId", programSeriesId);
        }
        if (idSource != null && idSource.getTitle() != null) {
            programNode.put("title", idSource.getTitle());
        }
        return body;
    }

    /**
     * The day names a RecordingDaysOptions stands for; getEnum folds them back.
     */
    private static Set<RecordingDaysOptions> daysOf(RecordingDaysOptions option) {
        switch (option) {
        case ANY_DAY:
            return EnumSet.range(RecordingDaysOptions.MONDAY, RecordingDaysOptions.SUNDAY);
        case WEEKDAYS:
            return EnumSet.range(RecordingDaysOptions.MONDAY, RecordingDaysOptions.FRIDAY);
        case WEEKENDS:
            return EnumSet.of(RecordingDaysOptions.SATURDAY, RecordingDaysOptions.SUNDAY);
        default:
            return EnumSet.of(option);
        }
    }

    /**
     * The text shown for a failed action: the server's message, else the default text.
     */
    private static String errorMessageOf(BaseResponse result, int defaultMessageId) {
        String message = result != null ? result.getMessage() : null;
        if (!Utils.isEmpty(message)) {
            // A message that is itself JSON text (e.g. null) is decoded.
            try {
                JsonNode node = new ObjectMapper().readTree(message);
                if (node != null && node.isTextual()) {
                    message = node.asText();
                } else if (node != null && node.isNull()) {
                    message = null;
                }
            } catch (Exception e) {
                // plain text
            }
        }
        if (Utils.isEmpty(message) || message.trim().length() == 0) {
            message = MainApplication.getContext().getResources().getString(defaultMessageId);
        }
        return message;
    }

    private static boolean same(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    // ------------------------------------------------------------------ reply handlers

    /**
     * Reply to a recordings list request: RecordingsHandler parses the entries, the result is
     * applied on the UI thread.
     */
    private static class RecordingSyncHandler extends RecordingsHandler {

        private final RecordingType type;
        private final int generation;

        RecordingSyncHandler(RecordingType type, int generation) {
            this.type = type;
            this.generation = generation;
            switch (type) {
            case RecordingType_Series:
                callType = RecordingDetail.RecordingCallTypes.SERIES;
                break;
            case RecordingType_Completed:
                callType = RecordingDetail.RecordingCallTypes.COMPLETED;
                break;
            case RecordingType_Scheduled:
            default:
                callType = RecordingDetail.RecordingCallTypes.SCHEDULED;
                break;
            }
        }

        @Override
        public void onComplete(BaseResponse result) {
            super.onComplete(result);
            final boolean succeeded = result.getStatus() != null && result.getStatus().intValue() == 200;
            final List<RecordingDetail> recordings = new ArrayList<RecordingDetail>(recordingList);
            Utils.postToUIThread(new Runnable() {
                @Override
                public void run() {
                    onSyncFinished(type, generation, succeeded, recordings);
                }
            });
        }

        @Override
        public void onError(BaseResponse result) {
            super.onError(result);
            Utils.postToUIThread(new Runnable() {
                @Override
                public void run() {
                    onSyncFinished(type, generation, false, null);
                }
            });
        }
    }

    /**
     * Reply to an add, modify or delete: status 200 is success. The result is broadcast on the
     * UI thread, and after a success the lists are synced again.
     */
    private static class RecordingActionHandler implements ResponseHandler {

        private final int reqId;
        private final String title;
        private final int defaultErrorId;
        private final boolean completedChanged;

        RecordingActionHandler(int reqId, String title, int defaultErrorId, boolean completedChanged) {
            this.reqId = reqId;
            this.title = title;
            this.defaultErrorId = defaultErrorId;
            this.completedChanged = completedChanged;
        }

        @Override
        public void onComplete(BaseResponse result) {
            if (result.getStatus() != null && result.getStatus().intValue() == 200) {
                LogService.d(logTag, "Recording action succeeded, request " + reqId);
                Utils.postToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        sendActionBroadcast(reqId, true, title, null);
                        resyncAfterChange(completedChanged);
                    }
                });
            } else {
                LogService.e(logTag, "Recording action failed with status " + result.getStatus() + ", request " + reqId);
                postFailure(errorMessageOf(result, defaultErrorId));
            }
        }

        @Override
        public void onError(BaseResponse result) {
            LogService.e(logTag, "Recording action failed, request " + reqId);
            postFailure(errorMessageOf(result, defaultErrorId));
        }

        private void postFailure(final String message) {
            Utils.postToUIThread(new Runnable() {
                @Override
                public void run() {
                    sendActionBroadcast(reqId, false, null, message);
                }
            });
        }
    }
}
