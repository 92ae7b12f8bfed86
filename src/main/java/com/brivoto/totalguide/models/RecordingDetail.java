/*
 * Holds one recording, either read from JSON through Jackson annotations or built locally from a
 * Program and optional recording settings. The Program constructor fills the channel, device,
 * times, duration and status. The options constructor then keeps its settings in two places: as a
 * SeriesOpts object and in the offset and saveUntil fields. The nested enums list the allowed
 * values for type, status and episode choice.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.io.Serializable;
import java.util.Date;

/**
 * With ignoreUnknown set, JSON properties that have no matching field are skipped instead of
 * failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordingDetail implements Serializable
{

    private static final long serialVersionUID = 1L;

    public static enum RecordingCallTypes
    {
        SCHEDULED,
        SERIES,
        COMPLETED
    };

    public static enum EpisodeType
    {
        NEW,
        NEW_AND_REPEAT,
        ALL;

        /**
         * A value that Utils.isEmpty treats as empty gives null. The exact strings "NEW" and
         * "NEW_AND_REPEAT" map to their constants. Any other non-empty string, such as "ALL" or
         * "xyz", falls through to ALL.
         */
        public static EpisodeType getEnum(String value)
        {
            return Utils.isEmpty(value) ? null : (value.equals(NEW.name()) ? NEW : (value.equals(NEW_AND_REPEAT.name()) ? NEW_AND_REPEAT : ALL));
        }

        @Override
        public String toString()
        {
            // Returns the constant name, for example NEW_AND_REPEAT, which getEnum maps back to
            // the same constant.
            return this.name();
        }
    };

    public static enum RecordingTypes
    {
        ONE_TIME,
        SERIES
    };

    public static enum SaveType
    {
        SPACE_NEEDED,
        DELETE
    };

    public static enum RecordingStatus
    {
        WILL_BE_RECORDED,
        CANCELED_BY_USER,
        SKIPPED_CONFLICT
    };

    @JsonProperty("recordingId")
    String recordingId;

    @JsonProperty("startOffsetMinutes")
    Integer startOffsetMinutes;

    @JsonProperty("endOffsetMinutes")
    Integer endOffsetMinutes;

    @JsonProperty("recordingType")
    String recordingType;

    @JsonProperty("saveUntil")
    String saveUntil;

    @JsonProperty("durationMinutes")
    Integer durationMinutes;

    @JsonProperty("externalSeriesRecordingId")
    private String externalSeriesRecordingId = null;

    private String airingInfo;

    public RecordingCallTypes callType;

    @JsonProperty("recordingStatus")
    String recordingStatus;

    /**
     * Uses the UTC deserializer from DateTimeUtility rather than Jackson's default date handling.
     * endTime below is read the same way.
     */
    @JsonProperty("startTime")
    @JsonDeserialize(using=DateTimeUtility.UTCDateDeserializer.class)
    Date startTime;

    @JsonProperty("endTime")
    @JsonDeserialize(using=DateTimeUtility.UTCDateDeserializer.class)
    Date endTime;

    DeviceDetailModel device;
    Channel channel;
    String seriesId;
    Program program;
    /**
     * A new recording is marked to record until setWillRecord changes it.
     */
    boolean willRecord = true; // DEFAULT

    private RecordingService.SeriesOpts recordingOpts = null;

    public RecordingDetail() {
        super();
    }

    /**
     * program must be non-null, since its methods are called at once. Integer.parseInt throws
     * NumberFormatException if the duration string is not a plain integer. The device comes from
     * the current user profile, not from the program.
     */
    public RecordingDetail(Program program)
    {
        super();
        setProgram(program);
        setChannel(program.getChannelAsModel());
        setDevice(UserProfileService.getCurrentDeviceDetailModel());
        setStartTime(DateTimeUtility.convertStringToDate(program.getStartTime()));
        setEndTime(program.getEndTimeD());
        setDurationMinutes(Integer.parseInt(program.getDurationInMinutes()));
        setRecordingStatus(RecordingStatus.WILL_BE_RECORDED.name());
    }

    /**
     * opts must be non-null, because its fields are read even when it is not a SeriesOpts.
     */
    public RecordingDetail(Program program, RecordingService.RecordingOpts opts)
    {
        this(program);
        RecordingService.SeriesOpts sopts = null;
        // A SeriesOpts argument is stored as the same reference. Any other RecordingOpts is copied
        // field by field into a new SeriesOpts, so recordingOpts is always a SeriesOpts.
        if(opts instanceof RecordingService.SeriesOpts)
            sopts = (RecordingService.SeriesOpts)opts;
        else
        {
            sopts = new RecordingService.SeriesOpts();
            sopts.saveUntil = opts.saveUntil;
            sopts.startOffsetMin = opts.startOffsetMin;
            sopts.endOffsetMin = opts.endOffsetMin;
        }
        setRecordingOpts(sopts);
        // The same three values are also copied into the plain fields. For example, startOffsetMin
        // 2 ends up both in recordingOpts and in startOffsetMinutes.
        setSaveUntil(opts.saveUntil);
        setStartOffsetMinutes(opts.startOffsetMin);
        setEndOffsetMinutes(opts.endOffsetMin);
    }

    public DeviceDetailModel getDevice() {
        return device;
    }

    public void setDevice(DeviceDetailModel device) {
        this.device = device;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getSaveUntil() {
        return saveUntil;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setSaveUntil(String saveUntil) {
        this.saveUntil = saveUntil;
    }

    public Integer getStartOffsetMinutes() {
        return startOffsetMinutes;
    }

    public void setStartOffsetMinutes(Integer startOffsetMinutes) {
        this.startOffsetMinutes = startOffsetMinutes;
    }

    public Integer getEndOffsetMinutes() {
        return endOffsetMinutes;
    }

    public void setEndOffsetMinutes(Integer endOffsetMinutes) {
        this.endOffsetMinutes = endOffsetMinutes;
    }

    public String getRecordingId() {
        return recordingId;
    }

    public void setRecordingId(String recordingId) {
        this.recordingId = recordingId;
    }

    public String getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(String recordingType) {
        this.recordingType = recordingType;
    }

    public Integer getDurationMinutes() {
        return durationMinutes;
    }

    public void setDurationMinutes(Integer durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public String getSeriesId() {
        // Turns an empty seriesId into null, so callers only need to check for null.
        return Utils.isEmpty(seriesId) ? null : seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getRecordingStatus() {
        return recordingStatus;
    }

    public void setRecordingStatus(String recordingStatus) {
        this.recordingStatus = recordingStatus;
    }

    public boolean belongsToSeriesRecording() {
        // Compares with the literal "SERIES", the name of RecordingTypes.SERIES. A null
        // recordingType returns false.
        return "SERIES".equals(recordingType);
    }

    public String getAiringInfo() {
        return airingInfo;
    }

    public void setAiringInfo(String airingInfo) {
        this.airingInfo = airingInfo;
    }

    public void calculateAiringInfo()
    {
        // Reads startTime and durationMinutes, so both must be set first. The Program constructor
        // sets both.
        setAiringInfo(DateTimeUtility.getTimeInfo(getStartTime(), getDurationMinutes()));
    }

    public RecordingService.SeriesOpts getRecordingOpts() {
        return recordingOpts;
    }

    public void setRecordingOpts(RecordingService.SeriesOpts recordingOpts) {
        this.recordingOpts = recordingOpts;
    }

    /**
     * This field has no setter, so only JSON deserialization gives it a value other than null.
     */
    public String getExternalSeriesRecordingId() {
        return externalSeriesRecordingId;
    }

    public boolean isWillRecord() {
        return willRecord;
    }

    public void setWillRecord(boolean willRecord) {
        this.willRecord = willRecord;
    }
}
