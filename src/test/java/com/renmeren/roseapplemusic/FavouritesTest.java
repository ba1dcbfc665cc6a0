package com.renmeren.roseapplemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renmeren.roseapplemusic.data.AppleMusicData;
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse;
import com.renmeren.roseapplemusic.data.AppleMusicModeItem;
import com.renmeren.roseapplemusic.host.CatalogServer;
import com.renmeren.roseapplemusic.host.DeviceSettingsProvider;
import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.MemberServer;
import com.renmeren.roseapplemusic.host.Screens;
import com.renmeren.roseapplemusic.media.MediaBrowserController;
import com.renmeren.roseapplemusic.media.MediaPlaybackService;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity;
import com.renmeren.roseapplemusic.ui.activity.CurrentPlayActivity;
import com.renmeren.roseapplemusic.ui.view.ControlPlayView;
import com.renmeren.roseapplemusic.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Star ratings: the heart on a detail screen's thumbnail and the current track's favourite. */
public class FavouritesTest extends HostTestBase {

    @Test
    public void itemHeartShowsStoredStarAndTapRatesItem() throws Exception {
        Host host = signedIn();
        View heart = openDetail(AppleMusicModeItem.TYPE.ALBUM, catalogItem(host, "catalog/us/albums/1001"));
        waitHeart(heart, 2);

        heart.performClick();
        assertTrue(shows(heart, 3));
        Screens.idleUntil(() -> star("album", "1001") == 3, 5000);
        assertTrue(MemberServer.get().record("album", "1001").get("favorite").getAsBoolean());
        Screens.idleUntil(() -> contains(CatalogServer.get().library().getAsJsonArray("albums"), "1001"), 5000);
    }

    @Test
    public void currentTrackFavouriteRatesTrackAndReachesAudioState() throws Exception {
        Host host = signedIn();
        MediaPlaybackService service = play(host, "2004");

        host.app.sendBroadcast(new Intent("com.renmeren.play.fav.togglepause").putExtra("play_type", "APPLE_MUSIC"));
        Screens.idleUntil(() -> favInState(host) == 1, 5000);
        JsonObject created = MemberServer.get().record("track", "2004");
        assertEquals(1, created.get("star").getAsInt());
        assertEquals("Late Bloom", created.get("title").getAsString());
        assertFalse(created.get("thumbnail").getAsString().isEmpty());
        assertTrue(favChanged(host));
        Screens.idleUntil(() -> contains(CatalogServer.get().library().getAsJsonArray("songs"), "2004"), 5000);

        // The current-play screen's favourite: an update of the same record, shown on its heart.
        View heart = Robolectric.buildActivity(CurrentPlayActivity.class).setup().get().findViewById(R.id.iv_favorite);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        heart.performClick();
        Screens.idleUntil(() -> favInState(host) == 2 && shows(heart, 2), 5000);
        assertEquals(2, star("track", "2004"));
        assertEquals(created.get("id"), MemberServer.get().record("track", "2004").get("id"));

        // A new current track reads its star from the member server.
        play(host, "2001");
        Screens.idleUntil(() -> service.getFavCnt() == 0 && shows(heart, 0), 5000);
        play(host, "2004");
        Screens.idleUntil(() -> service.getFavCnt() == 2 && shows(heart, 2), 5000);
    }

    @Test
    public void heartWrapsToZeroCreatesOnceThenUpdates() throws Exception {
        Host host = signedIn();
        // A library playlist shows the star of its member-server copy (3); a tap wraps it to 0.
        View heart = openDetail(AppleMusicModeItem.TYPE.LIBRARY, catalogItem(host, "me/library/playlists/p.1"));
        waitHeart(heart, 3);
        heart.performClick();
        assertTrue(shows(heart, 0));
        Screens.idleUntil(() -> star("playlist", "p.1") == 0, 5000);
        assertFalse(MemberServer.get().record("playlist", "p.1").get("favorite").getAsBoolean());

        // A playlist with no record: the first tap creates it with title and artwork, the next updates it.
        int records = MemberServer.get().records().size();
        View plHeart = openDetail(AppleMusicModeItem.TYPE.PLAYLIST, catalogItem(host, "catalog/us/playlists/pl.jz0001"));
        waitHeart(plHeart, 0);
        plHeart.performClick();
        Screens.idleUntil(() -> star("playlist", "pl.jz0001") == 1, 5000);
        JsonObject created = MemberServer.get().record("playlist", "pl.jz0001");
        assertEquals("After Hours Jazz", created.get("title").getAsString());
        assertFalse(created.get("thumbnail").getAsString().isEmpty());
        assertTrue(created.get("favorite").getAsBoolean());
        Screens.idleUntil(() -> CatalogServer.get().library().toString().contains("\"catalogId\":\"pl.jz0001\""), 5000);

        settle(() -> !busy(plHeart));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        plHeart.performClick();
        assertTrue(shows(plHeart, 2));
        Screens.idleUntil(() -> star("playlist", "pl.jz0001") == 2, 5000);
        assertEquals(records + 1, MemberServer.get().records().size());
        assertEquals(created.get("id"), MemberServer.get().record("playlist", "pl.jz0001").get("id"));
    }

