/*
 * Stands in for the device maker's member server that network/RoseMemberAPI.kt calls, on 127.0.0.1:
 * RoseClient and RoseClientRx under /api/ (rose_api_url), RoseMusicClientRx under /music/
 * (rose_music_api_url). Keeps ratings records (album, artist, playlist, track) from MusicData,
 * records plays, and issues the catalog's developer token. Wants "Authorization: Bearer <access key>"
 * except for member/external/token, which the app calls without headers.
 */
package com.renmeren.roseapplemusic.host;

import static com.renmeren.roseapplemusic.host.CatalogServer.array;
import static com.renmeren.roseapplemusic.host.CatalogServer.body;
import static com.renmeren.roseapplemusic.host.CatalogServer.bool;
import static com.renmeren.roseapplemusic.host.CatalogServer.json;
import static com.renmeren.roseapplemusic.host.CatalogServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class MemberServer {
    private static final List<String> KINDS = Arrays.asList("album", "artist", "playlist", "track");
    private static MemberServer instance;

    private final MockWebServer server = new MockWebServer();
    private MusicData data = MusicData.load();
    private final List<JsonObject> trackPlays = new ArrayList<>();
    private final List<Integer> artistPlays = new ArrayList<>();

    public static synchronized MemberServer get() {
        if (instance == null) instance = new MemberServer();
        return instance;
    }

    private MemberServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base URL for rose_api_url, "http://127.0.0.1:PORT/api/". */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/api/";
    }

    /** Base URL for rose_music_api_url, "http://127.0.0.1:PORT/music/". */
    public String musicApiUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/music/";
    }

    public synchronized void reset() {
        data = MusicData.load();
        trackPlays.clear();
        artistPlays.clear();
    }

    public synchronized MusicData data() {
        return data;
    }

    public String developerToken() {
        return data().developerToken();
    }

    /** Issues a new developer token; the catalog takes only the newest one (until reset()). */
    public synchronized String rotateDeveloperToken() {
        data.root().addProperty("developerToken", data.developerToken() + "-next");
        return data.developerToken();
    }

    /** Copies of the stored records: id, type (album, artist, playlist, track), clientKey, title, thumbnail, star, favorite, isRose. */
    public synchronized List<JsonObject> records() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : records(data)) list.add(e.getAsJsonObject().deepCopy());
        return list;
    }

    /** A copy of the record of that type (album, artist, playlist, track) and client key, or null. */
    public synchronized JsonObject record(String type, String clientKey) {
        for (JsonObject o : records()) {
            if (str(o, "type").equals(type) && str(o, "clientKey").equals(clientKey)) return o;
        }
        return null;
    }

    /** The tracks posted to member/track/play, in order. */
    public synchronized List<JsonObject> trackPlays() {
        return new ArrayList<>(trackPlays);
    }

    /** The artist record ids posted to member/artist/play, in order. */
    public synchronized List<Integer> artistPlays() {
        return new ArrayList<>(artistPlays);
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> p = url.pathSegments();
        String method = request.getMethod();
        if (p.equals(Arrays.asList("api", "member", "external", "token")) && method.equals("GET")) {
            if (!"SHAZAM".equals(url.queryParameter("type"))) return error(400, "Bad Request");
            JsonObject token = new JsonObject();
            token.addProperty("type", "SHAZAM");
            token.addProperty("token", data.developerToken());
            JsonObject body = new JsonObject();
            body.add("externalToken", token);
            return json(body);
        }
        if (!("Bearer " + data.accessKey()).equals(request.getHeader("Authorization"))) return error(401, "Unauthorized");
        if (p.get(0).equals("music")) return music(url, p.subList(1, p.size()));
        if (!p.get(0).equals("api") || p.size() < 3 || !p.get(1).equals("member")) return error(404, "Not Found");
        List<String> m = p.subList(2, p.size());
        String kind = m.get(0).toLowerCase(Locale.ROOT);
        JsonObject body = method.equals("POST") ? body(request) : null;
        if (method.equals("POST") && m.size() == 2 && kind.equals("rating")) {
            return m.get(1).equals("star") ? setRating(url.queryParameter("type"), body) : ratings(m.get(1), body);
        }
        if (method.equals("POST") && m.size() == 2 && m.get(1).equals("play") && kind.equals("track")) {
            for (JsonElement e : body.getAsJsonArray("tracks")) trackPlays.add(e.getAsJsonObject());
            return json(new JsonObject());
        }
        if (method.equals("POST") && m.size() == 2 && m.get(1).equals("play") && kind.equals("artist")) {
            for (JsonElement e : body.getAsJsonArray("artistList")) artistPlays.add(e.getAsJsonObject().get("id").getAsInt());
            return json(new JsonObject());
        }
        if (method.equals("POST") && m.size() == 2 && m.get(1).equals("check")) return check(kind, body);
        if (method.equals("POST") && m.size() == 1) return create(kind, body);
        if (method.equals("GET") && m.size() == 2 && kind.equals("playlist")) {
            JsonObject record = byId("playlist", m.get(1));
            if (record == null) return error(404, "Not Found");
            JsonObject answer = new JsonObject();
            answer.add("playlist", record);
            return json(answer);
        }
        if (method.equals("DELETE") && m.equals(Arrays.asList("playlist", "external"))) {
            JsonObject record = byId("playlist", url.queryParameter("playlistId"));
            if (record == null) return error(404, "Not Found");
            records(data).remove(record);
            return json(new JsonObject());
        }
        if (method.equals("PUT") && m.size() == 3 && kind.equals("album") && m.get(2).equals("thumbnail")) {
            JsonObject record = byId("album", m.get(1));
            if (record == null) return error(404, "Not Found");
            record.addProperty("thumbnail", url.queryParameter("thumbnailUrl"));
            return json(new JsonObject());
        }
        return error(404, "Not Found");
    }

    /** member/{kind}/check: the id and thumbnail of the record of the item's client key, or an empty object. */
    private MockResponse check(String kind, JsonObject body) {
        JsonObject item = section(kind, body);
        JsonObject record = item == null ? null : find(kind, str(item, "clientKey"), bool(item, "isRose"));
        JsonObject answer = new JsonObject();
        if (record != null) {
            answer.add("id", record.get("id"));
            answer.addProperty("thumbnail", str(record, "thumbnail"));
            answer.addProperty("thumbnailUrl", str(record, "thumbnail"));
        }
        return json(answer);
    }

    /** member/{kind}: stores the item (a new record, or the one of its client key) and answers the record. */
    private MockResponse create(String kind, JsonObject body) {
        JsonObject item = section(kind, body);
        if (item == null) return error(400, "Bad Request");
        boolean isRose = bool(item, "isRose");
        JsonObject record = find(kind, str(item, "clientKey"), isRose);
        if (record == null) {
            int id = 1;
            for (JsonElement e : records(data)) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
            record = new JsonObject();
            record.addProperty("id", id);
            record.addProperty("type", kind);
            record.addProperty("clientKey", str(item, "clientKey"));
            record.addProperty("isRose", isRose);
            records(data).add(record);
        }
        record.addProperty("title", kind.equals("artist") ? str(item, "name") : str(item, "title"));
        List<String> thumbnails = kind.equals("artist") ? array(item, "thumbnail") : null;
        record.addProperty("thumbnail", thumbnails != null ? (thumbnails.isEmpty() ? "" : thumbnails.get(0))
                : kind.equals("track") ? str(item, "thumbnailUrl") : str(item, "thumbnail"));
        record.addProperty("star", item.has("star") ? item.get("star").getAsInt() : 0);
        record.addProperty("favorite", bool(item, "isFavorite") || bool(item, "favorite"));
        if (item.has("data") && item.get("data").getAsJsonObject().has("realType")) {
            record.addProperty("realType", str(item.getAsJsonObject("data"), "realType"));
        }
        return json(record.deepCopy());
    }

    /** member/rating/star?type=KIND: sets star and favorite of the record whose id the item names. */
    private MockResponse setRating(String type, JsonObject body) {
        String kind = type == null ? "" : type.toLowerCase(Locale.ROOT);
        JsonObject item = KINDS.contains(kind) ? body.getAsJsonObject(kind) : null;
        JsonObject info = body.getAsJsonObject("ratingInfo");
        JsonObject record = item == null || info == null ? null : byId(kind, str(item, "id"));
        if (record == null) return error(404, "Not Found");
        record.addProperty("star", info.has("star") ? info.get("star").getAsInt() : 0);
        record.addProperty("favorite", bool(info, "isFavorite") || bool(info, "favorite"));
        return json(new JsonObject());
    }

    /** member/rating/{KIND}: for each content asked, its record's id and star (star 0 when unknown). */
    private MockResponse ratings(String type, JsonObject body) {
        String kind = type.toLowerCase(Locale.ROOT);
        JsonArray contents = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("contents")) {
            String clientKey = str(e.getAsJsonObject(), "clientKey");
            JsonObject content = new JsonObject();
            JsonObject record = null;
            for (JsonElement r : records(data)) {
                JsonObject o = r.getAsJsonObject();
                if (record == null && str(o, "type").equals(kind) && str(o, "clientKey").equals(clientKey)) record = o;
            }
            if (record != null) content.add("id", record.get("id"));
            content.addProperty("clientKey", clientKey);
            content.addProperty("star", record == null ? 0 : record.get("star").getAsInt());
            if (record != null) content.addProperty("isRose", bool(record, "isRose"));
            contents.add(content);
        }
        JsonObject answer = new JsonObject();
        answer.add("contents", contents);
        return json(answer);
    }

    /** artist/apple/imageList?appleArtistIds=, artist/apple/image?appleArtistId=, artist/itunes?id=: catalog artists' images. */
    private MockResponse music(HttpUrl url, List<String> p) {
        String ids;
        if (p.equals(Arrays.asList("artist", "apple", "imageList"))) ids = url.queryParameter("appleArtistIds");
        else if (p.equals(Arrays.asList("artist", "apple", "image"))) ids = url.queryParameter("appleArtistId");
        else if (p.equals(Arrays.asList("artist", "itunes"))) ids = url.queryParameter("id");
        else return error(404, "Not Found");
        JsonArray artists = new JsonArray();
        for (String id : (ids == null ? "" : ids).split(",")) {
            JsonObject artist = data.find("artists", id);
            if (artist == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("appleArtistId", id);
            o.addProperty("name", str(artist, "name"));
            o.addProperty("imageUrl", CatalogServer.get().artworkUrl(id).replace("{w}x{h}", "750x750"));
            artists.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("artists", artists);
        return json(answer);
    }

    /** The item of a check or create body: the kind's section, or the first of tracks for a track. */
    private static JsonObject section(String kind, JsonObject body) {
        if (!KINDS.contains(kind)) return null;
        if (body.has(kind) && body.get(kind).isJsonObject()) return body.getAsJsonObject(kind);
        JsonArray tracks = kind.equals("track") ? body.getAsJsonArray("tracks") : null;
        return tracks == null || tracks.size() == 0 ? null : tracks.get(0).getAsJsonObject();
    }

    private JsonObject find(String kind, String clientKey, boolean isRose) {
        for (JsonElement e : records(data)) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "type").equals(kind) && str(o, "clientKey").equals(clientKey) && bool(o, "isRose") == isRose) return o;
        }
        return null;
    }

    private JsonObject byId(String kind, String id) {
        for (JsonElement e : records(data)) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "type").equals(kind) && str(o, "id").equals(id)) return o;
        }
        return null;
    }

    private static JsonArray records(MusicData data) {
        return data.root().getAsJsonObject("member").getAsJsonArray("records");
    }

    private static MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", String.valueOf(code));
        body.addProperty("message", message);
        return json(body).setResponseCode(code);
    }
}
