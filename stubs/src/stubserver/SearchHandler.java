package stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Search endpoints of the stand-in server: results and auto-suggest over the catalogue's movie
 * and series titles and celebrity names. A name matches when it contains the typed text, case
 * ignored; names that start with it come first, then catalogue order (movies, series, people).
 */
public final class SearchHandler {

    /** Results per page when the app sends no size. */
    static final int PAGE = 30;
    /** Most suggestions in one reply. */
    static final int SUGGESTIONS = 10;

    private final ServerState state;

    public SearchHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("GET", "/puma/([^/]+)/search/results/([^/]+)/([^/]+)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return results(request, request.group(4));
            }
        });
        router.add("GET", "/puma/([^/]+)/search/autosuggest", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                ObjectNode data = Reply.object();
                ArrayNode list = data.putArray("Results");
                List<String> ids = matches(request.param("q"), request.param("type"));
                for (String id : ids.subList(0, Math.min(SUGGESTIONS, ids.size()))) list.add(name(id));
                return Reply.ok(data);
            }
        });
    }

    /** The movie, series and celebrity ids whose name contains q, of type Movie, TvSeries, Person or any. */
    List<String> matches(String q, String type) {
        String text = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<String> ids = new ArrayList<String>();
        if (type == null || type.equalsIgnoreCase("Movie")) ids.addAll(state.data.movies.keySet());
        if (type == null || type.equalsIgnoreCase("TvSeries")) ids.addAll(state.data.series.keySet());
        if (type == null || type.equalsIgnoreCase("Person")) ids.addAll(state.data.celebrities.keySet());
        List<String> first = new ArrayList<String>(), then = new ArrayList<String>();
        for (String id : ids) {
            String name = name(id).toLowerCase(Locale.ROOT);
            if (name.startsWith(text)) first.add(id);
            else if (name.contains(text)) then.add(id);
        }
        first.addAll(then);
        return first;
    }

    private String name(String id) {
        DataSet.Celebrity ce = state.data.celebrities.get(id);
        if (ce != null) return ce.name;
        return state.data.movies.containsKey(id) ? state.data.movies.get(id).title : state.data.series.get(id).title;
    }

    /**
     * search/results: {Count, Results}. The matches of q and type; genreid keeps programs of that genre (and
     * no people); available=true keeps what airs on lineup source (CLU_{sid}, else the path's sid)
     * in the next 14 days, hd=true only on its HD channels, a person counting when one of their
     * credits does. Then offset and size (30) give the page; Count is the number on it.
     */
    Reply results(Request r, String pathSid) {
        String source = r.param("source");
        String sid = source != null && source.toUpperCase().startsWith("CLU_") ? source.substring(4) : pathSid;
        Catalog c = new Catalog(state, r.group(1), sid, r);
        boolean hd = "true".equalsIgnoreCase(r.param("hd"));
        Set<String> airing = null;
        if (hd || "true".equalsIgnoreCase(r.param("available"))) {
            if (c.lineup == null) return Reply.envelope(200, 404, "No lineup " + sid, Reply.object());
            airing = new HashSet<String>();
            long now = System.currentTimeMillis();
            for (Schedule.Airing a : Schedule.lineup(state.data, c.lineup, now, now + ScheduleHandler.TWO_WEEKS * Schedule.MINUTE)) {
                if (!hd || a.hd()) airing.add(c.item(a.programId));
            }
        }
        String genre = r.param("genreid");
        List<String> found = new ArrayList<String>();
        for (String id : matches(r.param("q"), r.param("type"))) {
            DataSet.Celebrity ce = state.data.celebrities.get(id);
            if (ce != null) {
                if (genre != null) continue;
                Set<String> credits = new LinkedHashSet<String>();
                for (DataSet.Credit cr : ce.credits) credits.add(cr.programId);
                if (airing != null) credits.retainAll(airing);
                if (!credits.isEmpty()) found.add(id);
            } else if ((genre == null || c.genres(id).contains(genre)) && (airing == null || airing.contains(id))) {
                found.add(id);
            }
        }
        int offset = Math.min(Schedule.number(r.param("offset"), 0), found.size());
        List<String> page = found.subList(offset, Math.min(found.size(), offset + Schedule.number(r.param("size"), PAGE)));
        ObjectNode data = Reply.object();
        data.put("Count", page.size());
        ArrayNode results = data.putArray("Results");
        for (String id : page) {
            ObjectNode n = results.addObject();
            DataSet.Celebrity ce = state.data.celebrities.get(id);
            n.put("Id", id);
            n.put("Title", name(id));
            n.put("AId", Integer.parseInt(id));
            n.put("ProviderId", Integer.parseInt(Catalog.PROVIDER_ID));
            if (ce != null) {
                n.put("Synopsis", ce.biography);
                n.put("DetailUrl", c.nameUrl(id));
                n.put("ImageUrl", c.imageUrl("name", id));
                n.put("DisplayType", "CELEBRITY");
                n.put("DisplayText", ce.credits.isEmpty() ? "" : ce.credits.get(0).role);
            } else {
                ObjectNode p = c.program(id, null);
                n.put("Synopsis", p.get("Synopsis").asText());
                n.put("DetailUrl", p.get("DetailUrl").asText());
                n.put("ImageUrl", p.get("ImageUrl").asText());
                n.put("DisplayType", state.data.movies.containsKey(id) ? "MOVIE" : "TV");
                n.put("DisplayText", p.get("Subcategory").asText());
            }
        }
        return Reply.ok(data);
    }
}
