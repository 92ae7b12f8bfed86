package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Recording endpoints of the stand-in server, a stand-in for the set-top box's recorder: a
 * device's recordings, kept in the account that has the device, listed as scheduled, series or
 * completed, added, changed and deleted.
 *
 * A recording covers the airings it matches from when it was made, as Schedule gives them: one
 * airing (ONE_TIME), or the airings of a series (SERIES) on its channel, or on any (any HD, any
 * SD) channel of the device's lineup, on the days and at the time of day its options name, at
 * most episodesToKeep of them (0: all; those a day ahead are listed). A box records as many
 * airings at once as it has tuners: taking the recordings in the order they were made, an airing
 * of a series that would need one more is bumped (SKIPPED_CONFLICT), and a one-time recording or
 * a change that would need one more is refused. Deleting an airing of a series cancels it
 * (CANCELED_BY_USER, listed with willRecord "false" until it has aired); a change to it with
 * recordingStatus WILL_BE_RECORDED records it again. Aired airings are the completed ones, and
 * each hour of them takes DISK_PER_HOUR percent of the box's disk.
 *
 * Errors: Status.Code 409 with a message for a clash or a duplicate, 400 for a request that names
 * no airing or changes an airing of a series, 403 for a box that does not record, 404 for an
 * unknown device or recording (the app shows its own server error text then).
 */
public final class RecordingsHandler {

    static final String ONE_TIME = "ONE_TIME", SERIES = "SERIES";
    /** How far ahead the airings of a series without an episode limit are listed. */
    static final long LIST_AHEAD = 24 * 60 * Schedule.MINUTE;
    /** How far ahead the airings a recording names, or a limited series covers, are looked for. */
    static final long LOOK_AHEAD = 14 * 24 * 60 * Schedule.MINUTE;
    /** How long after it is first read a recording of the data set is taken as made (its airing is still on then). */
    static final long SEED_MARGIN = 5 * Schedule.MINUTE;
    /** Share of the disk (percent) that an hour of recorded airings takes. */
    static final double DISK_PER_HOUR = 0.25;

    private static final AtomicInteger ids = new AtomicInteger(5000);

    private final ServerState state;

    public RecordingsHandler(ServerState state) {
        this.state = state;
    }

    /** A device, the account that has it and its lineup. */
    private static final class Box {
        final ServerState.Account account;
        final DataSet.Device device;
        final DataSet.Lineup lineup;

        Box(ServerState.Account account, DataSet.Device device, DataSet.Lineup lineup) {
            this.account = account;
            this.device = device;
            this.lineup = lineup;
        }

        boolean passport() {
            return device.deviceType == 2;
        }
    }

    /** One airing that a recording covers, with its recording window (offsets included). */
    private static final class Item {
        final DataSet.Recording rec;
        final Schedule.Airing airing;
        final long from, to;
        final boolean cancelled;
        boolean bumped;

        Item(DataSet.Recording rec, Schedule.Airing airing) {
            this.rec = rec;
            this.airing = airing;
            this.from = airing.start - rec.startOffsetMinutes * Schedule.MINUTE;
            this.to = airing.end + rec.endOffsetMinutes * Schedule.MINUTE;
            this.cancelled = rec.cancelled.contains(key(airing));
        }

        String id() {
            return SERIES.equals(rec.type) ? rec.id + "-" + key(airing) : rec.id;
        }
    }

