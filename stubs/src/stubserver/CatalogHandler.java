package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Catalogue endpoints of the stand-in server under /Puma/{locale}/...: program and celebrity
 * details, cast and crew, similar programs, a celebrity's credits, the genre lists and the
 * favourite tiles, all computed from catalog.json (and, for a program's airing, from
 * {@link Schedule}).
 */
public final class CatalogHandler {

    /** How far ahead (minutes) program details look for a next airing: 14 days. */
    static final int LOOK_AHEAD = ScheduleHandler.TWO_WEEKS;

    private final ServerState state;

    public CatalogHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("GET", "/puma/([^/]+)/program/details/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return details(request, request.group(2));
            }
        });
        router.add("GET", "/puma/([^/]+)/name/details/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                DataSet.Celebrity ce = state.data.celebrities.get(request.group(2));
                if (ce == null) return notFound("celebrity", request.group(2));
                return Reply.ok(catalog(request, request.param("sid")).celebrity(ce));
            }
        });
        router.add("GET", "/puma/([^/]+)/program/credits/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return castAndCrew(request, request.group(2));
            }
        });
        router.add("GET", "/puma/([^/]+)/program/similar/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return similar(request, request.group(2));
            }
        });
        router.add("GET", "/puma/([^/]+)/name/credits/([^/]+)/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return credits(request, request.group(2), request.group(4));
            }
        });
        router.add("GET", "/puma/([^/]+)/program/getgenrelist", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return genres(request.param("listType"));
            }
        });
        router.add("POST", "/puma/([^/]+)/program/getfavoriteprogramstiles/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return programTiles(request, request.group(2));
            }
        });
        router.add("POST", "/puma/([^/]+)/name/getfavorites/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return celebrityTiles(request, request.group(2));
            }
        });
    }

    /** The locale is path group 1 of every route here. */
    private Catalog catalog(Request r, String sid) {
        return new Catalog(state, r.group(1), sid, r);
    }

    private static Reply notFound(String what, String id) {
        return Reply.envelope(200, 404, "No " + what + " " + id, Reply.object());
    }

    /**
     * program/details: a Program. With src and start naming an airing of the id on lineup sid, that airing;
     * otherwise the id's next airing on the lineup within 14 days (a series id then gives that
     * airing's episode), with DataExpireDate at its end; with none, the program alone.
     */
    Reply details(Request r, String id) {
        Catalog c = catalog(r, r.param("sid"));
        if (!c.known(id)) return notFound("program", id);
        Schedule.Airing a = null;
        String expires = null;
        if (c.lineup != null) {
            long now = System.currentTimeMillis();
            long start = Schedule.time(r.param("start"), -1);
            int src = Schedule.number(r.param("src"), -1);
            if (start >= 0 && src >= 0) a = Schedule.at(state.data, c.lineup, src, start);
            if (a == null || !a.is(id)) {
                a = Schedule.next(state.data, c.lineup, id, now, now + LOOK_AHEAD * Schedule.MINUTE);
                expires = Reply.utc(a == null ? now + 3600000L : a.end);
            }
        }
        ObjectNode p = c.program(a != null && a.seriesId != null ? a.programId : id, a);
        if (expires != null) p.put("DataExpireDate", expires);
        return Reply.ok(p);
    }

    /** program/credits: Names, a Cast entry for each credit of the program's movie or series, in catalogue order. */
    Reply castAndCrew(Request r, String id) {
        Catalog c = catalog(r, r.param("sid"));
        if (!c.known(id)) return notFound("program", id);
        String item = c.item(id);
        ObjectNode data = Reply.object();
        ArrayNode names = data.putArray("Names");
        for (DataSet.Celebrity ce : state.data.celebrities.values()) {
            for (DataSet.Credit cr : ce.credits) {
                if (cr.programId.equals(item)) names.add(c.cast(ce, cr.role));
            }
        }
        return Reply.ok(data);
    }

    /**
     * program/similar: Programs, the other movies (for a movie) or series (for a series or episode) that share
     * a genre with it, most shared genres first, then in catalogue order.
     */
    Reply similar(Request r, String id) {
        final Catalog c = catalog(r, r.param("sid"));
        if (!c.known(id)) return notFound("program", id);
        final String item = c.item(id);
        List<String> others = new ArrayList<String>(state.data.movies.containsKey(item)
                ? state.data.movies.keySet() : state.data.series.keySet());
        others.remove(item);
        final List<String> genres = c.genres(item);
        List<String> found = new ArrayList<String>();
        for (String other : others) if (!Collections.disjoint(genres, c.genres(other))) found.add(other);
        Collections.sort(found, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                return Integer.compare(shared(y), shared(x));
            }

            private int shared(String other) {
                List<String> g = new ArrayList<String>(c.genres(other));
                g.retainAll(genres);
                return g.size();
            }
        });
        ObjectNode data = Reply.object();
        ArrayNode programs = data.putArray("Programs");
        for (String other : found) programs.add(c.program(other, null));
        return Reply.ok(data);
    }

    /**
     * name/credits: Names, one CelebrityCredits per credit of the celebrity, with the program's synopsis,
     * type, series id and year so that the app needs no details call per row.
     */
    Reply credits(Request r, String celebId, String sid) {
        DataSet.Celebrity ce = state.data.celebrities.get(celebId);
        if (ce == null) return notFound("celebrity", celebId);
        Catalog c = catalog(r, sid);
        ObjectNode data = Reply.object();
        ArrayNode names = data.putArray("Names");
        for (DataSet.Credit cr : ce.credits) {
            ObjectNode p = c.program(cr.programId, null);
            ObjectNode n = names.addObject();
            n.put("Id", cr.programId);
            n.put("Name", c.title(cr.programId));
            n.put("ImageUrl", p.get("ImageUrl").asText());
            n.put("ImageCredit", "Placeholder art");
            n.put("ProviderId", Catalog.PROVIDER_ID);
            n.put("Role", cr.role);
            n.put("DetailUrl", p.get("DetailUrl").asText());
            n.put("ProgramId", cr.programId);
            n.put("AId", cr.programId);
            n.put("synopsis", p.get("Synopsis").asText());
            n.put("programType", p.get("ProgramType").asText());
            if (p.has("SeriesId")) n.put("seriesId", p.get("SeriesId").asText());
            n.put("yearOrepi", p.get("EpisodeTitle").asText());
        }
        return Reply.ok(data);
    }

    /** getgenrelist: Genres [{GenreId, GenreName}] of listType Movie or TV (case-insensitive), in catalogue order. */
    Reply genres(String listType) {
        ObjectNode data = Reply.object();
        ArrayNode list = data.putArray("Genres");
        for (DataSet.Genre g : state.data.genres.values()) {
            if (!g.list.equalsIgnoreCase(listType)) continue;
            ObjectNode n = list.addObject();
            n.put("GenreId", g.id);
            n.put("GenreName", g.name);
        }
        return Reply.ok(data);
    }

    /** getfavoriteprogramstiles: Programs, a tile (Program with Id the posted movie or series id) per known ProgramIdentifierList id. */
    Reply programTiles(Request r, String sid) throws Exception {
        Catalog c = catalog(r, sid);
        ObjectNode data = Reply.object();
        ArrayNode programs = data.putArray("Programs");
        for (JsonNode id : r.json().path("ProgramIdentifierList")) {
            if (c.known(id.asText())) programs.add(c.program(id.asText(), null));
        }
        return Reply.ok(data);
    }

    /** name/getfavorites: Names, a Cast entry (role of the first credit) per known CelebrityIdentifierList id. */
    Reply celebrityTiles(Request r, String sid) throws Exception {
        Catalog c = catalog(r, sid);
        ObjectNode data = Reply.object();
        ArrayNode names = data.putArray("Names");
        for (JsonNode id : r.json().path("CelebrityIdentifierList")) {
            DataSet.Celebrity ce = state.data.celebrities.get(id.asText());
            if (ce != null) names.add(c.cast(ce, ce.credits.isEmpty() ? "" : ce.credits.get(0).role));
        }
        return Reply.ok(data);
    }
}
