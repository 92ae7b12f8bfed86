package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Image host of the stand-in server under /image/...: each provider's theme zips
 * (preLogin.zip, res.zip) and its list logo (mso_row_logo.png), for any density bucket.
 * Zips carry a fixed Last-Modified per provider (its themeUpdated) and answer 304 to an
 * If-Modified-Since that parses and is not older; an unparseable one is ignored. It also draws
 * the placeholder images that replies link to, /image/{kind}/{id}.png with kind program (movie
 * or series), name (celebrity), channel (source id) or ad (banner id): a box in the kind's colour
 * (an ad's own colour) with the title, name, call letters or ad text, sized by w and h.
 */
public final class ImagesHandler {

    private final ServerState state;
    private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

    public ImagesHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("GET", "/image/([^/]+)/([^/]+)/(prelogin|res)\\.zip", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return themeZip(request.group(1), request.group(2), request.group(3).equalsIgnoreCase("prelogin"),
                        request.header("If-Modified-Since"));
            }
        });
        router.add("GET", "/image/([^/]+)/([^/]+)/mso_row_logo\\.png", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return providerLogo(request.group(1), request.group(2));
            }
        });
        router.add("GET", "/image/(program|name|channel|ad)/([^/]+)\\.png", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return placeholder(request.group(1).toLowerCase(), request.group(2), request.param("w"), request.param("h"));
            }
        });
    }

    /**
     * The placeholder PNG of one program, celebrity, channel or ad, w x h (kept within 16 to 1024)
     * or its kind's default size: movies blue, series green, people purple, channels slate.
     */
    Reply placeholder(String kind, String id, String w, String h) throws Exception {
        DataSet d = state.data;
        String text = null, colour = null;
        int width = 240, height = 180;
        if (kind.equals("program") && d.movies.containsKey(id)) {
            text = d.movies.get(id).title;
            colour = "1565C0";
        } else if (kind.equals("program") && d.series.containsKey(id)) {
            text = d.series.get(id).title;
            colour = "2E7D32";
        } else if (kind.equals("name") && d.celebrities.containsKey(id)) {
            text = d.celebrities.get(id).name;
            colour = "8E24AA";
            width = 180;
            height = 240;
        } else if (kind.equals("channel") && d.channels.containsKey(Schedule.number(id, -1))) {
            text = d.channels.get(Schedule.number(id, -1)).callLetters;
            colour = "37474F";
            width = 120;
            height = 90;
        } else if (kind.equals("ad") && d.ads.containsKey(id)) {
            text = d.ads.get(id).text;
            colour = d.ads.get(id).color;
            width = 640;
            height = 100;
        }
        if (text == null) return Reply.raw(404, null, new byte[0]);
        width = Math.max(16, Math.min(1024, Schedule.number(w, width)));
        height = Math.max(16, Math.min(1024, Schedule.number(h, height)));
        String key = kind + "/" + id + "/" + width + "x" + height;
        byte[] png = cache.get(key);
        if (png == null) {
            png = Art.label(text, colour, "FFFFFF", width, height);
            cache.put(key, png);
        }
        return Reply.raw(200, "image/png", png);
    }

    Reply themeZip(String msoId, String density, boolean preLogin, String ifModifiedSince) throws Exception {
        DataSet.Provider p = state.data.providers.get(msoId);
        if (p == null) return notFound(msoId);
        long lastModified = Reply.parseUtc(p.themeUpdated);
        String lastModifiedText = Reply.httpDate(lastModified);
        long since = Reply.parseHttpDate(ifModifiedSince);
        if (since >= 0 && since >= lastModified) {
            return Reply.notModified().header("Last-Modified", lastModifiedText);
        }
        String key = msoId + "/" + density.toLowerCase() + "/" + (preLogin ? "preLogin.zip" : "res.zip");
        byte[] zip = cache.get(key);
        if (zip == null) {
            zip = Art.themeZip(preLogin, Art.scale(density), p.highlightColor);
            cache.put(key, zip);
        }
        return Reply.raw(200, "application/zip", zip).header("Last-Modified", lastModifiedText);
    }

    Reply providerLogo(String msoId, String density) throws Exception {
        DataSet.Provider p = state.data.providers.get(msoId);
        if (p == null) return notFound(msoId);
        String key = msoId + "/" + density.toLowerCase() + "/mso_row_logo.png";
        byte[] png = cache.get(key);
        if (png == null) {
            png = Art.logo(p.name, p.highlightColor, p.highlightTextColor, Art.scale(density));
            cache.put(key, png);
        }
        return Reply.raw(200, "image/png", png);
    }

    private static Reply notFound(String msoId) {
        return Reply.envelope(404, 404, "No provider with id " + msoId, Reply.object());
    }
}
