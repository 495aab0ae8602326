/*
 * Serves Bing image search, YouTube GData feeds and iTunes top songs from WebStandIn's data files
 * instead of the live services. Every answer is made of fixed rows in file order, filtered by the
 * word test in matches. The real services instead rank their results by relevance or popularity.
 */
package to.typing.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * The search feeds of WebStandIn, in the shapes the app parses, from the data files: Bing image
 * search (bing.tsv), YouTube GData v2 search and most_popular feeds (youtube.tsv), iTunes top
 * songs (itunes.tsv) and the artist mapper (itunes.tsv, artists.tsv). Images and clips point at
 * WebStandIn's static host.
 */
class FeedStandIn {

    private final WebStandIn web;

    FeedStandIn(WebStandIn web) {
        this.web = web;
    }

    /**
     * Whether a text matches a search: it holds one of the query's plain words and none of its
     * -words (site: and other operators are left out); an empty query matches all.
     */
    static boolean matches(String text, String search) {
        // A row matches when any one plain search word is among its words, so adding words widens
        // the results rather than narrowing them as a real search engine does by default.
        // Operators such as site: are dropped, not applied.
        List<String> words = new ArrayList<String>();
        for (String word : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            words.add(word);
        }
        boolean any = false, found = false;
        for (String term : search.toLowerCase(Locale.US).trim().split("\\s+")) {
            if (term.startsWith("-")) {
                if (words.contains(term.substring(1))) {
                    return false;
                }
            } else if (!term.isEmpty() && !term.contains(":")) {
                any = true;
                found |= words.contains(term.replaceAll("[^\\p{L}\\p{N}]", ""));
            }
        }
        return found || !any;
    }

