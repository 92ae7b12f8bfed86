package stubserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for the app's ad server: the grid banner call answers with one of the banners
 * of site.json, chosen by provider, country and language; its image is drawn by ImagesHandler,
 * its click URL is an HTML page of this server, and hits on its click audit URL are counted in
 * {@link ServerState#adAudits}.
 */
public final class AdsHandler {

    private final ServerState state;

    public AdsHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("GET", "/advertising/g-adn/v1\\.0/[^/]+/[^/]+/[^/]+/grid/ingridbanner", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return banner(request.param("Msoid"), request.param("cco"), request.param("lco"));
            }
        });
        router.add("GET", "/advertising/audit/click/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                if (!state.data.ads.containsKey(request.group(1))) return Reply.raw(404, null, new byte[0]);
                state.countAdAudit("click", request.group(1));
                return Reply.raw(204, null, new byte[0]);
            }
        });
        router.add("GET", "/advertising/page/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return clickPage(request.group(1), request.param("Msoid"), request.param("lco"));
            }
        });
    }

    /**
     * {"advertisements":[{Id, payloadType, clickUrl, clickactiontype, auditUrls, imageUrls}]}, no
     * envelope: the banner at index hash("{msoId}/{country}/{language}") of site.json's ads.
     */
    Reply banner(String msoId, String country, String language) throws UnsupportedEncodingException {
        ObjectNode root = Reply.object();
        ArrayNode list = root.putArray("advertisements");
        List<DataSet.Ad> ads = new ArrayList<DataSet.Ad>(state.data.ads.values());
        if (!ads.isEmpty()) {
            DataSet.Ad ad = ads.get(Math.floorMod((msoId + "/" + country + "/" + language).hashCode(), ads.size()));
            String query = "?Msoid=" + encode(msoId) + "&cco=" + encode(country) + "&lco=" + encode(language);
            String base = state.baseUrl + "/advertising/";
            ObjectNode n = list.addObject();
            n.put("Id", ad.id);
            n.put("payloadType", "image");
            n.put("clickUrl", base + "page/" + ad.id + query);
            n.put("clickactiontype", "webview");
            ArrayNode audits = n.putArray("auditUrls");
            audits.addObject().put("action", "click").put("url", base + "audit/click/" + ad.id + query);
            n.putArray("imageUrls").addObject().put("url", Catalog.imageUrl(state.baseUrl, "ad", ad.id, ""));
        }
        return Reply.raw(200, "application/json; charset=utf-8", root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The page a banner's click opens: its text, and the provider it was shown for. */
    Reply clickPage(String adId, String msoId, String language) {
        DataSet.Ad ad = state.data.ads.get(adId);
        if (ad == null) return PagesHandler.html(404, "Not found", "No such advertisement.", language);
        DataSet.Provider mso = msoId == null ? null : state.data.providers.get(msoId);
        return PagesHandler.html(200, ad.text, "A stand-in advertisement." + (mso == null ? "" : "\nShown to viewers of " + mso.name + "."), language);
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }
}