    @Test
    public void heartIgnoresBusyAndFastTapsAndSignedOutTaps() throws Exception {
        Host host = signedIn();
        View heart = openDetail(AppleMusicModeItem.TYPE.ALBUM, catalogItem(host, "catalog/us/albums/1004"));
        waitHeart(heart, 0);
        heart.performClick();
        // While the request runs (its answer not yet delivered), a tap is ignored even after the interval.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        heart.performClick();
        assertTrue(shows(heart, 1));
        settle(() -> star("album", "1004") == 1 && !busy(heart));

        // Done, and a tap after the interval counts; one within the interval of it does not.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        heart.performClick();
        settle(() -> star("album", "1004") == 2 && !busy(heart));
        heart.performClick();
        assertTrue(shows(heart, 2));

        // Signed out of the device account: the toast, and no change.
        host.settings.put(DeviceSettingsProvider.EMAIL, "");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        heart.performClick();
        assertEquals(host.app.getString(R.string.rose_logout_function_not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(heart, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(2, star("album", "1004"));
    }

    @Test
    public void currentTrackFavouriteWrapsAndIgnoresFastAndSignedOutTaps() throws Exception {
        Host host = signedIn();
        MediaPlaybackService service = play(host, "2007");
        for (int want = 1; want <= 4; want++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
            service.setTrackRoseFav();
            int w = want % 4;
            settle(() -> star("track", "2007") == w && favInState(host) == w);
            // A second tap at once is too soon: ignored.
            service.setTrackRoseFav();
            assertEquals(w, service.getFavCnt());
        }
        assertFalse(MemberServer.get().record("track", "2007").get("favorite").getAsBoolean());

        host.settings.put(DeviceSettingsProvider.EMAIL, "");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        service.setTrackRoseFav();
        assertEquals(host.app.getString(R.string.rose_logout_function_not_support), ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getFavCnt());
    }

    // ---- helpers ----

    /** Signed into the catalog as the app leaves it at sign-in (developer token, then the login), and into the device account. */
    private static Host signedIn() throws Exception {
        return Host.setUp(RuntimeEnvironment.getApplication()).signedIn();
    }

    /** An item as the catalog API gives it to the screens that open detail screens. */
    private static AppleMusicData catalogItem(Host host, String path) throws Exception {
        Request request = new Request.Builder().url(CatalogServer.get().url() + path)
                .header("Authorization", "Bearer " + host.data.developerToken())
                .header("Music-User-Token", host.data.userToken()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), AppleMusicDataResponse.class).getData().get(0);
        }
    }

    /** Opens the detail screen as the adapters do and returns its thumbnail's heart. */
    private static View openDetail(AppleMusicModeItem.TYPE mode, AppleMusicData data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppleMusicDetailActivity.class)
                .putExtra("apple_music_mode", mode).putExtra("apple_music_data", data);
        return Robolectric.buildActivity(AppleMusicDetailActivity.class, intent).setup().get().findViewById(R.id.iv_fav);
    }

    /** Plays one catalog track as a screen does, through the bound playback service. */
    private static MediaPlaybackService play(Host host, String songId) throws Exception {
        // The bound service sets itself on ControlPlayView (a static: one of an earlier test may be left).
        if (ControlPlayView.mService == null || ControlPlayView.mService.getApplication() != host.app) {
            new MediaBrowserController(host.app).onStart();
        }
        Screens.idleUntil(() -> ControlPlayView.mService != null && ControlPlayView.mService.getApplication() == host.app, 5000);
        MediaPlaybackService service = ControlPlayView.mService;
        AppleMusicData track = new AppleMusicData();
        track.setId(songId);
        track.setType("songs");
        ArrayList<AppleMusicData> tracks = new ArrayList<>();
        tracks.add(track);
        shadowOf(host.app).clearBroadcastIntents();
        Utils.Companion.sendTrackPlay(host.app, tracks, 15, 0);
        // Playing, and its star read from the member server.
        Screens.idleUntil(() -> service.getCurrentItem() != null && songId.equals(service.getCurrentItem().getId())
                && favChanged(host), 10000);
        shadowOf(host.app).clearBroadcastIntents();
        return service;
    }

    private static boolean favChanged(Host host) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i ->
                "com.renmeren.applemusic.state.play".equals(i.getAction()) && "fav_change".equals(i.getStringExtra("state")));
    }

    private static int favInState(Host host) {
        return host.audio.stateOf("APPLE_MUSIC") == null ? -1 : host.audio.stateOf("APPLE_MUSIC").favCnt;
    }

    private static int star(String type, String key) {
        JsonObject r = MemberServer.get().record(type, key);
        return r == null ? -1 : r.get("star").getAsInt();
    }

    private static boolean contains(JsonArray a, String id) {
        for (int i = 0; i < a.size(); i++) if (a.get(i).getAsString().equals(id)) return true;
        return false;
    }

    private static final int[] HEARTS = {R.drawable.heart_ico_0, R.drawable.heart_ico_1, R.drawable.heart_ico_2, R.drawable.heart_ico_3};

    /** The heart shows heart_ico_N (drawables of one resource share their constant state). */
    private static boolean shows(View heart, int stars) {
        return heart.getBackground() != null
                && heart.getBackground().getConstantState() == heart.getContext().getDrawable(HEARTS[stars]).getConstantState();
    }

    private static void waitHeart(View heart, int stars) throws InterruptedException {
        Screens.idleUntil(() -> shows(heart, stars), 5000);
    }

    /** The thumbnail's loading bar shows a member-server request of the heart running. */
    private static boolean busy(View heart) {
        return ((View) heart.getParent().getParent()).findViewById(R.id.pb_loading).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper without moving its clock until the condition holds. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }
}
