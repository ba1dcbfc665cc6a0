/*
 * Stands in for the music catalog web API that network/AppleMusicAPI.kt calls (paths under /v1/), on
 * 127.0.0.1. Answers are computed from MusicData and the request; the user's library changes last
 * until reset(). Wants "Authorization: Bearer <developer token>" (the one the member server issues
 * now), and under /v1/me the data file's valid user token (else 403). While set unreachable, every
 * request's connection is dropped, as when the network fails.
 */
package com.renmeren.roseapplemusic.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public final class CatalogServer {
    private static CatalogServer instance;

    private final MockWebServer server = new MockWebServer();
    private MusicData data = MusicData.load();
    private volatile boolean unreachable;

    public static synchronized CatalogServer get() {
        if (instance == null) instance = new CatalogServer();
        return instance;
    }

    private CatalogServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (unreachable) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
                return answer(request);
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base URL of the API, "http://127.0.0.1:PORT/v1/". */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/v1/";
    }

    public synchronized void reset() {
        data = MusicData.load();
        unreachable = false;
    }

    public void setUnreachable(boolean unreachable) {
        this.unreachable = unreachable;
    }

    public synchronized MusicData data() {
        return data;
    }

    /** A copy of the user's library as it is now (library adds, new playlists and their tracks). */
    public synchronized JsonObject library() {
        return data.library().deepCopy();
    }

    /** Artwork URL of a catalog item, with {w}x{h} for the size; the image itself is not served. */
    public String artworkUrl(String id) {
        return "http://127.0.0.1:" + server.getPort() + "/art/" + id + "/{w}x{h}bb.jpg";
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        if (path.size() < 2 || !path.get(0).equals("v1")) return status(404);
        // The whole header must equal "Bearer " plus the member server's current token, character
        // for character; the real catalog API instead checks a signed developer token, so a token
        // it would accept can still get 401 here.
        if (!("Bearer " + MemberServer.get().developerToken()).equals(request.getHeader("Authorization"))) return status(401);
        path = path.subList(1, path.size());
        if (path.get(0).equals("me")) {
            // The user token is matched by plain equality against the data file's single valid
            // value, so any other token gets 403, however the real service would judge it.
            if (!data.userToken().equals(request.getHeader("Music-User-Token"))) return status(403);
            return me(request, url, path.subList(1, path.size()));
        }
        if (path.get(0).equals("catalog") && path.size() > 2 && data.find("storefronts", path.get(1)) != null) {
            return catalog(url, "/v1/catalog/" + path.get(1), path.subList(2, path.size()));
        }
        return status(404);
    }

    // ---- catalog ----

    private MockResponse catalog(HttpUrl url, String base, List<String> p) {
        String first = p.get(0);
        if (p.size() == 1 && first.equals("charts")) return json(charts(url, base));
        if (p.size() == 1 && first.equals("search")) return search(url, base);
        if (p.size() == 1 && first.equals("genres")) {
            JsonArray list = new JsonArray();
            for (JsonObject g : data.all("genres")) {
                JsonObject attributes = new JsonObject();
                attributes.addProperty("name", str(g, "name"));
                list.add(resource("genres", str(g, "id"), base + "/genres/" + str(g, "id"), attributes, null));
            }
            return json(dataOf(list));
        }
        if (p.size() == 3 && first.equals("apple-curators") && p.get(2).equals("playlists")) {
            String curator = p.get(1);
            if (data.find("curators", curator) == null) return status(404);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject pl : data.all("playlists")) {
                if (curator.equals(str(pl, "curatorId"))) list.add(playlist(base, pl, false));
            }
            return json(page(list, url, 10, base + "/apple-curators/" + curator + "/playlists"));
        }
        if (!Arrays.asList("songs", "albums", "artists", "playlists").contains(first)) return status(404);
        if (p.size() == 1) {
            JsonArray list = new JsonArray();
            for (String id : param(url, "ids", "").split(",")) {
                JsonObject item = data.find(first, id);
                if (item != null) list.add(item(base, first, item, true));
            }
            return json(dataOf(list));
        }
        JsonObject item = data.find(first, p.get(1));
        if (item == null) return status(404);
        if (p.size() == 2) {
            JsonObject resource = item(base, first, item, true);
            JsonObject views = new JsonObject();
            for (String name : param(url, "views", "").split(",")) {
                List<JsonObject> list = view(base, first, item, name);
                if (list == null) continue;
                JsonObject view = page(list, null, 10, resource.get("href").getAsString() + "/view/" + name);
                JsonObject attributes = new JsonObject();
                attributes.addProperty("title", title(name));
                view.add("attributes", attributes);
                views.add(name, view);
            }
            if (views.size() > 0) resource.add("views", views);
            JsonArray list = new JsonArray();
            list.add(resource);
            return json(dataOf(list));
        }
        if (p.size() == 4 && p.get(2).equals("view")) {
            List<JsonObject> list = view(base, first, item, p.get(3));
            if (list == null) return status(404);
            return json(page(list, url, 10, base + "/" + first + "/" + p.get(1) + "/view/" + p.get(3)));
        }
        return status(404);
    }

    /** Chart of each asked type: the data file's order, filtered by the genre's name. */
    private JsonObject charts(HttpUrl url, String base) {
        String genreId = param(url, "genre", "34");
        JsonObject genre = data.find("genres", genreId);
        String genreName = genre == null ? null : str(genre, "name");
        JsonObject results = new JsonObject();
        for (String type : param(url, "types", "").split(",")) {
            if (!Arrays.asList("songs", "albums", "playlists").contains(type)) continue;
            List<JsonObject> list = new ArrayList<>();
            // Entries come in the data file's order, and a playlist counts under a genre through
            // its tracks' genres (see genreNames). Real "most-played" charts are ranked by plays,
            // so order here tells nothing about popularity.
            for (JsonObject item : data.all(type)) {
                if (genreNames(type, item).contains(genreName)) list.add(item(base, type, item, false));
            }
            JsonObject chart = page(list, url, 25, base + "/charts?chart=most-played&genre=" + genreId + "&types=" + type);
            chart.addProperty("chart", "most-played");
            chart.addProperty("name", title("top-" + type));
            JsonArray charts = new JsonArray();
            charts.add(chart);
            results.add(type, charts);
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        return body;
    }

    /** Items of each asked type whose name, artist or curator holds the term, ignoring case. */
    private MockResponse search(HttpUrl url, String base) {
        String term = url.queryParameter("term");
        if (term == null || term.isEmpty()) return status(400);
        String needle = term.toLowerCase();
        JsonObject results = new JsonObject();
        for (String type : param(url, "types", "").split(",")) {
            if (!Arrays.asList("songs", "albums", "artists", "playlists").contains(type)) continue;
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject item : data.all(type)) {
                JsonObject resource = item(base, type, item, false);
                JsonObject a = resource.getAsJsonObject("attributes");
                String text = (str(a, "name") + "\n" + str(a, "artistName") + "\n" + str(a, "curatorName")).toLowerCase();
                // This is a plain substring test over name, artist and curator joined by newlines,
                // unlike the real search, which also returns loosely matching, ranked results. A
                // term that spans two fields, such as a song name followed by its artist, matches
                // nothing here.
                if (text.contains(needle)) list.add(resource);
            }
            if (list.isEmpty()) continue;
            String href = base + "/search?term=" + URLEncoder.encode(term, StandardCharsets.UTF_8).replace("+", "%20") + "&types=" + type;
            results.add(type, page(list, url, 25, href));
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        return json(body);
    }

    /** The items of a view of an album, playlist or artist; null for a view the type has not. */
    private List<JsonObject> view(String base, String type, JsonObject item, String name) {
        String id = str(item, "id");
        List<JsonObject> list = new ArrayList<>();
        switch (type + "/" + name) {
            case "albums/appears-on":
                for (JsonObject pl : data.all("playlists")) {
                    if (shares(array(pl, "tracks"), array(item, "tracks"))) list.add(playlist(base, pl, false));
                }
                return list;
            case "playlists/featured-artists":
                Set<String> artists = new LinkedHashSet<>();
                for (String songId : array(item, "tracks")) artists.addAll(array(data.find("songs", songId), "artistIds"));
                for (String artistId : artists) list.add(artist(base, data.find("artists", artistId), false));
                return list;
            case "artists/top-songs":
                for (JsonObject s : data.all("songs")) {
                    if (array(s, "artistIds").contains(id)) list.add(song(base, s));
                }
                return list;
            case "artists/featured-albums":
                JsonObject newest = null;
                for (JsonObject a : data.all("albums")) {
                    if (id.equals(str(a, "artistId")) && (newest == null || str(a, "releaseDate").compareTo(str(newest, "releaseDate")) > 0)) newest = a;
                }
                if (newest != null) list.add(album(base, newest, false));
                return list;
            case "artists/full-albums":
                return albums(base, a -> id.equals(str(a, "artistId")) && !bool(a, "isSingle") && !bool(a, "isCompilation"));
            case "artists/singles":
                return albums(base, a -> id.equals(str(a, "artistId")) && bool(a, "isSingle"));
            case "artists/compilation-albums":
                return albums(base, a -> bool(a, "isCompilation") && byArtist(a, id));
            case "artists/appears-on-albums":
                return albums(base, a -> !id.equals(str(a, "artistId")) && !bool(a, "isCompilation") && byArtist(a, id));
            case "artists/featured-playlists":
                for (JsonObject pl : data.all("playlists")) {
                    boolean has = false;
                    for (String songId : array(pl, "tracks")) has |= array(data.find("songs", songId), "artistIds").contains(id);
                    if (has) list.add(playlist(base, pl, false));
                }
                return list;
            case "artists/similar-artists":
                List<String> genres = new ArrayList<>(array(item, "genreNames"));
                for (JsonObject a : data.all("artists")) {
                    if (!id.equals(str(a, "id")) && shares(array(a, "genreNames"), genres)) list.add(artist(base, a, false));
                }
                return list;
            default:
                return null;
        }
    }

    private List<JsonObject> albums(String base, Predicate<JsonObject> test) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : data.all("albums")) {
            if (test.test(a)) list.add(album(base, a, false));
        }
        return list;
    }

    private boolean byArtist(JsonObject album, String artistId) {
        for (String songId : array(album, "tracks")) {
            if (array(data.find("songs", songId), "artistIds").contains(artistId)) return true;
        }
        return false;
    }

    // ---- /me ----

    private MockResponse me(RecordedRequest request, HttpUrl url, List<String> p) {
        String method = request.getMethod();
        if (p.isEmpty()) return status(404);
        if (p.size() == 1 && p.get(0).equals("storefront")) {
            JsonObject sf = data.find("storefronts", data.storefront());
            JsonObject attributes = new JsonObject();
            attributes.addProperty("name", str(sf, "name"));
            attributes.addProperty("defaultLanguageTag", str(sf, "defaultLanguageTag"));
            JsonArray list = new JsonArray();
            list.add(resource("storefronts", str(sf, "id"), "/v1/storefronts/" + str(sf, "id"), attributes, null));
            return json(dataOf(list));
        }
        if (p.get(0).equals("recommendations")) {
            JsonArray list = new JsonArray();
            for (JsonObject rec : data.all("recommendations")) {
                if (p.size() == 1 || p.get(1).equals(str(rec, "id"))) list.add(recommendation(rec, url));
            }
            if (p.size() > 2 || list.size() == 0 && p.size() == 2) return status(404);
            return json(dataOf(list));
        }
        if (!p.get(0).equals("library")) return status(404);
        JsonObject library = data.library();
        if (method.equals("POST")) {
            if (p.size() == 1) return addToLibrary(url);
            if (p.size() == 2 && p.get(1).equals("playlists")) {
                JsonObject attributes = body(request).getAsJsonObject("attributes");
                if (attributes == null || str(attributes, "name").isEmpty()) return status(400);
                JsonObject pl = new JsonObject();
                // New library playlist ids count up from the playlist list's size ("p.1", "p.2",
                // and so on), where the real service hands out opaque ids.
                pl.addProperty("id", "p." + (library.getAsJsonArray("playlists").size() + 1));
                pl.addProperty("name", str(attributes, "name"));
                pl.add("tracks", new JsonArray());
                library.getAsJsonArray("playlists").add(pl);
                recent(str(pl, "id"));
                JsonArray list = new JsonArray();
                list.add(libraryItem(str(pl, "id")));
                return json(dataOf(list)).setResponseCode(201);
            }
            if (p.size() == 4 && p.get(1).equals("playlists") && p.get(3).equals("tracks")) {
                JsonObject pl = libraryPlaylist(p.get(2));
                if (pl == null) return status(404);
                JsonArray tracks = body(request).getAsJsonArray("data");
                if (tracks == null) return status(400);
                for (JsonElement e : tracks) {
                    String id = str(e.getAsJsonObject(), "id");
                    String songId = id.startsWith("i.") ? id.substring(2) : id;
                    if (data.find("songs", songId) != null) pl.getAsJsonArray("tracks").add(songId);
                }
                return json(new JsonObject()).setResponseCode(201);
            }
            return status(404);
        }
        if (p.size() == 2 && p.get(1).equals("recently-added")) {
            List<JsonObject> list = new ArrayList<>();
            for (String id : array(library, "recent")) {
                JsonObject item = libraryItem(id);
                if (item != null) list.add(item);
            }
            return json(page(list, url, 10, "/v1/me/library/recently-added"));
        }
        String kind = p.size() > 1 ? p.get(1) : "";
        if (!Arrays.asList("songs", "albums", "artists", "playlists").contains(kind)) return status(404);
        if (p.size() == 2) {
            List<JsonObject> list = new ArrayList<>();
            for (String id : libraryIds(kind)) list.add(libraryItem(id));
            return json(page(list, url, 25, "/v1/me/library/" + kind));
        }
        JsonObject item = libraryItem(p.get(2));
        if (item == null || !item.get("type").getAsString().equals("library-" + kind)) return status(404);
        if (p.size() == 3) {
            JsonArray list = new JsonArray();
            list.add(item);
            return json(dataOf(list));
        }
        List<JsonObject> list = new ArrayList<>();
        String href = "/v1/me/library/" + kind + "/" + p.get(2) + "/" + p.get(3);
        if (p.size() == 4 && p.get(3).equals("tracks") && !kind.equals("songs") && !kind.equals("artists")) {
            List<String> songs = kind.equals("albums")
                    ? array(data.find("albums", p.get(2).substring(2)), "tracks")
                    : array(libraryPlaylist(p.get(2)), "tracks");
            // An album in the library only through its songs holds just those songs.
            boolean whole = !kind.equals("albums") || array(library, "albums").contains(p.get(2).substring(2));
            for (String songId : songs) {
                if (whole || array(library, "songs").contains(songId)) list.add(libraryItem("i." + songId));
            }
            return json(page(list, url, 25, href));
        }
        if (p.size() == 4 && p.get(3).equals("albums") && kind.equals("artists")) {
            for (String id : libraryIds("albums")) {
                if (p.get(2).substring(2).equals(str(data.find("albums", id.substring(2)), "artistId"))) list.add(libraryItem(id));
            }
            return json(page(list, url, 25, href));
        }
        return status(404);
    }

    /** POST /me/library?ids[songs]=..&ids[albums]=..: adds the known catalog ids of each type. */
    private MockResponse addToLibrary(HttpUrl url) {
        JsonObject library = data.library();
        boolean added = false;
        for (String name : url.queryParameterNames()) {
            if (!name.startsWith("ids[") || !name.endsWith("]")) continue;
            String kind = name.substring(4, name.length() - 1);
            if (!Arrays.asList("songs", "albums", "artists", "playlists").contains(kind)) return status(400);
            for (String id : url.queryParameter(name).split(",")) {
                JsonObject item = data.find(kind, id);
                if (item == null) continue;
                added = true;
                if (kind.equals("playlists")) {
                    if (libraryPlaylist("p." + id) != null) continue;
                    JsonObject pl = new JsonObject();
                    pl.addProperty("id", "p." + id);
                    pl.addProperty("name", str(item, "name"));
                    pl.addProperty("catalogId", id);
                    pl.add("tracks", item.getAsJsonArray("tracks").deepCopy());
                    library.getAsJsonArray("playlists").add(pl);
                    recent("p." + id);
                } else if (!array(library, kind).contains(id)) {
                    library.getAsJsonArray(kind).add(id);
                    recent(prefix(kind) + id);
                }
            }
        }
        return added ? json(new JsonObject()).setResponseCode(202) : status(400);
    }

    private void recent(String libraryId) {
        JsonArray recent = data.library().getAsJsonArray("recent");
        JsonArray now = new JsonArray();
        now.add(libraryId);
        for (JsonElement e : recent) {
            if (!e.getAsString().equals(libraryId)) now.add(e);
        }
        data.library().add("recent", now);
    }

    /**
     * Library ids of a kind; albums are those added and those of the library's songs, artists those
     * added and those of the library's songs and albums.
     */
    private List<String> libraryIds(String kind) {
        JsonObject library = data.library();
        Set<String> ids = new LinkedHashSet<>();
        if (kind.equals("playlists")) {
            for (JsonElement e : library.getAsJsonArray("playlists")) ids.add(str(e.getAsJsonObject(), "id"));
            return new ArrayList<>(ids);
        }
        for (String id : array(library, kind)) ids.add(prefix(kind) + id);
        if (kind.equals("albums")) {
            for (String id : array(library, "songs")) ids.add("l." + str(data.find("songs", id), "albumId"));
        }
        if (kind.equals("artists")) {
            for (String id : array(library, "albums")) ids.add("r." + str(data.find("albums", id), "artistId"));
            for (String id : array(library, "songs")) ids.add("r." + array(data.find("songs", id), "artistIds").get(0));
        }
        return new ArrayList<>(ids);
    }

    private JsonObject libraryPlaylist(String id) {
        for (JsonElement e : data.library().getAsJsonArray("playlists")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A library resource (i. song, l. album, r. artist, p. playlist) built on the catalog item. */
    private JsonObject libraryItem(String id) {
        String kind = id.startsWith("i.") ? "songs" : id.startsWith("l.") ? "albums" : id.startsWith("r.") ? "artists" : "playlists";
        JsonObject attributes;
        String catalogId = id.substring(2);
        if (kind.equals("playlists")) {
            JsonObject pl = libraryPlaylist(id);
            if (pl == null) return null;
            JsonObject catalog = pl.has("catalogId") ? data.find("playlists", str(pl, "catalogId")) : null;
            attributes = catalog == null ? new JsonObject() : playlist("", catalog, false).getAsJsonObject("attributes");
            attributes.addProperty("name", str(pl, "name"));
            attributes.addProperty("canEdit", catalog == null);
            catalogId = catalog == null ? null : str(catalog, "id");
        } else {
            JsonObject item = data.find(kind, catalogId);
            if (item == null) return null;
            attributes = item("", kind, item, false).getAsJsonObject("attributes");
            if (kind.equals("artists")) {
                JsonObject name = new JsonObject();
                name.addProperty("name", str(attributes, "name"));
                attributes = name;
            }
        }
        if (!kind.equals("artists")) {
            JsonObject playParams = new JsonObject();
            playParams.addProperty("id", id);
            playParams.addProperty("kind", kind.substring(0, kind.length() - 1));
            playParams.addProperty("isLibrary", true);
            if (catalogId != null) playParams.addProperty("catalogId", catalogId);
            attributes.add("playParams", playParams);
        }
        return resource("library-" + kind, id, "/v1/me/library/" + kind + "/" + id, attributes, null);
    }

    /** A recommendation; its contents are paged by the request's offset, 10 a page. */
    private JsonObject recommendation(JsonObject rec, HttpUrl url) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("isGroupRecommendation", false);
        attributes.addProperty("kind", str(rec, "kind"));
        attributes.add("resourceTypes", rec.get("resourceTypes"));
        JsonObject title = new JsonObject();
        title.addProperty("stringForDisplay", str(rec, "title"));
        attributes.add("title", title);
        List<JsonObject> contents = new ArrayList<>();
        String base = "/v1/catalog/" + data.storefront();
        for (JsonElement e : rec.getAsJsonArray("contents")) {
            String type = str(e.getAsJsonObject(), "type");
            JsonObject item = data.find(type, str(e.getAsJsonObject(), "id"));
            if (item != null) contents.add(item(base, type, item, false));
        }
        String href = "/v1/me/recommendations/" + str(rec, "id");
        JsonObject relationships = new JsonObject();
        relationships.add("contents", page(contents, url, 10, href + "/contents"));
        return resource("personal-recommendation", str(rec, "id"), href, attributes, relationships);
    }

    // ---- resources ----

    private JsonObject item(String base, String type, JsonObject item, boolean full) {
        switch (type) {
            case "songs": return song(base, item);
            case "albums": return album(base, item, full);
            case "artists": return artist(base, item, full);
            default: return playlist(base, item, full);
        }
    }

    private JsonObject song(String base, JsonObject s) {
        String id = str(s, "id");
        JsonObject album = data.find("albums", str(s, "albumId"));
        JsonObject a = new JsonObject();
        a.addProperty("name", str(s, "name"));
        String artistName = str(s, "artistName");
        a.addProperty("artistName", artistName.isEmpty() ? str(data.find("artists", array(s, "artistIds").get(0)), "name") : artistName);
        a.addProperty("albumName", str(album, "name"));
        a.add("artwork", artwork(album));
        a.addProperty("durationInMillis", s.get("durationInMillis").getAsLong());
        a.addProperty("trackNumber", s.get("trackNumber").getAsInt());
        a.addProperty("discNumber", s.has("discNumber") ? s.get("discNumber").getAsInt() : 1);
        a.add("genreNames", s.get("genreNames"));
        a.addProperty("releaseDate", str(album, "releaseDate"));
        if (s.has("contentRating")) a.addProperty("contentRating", str(s, "contentRating"));
        a.add("playParams", playParams(id, "song"));
        a.addProperty("url", "https://music.example.com/song/" + id);
        JsonObject relationships = new JsonObject();
        relationships.add("albums", refs(base, "albums", Arrays.asList(str(s, "albumId"))));
        relationships.add("artists", refs(base, "artists", array(s, "artistIds")));
        return resource("songs", id, base + "/songs/" + id, a, relationships);
    }

    private JsonObject album(String base, JsonObject al, boolean full) {
        String id = str(al, "id");
        JsonObject a = new JsonObject();
        a.addProperty("name", str(al, "name"));
        a.addProperty("artistName", str(data.find("artists", str(al, "artistId")), "name"));
        a.add("artwork", artwork(al));
        a.addProperty("trackCount", al.getAsJsonArray("tracks").size());
        a.addProperty("releaseDate", str(al, "releaseDate"));
        a.addProperty("recordLabel", str(al, "recordLabel"));
        a.addProperty("copyright", "℗ " + str(al, "releaseDate").substring(0, 4) + " " + str(al, "recordLabel"));
        a.add("genreNames", al.get("genreNames"));
        a.addProperty("isSingle", bool(al, "isSingle"));
        a.addProperty("isCompilation", bool(al, "isCompilation"));
        // Every album reports isComplete as true, whereas real albums can report false.
        a.addProperty("isComplete", true);
        a.add("playParams", playParams(id, "album"));
        a.addProperty("url", "https://music.example.com/album/" + id);
        JsonObject relationships = null;
        if (full) {
            relationships = new JsonObject();
            relationships.add("tracks", songs(base, base + "/albums/" + id + "/tracks", array(al, "tracks")));
            relationships.add("artists", refs(base, "artists", Arrays.asList(str(al, "artistId"))));
        }
        return resource("albums", id, base + "/albums/" + id, a, relationships);
    }

    private JsonObject artist(String base, JsonObject ar, boolean full) {
        String id = str(ar, "id");
        JsonObject a = new JsonObject();
        a.addProperty("name", str(ar, "name"));
        a.add("genreNames", ar.get("genreNames"));
        a.add("artwork", artwork(ar));
        a.addProperty("url", "https://music.example.com/artist/" + id);
        JsonObject relationships = null;
        if (full) {
            List<String> albums = new ArrayList<>();
            for (JsonObject al : data.all("albums")) {
                if (id.equals(str(al, "artistId"))) albums.add(str(al, "id"));
            }
            relationships = new JsonObject();
            relationships.add("albums", refs(base, "albums", albums));
        }
        return resource("artists", id, base + "/artists/" + id, a, relationships);
    }

    private JsonObject playlist(String base, JsonObject pl, boolean full) {
        String id = str(pl, "id");
        JsonObject a = new JsonObject();
        a.addProperty("name", str(pl, "name"));
        JsonObject curator = data.find("curators", str(pl, "curatorId"));
        a.addProperty("curatorName", curator == null ? str(pl, "curatorName") : str(curator, "name"));
        a.addProperty("playlistType", curator == null ? "personal-mix" : "editorial");
        JsonObject description = new JsonObject();
        description.addProperty("standard", str(pl, "description"));
        description.addProperty("short", str(pl, "description"));
        a.add("description", description);
        a.add("artwork", artwork(pl));
        a.add("playParams", playParams(id, "playlist"));
        a.addProperty("url", "https://music.example.com/playlist/" + id);
        JsonObject relationships = null;
        if (full) {
            relationships = new JsonObject();
            relationships.add("tracks", songs(base, base + "/playlists/" + id + "/tracks", array(pl, "tracks")));
        }
        return resource("playlists", id, base + "/playlists/" + id, a, relationships);
    }

    private JsonObject songs(String base, String href, List<String> ids) {
        JsonArray list = new JsonArray();
        for (String id : ids) list.add(song(base, data.find("songs", id)));
        return relation(href, list);
    }

    private JsonObject refs(String base, String type, List<String> ids) {
        JsonArray list = new JsonArray();
        for (String id : ids) list.add(resource(type, id, base + "/" + type + "/" + id, null, null));
        return relation(null, list);
    }

    private JsonObject artwork(JsonObject item) {
        JsonObject artwork = new JsonObject();
        // Every artwork claims 1200 by 1200 and the same two text colors, where real artwork
        // carries each image's own size and colors; only bgColor comes from the data file.
        artwork.addProperty("width", 1200);
        artwork.addProperty("height", 1200);
        artwork.addProperty("url", artworkUrl(str(item, "id")));
        artwork.addProperty("bgColor", str(item, "color"));
        artwork.addProperty("textColor1", "ffffff");
        artwork.addProperty("textColor2", "e0e0e0");
        return artwork;
    }

    private static JsonObject playParams(String id, String kind) {
        JsonObject playParams = new JsonObject();
        playParams.addProperty("id", id);
        playParams.addProperty("kind", kind);
        return playParams;
    }

    private static JsonObject resource(String type, String id, String href, JsonObject attributes, JsonObject relationships) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("href", href);
        if (attributes != null) o.add("attributes", attributes);
        if (relationships != null) o.add("relationships", relationships);
        return o;
    }

    private static JsonObject relation(String href, JsonArray list) {
        JsonObject o = new JsonObject();
        if (href != null) o.addProperty("href", href);
        o.add("data", list);
        return o;
    }

    /** One page of a list: limit and offset from the request (null: the first page of size limit). */
    private static JsonObject page(List<JsonObject> list, HttpUrl url, int limit, String href) {
        int offset = 0;
        if (url != null) {
            limit = Integer.parseInt(param(url, "limit", String.valueOf(limit)));
            offset = Integer.parseInt(param(url, "offset", "0"));
        }
        JsonArray items = new JsonArray();
        for (int i = offset; i < list.size() && i < offset + limit; i++) items.add(list.get(i));
        JsonObject o = relation(href, items);
        if (offset + limit < list.size()) {
            o.addProperty("next", href + (href.contains("?") ? "&" : "?") + "offset=" + (offset + limit));
        }
        return o;
    }

    // ---- helpers ----

    /** Genre names of an item; a playlist has those of its tracks. */
    private List<String> genreNames(String type, JsonObject item) {
        if (!type.equals("playlists")) return array(item, "genreNames");
        Set<String> names = new LinkedHashSet<>();
        for (String id : array(item, "tracks")) names.addAll(array(data.find("songs", id), "genreNames"));
        return new ArrayList<>(names);
    }

    private static String prefix(String kind) {
        switch (kind) {
            case "songs": return "i.";
            case "albums": return "l.";
            default: return "r.";
        }
    }

    private static String title(String name) {
        StringBuilder title = new StringBuilder();
        for (String word : name.split("-")) {
            if (word.isEmpty()) continue;
            if (title.length() > 0) title.append(' ');
            title.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return title.toString();
    }

    private static boolean shares(List<String> a, List<String> b) {
        for (String s : a) {
            if (b.contains(s)) return true;
        }
        return false;
    }

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }

    static List<String> array(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o != null && o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsString());
        }
        return list;
    }

    private static String param(HttpUrl url, String name, String otherwise) {
        String value = url.queryParameter(name);
        return value == null || value.isEmpty() ? otherwise : value;
    }

    static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject dataOf(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("data", list);
        return o;
    }

    static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    /**
     * Error bodies hold only the status as a string, while the real API's error objects also carry
     * fields such as id, title, detail and code, so client code that reads those finds nothing
     * here.
     */
    static MockResponse status(int code) {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(code));
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return json(body).setResponseCode(code);
    }
}
