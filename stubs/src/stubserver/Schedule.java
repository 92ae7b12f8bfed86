package stubserver;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in server's one schedule generator. Each channel of lineups.json plays its rotation
 * back to back from DataSet.ROTATION_EPOCH; since a rotation divides a day, every UTC day has the
 * same titles at the same times. A series' slots on a channel show its episodes in turn: the
 * n-th slot of the series since the epoch (counting every rotation played before) shows episode
 * (n + sourceId) modulo the series' episode count. Every time-based reply (grid, channel schedule, airings,
 * What's On, premieres, For You, search availability) is computed from here, for any window.
 */
public final class Schedule {

    static final long MINUTE = 60000L;

    /** One airing: a movie, or an episode of a series, on one channel of a lineup. */
    public static final class Airing {
        public final DataSet.LineupChannel slot;
        public final DataSet.Channel channel;
        /** The movie or episode id. */
        public final String programId;
        /** The series id, or null for a movie. */
        public final String seriesId;
        public final long start, end;

        Airing(DataSet.LineupChannel slot, DataSet.Channel channel, String programId, String seriesId, long start, long end) {
            this.slot = slot;
            this.channel = channel;
            this.programId = programId;
            this.seriesId = seriesId;
            this.start = start;
            this.end = end;
        }

        public int minutes() {
            return (int) ((end - start) / MINUTE);
        }

        public boolean hd() {
            return channel.attributes.contains("HD");
        }

        /** True when id is this airing's movie, episode or series id. */
        public boolean is(String id) {
            return id.equals(programId) || id.equals(seriesId);
        }

        /** True when this airing's movie, episode or series id is one of ids. */
        public boolean isAny(Collection<String> ids) {
            return ids.contains(programId) || (seriesId != null && ids.contains(seriesId));
        }
    }

    private Schedule() {
    }

    /** The airings of one lineup channel that overlap [from, to), in time order. */
    public static List<Airing> channel(DataSet data, DataSet.LineupChannel slot, long from, long to) {
        DataSet.Channel ch = data.channels.get(slot.sourceId);
        long cycle = 0;
        for (String id : ch.rotation) cycle += data.durationOf(id) * MINUTE;
        List<Airing> out = new ArrayList<Airing>();
        for (long c = Math.floorDiv(from - DataSet.ROTATION_EPOCH, cycle); DataSet.ROTATION_EPOCH + c * cycle < to; c++) {
            long t = DataSet.ROTATION_EPOCH + c * cycle;
            for (int k = 0; k < ch.rotation.size(); k++) {
                String id = ch.rotation.get(k);
                long end = t + data.durationOf(id) * MINUTE;
                if (end > from && t < to) {
                    DataSet.Series s = data.series.get(id);
                    if (s == null) {
                        out.add(new Airing(slot, ch, id, null, t, end));
                    } else {
                        int times = Collections.frequency(ch.rotation, id);
                        int before = Collections.frequency(ch.rotation.subList(0, k), id);
                        int e = (int) Math.floorMod(c * times + before + ch.sourceId, (long) s.episodes.size());
                        out.add(new Airing(slot, ch, s.episodes.get(e).id, s.id, t, end));
                    }
                }
                t = end;
            }
        }
        return out;
    }

    /** The airings of all channels of a lineup that overlap [from, to), by start, then lineup order. */
    public static List<Airing> lineup(DataSet data, DataSet.Lineup lineup, long from, long to) {
        List<Airing> out = new ArrayList<Airing>();
        for (DataSet.LineupChannel slot : lineup.channels) out.addAll(channel(data, slot, from, to));
        Collections.sort(out, new Comparator<Airing>() {
            @Override
            public int compare(Airing a, Airing b) {
                return Long.compare(a.start, b.start);
            }
        });
        return out;
    }

    /** The airing that starts at start on the lineup's channel sourceId, or null. */
    public static Airing at(DataSet data, DataSet.Lineup lineup, int sourceId, long start) {
        for (DataSet.LineupChannel slot : lineup.channels) {
            if (slot.sourceId != sourceId) continue;
            for (Airing a : channel(data, slot, start, start + 1)) {
                if (a.start == start) return a;
            }
        }
        return null;
    }

    /** The first airing of a movie, episode or series id that ends after from and starts before to, or null. */
    public static Airing next(DataSet data, DataSet.Lineup lineup, String id, long from, long to) {
        for (Airing a : lineup(data, lineup, from, to)) {
            if (a.is(id)) return a;
        }
        return null;
    }

    /**
     * Millis of a time the app sends: "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-ddTHH:mm:ss", read as UTC,
     * with any trailing "Z" or fraction ignored; fallback when absent or unreadable.
     */
    public static long time(String text, long fallback) {
        if (text == null || text.trim().length() < 19) return fallback;
        try {
            return LocalDateTime.parse(text.trim().substring(0, 19).replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }

    /** A whole number the app sends, or fallback when absent, unreadable or negative. */
    public static int number(String text, int fallback) {
        try {
            int n = Integer.parseInt(text.trim());
            return n < 0 ? fallback : n;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
