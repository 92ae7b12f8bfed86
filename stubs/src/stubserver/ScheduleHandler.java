package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Time-based endpoints of the stand-in server, all computed by {@link Schedule} for the window
 * asked: the grid and one channel's schedule, a program's and a celebrity's airings, What's On,
 * premieres and the For You lists. Times are read and written in UTC.
 */
public final class ScheduleHandler {

    /** Rows per What's On page; the app does not send it. */
    static final int WHATS_ON_PAGE = 13;
    /** The window (minutes) that airings, What's On and For You cover when none is sent: 14 days. */
    static final int TWO_WEEKS = 20160;

    private final ServerState state;

    public ScheduleHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("GET", "/puma/v1/service/([^/]+)/schedule", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return grid(request, request.group(1), null);
            }
        });
        router.add("GET", "/puma/v1/service/([^/]+)/schedule/source/(\\d{1,9})", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return grid(request, request.group(1), Integer.valueOf(request.group(2)));
            }
        });
        router.add("GET", "/puma/([^/]+)/program/airings/([^/]+)/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return airings(request, request.group(4), Collections.singleton(request.group(2)));
            }
        });
        router.add("GET", "/puma/([^/]+)/name/airings/([^/]+)/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                Set<String> ids = new LinkedHashSet<String>();
                DataSet.Celebrity ce = state.data.celebrities.get(request.group(2));
                if (ce != null) for (DataSet.Credit cr : ce.credits) ids.add(cr.programId);
                return airings(request, request.group(4), ids);
            }
        });
        router.add("GET", "/puma/([^/]+)/search/programinfo/([^/]+)/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return whatsOn(request, request.group(2), request.group(4));
            }
        });
        router.add("GET", "/puma/([^/]+)/program/recommended/premieringthisweek/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return premieres(request, request.group(3));
            }
        });
        router.add("GET", "/puma/([^/]+)/program/recommended/foryou/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return forYouList(request, request.group(3));
            }
        });
        router.add("POST", "/puma/([^/]+)/program/recommended/foryou/([^/]+)/([^/]+)/(tv|movie)", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return forYouDetails(request, request.group(3), request.group(4).equalsIgnoreCase("movie"));
            }
        });
    }

    /** The locale is path group 1 of the /Puma/{locale}/... routes. */
    private Catalog catalog(Request r, String sid) {
        return new Catalog(state, r.group(1), sid, r);
    }

    private static Reply noLineup(String sid) {
        return Reply.envelope(200, 404, "No lineup " + sid, Reply.object());
    }

    /**
     * schedule (all channels, startTime, 240 min by default) and schedule/source (one source, startDateUtc, 1440 min):
     * GridChannels [{Id: sourceId, C: channel number, A: [{Id, T, O, D, U, E, B, Sid}]}], A holding
     * every airing that overlaps the window, O in minutes from the window start (negative when the
     * airing began before it).
     */
    Reply grid(Request r, String sid, Integer sourceId) {
        Catalog c = new Catalog(state, r.param("locale"), sid, r);
        if (c.lineup == null) return noLineup(sid);
        long from = Schedule.time(r.param(sourceId == null ? "startTime" : "startDateUtc"), System.currentTimeMillis());
        long to = from + Schedule.number(r.param("durationInMinutes"), sourceId == null ? 240 : 1440) * Schedule.MINUTE;
        ObjectNode data = Reply.object();
        ArrayNode channels = data.putArray("GridChannels");
        for (DataSet.LineupChannel slot : c.lineup.channels) {
            if (sourceId != null && slot.sourceId != sourceId) continue;
            ObjectNode gc = channels.addObject();
            gc.put("Id", slot.sourceId);
            gc.put("C", slot.number);
            ArrayNode list = gc.putArray("A");
            for (Schedule.Airing a : Schedule.channel(state.data, slot, from, to)) {
                ObjectNode p = list.addObject();
                p.put("Id", a.programId);
                p.put("T", c.title(a.programId));
                p.put("O", Math.floorDiv(a.start - from, Schedule.MINUTE));
                p.put("D", a.minutes());
                p.put("U", c.detailUrl(a.programId, a));
                p.put("E", 0);
                p.put("B", c.flags(a));
                if (a.seriesId != null) p.put("Sid", a.seriesId);
            }
        }
        if (channels.size() == 0) return Reply.envelope(200, 404, "No source " + sourceId + " in lineup " + sid, Reply.object());
        return Reply.ok(data);
    }

    /**
     * program/airings and name/airings: {TotalCount, Programs}, the lineup's airings of any of ids (movie, series or
     * episode ids) that overlap [startTime or now, + durationInMinutes), in time order, only HD
     * channels with hd=true, then offset and count applied.
     */
    Reply airings(Request r, String sid, Set<String> ids) {
        Catalog c = catalog(r, sid);
        if (c.lineup == null) return noLineup(sid);
        long from = Schedule.time(r.param("startTime"), System.currentTimeMillis());
        long to = from + Schedule.number(r.param("durationInMinutes"), TWO_WEEKS) * Schedule.MINUTE;
        boolean hd = "true".equalsIgnoreCase(r.param("hd"));
        List<Schedule.Airing> found = new ArrayList<Schedule.Airing>();
        for (Schedule.Airing a : Schedule.lineup(state.data, c.lineup, from, to)) {
            if (a.isAny(ids) && (!hd || a.hd())) found.add(a);
        }
        int offset = Math.min(Schedule.number(r.param("offset"), 0), found.size());
        int end = Math.min(found.size(), offset + Schedule.number(r.param("count"), found.size()));
        ObjectNode data = Reply.object();
        data.put("TotalCount", found.size());
        ArrayNode list = data.putArray("Programs");
        for (Schedule.Airing a : found.subList(offset, end)) list.add(c.program(a.programId, a));
        return Reply.ok(data);
    }

    /**
     * search/programinfo: ContentInfoLists [{ProgramInfos}], one row per movie (type Movie), episode (Tv) or both
     * (any other type) airing in [startDateUtc, + duration), at its first airing there, in time
     * order; hd=true keeps HD channels only, genreIdentifiers (comma-separated) keeps programs of
     * those genres. Page pageNumber holds rows pageNumber*13 to pageNumber*13+12.
     */
    Reply whatsOn(Request r, String type, String sid) {
        Catalog c = catalog(r, sid);
        if (c.lineup == null) return noLineup(sid);
        long from = Schedule.time(r.param("startDateUtc"), System.currentTimeMillis());
        long to = from + Schedule.number(r.param("duration"), TWO_WEEKS) * Schedule.MINUTE;
        boolean hd = "true".equalsIgnoreCase(r.param("hd"));
        String genreText = r.param("genreIdentifiers");
        List<String> genres = genreText == null ? Collections.<String>emptyList() : Arrays.asList(genreText.split("\\s*,\\s*"));
        Map<String, Schedule.Airing> rows = new LinkedHashMap<String, Schedule.Airing>();
        for (Schedule.Airing a : Schedule.lineup(state.data, c.lineup, from, to)) {
            if (type.equalsIgnoreCase("movie") && a.seriesId != null) continue;
            if (type.equalsIgnoreCase("tv") && a.seriesId == null) continue;
            if (hd && !a.hd()) continue;
            if (!genres.isEmpty() && Collections.disjoint(genres, c.genres(a.programId))) continue;
            if (!rows.containsKey(a.programId)) rows.put(a.programId, a);
        }
        List<Schedule.Airing> all = new ArrayList<Schedule.Airing>(rows.values());
        int first = Math.min(Schedule.number(r.param("pageNumber"), 0) * WHATS_ON_PAGE, all.size());
        ObjectNode data = Reply.object();
        ArrayNode list = data.putArray("ContentInfoLists").addObject().putArray("ProgramInfos");
        for (Schedule.Airing a : all.subList(first, Math.min(all.size(), first + WHATS_ON_PAGE))) list.add(c.program(a.programId, a));
        return Reply.ok(data);
    }

    /**
     * premieringthisweek: ProgramInfos, the movies and episodes whose first airing from startDateUtc on starts
     * before startDateUtc + duration (minutes, 60 by default), at that airing, in time order.
     */
    Reply premieres(Request r, String sid) {
        Catalog c = catalog(r, sid);
        if (c.lineup == null) return noLineup(sid);
        long from = Schedule.time(r.param("startDateUtc"), System.currentTimeMillis());
        long to = from + Schedule.number(r.param("duration"), 60) * Schedule.MINUTE;
        Set<String> seen = new LinkedHashSet<String>();
        ObjectNode data = Reply.object();
        ArrayNode list = data.putArray("ProgramInfos");
        for (Schedule.Airing a : Schedule.lineup(state.data, c.lineup, from, to)) {
            if (a.start >= from && seen.add(a.programId)) list.add(c.program(a.programId, a));
        }
        return Reply.ok(data);
    }

    /**
     * GET foryou: one Recommendations list (ListType 8) whose SelectList names the For You details URLs,
     * TV first (DisplayOrder 1), then movies (2).
     */
    Reply forYouList(Request r, String sid) {
        if (!state.data.lineups.containsKey(sid)) return noLineup(sid);
        String url = state.baseUrl + "/Puma/" + r.group(1) + "/Program/Recommended/foryou/" + Catalog.PROVIDER_ID + "/" + sid + "/";
        ObjectNode data = Reply.object();
        ObjectNode list = data.putArray("ContentInfoLists").addObject();
        list.put("ListType", 8);
        list.put("ListTitle", "Recommended for you");
        list.put("Count", 2);
        ArrayNode select = list.putArray("SelectList");
        ObjectNode tv = select.addObject();
        tv.put("DisplayOrder", 1);
        tv.put("RequestUrl", url + "Tv");
        tv.put("Title", "TV");
        ObjectNode movies = select.addObject();
        movies.put("DisplayOrder", 2);
        movies.put("RequestUrl", url + "Movie");
        movies.put("Title", "Movies");
        return Reply.ok(data);
    }

    /**
     * POST foryou: ContentInfoLists [{ListTitle, Count, ProgramInfos}]. The rule: every series (Tv) or
     * movie (Movie) that airs on the lineup from now to now + DurationInMinutes, at its next
     * airing, ordered by genre: first the account's preferred genres ({@link #preferredGenres}),
     * then the catalogue's genre order, taking each program's best-placed genre; programs of the
     * same rank keep the order of their next airing. At most min(PageSize, MaxCount) programs.
     * DataExpireDate is the earliest end of a listed airing, as the app caches this by URL alone.
     */
    Reply forYouDetails(Request r, String sid, boolean movies) throws Exception {
        final Catalog c = catalog(r, sid);
        if (c.lineup == null) return noLineup(sid);
        JsonNode body = r.json();
        long now = System.currentTimeMillis();
        long to = now + Schedule.number(body.path("DurationInMinutes").asText(null), TWO_WEEKS) * Schedule.MINUTE;
        int max = Math.min(Schedule.number(body.path("PageSize").asText(null), 32), Schedule.number(body.path("MaxCount").asText(null), 32));
        final List<String> preferred = preferredGenres(body.path("SecurityToken").asText(null));
        final List<String> genreOrder = new ArrayList<String>(state.data.genres.keySet());
        Map<String, Schedule.Airing> next = new LinkedHashMap<String, Schedule.Airing>();
        for (Schedule.Airing a : Schedule.lineup(state.data, c.lineup, now, to)) {
            String item = c.item(a.programId);
            if (movies == (a.seriesId == null) && !next.containsKey(item)) next.put(item, a);
        }
        List<String> items = new ArrayList<String>(next.keySet());
        Collections.sort(items, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                return Integer.compare(rank(x), rank(y));
            }

            private int rank(String item) {
                int best = Integer.MAX_VALUE;
                for (String g : c.genres(item)) {
                    best = Math.min(best, preferred.contains(g) ? preferred.indexOf(g) : preferred.size() + genreOrder.indexOf(g));
                }
                return best;
            }
        });
        ObjectNode data = Reply.object();
        ObjectNode list = data.putArray("ContentInfoLists").addObject();
        list.put("ListTitle", movies ? "Movies for you" : "TV for you");
        ArrayNode programs = list.putArray("ProgramInfos");
        long expires = now + 3600000L;
        for (String item : items.subList(0, Math.min(max, items.size()))) {
            Schedule.Airing a = next.get(item);
            programs.add(c.program(item, a));
            expires = Math.min(expires, a.end);
        }
        list.put("Count", programs.size());
        data.put("DataExpireDate", Reply.utc(expires));
        return Reply.ok(data);
    }

    /**
     * The genre ids an account prefers, best first, for For You: those of the user's favourite
     * programs, then of the favourite series, in the order they are listed. An unknown token or an
     * account without favourites prefers none, so the catalogue's genre order alone decides.
     */
    List<String> preferredGenres(String securityToken) {
        List<String> genres = new ArrayList<String>();
        ServerState.Account account = state.session(securityToken);
        if (account == null) return genres;
        List<String> ids = new ArrayList<String>(account.user.favorites.programs);
        ids.addAll(account.user.favorites.tvSeries);
        for (String id : ids) {
            DataSet.Movie movie = state.data.movies.get(id);
            DataSet.Series series = state.data.series.get(id);
            List<String> of = movie != null ? movie.genres : series != null ? series.genres : Collections.<String>emptyList();
            for (String g : of) if (!genres.contains(g)) genres.add(g);
        }
        return genres;
    }
}
