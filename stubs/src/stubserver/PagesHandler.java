package stubserver;

import java.nio.charset.StandardCharsets;

/**
 * Plain HTML pages of the stand-in server, from the texts of site.json: the guide's terms,
 * privacy policy and third-party licences under /puma/v1/, and each provider's terms and privacy
 * notice under /puma/v1/{page}/{providerId}, "{provider}" standing for its name.
 */
public final class PagesHandler {

    private final ServerState state;

    public PagesHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("GET", "/puma/v1/(terms|privacypolicy|3rdpartylicenseterms)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return page(request.group(1).toLowerCase(), null, request.param("locale"));
            }
        });
        router.add("GET", "/puma/v1/(msoterms|msoprivacypolicy)/([^/]+)", new Router.Route() {
            @Override
            public Reply handle(Request request) {
                return page(request.group(1).toLowerCase(), request.group(2), request.param("locale"));
            }
        });
    }

    /** The page of site.json with this id, for a provider when providerId is not null. */
    Reply page(String id, String providerId, String locale) {
        DataSet.Page p = state.data.pages.get(id);
        DataSet.Provider mso = providerId == null ? null : state.data.providers.get(providerId);
        if (p == null || (providerId != null && mso == null)) {
            return html(404, "Not found", "No such page.", locale);
        }
        String name = mso == null ? "" : mso.name;
        return html(200, p.title.replace("{provider}", name), p.text.replace("{provider}", name), locale);
    }

    /** A UTF-8 text/html page with a heading and one paragraph per line of text. */
    static Reply html(int status, String title, String text, String locale) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"")
                .append(escape(locale == null || locale.isEmpty() ? "en" : locale))
                .append("\"><head><meta charset=\"utf-8\"><title>").append(escape(title)).append("</title></head>\n<body>\n<h1>")
                .append(escape(title)).append("</h1>\n");
        for (String line : text.split("\n")) b.append("<p>").append(escape(line)).append("</p>\n");
        b.append("</body></html>\n");
        return Reply.raw(status, "text/html; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
