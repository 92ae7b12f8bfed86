package stubserver;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How the stand-in server's replies describe the catalogue: the app's Program, Cast and Celebrity
 * JSON built from catalog.json, with this server's detail, credit, similar, airing and image URLs.
 * One instance serves one request and carries its locale segment, its lineup (sid) and the image
 * size it asked for (w, h). An id is a movie, series or episode id throughout.
 */
final class Catalog {

    /** The provider id the app always sends. */
    static final String PROVIDER_ID = "2";

    private static final DateTimeFormatter BORN = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US);
    private static final String[] ZODIAC = {"Aquarius", "Pisces", "Aries", "Taurus", "Gemini", "Cancer", "Leo",
            "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn"};
    /** Month*100+day on which each sign of ZODIAC begins. */
    private static final int[] ZODIAC_START = {120, 219, 321, 420, 521, 621, 723, 823, 923, 1023, 1122, 1222};

    final DataSet data;
    final String base;
    final String loc;
    final String sid;
    /** The lineup named by sid, or null. */
    final DataSet.Lineup lineup;
    private final String size;

    Catalog(ServerState state, String loc, String sid, Request request) {
        this.data = state.data;
        this.base = state.baseUrl;
        this.loc = loc == null || loc.isEmpty() ? "en-US" : loc;
        this.sid = sid == null ? "" : sid;
        this.lineup = sid == null ? null : data.lineups.get(sid);
        String w = request.param("w"), h = request.param("h");
        this.size = w != null && h != null ? "?w=" + w + "&h=" + h : "";
    }

    /** The URL of a placeholder image this server draws (ImagesHandler): kind program, name, channel or ad. */
    static String imageUrl(String baseUrl, String kind, Object id, String size) {
        return baseUrl + "/image/" + kind + "/" + id + ".png" + size;
    }

    String imageUrl(String kind, Object id) {
        return imageUrl(base, kind, id, size);
    }

    boolean known(String id) {
        return data.movies.containsKey(id) || series(id) != null;
    }

    /** The series of a series or episode id, else null. */
    DataSet.Series series(String id) {
        return data.series.containsKey(id) ? data.series.get(id) : data.seriesOfEpisode.get(id);
    }

    /** The movie id, or the series id of a series or episode id. */
    String item(String id) {
        return data.movies.containsKey(id) ? id : series(id).id;
    }

    String title(String id) {
        return data.movies.containsKey(id) ? data.movies.get(id).title : series(id).title;
    }

    List<String> genres(String id) {
        return data.movies.containsKey(id) ? data.movies.get(id).genres : series(id).genres;
    }

    String detailUrl(String id, Schedule.Airing a) {
        return base + "/Puma/" + loc + "/Program/Details/" + id + "?sid=" + sid
                + (a == null ? "" : "&src=" + a.slot.sourceId + "&start=" + Reply.utc(a.start))
                + "&dt=" + (data.movies.containsKey(id) ? "movie" : "tv");
    }

    String nameUrl(String celebId) {
        return base + "/Puma/" + loc + "/Name/Details/" + celebId + "?sid=" + sid;
    }

    /** The grid's B bits: 2 HD channel, 4 kids, 8 lifestyle, 16 movie, 32 music, 64 news, 128 sports. */
    int flags(Schedule.Airing a) {
        int b = a.hd() ? 2 : 0;
        if (a.seriesId == null) return b | 16;
        String category = data.series.get(a.seriesId).category;
        if (category.equals("kids")) b |= 4;
        if (category.equals("lifestyle")) b |= 8;
        if (category.equals("music")) b |= 32;
        if (category.equals("news")) b |= 64;
        if (category.equals("sports")) b |= 128;
        return b;
    }

    /**
     * A Program: a movie, an episode, or a series (Id the series id, ProgramType "Series"). With an
     * airing it also carries that airing's channel, start and length, and a detail URL naming it;
     * a series then takes the airing's episode title and synopsis.
     */
    ObjectNode program(String id, Schedule.Airing a) {
        DataSet.Movie mv = data.movies.get(id);
        DataSet.Series sr = series(id);
        DataSet.Episode ep = data.episodes.get(a != null && sr != null ? a.programId : id);
        ObjectNode p = Reply.object();
        p.put("Id", id);
        p.put("ProgramType", mv != null ? "Movie" : id.equals(sr.id) ? "Series" : "Episode");
        p.put("Title", title(id));
        p.put("EpisodeTitle", mv != null ? mv.year : ep != null ? ep.title : "");
        p.put("secondaryTitle", mv != null ? mv.year : ep != null ? "Season " + ep.season + ", Episode " + ep.number : "");
        p.put("Synopsis", mv != null ? mv.synopsis : ep != null ? ep.synopsis : sr.synopsis);
        p.put("ParentalRating", mv != null ? mv.rating : sr.rating);
        List<String> names = new ArrayList<String>();
        for (String g : genres(id)) names.add(data.genres.get(g).name);
        p.put("Subcategory", String.join(", ", names));
        if (sr != null) p.put("SeriesId", sr.id);
        p.put("DetailUrl", detailUrl(id, a));
        p.put("ImageUrl", imageUrl("program", item(id)));
        p.put("SimilarUrl", base + "/Puma/" + loc + "/Program/Similar/" + item(id) + "?sid=" + sid);
        p.put("CreditUrl", base + "/Puma/" + loc + "/Program/Credits/" + item(id) + "?sid=" + sid);
        p.put("AiringsUrl", base + "/Puma/" + loc + "/Program/Airings/" + id + "/" + PROVIDER_ID + "/" + sid);
        if (a == null) {
            p.put("DurationInMinutes", String.valueOf(mv != null ? mv.duration : sr.duration));
        } else {
            p.put("Channel", a.slot.number);
            p.put("SourceId", a.slot.sourceId);
            p.put("CallLetters", a.channel.callLetters);
            p.put("StartTime", Reply.utc(a.start));
            p.put("DurationInMinutes", String.valueOf(a.minutes()));
        }
        return p;
    }

    /** A Cast entry: a celebrity with one role. */
    ObjectNode cast(DataSet.Celebrity ce, String role) {
        ObjectNode n = Reply.object();
        n.put("Id", ce.id);
        n.put("Name", ce.name);
        n.put("Role", role);
        n.put("ImageUrl", imageUrl("name", ce.id));
        n.put("DetailUrl", nameUrl(ce.id));
        return n;
    }

    /** A Celebrity; CreditUrl is empty when the celebrity has no credits. */
    ObjectNode celebrity(DataSet.Celebrity ce) {
        ObjectNode n = Reply.object();
        n.put("Id", ce.id);
        n.put("CreditName", ce.name);
        n.put("ImageUrl", imageUrl("name", ce.id));
        n.put("ImageCredit", ce.imageCredit);
        n.put("Biography", ce.biography);
        if (ce.birthDate != null) {
            LocalDate born = LocalDate.parse(ce.birthDate);
            n.put("DateOfBirth", BORN.format(born));
            int md = born.getMonthValue() * 100 + born.getDayOfMonth();
            String sign = ZODIAC[11];
            for (int i = 0; i < ZODIAC_START.length; i++) if (md >= ZODIAC_START[i]) sign = ZODIAC[i];
            n.put("Zodiac", sign);
        }
        n.put("BirthPlace", ce.birthPlace);
        if (ce.deathDate != null) n.put("DateOfDeath", BORN.format(LocalDate.parse(ce.deathDate)));
        n.put("CreditUrl", ce.credits.isEmpty() ? ""
                : base + "/Puma/" + loc + "/Name/Credits/" + ce.id + "/" + PROVIDER_ID + "/" + sid);
        n.put("DetailUrl", nameUrl(ce.id));
        return n;
    }
}
