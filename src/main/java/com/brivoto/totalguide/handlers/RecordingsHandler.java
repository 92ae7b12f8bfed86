/*
 * Turns a recordings response into RecordingDetail objects appended to recordingList. onComplete
 * reads the list kind from the request's user data and walks the "Recording" array. For each
 * element it cleans externalSeriesRecordingId by kind and maps it with Jackson. It then fills
 * fields the payload lacks: willRecord, end time, device, channel, save option, series options and
 * a hand-built Program. Each element has its own try, so a bad one is logged and skipped. Non-200
 * responses and onError add nothing, and nothing here clears the list, so responses accumulate.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecordingsHandler implements ResponseHandler {

    /**
     * Code in this package or a subclass reads the parsed recordings here after onComplete
     * returns.
     */
    protected List<RecordingDetail> recordingList = new ArrayList<RecordingDetail>();
    /**
     * Copied onto every parsed recording; set it before the response arrives, or each recording
     * gets null.
     */
    protected RecordingDetail.RecordingCallTypes callType;
    private String logTag = RecordingService.getLogTag();

    @Override
    public void onComplete(BaseResponse result) {
        // Any other status returns silently, with no error callback.
        if (result.getStatus() == 200) {
            JsonNode dataNode = result.getData();
            // findPath takes the first "Recording" field anywhere in the tree; if it is absent,
            // isArray is false and nothing is parsed.
            JsonNode arrRecordings = dataNode.findPath("Recording");
            ObjectMapper mapper = new ObjectMapper();
            RecordingService.RecordingType rType = null;
            try {
                // User data of another type throws here, rType stays null and the whole response
                // is ignored.
                rType = (RecordingService.RecordingType) result.getRequest().getUserData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (rType != null && arrRecordings.isArray()) {
                for (JsonNode eachRecording : arrRecordings) {
                    try {
                        RecordingDetail recording;
                        // Series lists drop the id before mapping; the ObjectNode cast needs a
                        // JSON object, otherwise the outer catch skips the element.
                        if (rType == RecordingService.RecordingType.RecordingType_Series && !eachRecording.findPath("externalSeriesRecordingId").isMissingNode()) {
                            ((ObjectNode) eachRecording).remove("externalSeriesRecordingId");
                        }
                        // Scheduled lists drop it only when blank, e.g. "  " trims to length 0; a
                        // real id is kept.
                        if (rType == RecordingService.RecordingType.RecordingType_Scheduled && !eachRecording.findPath("externalSeriesRecordingId").isMissingNode() && eachRecording.findPath("externalSeriesRecordingId").asText().trim().length() == 0) {
                            ((ObjectNode) eachRecording).remove("externalSeriesRecordingId");
                        }
                        // A mapping exception drops only this element.
                        recording = (RecordingDetail) mapper
                                .readValue(eachRecording.toString(), new TypeReference<RecordingDetail>() {
                                });
                        // Overrides the mapped value: only a scheduled element whose willRecord
                        // text is exactly "false" gets false. A missing field reads as "", so it
                        // and every other list kind get true.
                        if (rType == RecordingService.RecordingType.RecordingType_Scheduled && eachRecording.findPath("willRecord") != null && eachRecording.findPath("willRecord").asText().equals("false")) {
                            recording.setWillRecord(false);
                        } else {
                            recording.setWillRecord(true);
                        }
                        // Derived from start time and duration when absent; if that throws, the
                        // end time stays null and the later duration calculations fail quietly.
                        if (recording.getEndTime() == null) {
                            try {
                                recording.setEndTime(DateTimeUtility.addMinutes(recording.getStartTime(), recording.getDurationMinutes()));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        // Every recording gets the current device, whatever the payload says.
                        recording.setDevice(UserProfileService.getCurrentDeviceDetailModel());
                        // Set channel number and channel source ID
                        Channel c = new Channel();
                        // parseInt only validates, so "007" stays "007", while "12A", " 7" or a
                        // missing field (read as "") becomes "-1".
                        String channelNumber = eachRecording.findPath("channelNumber").asText();
                        try {
                            Integer.parseInt(channelNumber);
                        } catch (NumberFormatException e) {
                            // Non-numeric channel numbers fall back to -1
                            channelNumber = "-1";
                        }
                        c.setChannelNo(channelNumber);
                        try {
                            // Commas are stripped first, so "1,024" parses to 1024; an unparseable
                            // value leaves the source id at its default.
                            int source = Integer.parseInt(eachRecording.findPath("channelSourceId").asText().replace(",", ""));
                            c.setSourceId(source);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        recording.setChannel(c);
                        // Map the autoDelete option to the save option
                        JsonNode recordingOptions = eachRecording.findPath("recordingOptions");
                        // asBoolean on a missing autoDelete returns false, so an element without
                        // the option is saved as DELETE; the true default survives only if
                        // findPath throws.
                        boolean autodelete = true;
                        try {
                            autodelete = recordingOptions.findPath("autoDelete").asBoolean();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (autodelete) {
                            recording.setSaveUntil(RecordingDetail.SaveType.SPACE_NEEDED.name());
                        } else {
                            recording.setSaveUntil(RecordingDetail.SaveType.DELETE.name());
                        }
                        // A null recording type throws here and the outer catch drops the element.
                        if (recording.getRecordingType().equalsIgnoreCase(RecordingDetail.RecordingTypes.SERIES.name())) {
                            try {
                                // A missing series node serializes to an empty string that
                                // readValue rejects; any failure in this block leaves the options
                                // unset for the defaults below.
                                JsonNode seriesOptionsNode = recordingOptions.findPath("series");
                                RecordingService.SeriesOpts seriesOptions = (RecordingService.SeriesOpts) mapper.readValue(seriesOptionsNode.toString(), new TypeReference<RecordingService.SeriesOpts>() {
                                });
                                // episodeType is searched anywhere under recordingOptions, not
                                // only inside series.
                                if (!recordingOptions.findPath("episodeType").isMissingNode() && !recordingOptions.findPath("episodeType").isNull()) {
                                    seriesOptions.episodeType = RecordingDetail.EpisodeType.getEnum(recordingOptions.findPath("episodeType").asText());
                                }
                                // A day array becomes one RecordingDaysOptions value; a missing or
                                // non-array day keeps the mapped value.
                                JsonNode daysToRecordNode = seriesOptionsNode.findPath("day");
                                if (!daysToRecordNode.isMissingNode() && daysToRecordNode.isArray()) {
                                    RecordingService.RecordingDaysOptions daysOpts = RecordingService.RecordingDaysOptions.getEnum(mapper.readValue(daysToRecordNode.toString(), String[].class));
                                    seriesOptions.recordingDays = daysOpts;
                                }
                                recording.setRecordingOpts(seriesOptions);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // injecting other properties in SeriesOptions
                        if (recording.getRecordingOpts() == null) {
                            // One-time elements and series whose options failed to parse get empty
                            // options, so the copying below never sees null.
                            RecordingService.SeriesOpts opts = new RecordingService.SeriesOpts();
                            recording.setRecordingOpts(opts);
                        }
                        RecordingService.SeriesOpts opts = recording.getRecordingOpts();
                        // Every element's options mirror the recording's save option and start/end
                        // offsets.
                        opts.saveUntil = recording.getSaveUntil();
                        opts.startOffsetMin = recording.getStartOffsetMinutes();
                        opts.endOffsetMin = recording.getEndOffsetMinutes();
                        recording.setRecordingOpts(opts);
                        // Build the program from the Program node
                        Program p = new Program();
                        // With no Program node only the untitled title is set; timing and channel
                        // still come from the injection step.
                        JsonNode program_dict = eachRecording.findPath("Program");
                        if (program_dict.isMissingNode()) {
                            p.setTitle(MainApplication.getContext().getResources().getString(R.string.untitled_recording));
                        } else {
                            try {
                                if (!program_dict.findPath("id").isMissingNode() && !program_dict.findPath("id").isNull()) {
                                    String pid = program_dict.findPath("id").asText();
                                    p.setId(pid);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String title = null;
                            try {
                                if (!program_dict.findPath("title").isMissingNode() && !program_dict.findPath("title").isNull()) {
                                    title = program_dict.findPath("title").asText();
                                }
                                // A missing, null or empty title, or an exception while reading
                                // it, falls back to the untitled string resource.
                                if (!Utils.isEmpty(title)) {
                                    p.setTitle(title);
                                } else {
                                    p.setTitle(MainApplication.getContext().getResources().getString(R.string.untitled_recording));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                p.setTitle(MainApplication.getContext().getResources().getString(R.string.untitled_recording));
                            }
                            try {
                                // asText on a missing node gives "", so an absent detailUrl or
                                // image url is set to an empty string.
                                p.setDetailUrl(program_dict.findPath("detailUrl").asText());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                p.setImageUrl(program_dict.findPath("Image").findPath("url").asText());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Only a JSON null synopsis is skipped; a missing one becomes "".
                                if (!program_dict.findPath("shortSynopsis").isNull()) {
                                    p.setSynopsis(program_dict.findPath("shortSynopsis").asText());
                                }
                                p.setSecondaryTitle(program_dict.findPath("secondaryTitle").asText());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The injection step sets the start time again via getDateString,
                                // so this UTC value lasts only if that call throws.
                                p.setStartTime(DateTimeUtility.getUTCDateString(recording.getStartTime()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Whole minutes, truncated: 5,430,000 ms / 60,000 gives 90 for a
                                // 90.5-minute slot.
                                p.setDurationInMinutes(Long.toString((recording.getEndTime().getTime() - recording.getStartTime().getTime()) / (60 * 1000)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                p.calculateAiringInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // seriesId reaches both recording and program only when non-empty.
                                if (!program_dict.findPath("seriesId").isMissingNode() && !program_dict.findPath("seriesId").isNull()) {
                                    String seriedId = program_dict.findPath("seriesId").asText();
                                    if (!Utils.isEmpty(seriedId)) {
                                        recording.setSeriesId(seriedId);
                                        p.setSeriesId(seriedId);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for every element, whether or not it has a Program node.
                        injectRecordingInfoInProgramObject(recording, p);
                        recording.setProgram(p);
                        // Scheduled or completed SERIES elements without an external series id
                        // become ONE_TIME. Their series options were already parsed, so they keep
                        // them. Series lists stay SERIES although their id was removed before
                        // mapping.
                        if ((rType == RecordingService.RecordingType.RecordingType_Scheduled || rType == RecordingService.RecordingType.RecordingType_Completed)
                                && recording.getRecordingType() != null
                                && recording.getRecordingType().equalsIgnoreCase(RecordingDetail.RecordingTypes.SERIES.name())
                                && Utils.isEmpty(recording.getExternalSeriesRecordingId())) {
                            recording.setRecordingType(RecordingDetail.RecordingTypes.ONE_TIME.name());
                        }
                        // Sees the relabelled type; a releaseYear replaces the secondary title,
                        // and with no Program node nothing changes.
                        if (RecordingService.isRecordingMovie(recording)) {
                            if (!program_dict.findPath("releaseYear").isMissingNode() && !program_dict.findPath("releaseYear").isNull()) {
                                String movieYear = program_dict.findPath("releaseYear").asText();
                                p.setSecondaryTitle(movieYear);
                            }
                            recording.setProgram(p);
                        }
                        recording.calculateAiringInfo();
                        recording.callType = callType;
                        recordingList.add(recording);
                    } catch (Exception ex) {
                        // Logs at debug level and moves on; this element's partial result is
                        // discarded.
                        LogService.d(logTag, "Some error occurred with recording detail - " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onError(BaseResponse result) {
        // Only logs; the list is unchanged and no receiver is notified.
        LogService.e("RECORDING", "Error occurred with request for Recording");
    }

    /**
     * Copies timing and channel onto the program; each step has an empty catch, so a null end time
     * or channel leaves just that field unset.
     */
    private void injectRecordingInfoInProgramObject(RecordingDetail recording, Program p) {
        try {
            // Overwrites the earlier UTC start string.
            p.setStartTime(DateTimeUtility.getDateString(recording.getStartTime()));
        } catch (Exception e) {
        }
        try {
            p.setDurationInMinutes(Long.toString((recording.getEndTime().getTime() - recording.getStartTime().getTime()) / (60 * 1000)));
        } catch (Exception e) {
        }
        try {
            p.calculateAiringInfo();
        } catch (Exception e) {
        }
        try {
            p.setChannel(recording.getChannel().getChannelNo());
        } catch (Exception e) {
        }
        try {
            p.setChannelSourceId(recording.getChannel().getSourceId());
        } catch (Exception e) {
        }
    }

}
