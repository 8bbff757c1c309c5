// Stand-in for the app's backend, which can't be had: a small working replacement, started
// in-process by the tests and the launch example. It answers the API actions the app sends,
// from catalogue.json and per-user state, and serves the generated audio and images that its
// answers point at.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    /** The app's API_URL: requests come as getUrl()+"api/?action=..." or "api/?token=T&action=...". */
    public static final String API_PATH = "api/?";

    /** getConfig's marketVersion (must not be newer than the app's versionName) and marketRequired. */
    public volatile String marketVersion = "1.0";
    public volatile int marketRequired = 0;
    /** While set, nextSong answers 101, the end of the station, as a server whose queue ran out would. */
    public volatile boolean endOfStation;
    /** The next this many song files break off halfway, as when the connection drops. */
    public volatile int cutSongFiles;

    public static class Slot {
        public int id, stationId, slotTypeId, slotOriginId; // station 0 = empty; origin 1 new user, 2 promo, 3 friends
        public Date creationDate, expirationDate, contentExpirationDate;
        public boolean viewed; // markExpiredSlotAsViewed was sent for it

        public boolean isExpired() { return expirationDate.before(new Date()); }
        public boolean isContentExpired() { return contentExpirationDate.before(new Date()); }
    }

    public static class User {
        public String personalNumber, token, name, friendCode, enteredFriendCode;
        public int friendUses;
        public final List<Slot> slots = new ArrayList<>();
        public final Set<Integer> likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>();
        public final Set<String> usedPromoCodes = new HashSet<>();
        public int sessionStationId;                                // origin of the session station, 0 = none
        public final List<Integer> sessionStations = new ArrayList<>(); // its members (a mix while > 1)
        public String volatileStationId;
        public final List<Integer> queue = new ArrayList<>();       // song ids; nextSong walks it and wraps
        public int queuePos;
    }

    private static class Station {
        int id, type, artistId;
        String name, description, sponsor, created, owner;
        final List<Integer> related = new ArrayList<>(), members = new ArrayList<>(), songs = new ArrayList<>();
    }

    private static class Song {
        int id, artistId, year, level, duration;
        String title, artistName, album;
        boolean isNew, isHighlighted;
    }

    private static final long DAY = 86400000L;
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("getSlots", "getRecommendations",
            "getRotating", "getStationInfo", "setStation", "nextSong", "addStation", "saveStation", "addLike",
            "addDislike", "removeLike", "findTerms", "executePromotionCode", "getFriendCodeStatus", "setFriendCode",
            "markExpiredSlotAsViewed", "setOffLineStation", "getOffLineSong"));
    private static final String PAGE = "<html><body><p>Stand-in server. Promotion codes come from the radio's partners.</p></body></html>";

    private final String apiSecret;
    private final HttpServer server;
    private final ExecutorService pool;
    private final JSONObject catalogue, config, newUser;
    private final Map<Integer, Station> stations = new LinkedHashMap<>();
    private final Map<Integer, Song> songs = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<Integer>> volatileSongs = new HashMap<>();
    private final Map<String, Set<String>> promoUsers = new HashMap<>();
    private final Map<Integer, Integer> plays = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private User last;
    private int nextSlotId = 1, nextMixId = 900, nextVolatileId = 70000;

    public BackendServer(int port, String apiSecret) throws IOException {
        this.apiSecret = apiSecret;
        try {
            catalogue = new JSONObject(readCatalogue());
            config = catalogue.getJSONObject("config");
            newUser = catalogue.getJSONObject("newUser");
            String created = catalogue.getString("stationsCreated");
            JSONArray all = catalogue.getJSONArray("stations");
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                Station s = new Station();
                s.id = o.getInt("id"); s.type = o.getInt("type"); s.artistId = o.optInt("artistId");
                s.name = o.getString("name"); s.description = o.optString("description");
                s.sponsor = o.has("sponsor") ? o.getString("sponsor") : null; s.created = created;
                ints(o.optJSONArray("related"), s.related); ints(o.optJSONArray("members"), s.members);
                JSONArray list = o.optJSONArray("songs");
                for (int j = 0; list != null && j < list.length(); j++) {
                    JSONObject so = list.getJSONObject(j);
                    Song g = new Song();
                    g.id = so.getInt("id"); g.title = so.getString("title"); g.album = so.getString("album");
                    g.year = so.getInt("year"); g.level = so.getInt("level"); g.duration = so.getInt("duration");
                    g.isNew = so.optBoolean("isNew"); g.isHighlighted = so.optBoolean("isHighlighted");
                    g.artistId = s.artistId; g.artistName = s.name;
                    songs.put(g.id, g); s.songs.add(g.id);
                }
                stations.put(s.id, s);
            }
        } catch (JSONException e) {
            throw new IOException("bad catalogue.json: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public synchronized User user(String personalNumber) { return users.get(personalNumber); }

    /** The user of the latest createSiteUser or login. */
    public synchronized User lastUser() { return last; }

    /** A new user as createSiteUser makes one, e.g. a friend whose code a test types in. */
    public synchronized User newUser() { return createUser(hex(8)); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p, true);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("form-urlencoded")) parse(new String(body, StandardCharsets.ISO_8859_1), p, true);
            int id = fileId(path);
            if (path.equals("/api/") || path.equals("/api")) {
                String json;
                synchronized (this) {
                    try { json = api(p).toString(); } catch (JSONException e) { json = "{\"status\":\"error\",\"error\":{\"code\":2}}"; }
                }
                send(ex, 200, "application/json", ascii(json).getBytes(StandardCharsets.US_ASCII));
            } else if (path.startsWith("/files/song/") && path.endsWith(".wav") && song(id) != null) {
                if (cutSongFile()) sendCut(ex, "audio/wav", Media.wav(id, song(id).duration));
                else sendRange(ex, "audio/wav", Media.wav(id, song(id).duration));
            } else if (path.startsWith("/img/station/") && path.endsWith(".png") && station(id) != null) {
                send(ex, 200, "image/png", Media.png(id, 96));
            } else if (path.startsWith("/img/album/") && path.endsWith(".png") && song(id) != null) {
                send(ex, 200, "image/png", Media.png(id, 96));
            } else if (path.equals("/") || path.equals("/promos.html") || path.equals("/market.html")) {
                send(ex, 200, "text/html", PAGE.getBytes(StandardCharsets.US_ASCII));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (RuntimeException e) {
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private synchronized Song song(int id) { return songs.get(id); }

    private synchronized boolean cutSongFile() {
        if (cutSongFiles <= 0) return false;
        cutSongFiles--;
        return true;
    }

    private synchronized Station station(int id) { return stations.get(id); }

    private static int fileId(String path) {
        int a = path.lastIndexOf('/') + 1, b = path.lastIndexOf('.');
        return b > a ? num(path.substring(a, b), -1) : -1;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
        if (!head) ex.getResponseBody().write(b);
    }

    /** The first half comes as a chunk, then the connection closes before the last chunk: the client's read fails midway. */
    private static void sendCut(HttpExchange ex, String type, byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((Integer.toHexString(data.length / 2) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(data, 0, data.length / 2);
        body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        ex.getResponseHeaders().set("Transfer-Encoding", "chunked");
        ex.getResponseHeaders().set("Connection", "close");
        send(ex, 200, type, body.toByteArray());
    }

    /** Single byte ranges, which media players ask for. */
    private static void sendRange(HttpExchange ex, String type, byte[] data) throws IOException {
        int from = 0, to = data.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", 2);
            if (r.length == 2) {
                from = r[0].isBlank() ? Math.max(0, data.length - num(r[1], 0)) : num(r[0], 0);
                if (!r[0].isBlank() && !r[1].isBlank()) to = Math.min(to, num(r[1], to));
                if (from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    send(ex, 416, type, new byte[0]);
                    return;
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, code, type, Arrays.copyOfRange(data, from, to + 1));
    }

    /** Query strings and form bodies are URL-encoded, '+' for a space, as a web server reads them; a stray '%' stays as it is. */
    private static void parse(String raw, Map<String, String> into, boolean form) {
        if (raw == null) return;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            into.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq), form), eq < 0 ? "" : decode(part.substring(eq + 1), form));
        }
    }

    private static String decode(String s, boolean form) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int h = i + 2 < b.length ? Character.digit(b[i + 1], 16) : -1, l = h >= 0 ? Character.digit(b[i + 2], 16) : -1;
            if (b[i] == '%' && h >= 0 && l >= 0) { out.write(h * 16 + l); i += 2; }
            else out.write(form && b[i] == '+' ? ' ' : b[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The app reads answers as ISO-8859-1: send ASCII only. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            if (c < 0x80) b.append(c); else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    // ---- API ----

    private JSONObject api(Map<String, String> p) throws JSONException {
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "getConfig": return ok(config());
            case "getDate": return ok(new JSONObject().put("date", Long.toString(System.currentTimeMillis() / 1000)));
            case "createSiteUser": return createSiteUser(p);
            case "login": return login(p);
            default: break;
        }
        if (!ACTIONS.contains(action)) return err(1, "unknown action");
        User u = null;
        for (User x : users.values()) if (x.token != null && x.token.equals(p.get("token"))) u = x;
        if (u == null) return err(22, "bad token");
        switch (action) {
            case "getSlots": return ok(slots(u));
            case "getRecommendations": return recommendations(u);
            case "getRotating": return ok(new JSONObject().put("stations", new JSONObject()
                    .put("manual", list(ints(catalogue.getJSONObject("rotating").getJSONArray("manual"), new ArrayList<>()), u, 99))
                    .put("automatic", list(ints(catalogue.getJSONObject("rotating").getJSONArray("automatic"), new ArrayList<>()), u, 99))));
            case "getStationInfo": return stationInfo(u, p);
            case "setStation": return setStation(u, p);
            case "nextSong": return nextSong(u);
            case "addStation": return addStation(u, p);
            case "saveStation": return saveStation(u, p);
            case "addLike": case "addDislike": case "removeLike": return opinion(u, action, p);
            case "findTerms": return findTerms(u, p);
            case "executePromotionCode": return promotion(u, p);
            case "getFriendCodeStatus": return u.enteredFriendCode == null ? err(506, "no friend code entered") : ok(codeValues(u));
            case "setFriendCode": return setFriendCode(u, p);
            case "markExpiredSlotAsViewed": return markViewed(u, p);
            case "setOffLineStation": return setOffLineStation(u, p);
            default: return getOffLineSong(u, p);
        }
    }

    private JSONObject config() throws JSONException {
        JSONObject c = new JSONObject(config.toString());
        return c.put("imageBasePath", getUrl() + "img/").put("marketVersion", marketVersion).put("marketRequired", marketRequired)
                .put("marketUrl", getUrl() + "market.html").put("promoCodesURL", getUrl() + "promos.html");
    }

    /** md5(device + timestamp + x + secret) as BiitAPIService builds it; device must be getConfig's apiKey. */
    private boolean signed(Map<String, String> p, String x) throws JSONException {
        String device = p.getOrDefault("device", ""), ts = p.getOrDefault("timestamp", "");
        long t = lnum(ts, -1);
        return x != null && !x.isEmpty() && device.equals(config.getString("apiKey"))
                && Math.abs(System.currentTimeMillis() / 1000 - t) <= 3600
                && md5(device + ts + x + apiSecret).equalsIgnoreCase(p.getOrDefault("cryptosignature", ""));
    }

    private JSONObject createSiteUser(Map<String, String> p) throws JSONException {
        if (!signed(p, p.get("random"))) return err(10, "bad signature");
        last = createUser(hex(8));
        return ok(new JSONObject().put("personalNumber", last.personalNumber));
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String pn = p.get("personalNumber");
        if (!signed(p, pn)) return err(10, "bad signature");
        User u = users.get(pn);
        if (u == null) u = createUser(pn); // signed by the app, but unknown: this server keeps nothing between runs
        u.token = hex(16);
        last = u;
        return ok(new JSONObject().put("sessionHash", u.token).put("siteUser", new JSONObject().put("name", u.name))
                .put("custom", new JSONArray()));
    }

    private User createUser(String pn) {
        User u = new User();
        u.personalNumber = pn;
        u.name = newUser.optString("name", "Listener");
        do u.friendCode = "F" + hex(3).toUpperCase(Locale.ROOT); while (friend(u.friendCode) != null);
        for (int i = 0; i < newUser.optInt("slots", 3); i++) u.slots.add(newSlot(newUser.optInt("slotTypeId", 1), 1, newUser.optInt("days", 30)));
        users.put(pn, u);
        return u;
    }

    private Slot newSlot(int typeId, int originId, int days) {
        Slot s = new Slot();
        s.id = nextSlotId++; s.slotTypeId = typeId; s.slotOriginId = originId; s.creationDate = new Date();
        s.expirationDate = new Date(System.currentTimeMillis() + days * DAY);
        s.contentExpirationDate = new Date(s.expirationDate.getTime());
        return s;
    }

    private JSONObject slots(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (Slot s : u.slots) {
            Station st = stations.get(s.stationId);
            JSONObject o = new JSONObject().put("id", s.id).put("station_id", st == null ? 0 : st.id)
                    .put("slot_type_id", s.slotTypeId).put("station_type_id", st == null ? 0 : st.type)
                    .put("slot_origin_id", s.slotOriginId).put("artistId", st == null ? 0 : st.artistId)
                    .put("name", st == null ? "" : st.name).put("image_relative_path", st == null ? "" : "station/" + st.id + ".png")
                    .put("creation_date", date(s.creationDate)).put("expiration_date", date(s.expirationDate))
                    .put("content_expiration_date", date(s.contentExpirationDate))
                    .put("stations", st != null && st.type == 5 ? list(st.members, u, 99) : new JSONArray())
                    .put("expired", s.isExpired() ? 1 : 0).put("contentExpired", s.isContentExpired() ? 1 : 0);
            if (st != null && st.sponsor != null) o.put("sponsor", new JSONObject().put("description", st.sponsor));
            a.put(o);
        }
        return new JSONObject().put("slots", a);
    }

    private JSONObject station(Station s, User u, boolean deep, int maxRelated) throws JSONException {
        JSONObject o = new JSONObject().put("stationId", s.id).put("stationTypeId", s.type).put("name", s.name)
                .put("urlname", slug(s.name)).put("description", s.description).put("imageRelativePath", "station/" + s.id + ".png")
                .put("artistId", s.artistId).put("isOwner", u.personalNumber.equals(s.owner))
                .put("isFavorite", inSlots(u, s.id)).put("statistics", statistics(s));
        if (s.sponsor != null) o.put("sponsor", new JSONObject().put("description", s.sponsor));
        if (deep) o.put("relatedStations", list(s.related, u, maxRelated)).put("stations", list(s.members, u, 99));
        return o;
    }

    private JSONArray list(List<Integer> ids, User u, int max) throws JSONException {
        JSONArray a = new JSONArray();
        for (int id : ids) if (a.length() < max && stations.containsKey(id)) a.put(station(stations.get(id), u, false, 0));
        return a;
    }

    private JSONObject statistics(Station s) throws JSONException {
        int favs = 0;
        for (User x : users.values()) if (inSlots(x, s.id)) favs++;
        return new JSONObject().put("numComments", 0).put("numFavoriteUsers", favs).put("numReproductions", plays.getOrDefault(s.id, 0));
    }

    private JSONObject song(Song g, User u) throws JSONException {
        int likes = 0;
        for (User x : users.values()) if (x.likes.contains(g.id)) likes++;
        return new JSONObject().put("id", g.id).put("title", g.title).put("artistId", g.artistId).put("artistName", g.artistName)
                .put("albumName", g.album).put("albumImagePath", "album/" + g.id + ".png").put("duration", g.duration)
                .put("mediaURL", getUrl() + "files/song/" + g.id + ".wav").put("level", g.level).put("numLikes", likes)
                .put("isLiked", u.likes.contains(g.id)).put("isNew", g.isNew).put("isHighlighted", g.isHighlighted).put("year", g.year);
    }

    private JSONObject recommendations(User u) throws JSONException {
        JSONArray a = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (Slot s : u.slots) seen.add(s.stationId);
        for (Slot s : u.slots) { // related to what the user saved first, then the editors' picks
            Station st = stations.get(s.stationId);
            for (int r : st == null ? List.<Integer>of() : st.related)
                if (stations.containsKey(r) && seen.add(r)) a.put(station(stations.get(r), u, false, 0).put("recommendation_type", "related"));
        }
        for (int r : ints(catalogue.getJSONArray("recommendations"), new ArrayList<>()))
            if (stations.containsKey(r) && seen.add(r)) a.put(station(stations.get(r), u, false, 0).put("recommendation_type", "editor"));
        return ok(new JSONObject().put("stations", a));
    }

    private JSONObject stationInfo(User u, Map<String, String> p) throws JSONException {
        Station s = stations.get(num(p.get("stationId"), -1));
        if (s == null) return err(30, "unknown station");
        return ok(new JSONObject().put("station", station(s, u, true, num(p.get("maxRelatedStations"), 5)).put("creation_date", s.created)));
    }

    // ---- the session ("volatile") station and its song queue ----

    private JSONObject setStation(User u, Map<String, String> p) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        for (String v : p.getOrDefault("stationId", "").split(",")) {
            if (!stations.containsKey(num(v, -1))) return err(30, "unknown station");
            ids.add(num(v, -1));
        }
        u.sessionStationId = ids.get(0);
        u.sessionStations.clear();
        u.sessionStations.addAll(ids);
        newQueue(u);
        JSONObject r = volatileStation(u, p);
        Song g = "1".equals(p.get("nextSong")) ? next(u) : null;
        return ok(g == null ? r : r.put("song", song(g, u)));
    }

    private JSONObject nextSong(User u) throws JSONException {
        if (u.sessionStations.isEmpty()) return err(31, "no station set");
        if (endOfStation) return err(101, "end of station");
        Song g = next(u);
        return g == null ? err(100, "no songs left") : ok(new JSONObject().put("song", song(g, u)));
    }

    private JSONObject addStation(User u, Map<String, String> p) throws JSONException {
        Station s = stations.get(num(p.get("stationId"), -1));
        if (u.sessionStations.isEmpty()) return err(31, "no station set");
        if (s == null) return err(30, "unknown station");
        if (!u.sessionStations.contains(s.id)) {
            if (u.sessionStations.size() >= num(config.getString("maxMixedStations"), 4)) return err(35, "mix is full");
            u.sessionStations.add(s.id);
            newQueue(u);
        }
        return ok(volatileStation(u, p));
    }

    private JSONObject volatileStation(User u, Map<String, String> p) throws JSONException {
        JSONObject origin = station(stations.get(u.sessionStationId), u, true, num(p.get("maxRelatedStations"), 5));
        if (u.sessionStations.size() > 1) origin.put("isOwner", true).put("stations", list(u.sessionStations, u, 99));
        return new JSONObject().put("originStation", origin).put("stations", list(u.sessionStations, u, 99))
                .put("volatileStationId", u.volatileStationId).put("skipAlert", 0);
    }

    private void newQueue(User u) {
        u.queue.clear();
        u.queue.addAll(queue(u.sessionStations, u));
        u.queuePos = 0;
        u.volatileStationId = register(u.queue);
    }

    private Song next(User u) {
        if (u.queue.isEmpty()) return null;
        if (u.queuePos >= u.queue.size()) u.queuePos = 0;
        plays.merge(u.sessionStationId, 1, Integer::sum);
        return songs.get(u.queue.get(u.queuePos++));
    }

    /** What the stations play for this user: members interleaved; one artist also brings one song of each related artist. */
    private List<Integer> queue(List<Integer> ids, User u) {
        List<List<Integer>> parts = new ArrayList<>();
        for (int id : ids) parts.add(songsOf(stations.get(id)));
        Station first = stations.get(ids.get(0));
        if (ids.size() == 1 && first.type == 1) {
            List<Integer> rel = new ArrayList<>();
            for (int r : first.related) if (stations.containsKey(r) && !stations.get(r).songs.isEmpty()) rel.add(stations.get(r).songs.get(0));
            parts.add(rel);
        }
        for (int i = 0; i < parts.size(); i++) {
            List<Integer> liked = new ArrayList<>(parts.get(i));
            liked.removeAll(u.dislikes);
            parts.set(i, liked);
        }
        return interleave(parts);
    }

    private List<Integer> songsOf(Station s) {
        if (s.type == 1) return s.songs;
        List<List<Integer>> parts = new ArrayList<>();
        for (int m : s.members) if (stations.containsKey(m)) parts.add(songsOf(stations.get(m)));
        return interleave(parts);
    }

    private static List<Integer> interleave(List<List<Integer>> parts) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0, more = 1; more > 0; i++) {
            more = 0;
            for (List<Integer> part : parts) {
                if (i < part.size()) { more++; if (!out.contains(part.get(i))) out.add(part.get(i)); }
            }
        }
        return out;
    }

    private String register(List<Integer> songIds) {
        String id = Integer.toString(nextVolatileId++);
        volatileSongs.put(id, new ArrayList<>(songIds));
        return id;
    }

    private JSONObject saveStation(User u, Map<String, String> p) throws JSONException {
        Slot slot = slot(u, p.get("slotId"));
        if (slot == null) return err(32, "unknown slot");
        if (u.sessionStations.isEmpty()) return err(31, "no station set");
        if (slot.slotTypeId == 2) return err(33, "slot content is locked");
        if (slot.isExpired()) return err(34, "slot expired");
        Station saved = stations.get(u.sessionStationId);
        if (u.sessionStations.size() > 1) {
            saved = new Station();
            saved.id = nextMixId++; saved.type = 5; saved.owner = u.personalNumber; saved.created = date(new Date());
            saved.members.addAll(u.sessionStations);
            List<String> names = new ArrayList<>();
            for (int m : saved.members) names.add(stations.get(m).name);
            saved.name = String.join(" + ", names);
            saved.description = "Mix of " + saved.name;
            stations.put(saved.id, saved);
        }
        slot.stationId = saved.id;
        long content = System.currentTimeMillis() + newUser.optInt("contentDays", 15) * DAY;
        slot.contentExpirationDate = new Date(Math.min(content, slot.expirationDate.getTime()));
        u.sessionStationId = saved.id;
        u.sessionStations.clear();
        u.sessionStations.add(saved.id);
        return ok(offline(u, saved).put("slots", slots(u).getJSONArray("slots")));
    }

    private JSONObject offline(User u, Station s) throws JSONException {
        List<Integer> q = queue(List.of(s.id), u);
        JSONArray list = new JSONArray();
        for (int id : q) list.put(song(songs.get(id), u));
        return new JSONObject().put("originStation", station(s, u, true, 5)).put("volatileStationId", register(q))
                .put("stations", s.type == 5 ? list(s.members, u, 99) : list(List.of(s.id), u, 1)).put("songs", list);
    }

    private JSONObject opinion(User u, String action, Map<String, String> p) throws JSONException {
        int id = num(p.get("songId"), -1);
        if (!songs.containsKey(id)) return err(36, "unknown song");
        if (action.equals("removeLike")) {
            u.likes.remove(id);
        } else if (action.equals("addLike")) {
            u.likes.add(id); u.dislikes.remove(id);
        } else {
            u.dislikes.add(id); u.likes.remove(id);
            int i = u.queue.indexOf(id);
            if (i >= 0) { u.queue.remove(i); if (i < u.queuePos) u.queuePos--; }
        }
        return ok(new JSONObject());
    }

    private JSONObject findTerms(User u, Map<String, String> p) throws JSONException {
        List<String> terms = new ArrayList<>();
        for (String t : fold(p.getOrDefault("terms", "")).split("[^a-z0-9]+")) if (!t.isEmpty()) terms.add(t);
        List<Station> hits = new ArrayList<>();
        for (Station s : stations.values()) {
            boolean all = !terms.isEmpty() && (s.owner == null || s.owner.equals(u.personalNumber));
            List<String> words = Arrays.asList(fold(s.name).split("[^a-z0-9]+"));
            for (String t : terms) all &= words.stream().anyMatch(w -> w.startsWith(t)); // each term starts a word of the name
            if (all) hits.add(s);
        }
        int first = Math.min(Math.max(0, num(p.get("firstResult"), 0)), hits.size());
        int size = Math.max(1, num(p.get("pageSize"), 25));
        JSONArray a = new JSONArray();
        for (Station s : hits.subList(first, Math.min(hits.size(), first + size))) {
            a.put(new JSONObject().put("id", s.id).put("type", s.type).put("name", s.name).put("imageURL", "station/" + s.id + ".png")
                    .put("suggestionURL", slug(s.name)).put("description", s.description).put("artistId", s.artistId)
                    .put("isOwner", u.personalNumber.equals(s.owner)).put("isFavorite", inSlots(u, s.id))
                    .put("statistics", statistics(s)).put("relatedStations", list(s.related, u, 5)).put("stations", list(s.members, u, 99)));
        }
        return ok(new JSONObject().put("stations", a).put("totalResults", hits.size()));
    }

    // ---- promotion and friend codes, expired slots ----

    private JSONObject promotion(User u, Map<String, String> p) throws JSONException {
        String code = p.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
        JSONObject promo = null;
        JSONArray all = catalogue.getJSONArray("promoCodes");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("code").equalsIgnoreCase(code)) promo = all.getJSONObject(i);
        if (promo == null) return err(420, "no such code");
        Set<String> by = promoUsers.computeIfAbsent(code, k -> new HashSet<>());
        if (by.contains(u.personalNumber) || u.usedPromoCodes.contains(code)) return err(425, "already used by this user");
        if (promo.optBoolean("used") || (promo.optBoolean("singleUse") && !by.isEmpty())) return err(424, "code already used");
        int days = promo.optInt("days", 30);
        if (promo.getString("kind").equals("slot")) {
            if (u.slots.size() >= catalogue.optInt("maxSlots", 5)) return err(428, "all slots taken");
            u.slots.add(newSlot(1, 2, days));
        } else {
            Station s = stations.get(promo.getInt("stationId"));
            Slot target = null;
            if (num(p.get("slotId"), 0) != 0) {
                if ((target = slot(u, p.get("slotId"))) == null) return err(421, "unknown slot");
            } else {
                for (Slot x : u.slots) if (target == null && x.stationId == 0 && !x.isExpired()) target = x;
                if (target == null) return ok(new JSONObject().put("warning", new JSONObject().put("station", new JSONObject().put("name", s.name))));
            }
            target.stationId = s.id; target.slotTypeId = promo.optInt("slotTypeId", 1); target.slotOriginId = 2;
            target.expirationDate = new Date(Math.max(target.expirationDate.getTime(), System.currentTimeMillis() + days * DAY));
            target.contentExpirationDate = new Date(target.expirationDate.getTime());
        }
        by.add(u.personalNumber);
        u.usedPromoCodes.add(code);
        return ok(slots(u));
    }

    private JSONObject setFriendCode(User u, Map<String, String> p) throws JSONException {
        User owner = friend(p.getOrDefault("code", "").trim());
        if (owner == null) return err(502, "no such friend code");
        if (owner == u || u.enteredFriendCode != null) return err(501, "friend code not allowed");
        u.enteredFriendCode = owner.friendCode;
        owner.friendUses++;
        if (owner.friendUses == catalogue.optInt("friendUsesForSlot", 5) && owner.slots.size() < catalogue.optInt("maxSlots", 5))
            owner.slots.add(newSlot(1, 3, newUser.optInt("days", 30)));
        return ok(codeValues(u));
    }

    private JSONObject codeValues(User u) throws JSONException {
        return new JSONObject().put("code_value", u.friendCode).put("total_uses", u.friendUses);
    }

    private User friend(String code) {
        for (User x : users.values()) if (x.friendCode != null && x.friendCode.equalsIgnoreCase(code)) return x;
        return null;
    }

    /** Records the warning as seen; a slot whose content (not the slot) ran out is emptied. */
    private JSONObject markViewed(User u, Map<String, String> p) throws JSONException {
        int only = num(p.get("slotId"), 0), n = 0;
        for (Slot s : u.slots) {
            if ((only != 0 && s.id != only) || !(s.isExpired() || s.isContentExpired())) continue;
            s.viewed = true;
            n++;
            if (!s.isExpired()) { s.stationId = 0; s.slotTypeId = 1; s.contentExpirationDate = new Date(s.expirationDate.getTime()); }
        }
        return ok(new JSONObject().put("viewed", n));
    }

    // ---- offline download ----

    private JSONObject setOffLineStation(User u, Map<String, String> p) throws JSONException {
        Station s = stations.get(num(p.get("stationId"), -1));
        if (s == null) return err(30, "unknown station");
        if (!inSlots(u, s.id)) return err(40, "station is not in a slot");
        String previous = p.getOrDefault("previousStationInfo", "");
        if (!previous.isBlank()) {
            try { // the app's local likes come back in the song list; it may be malformed
                JSONArray list = new JSONObject(previous).getJSONObject("station").getJSONArray("songs");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    if (o != null && o.optInt("isLiked") == 1 && songs.containsKey(o.optInt("id"))) u.likes.add(o.optInt("id"));
                }
            } catch (JSONException ignored) { }
        }
        return ok(offline(u, s));
    }

    private JSONObject getOffLineSong(User u, Map<String, String> p) throws JSONException {
        List<Integer> q = volatileSongs.get(p.getOrDefault("volatileStationId", ""));
        int pos = num(p.get("position"), -1);
        if (q == null || pos < 0 || pos >= q.size()) return err(41, "no such song position");
        return ok(new JSONObject().put("song", song(songs.get(q.get(pos)), u)));
    }

    // ---- helpers ----

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("status", "success").put("result", result);
    }

    private static JSONObject err(int code, String message) throws JSONException {
        return new JSONObject().put("status", "error").put("error", new JSONObject().put("code", code).put("message", String.valueOf(message)));
    }

    private static List<Integer> ints(JSONArray a, List<Integer> into) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) into.add(a.getInt(i));
        return into;
    }

    private static int num(String v, int def) {
        try { return v == null ? def : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static long lnum(String v, long def) {
        try { return v == null ? def : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return def; }
    }

    private Slot slot(User u, String id) {
        for (Slot s : u.slots) if (s.id == num(id, -1)) return s;
        return null;
    }

    private static boolean inSlots(User u, int stationId) {
        for (Slot s : u.slots) if (s.stationId == stationId) return true;
        return false;
    }

    private static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static String slug(String s) {
        return fold(s).replaceAll("[^a-z0-9]+", "-");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readCatalogue() throws IOException {
        String prop = System.getProperty("backend.catalogue");
        if (prop != null) return Files.readString(Path.of(prop));
        try (InputStream in = BackendServer.class.getResourceAsStream("catalogue.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path f = dir.resolve("stubs/backend/catalogue.json");
            if (Files.isRegularFile(f)) return Files.readString(f);
        }
        throw new FileNotFoundException("stubs/backend/catalogue.json (or -Dbackend.catalogue=...)");
    }
}
