/*
 * Stand-in data for the catalog and member servers: the made-up data file stubs/host/data/music.json
 * (read from the project directory, where Maven runs), loaded fresh on each reset.
 */
package com.renmeren.roseapplemusic.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class MusicData {
    public static final String FILE = "stubs/host/data/music.json";

    private final JsonObject root;

    private MusicData(JsonObject root) {
        this.root = root;
    }

    public static MusicData load() {
        try (Reader reader = Files.newBufferedReader(Paths.get(FILE), StandardCharsets.UTF_8)) {
            return new MusicData(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + FILE, e);
        }
    }

    public JsonObject root() {
        return root;
    }

    public String developerToken() {
        return root.get("developerToken").getAsString();
    }

    public String accessKey() {
        return account("accessKey");
    }

    public String email() {
        return account("email");
    }

    public String userId() {
        return account("userId");
    }

    public String userToken() {
        return user().get("userToken").getAsString();
    }

    public String storefront() {
        return user().get("storefront").getAsString();
    }

    public JsonObject user() {
        return root.getAsJsonObject("user");
    }

    /** The user's library: songs, albums, artists (catalog ids), playlists and recent (library ids). */
    public JsonObject library() {
        return user().getAsJsonObject("library");
    }

    /** Every entry of a top-level list: "songs", "albums", "artists", "playlists", "genres", ... */
    public List<JsonObject> all(String kind) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray array = root.getAsJsonArray(kind);
        if (array != null) {
            for (JsonElement e : array) list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** The entry of a top-level list with that id, or null. */
    public JsonObject find(String kind, String id) {
        for (JsonObject o : all(kind)) {
            if (o.get("id").getAsString().equals(id)) return o;
        }
        return null;
    }

    private String account(String key) {
        return root.getAsJsonObject("account").get(key).getAsString();
    }
}