    public void register(Router router) {
        router.add("GET", "/puma/v1/device/([^/]+)/recording/(scheduled|series|completed)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return list(request, request.group(1), request.group(2).toLowerCase(Locale.US));
            }
        });
        router.add("POST", "/puma/v1/device/([^/]+)/recording", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return add(request, request.group(1), request.json());
            }
        });
        router.add("PUT", "/puma/v1/device/([^/]+)/recording/([^/;]+);type=[a-z]+", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return modify(request, request.group(1), request.group(2), request.json());
            }
        });
        router.add("DELETE", "/puma/v1/device/([^/]+)/recording/([^/;]+);type=([a-z]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return delete(request.group(1), request.group(2), request.group(3).toLowerCase(Locale.US));
            }
        });
    }

    /**
     * GET recording/{type}: Data {"Recording":[...]}: the airings of the device's recordings that have not aired
     * (scheduled), its series recordings (series), or the airings it recorded (completed). Each
     * entry: recordingId, recordingType, externalSeriesRecordingId (an airing of a series),
     * recordingStatus, willRecord, startTime, endTime, durationMinutes, startOffsetMinutes,
     * endOffsetMinutes, saveUntil, channelNumber, channelSourceId, recordingOptions {autoDelete,
     * episodeType, series {seriesId, channelType (Passport boxes), baseVCNOnly, thisTimeAiringOnly,
     * episodesToKeep, positionInPriorityList, day}} (series) and Program {id, title, seriesId,
     * detailUrl, Image {url}, shortSynopsis, secondaryTitle, releaseYear}.
     */
    Reply list(Request r, String deviceProfileId, String type) {
        Box b = box(deviceProfileId);
        if (b == null) return unknown("device " + deviceProfileId);
        Catalog c = new Catalog(state, r.param("locale"), b.device.serviceId, r);
        long now = System.currentTimeMillis();
        ObjectNode data = Reply.object();
        ArrayNode list = data.putArray("Recording");
        synchronized (b.account) {
            List<DataSet.Recording> recs = recordings(b, now);
            if (type.equals("series")) {
                for (DataSet.Recording rec : recs) {
                    if (SERIES.equals(rec.type)) list.add(entry(c, b, rec, null, ruleAiring(b, rec, items(b, recs, now), now)));
                }
            } else {
                for (Item it : items(b, recs, now)) {
                    boolean aired = it.airing.end <= now;
                    if (type.equals("scheduled") ? !aired : aired && !it.cancelled && !it.bumped) {
                        list.add(entry(c, b, it.rec, it, it.airing));
                    }
                }
            }
        }
        return Reply.ok(data);
    }

    /**
     * POST recording: records the airing that the body names (channelSourceId, startTime) once (recordingType
     * ONE_TIME) or with its series (SERIES), with the body's options; Data: the new recording as
     * the list shows it (a series as in its series list). A series takes over the one-time recordings
     * of its airings.
     */
    Reply add(Request r, String deviceProfileId, JsonNode body) {
        Box b = box(deviceProfileId);
        if (b == null) return unknown("device " + deviceProfileId);
        if (!b.device.capabilities.contains("dv-recording")) return refuse(403, b.device.name + " does not record.");
        long now = System.currentTimeMillis();
        int sourceId = Schedule.number(body.path("channelSourceId").asText(""), -1);
        Schedule.Airing a = airingNear(b, sourceId, Schedule.time(body.path("startTime").asText(null), -1));
        if (a == null) return refuse(400, "Channel " + sourceId + " has no airing at " + body.path("startTime").asText("that time") + ".");
        if (a.end <= now) return refuse(400, "This airing has ended.");
        DataSet.Recording rec = new DataSet.Recording();
        rec.deviceProfileId = deviceProfileId;
        rec.type = SERIES.equals(body.path("recordingType").asText()) ? SERIES : ONE_TIME;
        rec.programId = a.programId;
        rec.seriesId = a.seriesId;
        rec.sourceId = a.slot.sourceId;
        rec.start = a.start;
        rec.created = now;
        applyOptions(b, rec, body);
        if (rec.type.equals(SERIES) && a.seriesId == null) return refuse(400, "This is not an episode of a series.");
        Catalog c = new Catalog(state, r.param("locale"), b.device.serviceId, r);
        synchronized (b.account) {
            List<DataSet.Recording> recs = recordings(b, now);
            for (DataSet.Recording other : recs) {
                if (rec.type.equals(SERIES) && SERIES.equals(other.type) && other.seriesId.equals(rec.seriesId)
                        && other.sourceId == rec.sourceId && other.channelType.equals(rec.channelType)) {
                    return refuse(409, c.title(rec.seriesId) + " is already being recorded.");
                }
            }
            for (Item it : items(b, recs, now)) {
                if (rec.type.equals(ONE_TIME) && !it.cancelled && key(it.airing).equals(key(a))) {
                    return refuse(409, c.title(a.programId) + " is already being recorded at that time.");
                }
            }
            rec.id = "R" + ids.incrementAndGet();
            List<DataSet.Recording> with = new ArrayList<DataSet.Recording>(recs);
            with.add(rec);
            List<Item> items = items(b, with, now);
            if (rec.type.equals(ONE_TIME) && items.get(items.size() - 1).bumped) return clash(b);
            if (rec.type.equals(SERIES)) {
                for (Item it : items) {
                    if (it.rec == rec) takeOver(b, rec, it.airing);
                }
            }
            b.account.user.recordings.add(rec);
            return Reply.ok(rec.type.equals(SERIES) ? entry(c, b, rec, null, a) : entry(c, b, rec, items.get(items.size() - 1), a));
        }
    }

    /**
     * PUT recording: changes a one-time or series recording's options as POST reads them (refused for a
     * one-time recording that would then clash); for an airing of a series, recordingStatus
     * WILL_BE_RECORDED records it again (refused while it would be bumped) and other options are
     * refused. Data: the recording as the list shows it.
     */
    Reply modify(Request r, String deviceProfileId, String id, JsonNode body) {
        Box b = box(deviceProfileId);
        if (b == null) return unknown("device " + deviceProfileId);
        long now = System.currentTimeMillis();
        Catalog c = new Catalog(state, r.param("locale"), b.device.serviceId, r);
        synchronized (b.account) {
            List<DataSet.Recording> recs = recordings(b, now);
            DataSet.Recording rec = find(recs, id);
            if (rec == null) return unknown("recording " + id);
            if (rec.id.equals(id)) {
                int startOffset = rec.startOffsetMinutes, endOffset = rec.endOffsetMinutes;
                applyOptions(b, rec, body);
                List<Item> items = items(b, recs, now);
                for (Item it : items) {
                    if (it.rec == rec && ONE_TIME.equals(rec.type)) {
                        if (!it.bumped) return Reply.ok(entry(c, b, rec, it, it.airing));
                        rec.startOffsetMinutes = startOffset;
                        rec.endOffsetMinutes = endOffset;
                        return clash(b);
                    }
                }
                return Reply.ok(entry(c, b, rec, null, ruleAiring(b, rec, items, now)));
            }
            String key = id.substring(rec.id.length() + 1);
            if (body.path("startOffsetMinutes").asInt(rec.startOffsetMinutes) != rec.startOffsetMinutes
                    || body.path("endOffsetMinutes").asInt(rec.endOffsetMinutes) != rec.endOffsetMinutes
                    || !body.path("saveUntil").asText(rec.saveUntil).equals(rec.saveUntil)) {
                return refuse(400, "An episode is recorded with its series' options; change the series' options instead.");
            }
            boolean wasCancelled = rec.cancelled.contains(key);
            if ("WILL_BE_RECORDED".equals(body.path("recordingStatus").asText())) rec.cancelled.remove(key);
            for (Item it : items(b, recs, now)) {
                if (it.rec == rec && key(it.airing).equals(key)) {
                    if (it.bumped) {
                        if (wasCancelled) rec.cancelled.add(key);
                        return clash(b);
                    }
                    return Reply.ok(entry(c, b, rec, it, it.airing));
                }
            }
            return unknown("recording " + id);
        }
    }

    /**
     * DELETE recording: type series deletes the series recording that the id names or that its airing belongs
     * to; otherwise a one-time or series recording id deletes it and an airing of a series is
     * cancelled. Data {}.
     */
    Reply delete(String deviceProfileId, String id, String type) {
        Box b = box(deviceProfileId);
        if (b == null) return unknown("device " + deviceProfileId);
        synchronized (b.account) {
            DataSet.Recording rec = find(recordings(b, System.currentTimeMillis()), id);
            if (rec == null) return unknown("recording " + id);
            if (rec.id.equals(id) || type.equals("series")) {
                b.account.user.recordings.remove(rec);
            } else if (!rec.cancelled.contains(id.substring(rec.id.length() + 1))) {
                rec.cancelled.add(id.substring(rec.id.length() + 1));
            }
        }
        return Reply.ok(Reply.object());
    }

    /** Percent of the device's disk that its recorded airings take, on top of its own use. */
    double recordedPercent(String deviceProfileId) {
        Box b = box(deviceProfileId);
        double minutes = 0;
        long now = System.currentTimeMillis();
        synchronized (b.account) {
            for (Item it : items(b, recordings(b, now), now)) {
                if (it.airing.end <= now && !it.cancelled && !it.bumped) minutes += it.airing.minutes();
            }
        }
        return minutes / 60 * DISK_PER_HOUR;
    }

    private Box box(String deviceProfileId) {
        for (ServerState.Account a : state.accounts()) {
            for (DataSet.Device d : a.user.devices) {
                if (d.deviceProfileId.equals(deviceProfileId)) return new Box(a, d, state.data.lineups.get(d.serviceId));
            }
        }
        return null;
    }

    /**
     * The device's recordings in the order they were made; those of the data set get their id,
     * creation time (SEED_MARGIN on, so the airing they record has not ended by then) and airing
     * the first time they are read (a seed whose program does not air on its channel within
     * LOOK_AHEAD is dropped).
     */
    private List<DataSet.Recording> recordings(Box b, long now) {
        List<DataSet.Recording> out = new ArrayList<DataSet.Recording>();
        for (Iterator<DataSet.Recording> i = b.account.user.recordings.iterator(); i.hasNext(); ) {
            DataSet.Recording rec = i.next();
            if (!rec.deviceProfileId.equals(b.device.deviceProfileId)) continue;
            if (rec.id == null) {
                Schedule.Airing a = null;
                for (Schedule.Airing x : channelAirings(b, rec.sourceId, now + SEED_MARGIN, now + LOOK_AHEAD)) {
                    if (a == null && x.is(rec.programId != null ? rec.programId : rec.seriesId)) a = x;
                }
                if (a == null) {
                    i.remove();
                    continue;
                }
                rec.id = "R" + ids.incrementAndGet();
                rec.created = now + SEED_MARGIN;
                rec.start = a.start;
                rec.programId = a.programId;
                rec.seriesId = a.seriesId;
            }
            out.add(rec);
        }
        return out;
    }

    /**
     * The airings the recordings cover, recording by recording, each in time order, marked bumped
     * where the box's tuners are all taken by the windows of those before it.
     */
    private List<Item> items(Box b, List<DataSet.Recording> recs, long now) {
        List<Item> out = new ArrayList<Item>();
        for (DataSet.Recording rec : recs) {
            if (ONE_TIME.equals(rec.type)) {
                for (Schedule.Airing a : channelAirings(b, rec.sourceId, rec.start, rec.start + 1)) {
                    if (a.start == rec.start) out.add(new Item(rec, a));
                }
                continue;
            }
            long to = rec.episodesToKeep > 0 ? rec.created + LOOK_AHEAD : now + LIST_AHEAD;
            List<Schedule.Airing> found = new ArrayList<Schedule.Airing>();
            List<Schedule.Airing> airings = rec.channelType.equals("SPECIFIC") ? channelAirings(b, rec.sourceId, rec.created, to)
                    : Schedule.lineup(state.data, b.lineup, rec.created, to);
            for (Schedule.Airing a : airings) {
                if (!rec.seriesId.equals(a.seriesId) || (rec.channelType.equals("ANY_HD") && !a.hd())
                        || (rec.channelType.equals("ANY_SD") && a.hd())) continue;
                long local = a.start + b.lineup.utcOffsetMinutes * Schedule.MINUTE;
                if (rec.days != null && !rec.days.isEmpty()
                        && !rec.days.contains(Instant.ofEpochMilli(local).atZone(ZoneOffset.UTC).getDayOfWeek().name())) continue;
                if (rec.thisTimeAiringOnly && Math.floorMod(local - rec.start - b.lineup.utcOffsetMinutes * Schedule.MINUTE,
                        24 * 60 * Schedule.MINUTE) != 0) continue;
                if (rec.episodesToKeep == 0 || found.size() < rec.episodesToKeep) found.add(a);
            }
            for (Schedule.Airing a : found) out.add(new Item(rec, a));
        }
        List<Item> taken = new ArrayList<Item>();
        for (Item it : out) {
            if (it.cancelled) continue;
            int busiest = 0;
            for (Item at : taken) {
                long t = Math.max(at.from, it.from);
                if (t >= it.to || t >= at.to) continue;
                int n = 0;
                for (Item other : taken) {
                    if (other.from <= t && t < other.to) n++;
                }
                busiest = Math.max(busiest, n);
            }
            it.bumped = busiest >= Math.max(1, b.device.tuners);
            if (!it.bumped) taken.add(it);
        }
        return out;
    }

    /** The airing a series recording shows: its first that has not aired, else the one it was made from. */
    private Schedule.Airing ruleAiring(Box b, DataSet.Recording rec, List<Item> items, long now) {
        for (Item it : items) {
            if (it.rec == rec && it.airing.end > now) return it.airing;
        }
        for (Schedule.Airing a : channelAirings(b, rec.sourceId, rec.start, rec.start + 1)) {
            if (a.start == rec.start) return a;
        }
        return channelAirings(b, rec.sourceId, now, now + 1).get(0);
    }

    /** The airings of the lineup's channel sourceId overlapping [from, to); none for a channel it lacks. */
    private List<Schedule.Airing> channelAirings(Box b, int sourceId, long from, long to) {
        for (DataSet.LineupChannel slot : b.lineup.channels) {
            if (slot.sourceId == sourceId) return Schedule.channel(state.data, slot, from, to);
        }
        return new ArrayList<Schedule.Airing>();
    }

    /** The airing on channel sourceId that starts within a minute of start, or null. */
    private Schedule.Airing airingNear(Box b, int sourceId, long start) {
        for (Schedule.Airing a : channelAirings(b, sourceId, start - Schedule.MINUTE, start + Schedule.MINUTE)) {
            if (Math.abs(a.start - start) < Schedule.MINUTE) return a;
        }
        return null;
    }

    /** The recording whose id, or whose airing's id ("{recording id}-{key}"), this is. */
    private static DataSet.Recording find(List<DataSet.Recording> recs, String id) {
        for (DataSet.Recording rec : recs) {
            if (rec.id.equals(id) || (SERIES.equals(rec.type) && id.startsWith(rec.id + "-"))) return rec;
        }
        return null;
    }

    /** Deletes the one-time recordings of an airing that a new series recording covers. */
    private void takeOver(Box b, DataSet.Recording series, Schedule.Airing a) {
        for (Iterator<DataSet.Recording> i = b.account.user.recordings.iterator(); i.hasNext(); ) {
            DataSet.Recording rec = i.next();
            if (rec != series && ONE_TIME.equals(rec.type) && rec.deviceProfileId.equals(series.deviceProfileId)
                    && rec.sourceId == a.slot.sourceId && rec.start == a.start) i.remove();
        }
    }

    /**
     * Reads the options of an add or change body: the offsets and saveUntil, and for a series
     * recordingOptions.episodeType and recordingOptions.series (channelType on Passport boxes,
     * baseVCNOnly on the others, thisTimeAiringOnly, episodesToKeep, positionInPriorityList, day).
     * What the body leaves out stays.
     */
    private static void applyOptions(Box b, DataSet.Recording rec, JsonNode body) {
        rec.startOffsetMinutes = body.path("startOffsetMinutes").asInt(rec.startOffsetMinutes);
        rec.endOffsetMinutes = body.path("endOffsetMinutes").asInt(rec.endOffsetMinutes);
        rec.saveUntil = body.path("saveUntil").asText(rec.saveUntil);
        if (!SERIES.equals(rec.type)) return;
        JsonNode options = body.path("recordingOptions");
        JsonNode series = options.path("series");
        rec.episodeType = options.path("episodeType").asText(rec.episodeType);
        if (b.passport()) {
            rec.channelType = series.path("channelType").asText(rec.channelType);
        } else if (series.has("baseVCNOnly")) {
            rec.channelType = series.path("baseVCNOnly").asBoolean() ? "SPECIFIC" : "ANY";
        }
        rec.thisTimeAiringOnly = series.path("thisTimeAiringOnly").asBoolean(rec.thisTimeAiringOnly);
        rec.episodesToKeep = series.path("episodesToKeep").asInt(rec.episodesToKeep);
        rec.positionInPriorityList = series.path("positionInPriorityList").asText(rec.positionInPriorityList);
        if (series.path("day").isArray()) {
            rec.days = new ArrayList<String>();
            for (JsonNode day : series.path("day")) rec.days.add(day.asText().toUpperCase(Locale.US));
        }
    }

    /** A recording as the list shows it: an airing (it) of it, or a series recording (it null) at airing a. */
    private ObjectNode entry(Catalog c, Box b, DataSet.Recording rec, Item it, Schedule.Airing a) {
        boolean series = SERIES.equals(rec.type);
        ObjectNode e = Reply.object();
        e.put("recordingId", it == null ? rec.id : it.id());
        e.put("recordingType", rec.type);
        if (series && it != null) e.put("externalSeriesRecordingId", rec.id);
        e.put("recordingStatus", it == null || !(it.cancelled || it.bumped) ? "WILL_BE_RECORDED"
                : it.cancelled ? "CANCELED_BY_USER" : "SKIPPED_CONFLICT");
        e.put("willRecord", it == null || !it.cancelled);
        e.put("startTime", Reply.utc(a.start));
        e.put("endTime", Reply.utc(a.end));
        e.put("durationMinutes", a.minutes());
        e.put("startOffsetMinutes", rec.startOffsetMinutes);
        e.put("endOffsetMinutes", rec.endOffsetMinutes);
        e.put("saveUntil", rec.saveUntil);
        e.put("channelNumber", a.slot.number);
        e.put("channelSourceId", String.valueOf(a.slot.sourceId));
        ObjectNode options = e.putObject("recordingOptions");
        options.put("autoDelete", "SPACE_NEEDED".equals(rec.saveUntil));
        if (series) {
            if (rec.episodeType != null) options.put("episodeType", rec.episodeType);
            ObjectNode s = options.putObject("series");
            s.put("seriesId", rec.seriesId);
            if (b.passport()) s.put("channelType", rec.channelType);
            s.put("baseVCNOnly", rec.channelType.equals("SPECIFIC"));
            s.put("thisTimeAiringOnly", rec.thisTimeAiringOnly);
            s.put("episodesToKeep", rec.episodesToKeep);
            if (rec.positionInPriorityList != null) s.put("positionInPriorityList", rec.positionInPriorityList);
            if (rec.days != null) {
                ArrayNode days = s.putArray("day");
                for (String day : rec.days) days.add(day);
            }
        }
        String id = it == null && series ? rec.seriesId : a.programId;
        DataSet.Movie mv = state.data.movies.get(id);
        DataSet.Episode ep = state.data.episodes.get(id);
        ObjectNode p = e.putObject("Program");
        p.put("id", id);
        p.put("title", c.title(id));
        if (a.seriesId != null) p.put("seriesId", a.seriesId);
        p.put("detailUrl", c.detailUrl(id, a));
        p.putObject("Image").put("url", c.imageUrl("program", c.item(id)));
        p.put("shortSynopsis", mv != null ? mv.synopsis : ep != null ? ep.synopsis : c.series(id).synopsis);
        p.put("secondaryTitle", mv != null ? mv.year : ep != null ? "Season " + ep.season + ", Episode " + ep.number : "");
        if (mv != null) p.put("releaseYear", mv.year);
        return e;
    }

    /** "{sourceId}-{start in minutes since 1970}": an airing on the device's lineup. */
    private static String key(Schedule.Airing a) {
        return a.slot.sourceId + "-" + a.start / Schedule.MINUTE;
    }

    private static Reply clash(Box b) {
        return refuse(409, "All " + b.device.tuners + " tuners of " + b.device.name + " are recording at that time.");
    }

    /** An error the app shows: its code and message, with Data {} (Data null would hide the message). */
    private static Reply refuse(int code, String message) {
        return Reply.envelope(200, code, message, Reply.object());
    }

    private static Reply unknown(String what) {
        return Reply.envelope(200, 404, "No " + what, Reply.object());
    }
}
