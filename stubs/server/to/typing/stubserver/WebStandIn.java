package to.typing.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import to.typing.Config;

/**
 * The HTTP side of the stand-in server (contract: PROTOCOL.md, "HTTP endpoints"): the federation
 * mapper, the Facebook register endpoint, Facebook's Graph API uploads, the S3-like store, the
 * search feeds, the URL shortener, the geofence lookup, reachability and the static hosts, each
 * under its own path on one port of 127.0.0.1. Answers come from what clients sent and from the
 * small files in stubs/server/data.
 * Start it with {@code new WebStandIn().start()} (port 8080) and point the app at it with
 * StandInSettings.pointAt.
 */
public class WebStandIn {

    public static final int PORT = 8080;
    static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");

    private final int port;
    final File data;
    private HttpServer server;
    private ExecutorService executor;
    private final Random random = new SecureRandom();
    /** Codes waiting to be checked, by COUNTRY:phone. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    /** Phones (COUNTRY:phone) and Facebook ids (fb:id) whose account exists. */
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> sms = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, String> facebookTokens = new ConcurrentHashMap<String, String>();
    private final List<Map<String, String>> facebookUploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> shortUrls = new LinkedHashMap<String, String>();
    private final S3StandIn s3 = new S3StandIn();
    private final FeedStandIn feeds = new FeedStandIn(this);

    public WebStandIn() {
        this(PORT);
    }

    /** @param port 0 picks a free port */
    public WebStandIn(int port) {
        this(port, new File(System.getProperty("to.typing.stubserver.data", "stubs/server/data")));
    }

    public WebStandIn(int port, File data) {
        this.port = port;
        this.data = data;
    }

