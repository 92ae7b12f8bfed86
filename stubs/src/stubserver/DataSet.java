package stubserver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's fixed data set, read once from the JSON files of the data folder
 * (providers, lineups, catalog, accounts, site) and indexed by id. Nothing here changes while
 * the server runs; per-user state lives in {@link ServerState}.
 */
public final class DataSet {

    // ---- providers.json ----
    @JsonIgnoreProperties({"_about"})
    public static class ProvidersFile { public List<Provider> providers; }

    public static class Provider {
        public String id, name, nameForServer, themeUpdated, highlightColor, highlightTextColor, crashEmail;
        public boolean multiTenant, webSignIn, msoTerms, msoPrivacyPolicy;
        public boolean parentalControlAgreementRequired, postalCodeNonNumber, addingDevicesSupported;
        public boolean canEditDeviceName, canChangeChannelLineup, canEditAccountInfo;
        public boolean showRecordButton, showWatchButton, showModifyRecording, adsEnabled, crashReportEnabled, hideForYou;
        public List<String> countries;
    }

    // ---- lineups.json ----
    @JsonIgnoreProperties({"_about"})
    public static class LineupsFile { public List<Country> countries; public List<Channel> channels; public List<Lineup> lineups; }

    public static class Country {
        public String code, name, defaultLocale;
        public List<String> locales;
        public boolean postalCodeAlphaNumeric, postalCodeSupported;
    }

    /** attributes: HD, MUSIC, PPV, STET. rotation: movie or series ids, repeated from ROTATION_EPOCH. */
    public static class Channel {
        public int sourceId;
        public String callLetters, name;
        public List<String> attributes = new ArrayList<String>();
        public boolean parentalLock;
        public List<String> rotation;
    }

    public static class Lineup {
        public String serviceId, name, msoId, country;
        public List<String> postalCodes;
        public int utcOffsetMinutes;
        public List<LineupChannel> channels;
    }

    public static class LineupChannel { public int sourceId; public String number; }

    // ---- catalog.json ----
    @JsonIgnoreProperties({"_about"})
    public static class CatalogFile {
        public List<Genre> genres; public List<Movie> movies; public List<Series> series; public List<Celebrity> celebrities;
    }

    /** list: "Movie" or "TV". */
    public static class Genre { public String id, name, list; }

    public static class Movie {
        public String id, title, year, rating, synopsis;
        public int duration;
        public List<String> genres;
    }

    /** category: news, sports, kids, lifestyle, music, drama or comedy. */
    public static class Series {
        public String id, title, category, rating, synopsis;
        public int duration;
        public List<String> genres;
        public List<Episode> episodes;
    }

    public static class Episode { public String id, title, synopsis; public int season, number; }

    public static class Celebrity {
        public String id, name, birthDate, birthPlace, deathDate, imageCredit, biography;
        public List<Credit> credits;
    }

    /** programId: a movie or series id. */
    public static class Credit { public String programId, role; }

    // ---- accounts.json ----
    @JsonIgnoreProperties({"_about"})
    public static class AccountsFile { public List<User> users; public List<DevicePin> devicePins; }

    public static class User {
        public String userName, password, email, displayName, msoId, country, serviceId, postalCode;
        public List<Device> devices;
        public Favorites favorites;
        public List<Recording> recordings;
    }

    /**
     * deviceType: ordinal of the app's device type (1 = guide box, 2 = tune-only box). The box's
     * own state for tuning: tunersInUse (tuners busy recording), parentalControl (locks the
     * channels marked parentalLock), unsubscribedSources (channels of its lineup it may not show)
     * and tunedChannel, the number of the channel it shows (changed by tuning).
     */
    public static class Device {
        public String deviceProfileId, deviceId, name, serviceId, postalCode;
        public int deviceType, tuners;
        public List<String> capabilities;
        public double diskSpaceUsed;
        public boolean poweredOn;
        public int tunersInUse;
        public boolean parentalControl;
        public List<Integer> unsubscribedSources = new ArrayList<Integer>();
        public String tunedChannel;
    }

    public static class Favorites {
        public List<String> programs, tvSeries, celebrities;
        public List<FavoriteChannel> channels;
    }

    public static class FavoriteChannel { public int sourceId; public String serviceId, channelTitle; }

    /**
     * A recording of the next airing of programId, or of seriesId, on sourceId (ONE_TIME), or of
     * seriesId's airings (SERIES), with its options. The server gives each its id, its creation
     * time, its airing's start, and keeps the airings of a series that the user cancelled (keys
     * "{sourceId}-{start minute}"); see RecordingsHandler.
     */
    public static class Recording {
        public String deviceProfileId, type, programId, seriesId, episodeType;
        public int sourceId;
        public int startOffsetMinutes, endOffsetMinutes, episodesToKeep;
        public String saveUntil = "SPACE_NEEDED", channelType = "SPECIFIC", positionInPriorityList, id;
        public boolean thisTimeAiringOnly;
        public List<String> days;
        public long start, created;
        public List<String> cancelled = new ArrayList<String>();
    }

    public static class DevicePin { public String pin; public int deviceType, tuners; public List<String> capabilities; }

    // ---- site.json ----
    @JsonIgnoreProperties({"_about"})
    public static class SiteFile { public List<Page> pages; public List<Ad> ads; }

