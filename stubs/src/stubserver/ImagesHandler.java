package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Image host of the stand-in server under /image/...: each provider's theme zips
 * (preLogin.zip, res.zip) and its list logo (mso_row_logo.png), for any density bucket.
 * Zips carry a fixed Last-Modified per provider (its themeUpdated) and answer 304 to an
 * If-Modified-Since that parses and is not older; an unparseable one is ignored.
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