    /** A request handler that may throw; WebStandIn answers its failure with a 500. */
    interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    public synchronized WebStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        route("/", s3);
        route("/fedmapper/", this::mapper);
        route("/register/", this::facebook);
        route("/graph/", this::graph);
        route("/sms", this::sms);
        route("/shorten", this::shorten);
        route("/s/", this::expand);
        route("/geo/geolocation", this::geofences);
        route("/reachability", exchange -> send(exchange, 200, "text/plain", "reachable".getBytes()));
        route("/static/", this::file);
        route("/bing/", feeds::bing);
        route("/youtube/", feeds::youtube);
        route("/itunes/", feeds::itunes);
        route("/mapper/", feeds::artists);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub web :" + getPort());
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    private void route(String path, final Route route) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route.handle(exchange);
                } catch (Exception e) {
                    System.out.println("stub web: " + exchange.getRequestURI() + " failed: " + e);
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ############################## Federation mapper and sign-up ##############################

    /** The chat domain that serves a country (federations.tsv; its * row serves the rest). */
    public String federation(String countryIso) throws IOException {
        String fallback = null;
        for (String[] row : rows("federations.tsv")) {
            if (row[0].equalsIgnoreCase(countryIso)) {
                return row[1];
            } else if (row[0].equals("*")) {
                fallback = row[1];
            }
        }
        return fallback;
    }

    /**
     * Whether code is the one last sent to that phone (calling code and number, digits only). A
     * right code is used up, and the phone counts as registered from then on.
     */
    public boolean checkCode(String countryIso, String phone, String code) {
        String key = countryIso.toUpperCase() + ":" + phone;
        boolean right = code != null && codes.remove(key, code);
        if (right) {
            registered.add(key);
        }
        return right;
    }

    /**
     * Whether token is the one that Facebook user last presented to the register endpoint. A right
     * token registers that user.
     */
    public boolean checkFacebook(String facebookId, String token) {
        boolean right = token != null && token.equals(facebookTokens.get(facebookId));
        if (right) {
            registered.add("fb:" + facebookId);
        }
        return right;
    }

    /** Adds S3 credentials (as the st IQ hands them out) that signed requests may use. */
    public void addCredentials(String accessKey, String secretKey) {
        s3.addCredentials(accessKey, secretKey);
    }

    /** The last "SMS" sent to a phone (calling code and number), or null. */
    public String lastSms(String phone) {
        List<String> texts = sms.get(phone);
        return texts == null ? null : texts.get(texts.size() - 1);
    }

    /**
     * get_token issues a new code, resend_token sends the waiting one again; both by the Country
     * (ISO 3166) and PhoneNumber headers. video_id names the registration screen's video.
     */
    private void mapper(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/fedmapper/".length());
        if (name.equals("video_id")) {
            String answer = "";
            for (String[] video : rows("youtube.tsv")) {
                if (video[1].equals("intro")) {
                    answer = "youtube," + video[2] + "," + video[0];
                    break;
                }
            }
            send(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String country = exchange.getRequestHeaders().getFirst("Country");
        String phone = exchange.getRequestHeaders().getFirst("PhoneNumber");
        if (!name.equals("get_token") && !name.equals("resend_token")) {
            error(exchange, 404, "No such call: " + name);
        } else if (country == null || phone == null || !phone.matches("[0-9]{6,15}")) {
            error(exchange, 400, "Invalid phone number");
        } else if (federation(country) == null) {
            error(exchange, 404, "No federation serves " + country);
        } else {
            String key = country.toUpperCase() + ":" + phone;
            JsonObject answer = new JsonObject();
            answer.addProperty("Federation", federation(country));
            if (name.equals("get_token")) {
                String code = String.format("%03d", random.nextInt(1000));
                codes.put(key, code);
                sendSms(phone, code);
                json(exchange, registered.contains(key) ? 409 : 200, answer);
            } else if (codes.containsKey(key)) {
                sendSms(phone, codes.get(key));
                json(exchange, 200, answer);
            } else {
                error(exchange, 404, "No code was asked for " + phone);
            }
        }
    }

    /** There is no phone network: the text goes to the log and to GET /sms. */
    private void sendSms(String phone, String code) {
        String text = Config.REGISTER_CODE_STRING + code;
        sms.computeIfAbsent(phone, p -> Collections.synchronizedList(new ArrayList<String>())).add(text);
        System.out.println("stub SMS to +" + phone + ": " + text);
    }

    private void sms(HttpExchange exchange) throws IOException {
        String text = lastSms(query(exchange).get("phone"));
        if (text == null) {
            send(exchange, 404, "text/plain", "no SMS".getBytes());
        } else {
            send(exchange, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Facebook sign-up: get_token with the Facebook (user id) and FacebookToken headers. */
    private void facebook(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestHeaders().getFirst("Facebook");
        String token = exchange.getRequestHeaders().getFirst("FacebookToken");
        if (!exchange.getRequestURI().getPath().equals("/register/get_token")) {
            error(exchange, 404, "No such call");
        } else if (id == null || !id.matches("[0-9]+") || token == null || token.isEmpty()) {
            error(exchange, 400, "Invalid ID");
        } else {
            facebookTokens.put(id, token);
            JsonObject answer = new JsonObject();
            answer.addProperty("Federation", federation("*"));
            json(exchange, registered.contains("fb:" + id) ? 409 : 200, answer);
        }
    }

    /**
     * Facebook's Graph API uploads, POST /graph/me/photos and /graph/me/videos: a multipart form
     * (socialauth's) with the file as "source", its text and access_token. Each is kept, with
     * "edge" (photos or videos), and answered {"id":"N"}; without a token or file it is refused.
     */
    private void graph(HttpExchange exchange) throws IOException {
        Matcher edge = Pattern.compile("/graph/me/(photos|videos)").matcher(exchange.getRequestURI().getPath());
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!edge.matches() || !exchange.getRequestMethod().equals("POST") || !boundary.find()) {
            error(exchange, 404, "No such call");
            return;
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("edge", edge.group(1));
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head > 0 && name.find() && name.start() < head && part.endsWith("\r\n")) {
                String value = part.substring(head + 4, part.length() - 2);
                form.put(name.group(1), name.group(1).equals("source") ? value
                        : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (form.get("access_token") == null || form.get("access_token").isEmpty() || !form.containsKey("source")) {
            JsonObject error = new JsonObject(), answer = new JsonObject();
            error.addProperty("type", "OAuthException");
            error.addProperty("message", form.containsKey("source") ? "An access token is required" : "No file");
            answer.add("error", error);
            json(exchange, 400, answer);
            return;
        }
        JsonObject answer = new JsonObject();
        synchronized (facebookUploads) {
            facebookUploads.add(form);
            answer.addProperty("id", Integer.toString(facebookUploads.size()));
        }
        json(exchange, 200, answer);
    }

    /** The Graph API uploads, oldest first; "source" holds the file's bytes as ISO-8859-1 text. */
    public List<Map<String, String>> facebookUploads() {
        synchronized (facebookUploads) {
            return new ArrayList<Map<String, String>>(facebookUploads);
        }
    }

    // ############################## Shortener, geofences, static hosts ##############################

    /** bit.ly v3 style: ?longUrl=…[&format=txt|json]; one short URL per long URL. */
    private void shorten(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String longUrl = query.get("longUrl");
        if (longUrl == null || !longUrl.matches("https?://.+")) {
            send(exchange, 400, "text/plain", "INVALID_URI".getBytes());
            return;
        }
        String hash;
        synchronized (shortUrls) {
            hash = null;
            for (Map.Entry<String, String> entry : shortUrls.entrySet()) {
                if (entry.getValue().equals(longUrl)) {
                    hash = entry.getKey();
                }
            }
            if (hash == null) {
                hash = Integer.toString(shortUrls.size() + 1296, 36);
                shortUrls.put(hash, longUrl);
            }
        }
        String shortUrl = base(exchange) + "/s/" + hash;
        if ("txt".equals(query.get("format"))) {
            send(exchange, 200, "text/plain", shortUrl.getBytes(StandardCharsets.UTF_8));
        } else {
            JsonObject answer = new JsonObject();
            JsonObject result = new JsonObject();
            result.addProperty("url", shortUrl);
            result.addProperty("hash", hash);
            result.addProperty("long_url", longUrl);
            answer.addProperty("status_code", 200);
            answer.addProperty("status_txt", "OK");
            answer.add("data", result);
            json(exchange, 200, answer);
        }
    }

    private void expand(HttpExchange exchange) throws IOException {
        String longUrl;
        synchronized (shortUrls) {
            longUrl = shortUrls.get(exchange.getRequestURI().getPath().substring("/s/".length()));
        }
        if (longUrl == null) {
            send(exchange, 404, "text/plain", "unknown".getBytes());
        } else {
            exchange.getResponseHeaders().set("Location", longUrl);
            send(exchange, 301, "text/plain", new byte[0]);
        }
    }

    /** The regions of geofences.json within 1000 km of ?lat=&long=, nearest first. */
    private void geofences(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        final double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("long"));
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "lat and long are needed".getBytes());
            return;
        }
        String text = new String(Files.readAllBytes(new File(data, "geofences.json").toPath()), StandardCharsets.UTF_8);
        List<JsonObject> near = new ArrayList<JsonObject>();
        for (JsonElement region : JsonParser.parseString(text).getAsJsonArray()) {
            if (distance(lat, lon, region.getAsJsonObject()) <= 1000000) {
                near.add(region.getAsJsonObject());
            }
        }
        near.sort((a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));
        JsonArray answer = new JsonArray();
        for (JsonObject region : near) {
            answer.add(region);
        }
        send(exchange, 200, "application/json",
                answer.toString().replace("{base}", base(exchange)).getBytes(StandardCharsets.UTF_8));
    }

    /** Metres between a point and a region's centre, on a sphere. */
    private static double distance(double lat, double lon, JsonObject region) {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(region.get("latitude").getAsDouble());
        double dLon = Math.toRadians(region.get("longitude").getAsDouble() - lon);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /**
     * The static, sticker and smiley hosts: a file of data/static if there is one; else a sticker
     * pack zip (stickers.tsv) for NAME-DENSITY.zip, the placeholder clip for .mp4/.m4a, or a
     * placeholder image.
     */
    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/static/".length());
        File file = new File(data, "static/" + path);
        if (!path.contains("..") && file.isFile()) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (path.endsWith(".zip")) {
            byte[] zip = stickerPack(path);
            if (zip == null) {
                send(exchange, 404, "text/plain", "no such pack".getBytes());
            } else {
                send(exchange, 200, "application/zip", zip);
            }
        } else if (path.endsWith(".mp4") || path.endsWith(".m4a")) {
            send(exchange, 200, path.endsWith(".mp4") ? "video/mp4" : "audio/mp4",
                    Files.readAllBytes(new File(data, "static/placeholder.mp4").toPath()));
        } else {
            String format = path.endsWith(".jpg") || path.endsWith(".jpeg") ? "jpg" : "png";
            int[] size = imageSize(path, query(exchange).get("size"));
            send(exchange, 200, "image/" + (format.equals("jpg") ? "jpeg" : "png"), image(path, size[0], size[1], format));
        }
    }

    /** Width and height from a WxH in the name, else ?size=WxH, else YouTube's thumbnail names. */
    private static int[] imageSize(String path, String size) {
        Matcher matcher = SIZE.matcher(path);
        if (matcher.find() || (size != null && (matcher = SIZE.matcher(size)).find())) {
            return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.startsWith("hqdefault")) {
            return new int[] {480, 360};
        } else if (name.startsWith("mqdefault")) {
            return new int[] {320, 180};
        } else if (name.startsWith("default")) {
            return new int[] {120, 90};
        }
        return new int[] {128, 128};
    }

    /** A solid image whose colour follows from its name, so each name looks the same each time. */
    static byte[] image(String name, int width, int height, String format) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.min(width, 2048), Math.min(height, 2048),
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** GROUP/PREFIX[COUNTRY]-DENSITY.zip: the group's stickers as placeholder PNGs. */
    private byte[] stickerPack(String path) throws IOException {
        Matcher matcher = Pattern.compile("([^/]+)/([^/]+)-(l|m|h|xh|xxh)dpi\\.zip").matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        int px = new int[] {48, 64, 96, 128, 192}[Arrays.asList("l", "m", "h", "xh", "xxh").indexOf(matcher.group(3))];
        for (String[] pack : rows("stickers.tsv")) {
            if (pack[0].equals(matcher.group(1)) && matcher.group(2).startsWith(pack[1])) {
                String template = pack[2].replace("[COUNTRY]", matcher.group(2).substring(pack[1].length()));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bytes);
                for (int i = 1; i <= Integer.parseInt(pack[3]); i++) {
                    String name = String.format(template, i) + ".png";
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(image(name, px, px, "png"));
                    zip.closeEntry();
                }
                zip.close();
                return bytes.toByteArray();
            }
        }
        return null;
    }

    // ############################## Helpers ##############################

    /** The rows of a tab-separated data file, without its # comment lines. */
    List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    /** http://HOST:PORT as the client addressed this server. */
    static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** The decoded query parameters; the first of each name. */
    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!query.containsKey(name)) {
                    query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
    }

    static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("Error", message);
        json(exchange, status, answer);
    }

    /**
     * Runs the stand-in alone until killed: the chat server on 443 and this on 8080
     * (-Dto.typing.stubserver.webport=N for another port). Arguments are chat accounts as
     * jid:password.
     */
    public static void main(String[] args) throws Exception {
        WebStandIn web = new WebStandIn(Integer.getInteger("to.typing.stubserver.webport", PORT)).start();
        ChatServer chat = new ChatServer(Integer.getInteger("to.typing.stubserver.port", ChatServer.PORT)).setWeb(web);
        for (String arg : args) {
            int colon = arg.indexOf(':');
            chat.addAccount(arg.substring(0, colon), arg.substring(colon + 1));
        }
        chat.start();
        System.out.println("stub chat server on 127.0.0.1:" + chat.getPort() + ", web on 127.0.0.1:" + web.getPort());
        Thread.currentThread().join();
    }
}