    /** Bing: /bing/Image?Query='…'&$top=N[&$skip=N]&$format=Atom with HTTP Basic appid:appid. */
    void bing(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null || !authorization.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = user.indexOf(':');
        if (colon <= 0 || !user.substring(0, colon).equals(user.substring(colon + 1))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"\"");
            WebStandIn.send(exchange, 401, "text/plain", "The authorization type you provided is not supported.".getBytes());
            return;
        }
        Map<String, String> query = WebStandIn.query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/bing/Image") || !query.containsKey("Query")) {
            WebStandIn.send(exchange, 400, "text/plain", "Only Image queries are served.".getBytes());
            return;
        }
        String search = query.get("Query").replaceAll("^'|'$", "");
        int top = Integer.parseInt(query.getOrDefault("$top", "50"));
        int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
        String base = WebStandIn.base(exchange);
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns:base=\"").append(base)
                .append("/bing/\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" "
                        + "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" "
                        + "xmlns=\"http://www.w3.org/2005/Atom\"><title type=\"text\">ImageResult</title>");
        int index = 0;
        for (String[] image : web.rows("bing.tsv")) {
            if (matches(image[0] + " " + image[3], search) && index++ >= skip && index <= skip + top) {
                int width = Integer.parseInt(image[1]), height = Integer.parseInt(image[2]);
                int scale = Math.max(width, height);
                int thumbWidth = width * 160 / scale, thumbHeight = height * 160 / scale;
                String name = "bing/" + image[0] + "-" + width + "x" + height + ".png";
                String url = base + "/static/" + name;
                String thumb = base + "/static/bing/" + image[0] + "-" + thumbWidth + "x" + thumbHeight + ".png";
                feed.append("<entry><title type=\"text\">ImageResult</title><content type=\"application/xml\"><m:properties>")
                        .append("<d:Title m:type=\"Edm.String\">").append(escape(image[3])).append("</d:Title>")
                        .append("<d:MediaUrl m:type=\"Edm.String\">").append(url).append("</d:MediaUrl>")
                        .append("<d:Width m:type=\"Edm.Int32\">").append(width).append("</d:Width>")
                        .append("<d:Height m:type=\"Edm.Int32\">").append(height).append("</d:Height>")
                        .append("<d:FileSize m:type=\"Edm.Int64\">")
                        .append(WebStandIn.image(name, width, height, "png").length).append("</d:FileSize>")
                        .append("<d:ContentType m:type=\"Edm.String\">image/png</d:ContentType>")
                        .append("<d:Thumbnail m:type=\"Bing.Thumbnail\"><d:MediaUrl m:type=\"Edm.String\">").append(thumb)
                        .append("</d:MediaUrl><d:Width m:type=\"Edm.Int32\">").append(thumbWidth)
                        .append("</d:Width><d:Height m:type=\"Edm.Int32\">").append(thumbHeight)
                        .append("</d:Height></d:Thumbnail></m:properties></content></entry>");
            }
        }
        xml(exchange, feed.append("</feed>"));
    }

    /**
     * YouTube GData v2: /youtube/feeds/api/videos?q=…&start-index=N&max-results=N (search),
     * /youtube/feeds/api/videos/ID/related, and /youtube/feeds/api/standardfeeds/REGION/most_popular[_Category].
     * The X-GData-Key header must name a key.
     */
    void youtube(HttpExchange exchange) throws Exception {
        String key = exchange.getRequestHeaders().getFirst("X-GData-Key");
        if (key == null || !key.matches("key=.+")) {
            WebStandIn.send(exchange, 403, "text/plain", "A developer key is required.".getBytes());
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = WebStandIn.query(exchange);
        List<String[]> videos = web.rows("youtube.tsv");
        List<String[]> found = new ArrayList<String[]>();
        Matcher related = Pattern.compile("/youtube/feeds/api/videos/([^/]+)/related").matcher(path);
        // The region segment is matched but not used, so every region gets the same rows, while
        // the real standard feeds differ by region.
        Matcher popular = Pattern.compile("/youtube/feeds/api/standardfeeds/[^/]+/most_popular(?:_(\\w+))?").matcher(path);
        if (path.equals("/youtube/feeds/api/videos")) {
            for (String[] video : videos) {
                if (matches(video[5] + " " + video[6] + " " + video[7], query.getOrDefault("q", ""))) {
                    found.add(video);
                }
            }
        } else if (related.matches() || popular.matches()) {
            // The related feed here is the other rows of the named video's category. An id that is
            // not in youtube.tsv leaves the category null, so it gets every non-intro row.
            String category = popular.matches() ? popular.group(1) : null;
            for (String[] video : videos) {
                if (related.matches() && video[0].equals(related.group(1))) {
                    category = video[1];
                }
            }
            for (String[] video : videos) {
                if (!video[1].equals("intro") && (category == null || video[1].equalsIgnoreCase(category))
                        && !(related.matches() && video[0].equals(related.group(1)))) {
                    found.add(video);
                }
            }
        } else {
            WebStandIn.send(exchange, 404, "text/plain", "No such feed.".getBytes());
            return;
        }
        int start = Math.max(1, Integer.parseInt(query.getOrDefault("start-index", "1")));
        // max-results has no upper bound here, while YouTube's v2 API refused values above 50.
        int max = Integer.parseInt(query.getOrDefault("max-results", "25"));
        String base = WebStandIn.base(exchange);
        String raw = exchange.getRequestURI().getRawQuery();
        String self = base + path + "?" + (raw == null ? "" : raw.replaceAll("&?start-index=\\d+", ""));
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" "
                + "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:openSearch=\"http://a9.com/-/spec/opensearch/1.1/\" "
                + "xmlns:gd=\"http://schemas.google.com/g/2005\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">")
                .append("<title>YouTube Videos</title>");
        if (start + max <= found.size()) {
            feed.append("<link rel=\"next\" type=\"application/atom+xml\" href=\"").append(escape(self))
                    .append("&amp;start-index=").append(start + max).append("\"/>");
        }
        if (start > 1) {
            feed.append("<link rel=\"previous\" type=\"application/atom+xml\" href=\"").append(escape(self))
                    .append("&amp;start-index=").append(Math.max(1, start - max)).append("\"/>");
        }
        feed.append("<openSearch:totalResults>").append(found.size()).append("</openSearch:totalResults><openSearch:startIndex>")
                .append(start).append("</openSearch:startIndex><openSearch:itemsPerPage>").append(max)
                .append("</openSearch:itemsPerPage>");
        for (String[] video : found.subList(Math.min(start - 1, found.size()), Math.min(start - 1 + max, found.size()))) {
            String id = video[0];
            feed.append("<entry><id>tag:youtube.com,2008:video:").append(id).append("</id><title>").append(escape(video[6]))
                    .append("</title><content type=\"video/mp4\" src=\"").append(base).append("/static/video/").append(id)
                    .append(".mp4\"/><link rel=\"http://gdata.youtube.com/schemas/2007#video.related\" href=\"").append(base)
                    .append("/youtube/feeds/api/videos/").append(id).append("/related?v=2\"/><author name=\"")
                    .append(escape(video[5])).append("\"><name>").append(escape(video[5])).append("</name></author>")
                    .append("<yt:accessControl action=\"embed\" permission=\"allowed\"/><media:group>")
                    .append("<media:description type=\"plain\">").append(escape(video[7])).append("</media:description>");
            for (String thumb : new String[] {"default", "mqdefault", "hqdefault"}) {
                feed.append("<media:thumbnail url=\"").append(base).append("/static/youtube/vi/").append(id).append('/')
                        .append(thumb).append(".jpg\" width=\"").append(thumb.equals("default") ? 120 : thumb.equals("mqdefault") ? 320 : 480)
                        .append("\" yt:name=\"").append(thumb).append("\"/>");
            }
            feed.append("<media:title type=\"plain\">").append(escape(video[6])).append("</media:title><yt:duration seconds=\"")
                    .append(video[2]).append("\"/><yt:videoid>").append(id).append("</yt:videoid></media:group>")
                    .append("<gd:rating average=\"").append(video[4]).append("\" max=\"5\" min=\"1\"/><yt:statistics viewCount=\"")
                    .append(video[3]).append("\"/></entry>");
        }
        xml(exchange, feed.append("</feed>"));
    }

    /** iTunes: /itunes/CC/rss/topsongs/limit=N[/genre=G]/explicit=true/xml. */
    void itunes(HttpExchange exchange) throws Exception {
        // The country code only shapes the store and artist links, and the explicit segment is
        // ignored. Every store therefore gets the same songs from itunes.tsv, unlike the real
        // per-country charts.
        Matcher path = Pattern.compile("/itunes/(\\w+)/rss/topsongs/limit=(\\d+)(?:/genre=(\\d+))?(?:/explicit=true)?/xml")
                .matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            WebStandIn.send(exchange, 404, "text/plain", "No such feed.".getBytes());
            return;
        }
        String store = WebStandIn.base(exchange) + "/itunes/" + path.group(1).toLowerCase(Locale.US);
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns:im=\"http://itunes.apple.com/rss\" "
                + "xmlns=\"http://www.w3.org/2005/Atom\" xml:lang=\"en\"><title>iTunes Store: Top Songs</title>");
        int count = 0;
        for (String[] song : web.rows("itunes.tsv")) {
            if ((path.group(3) == null || song[0].equals(path.group(3))) && count++ < Integer.parseInt(path.group(2))) {
                feed.append("<entry><id im:id=\"").append(song[1]).append("\">").append(store).append("/album/id").append(song[1])
                        .append("</id><title>").append(escape(song[2] + " - " + song[4])).append("</title><im:name>")
                        .append(escape(song[2])).append("</im:name><link rel=\"alternate\" type=\"text/html\" href=\"")
                        .append(store).append("/album/id").append(song[1]).append("\"/><link title=\"Preview\" rel=\"enclosure\" ")
                        .append("type=\"audio/x-m4a\" href=\"").append(WebStandIn.base(exchange)).append("/static/preview/")
                        .append(song[1]).append(".m4a\" im:assetType=\"preview\"/><im:artist href=\"").append(artistLink(store, song))
                        .append("\">").append(escape(song[4])).append("</im:artist>");
                for (int size : new int[] {55, 60, 170}) {
                    feed.append("<im:image height=\"").append(size).append("\">").append(WebStandIn.base(exchange))
                            .append("/static/itunes/").append(song[1]).append('-').append(size).append('x').append(size)
                            .append(".png</im:image>");
                }
                feed.append("</entry>");
            }
        }
        xml(exchange, feed.append("</feed>"));
    }

    private static String artistLink(String store, String[] song) {
        return store + "/artist/" + song[4].toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-") + "/id" + song[3];
    }

    /**
     * The artist mapper: /mapper/artists?track_id=T[&artist_id=A] gives the track's title and
     * link, and, for artists in artists.tsv, the artist's and their social references.
     */
    void artists(HttpExchange exchange) throws Exception {
        String track = WebStandIn.query(exchange).get("track_id");
        String store = WebStandIn.base(exchange) + "/itunes/us";
        for (String[] song : web.rows("itunes.tsv")) {
            if (exchange.getRequestURI().getPath().equals("/mapper/artists") && song[1].equals(track)) {
                JsonObject answer = new JsonObject();
                answer.addProperty("track_title", song[2]);
                answer.addProperty("track_link", store + "/album/id" + song[1]);
                for (String[] artist : web.rows("artists.tsv")) {
                    if (artist[0].equals(song[3])) {
                        answer.addProperty("artist_title", song[4]);
                        answer.addProperty("artist_link", artistLink(store, song));
                        JsonObject social = new JsonObject();
                        for (int i = 1; i < artist.length; i++) {
                            social.addProperty(artist[i].substring(0, artist[i].indexOf('=')), artist[i].substring(artist[i].indexOf('=') + 1));
                        }
                        answer.add("social", social);
                    }
                }
                WebStandIn.json(exchange, 200, answer);
                return;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("error", "Unknown track " + track);
        WebStandIn.json(exchange, 404, answer);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void xml(HttpExchange exchange, StringBuilder body) throws IOException {
        WebStandIn.send(exchange, 200, "application/atom+xml; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