    public static class Page { public String id, title, text; }

    public static class Ad { public String id, text, color; }

    /** Every channel rotation starts at this instant (2000-01-01T00:00:00Z). */
    public static final long ROTATION_EPOCH = 946684800000L;

    public final Map<String, Provider> providers = new LinkedHashMap<String, Provider>();
    public final Map<String, Country> countries = new LinkedHashMap<String, Country>();
    public final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
    public final Map<String, Lineup> lineups = new LinkedHashMap<String, Lineup>();
    public final Map<String, Genre> genres = new LinkedHashMap<String, Genre>();
    public final Map<String, Movie> movies = new LinkedHashMap<String, Movie>();
    public final Map<String, Series> series = new LinkedHashMap<String, Series>();
    public final Map<String, Episode> episodes = new LinkedHashMap<String, Episode>();
    public final Map<String, Series> seriesOfEpisode = new LinkedHashMap<String, Series>();
    public final Map<String, Celebrity> celebrities = new LinkedHashMap<String, Celebrity>();
    public final List<User> users;
    public final List<DevicePin> devicePins;
    public final Map<String, Page> pages = new LinkedHashMap<String, Page>();
    public final Map<String, Ad> ads = new LinkedHashMap<String, Ad>();

    private DataSet(ProvidersFile p, LineupsFile l, CatalogFile c, AccountsFile a, SiteFile s) {
        for (Provider x : p.providers) providers.put(x.id, x);
        for (Country x : l.countries) countries.put(x.code, x);
        for (Channel x : l.channels) channels.put(x.sourceId, x);
        for (Lineup x : l.lineups) lineups.put(x.serviceId, x);
        for (Genre x : c.genres) genres.put(x.id, x);
        for (Movie x : c.movies) movies.put(x.id, x);
        for (Series x : c.series) {
            series.put(x.id, x);
            for (Episode e : x.episodes) {
                episodes.put(e.id, e);
                seriesOfEpisode.put(e.id, x);
            }
        }
        for (Celebrity x : c.celebrities) celebrities.put(x.id, x);
        users = a.users;
        devicePins = a.devicePins;
        for (Page x : s.pages) pages.put(x.id, x);
        for (Ad x : s.ads) ads.put(x.id, x);
    }

    /** Reads the five files of dataDir; an unknown key or a broken reference stops the load. */
    public static DataSet load(String dataDir) throws IOException {
        ObjectMapper m = new ObjectMapper();
        DataSet d = new DataSet(
                m.readValue(new File(dataDir, "providers.json"), ProvidersFile.class),
                m.readValue(new File(dataDir, "lineups.json"), LineupsFile.class),
                m.readValue(new File(dataDir, "catalog.json"), CatalogFile.class),
                m.readValue(new File(dataDir, "accounts.json"), AccountsFile.class),
                m.readValue(new File(dataDir, "site.json"), SiteFile.class));
        d.checkReferences();
        return d;
    }

    /** Minutes a movie or series slot lasts, or -1 for an unknown id. */
    public int durationOf(String programOrSeriesId) {
        if (movies.containsKey(programOrSeriesId)) return movies.get(programOrSeriesId).duration;
        if (series.containsKey(programOrSeriesId)) return series.get(programOrSeriesId).duration;
        return -1;
    }

    private void checkReferences() {
        for (Provider p : providers.values())
            for (String code : p.countries) require(countries.containsKey(code), "provider " + p.id + " country " + code);
        for (Channel ch : channels.values()) {
            int cycle = 0;
            for (String id : ch.rotation) {
                require(durationOf(id) > 0, "channel " + ch.sourceId + " rotation id " + id);
                cycle += durationOf(id);
            }
            require(cycle > 0 && 1440 % cycle == 0, "channel " + ch.sourceId + " rotation of " + cycle + " min does not divide a day");
        }
        for (Lineup l : lineups.values()) {
            require(providers.containsKey(l.msoId), "lineup " + l.serviceId + " provider " + l.msoId);
            require(countries.containsKey(l.country), "lineup " + l.serviceId + " country " + l.country);
            for (LineupChannel lc : l.channels) require(channels.containsKey(lc.sourceId), "lineup " + l.serviceId + " channel " + lc.sourceId);
        }
        for (Movie mv : movies.values()) for (String g : mv.genres) require(genres.containsKey(g), "movie " + mv.id + " genre " + g);
        for (Series sr : series.values()) for (String g : sr.genres) require(genres.containsKey(g), "series " + sr.id + " genre " + g);
        for (Celebrity ce : celebrities.values())
            for (Credit cr : ce.credits) require(durationOf(cr.programId) > 0, "celebrity " + ce.id + " credit " + cr.programId);
        for (User u : users) {
            require(providers.containsKey(u.msoId), "user " + u.userName + " provider " + u.msoId);
            require(u.serviceId == null || lineups.containsKey(u.serviceId), "user " + u.userName + " lineup " + u.serviceId);
            for (Device dv : u.devices) require(lineups.containsKey(dv.serviceId), "device " + dv.deviceProfileId + " lineup " + dv.serviceId);
        }
    }

    private static void require(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("stub data: bad reference: " + what);
    }
}
