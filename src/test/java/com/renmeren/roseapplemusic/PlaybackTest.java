/*
 * Drives the app's playback end to end under Robolectric. Each test first calls start(), which
 * signs in and binds the playback service through a media browser. Tracks are then played either
 * by tapping screens or by the same track-play call a list tap makes, and control goes on through
 * broadcasts and button taps into the bound service. Results are read back from host.queue,
 * host.audio and the member server, and from the broadcasts and started services Robolectric
 * records. The host and service fields are set by start(), and the private helpers read them, so
 * they work only after it.
 */
package com.renmeren.roseapplemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;


import com.apple.android.music.playback.controller.MediaPlayerController;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renmeren.remotecontrol.CurrentStateItem;
import com.renmeren.roseapplemusic.common.SharedPrefManager;
import com.renmeren.roseapplemusic.data.AppleMusicData;
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse;
import com.renmeren.roseapplemusic.data.AppleMusicModeItem;
import com.renmeren.roseapplemusic.data.RoseMemberPlayListItem;
import com.renmeren.roseapplemusic.data.RosePlaylistItem;
import com.renmeren.roseapplemusic.host.CatalogServer;
import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.MemberServer;
import com.renmeren.roseapplemusic.host.Screens;
import com.renmeren.roseapplemusic.media.MediaBrowserController;
import com.renmeren.roseapplemusic.media.MediaPlaybackService;
import com.renmeren.roseapplemusic.network.AppleMusicCall;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity;
import com.renmeren.roseapplemusic.ui.activity.CurrentPlayActivity;
import com.renmeren.roseapplemusic.ui.activity.MainActivity;
import com.renmeren.roseapplemusic.ui.fragment.CurrentPlayFragment;
import com.renmeren.roseapplemusic.ui.view.ControlPlayView;
import com.renmeren.roseapplemusic.utils.LogUtil;
import com.renmeren.roseapplemusic.utils.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Playing tracks, the remote controls, the current play screen, recent play and recommendations. */
public class PlaybackTest extends HostTestBase {
    /**
     * Time limit given to each polling wait below that has a real condition.
     */
    private static final long WAIT = 15000;
    /**
     * Play type string that tags this app in the audio state, the queue's error reports, the
     * recommendation entries and every remote broadcast sent here.
     */
    private static final String AM = "APPLE_MUSIC";

    /**
     * Both fields are assigned in start() and read by the helpers, so each test must call start()
     * before anything else.
     */
    private Host host;
    private MediaPlaybackService service;

    /**
     * Taps a track on an album detail screen, checks that the service plays it and that the device
     * audio state carries its metadata, then checks that relaunching the app keeps the same
     * player.
     */
    @Test
    public void tappedTrackPlaysAndIsReportedToTheDevice() throws Exception {
        start();
        // Album mode with a bare album record: data("1001") gets type albums because its id starts
        // with 1, and the screen has to load the track rows before the wait below passes.
        Intent intent = new Intent(host.app, AppleMusicDetailActivity.class)
                .putExtra("apple_music_mode", AppleMusicModeItem.TYPE.ALBUM).putExtra("apple_music_data", data("1001"));
        Activity detail = Robolectric.buildActivity(AppleMusicDetailActivity.class, intent).setup().get();
        View root = detail.getWindow().getDecorView();
        Screens.idleUntil(() -> Screens.find(root, "Fold the Night") != null, WAIT);

        Screens.rowOf(root, "Fold the Night").performClick();

        // Track 2002 is Fold the Night, so the tap must start exactly that track.
        Screens.idleUntil(() -> playing("2002"), WAIT);
        // The single tap leaves exactly one entry in the host queue.
        assertEquals(1, host.queue.queue().size());
        assertEquals(AM, host.audio.currentAudioPlay());
        // The audio state is polled rather than read at once, because it is only expected to exist
        // and show playing some time after playback starts.
        Screens.idleUntil(() -> host.audio.stateOf(AM) != null && host.audio.stateOf(AM).isPlaying, WAIT);
        CurrentStateItem state = host.audio.stateOf(AM);
        assertEquals("Fold the Night", state.titleName);
        assertEquals("Marlow Vane", state.artistName);
        assertEquals("Paper Lanterns", state.albumName);
        assertTrue(state.thumbnail.get(0).startsWith("http"));
        // Duration is reported as a string of milliseconds, so 187500 is 3 min 7.5 s.
        assertEquals("187500", state.duration);
        assertTrue(Long.parseLong(state.curPosition) >= 0);
        assertEquals(0, state.shuffleMode);
        assertEquals(2, state.repeatMode);
        assertEquals(0, state.favCnt);
        // sent() scans every broadcast recorded so far, so both the track-change and the
        // play-state broadcast must already have gone out.
        assertTrue(sent("queue.track.change"));
        assertTrue(sent("com.renmeren.applemusic.state.play", "play"));
        // The first play-start report carries the track id as a quoted JSON string.
        Screens.idleUntil(() -> !host.queue.playStarts().isEmpty(), WAIT);
        assertTrue(host.queue.playStarts().get(0).contains("\"2002\""));

        // The app is launched again while the track plays: the service keeps the playing player.
        MediaPlayerController playing = player();
        // Forgets earlier broadcasts, so the player.init check below can only match one sent
        // because of the relaunch.
        shadowOf(host.app).clearBroadcastIntents();
        Robolectric.buildActivity(MainActivity.class).setup();
        Screens.idleUntil(() -> sent("com.renmeren.applemusic.player.init"), WAIT);
        // The toggle must move the controller instance captured before the relaunch to state 2,
        // which shows the service kept that same player.
        broadcastTogglePause();
        Screens.idleUntil(() -> playing.getPlaybackState() == 2, WAIT);
        // A current play screen built after the relaunch still shows the playing track's title.
        Activity screen = Robolectric.buildActivity(CurrentPlayActivity.class).setup().get();
        Screens.idleUntil(() -> Screens.visibleTexts(screen.getWindow().getDecorView()).contains("Fold the Night"), WAIT);
    }

    /**
     * Opens the current play screen on a two-track queue and drives play, seek, next, previous,
     * shuffle, repeat and the menu buttons, then checks that the screen closes on missing
     * arguments or when another media source takes over.
     */
    @Test
    public void currentPlayScreenShowsTheTrackAndItsButtonsDriveTheService() throws Exception {
        start();
        // Queues tracks 2001 (Lantern Light, 201 s) and 2002 and waits until 2001 plays.
        play(12, songs("2001,2002"), "2001");
        Activity screen = Robolectric.buildActivity(CurrentPlayActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        Screens.idleUntil(() -> Screens.visibleTexts(root).contains("Lantern Light"), WAIT);
        assertTrue(Screens.visibleTexts(root).contains("Marlow Vane"));
        // The title must also appear inside the thumbnail view, not only in the text rows.
        assertTrue(Screens.visibleTexts(screen.findViewById(R.id.cus_thumbnail)).contains("Lantern Light"));
        assertTrue(Screens.visibleTexts(root).contains(Utils.Companion.secToTime(201L)));
        SeekBar seek = screen.findViewById(R.id.sb_play_progress);
        // The seek bar counts milliseconds: 201 s gives a max of 201000.
        assertEquals(201000, seek.getMax());
        // While playing, the play button is selected and shuffle starts unselected.
        assertTrue(screen.findViewById(R.id.play_btn).isSelected());
        assertFalse(screen.findViewById(R.id.iv_shuffle).isSelected());

        // The first tap pauses and the second resumes; the wait checks the service and the button
        // together so the screen is known to have caught up.
        screen.findViewById(R.id.play_btn).performClick();
        Screens.idleUntil(() -> !service.isPlaying() && !screen.findViewById(R.id.play_btn).isSelected(), WAIT);
        screen.findViewById(R.id.play_btn).performClick();
        Screens.idleUntil(() -> service.isPlaying(), WAIT);

        // setProgress from code doesn't call onStopTrackingTouch, so the callback is invoked by
        // hand as a finished drag would. 60000 ms shows as 01:00 on the left, and 201 s as 03:21
        // on the right.
        seek.setProgress(60000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // At least 60000, since playback keeps running after the seek.
        assertTrue(service.getCurrentPosition() >= 60000);
        // Elapsed time at the left, the total at the right.
        Screens.idleUntil(() -> ((TextView) screen.findViewById(R.id.tv_play_time)).getText().toString().startsWith("01:0"), WAIT);
        assertEquals("03:21", ((TextView) screen.findViewById(R.id.tv_duration_time)).getText().toString());

        // Next moves to 2002 and the screen follows. Previous then comes well within 10 s of the
        // new track's start, so it goes back to 2001.
        screen.findViewById(R.id.iv_next).performClick();
        Screens.idleUntil(() -> playing("2002") && Screens.visibleTexts(root).contains("Fold the Night"), WAIT);
        screen.findViewById(R.id.iv_prev).performClick();
        Screens.idleUntil(() -> playing("2001"), WAIT);

        screen.findViewById(R.id.iv_shuffle).performClick();
        Screens.idleUntil(() -> screen.findViewById(R.id.iv_shuffle).isSelected(), WAIT);
        // The screen's shuffle tap reaches the queue as shuffle 1.
        assertEquals(1, host.queue.getShuffle());
        shadowMainLooper().idleFor(Duration.ofMillis(350)); // the screen drops a second tap within 300 ms
        // Made after the 350 ms pause, this repeat tap is taken and leaves the queue at repeat 0.
        screen.findViewById(R.id.iv_repeat).performClick();
        assertEquals(0, host.queue.getRepeat());

        // The add-to-playlist button starts TotalPlaylistActivity of the rosequeue package, tagged
        // with this app's play type.
        screen.findViewById(R.id.iv_playlist).performClick();
        Intent add = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.renmeren.rosequeue.ui.activity.TotalPlaylistActivity", add.getComponent().getClassName());
        assertEquals(AM, add.getStringExtra("playlist_type"));

        // The queue button broadcasts a go-to-total-queue request instead of starting an activity.
        screen.findViewById(R.id.iv_queue).performClick();
        Screens.idleUntil(() -> true, 0);
        assertTrue(sent("com.renmeren.common.ACTION_ROSE_GO_TO_TOTAL_QUEUE"));
        // The VU meter button starts a service of another package; started() drains the
        // started-service list to find it.
        screen.findViewById(R.id.iv_vu_meter).performClick();
        assertTrue(started("com.renmeren.rosevumeter.VuMeterUIService"));

        // a play fragment without arguments closes its screen
        FragmentActivity other = Robolectric.buildActivity(CurrentPlayActivity.class).setup().get();
        // commitNow attaches the fragment at once, so isFinishing can be checked without idling.
        other.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new CurrentPlayFragment()).commitNow();
        assertTrue(other.isFinishing());

        // Switching the device's current media to another source must close the current play
        // screen opened above.
        host.audio.setMedia("TIDAL");
        Screens.idleUntil(screen::isFinishing, WAIT);
    }

    /**
     * A recent-play broadcast must make the member server record the track with its playlist and
     * album, record an artist play, and broadcast a recent-track add to the queue.
     */
    @Test
    public void recentPlayRecordsTheTrackItsPlaylistAndArtists() throws Exception {
        start();
        AppleMusicData track = songs("2001").get(0);
        // The playlist travels as JSON nested in JSON: the member playlist is serialized into
        // RosePlaylistItem, which is serialized again into the extra.
        RoseMemberPlayListItem pl = new RoseMemberPlayListItem();
        pl.setClientKey("pl.pop0001");
        pl.setTitle("Pop Hits");
        RosePlaylistItem playlist = new RosePlaylistItem();
        playlist.setType("playlists");
        playlist.setPlaylist(new Gson().toJson(pl));

        host.app.sendBroadcast(new Intent("com.renmeren.common.ACTION_ROSE_APPLE_MUSIC_RECENT_PLAY")
                .putExtra("Value", new Gson().toJson(track)).putExtra("playlist", new Gson().toJson(playlist)));

        MemberServer member = MemberServer.get();
        // Both lists are polled together, since either may fill first.
        Screens.idleUntil(() -> !member.trackPlays().isEmpty() && !member.artistPlays().isEmpty(), WAIT);
        JsonObject played = member.trackPlays().get(0);
        assertEquals("2001", played.get("clientKey").getAsString());
        assertEquals("pl.pop0001", played.getAsJsonObject("playlist").get("clientKey").getAsString());
        // The track play must point at the album record the member server holds for album 1001,
        // compared by id.
        assertEquals(member.record("album", "1001").get("id"), played.getAsJsonObject("album").get("id"));
        JsonObject artist = member.record("artist", "3001");
        assertNotNull(artist);
        // The artist play list holds the numeric id of artist 3001's record.
        assertEquals(artist.get("id").getAsInt(), (int) member.artistPlays().get(0));
        Screens.idleUntil(() -> sent("com.renmeren.common.ACTION_ROSE_QUEUE_RECENT_TRACK_ADD"), WAIT);
    }

    /**
     * With repeat set to 0 and one track queued, playing it must yield recommendations tagged with
     * this play type whose tracks share the Pop genre.
     */
    @Test
    public void lastTrackOfTheQueueGetsRecommendationsFromItsGenreCharts() throws Exception {
        start();
        host.queue.setRepeat(AM, 0);
        ArrayList<AppleMusicData> tracks = songs("2001");
        play(12, tracks, "2001");

        Screens.idleUntil(() -> !host.queue.recommendations().isEmpty(), WAIT);
        // Each answer is a JSON array of at most 20 entries, each holding PLAY_TAG and the track
        // as a JSON string.
        JsonArray recs = JsonParser.parseString(host.queue.recommendations().get(0)).getAsJsonArray();
        assertTrue(recs.size() > 0 && recs.size() <= 20);
        for (JsonElement e : recs) {
            JsonObject rec = e.getAsJsonObject();
            assertEquals(AM, rec.get("PLAY_TAG").getAsString());
            // The track field is itself JSON text, so it is parsed a second time into
            // AppleMusicData.
            AppleMusicData song = new Gson().fromJson(rec.get("track").getAsString(), AppleMusicData.class);
            assertTrue(song.getAttributes().getGenreNames().contains("Pop"));
        }

        // the catalog can't be reached: the queue is still answered, with no recommendations
        CatalogServer.get().setUnreachable(true);
        // Called directly on the queue callback and checked at once without idling: the first
        // recorded answer is the one from above, and this second one is null.
        service.getQueueCallback().setRecommandSource(AM, new Gson().toJson(tracks.get(0)));
        assertEquals(2, host.queue.recommendations().size());
        assertNull(host.queue.recommendations().get(1));
    }

    /**
     * Three failing plays, each reported to the queue with its error type: 1 for a song the
     * catalog lacks, 2 for no network, 3 when signed out.
     */
    @Test
    public void playErrorsAreReportedToTheQueueByType() throws Exception {
        start();
        // a song the catalog lacks
        play(15, list(data("2999")), null);
        Screens.idleUntil(() -> host.queue.errors().size() == 1, WAIT);
        assertEquals(1, host.queue.errors().get(0).type);

        // no network
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Null active network info makes the device look offline; the previous value is kept so it
        // can be restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        play(15, list(data("2001")), null);
        Screens.idleUntil(() -> host.queue.errors().size() == 2, WAIT);
        assertEquals(2, host.queue.errors().get(1).type);
        assertFalse(service.isPlaying());

        // signed out
        shadowOf(cm).setActiveNetworkInfo(network);
        // Clearing the stored access data signs the app out.
        SharedPrefManager.INSTANCE.setAppleMusicAccessDataClear(host.app);
        play(15, list(data("2001")), null);
        Screens.idleUntil(() -> host.queue.errors().size() == 3, WAIT);
        assertEquals(3, host.queue.errors().get(2).type);
        // The signed-out error also names this app's play type.
        assertEquals(AM, host.queue.errors().get(2).playType);
        assertFalse(service.isPlaying());
    }

    /**
     * Sends remote broadcasts for pause, seek, previous, next, shuffle and repeat, lets a track
     * run out, hands audio to another source and back, empties the queue and toggles logging.
     */
    @Test
    public void remoteControlsDriveThePlayerAndTheQueueAndAnEndedTrackPlaysTheNext() throws Exception {
        start();
        play(12, songs("2001,2002,2003"), "2001");

        broadcastTogglePause();
        Screens.idleUntil(() -> !service.isPlaying(), WAIT);
        broadcastTogglePause();
        Screens.idleUntil(() -> service.isPlaying(), WAIT);

        // previous restarts the track after 10 s of play, else goes back a track
        remote("com.renmeren.remote.play.seekto", new Intent().putExtra("seekToPosition", 15000));
        assertTrue(service.getCurrentPosition() >= 15000);
        remote("com.renmeren.remote.play.prev", new Intent());
        assertTrue(service.getCurrentPosition() < 10000);
        assertEquals("2001", service.getCurrentItem().getId());
        remote("com.renmeren.remote.play.next", new Intent());
        Screens.idleUntil(() -> playing("2002"), WAIT);
        remote("com.renmeren.remote.play.prev", new Intent());
        Screens.idleUntil(() -> playing("2001"), WAIT);

        // The first shuffle broadcast sets the queue to 1, and the reported audio state follows;
        // the second sets it back to 0.
        remote("com.renmeren.play.shuffle", new Intent());
        assertEquals(1, host.queue.getShuffle());
        Screens.idleUntil(() -> host.audio.stateOf(AM).shuffleMode == 1, WAIT);
        remote("com.renmeren.play.shuffle", new Intent());
        assertEquals(0, host.queue.getShuffle());
        remote("com.renmeren.play.repeat", new Intent());
        assertEquals(0, host.queue.getRepeat());

        // the track ends: the queue is told and the next track plays
        remote("com.renmeren.remote.play.seekto", new Intent().putExtra("seekToPosition", 200500));
        Screens.idleUntil(() -> playing("2002"), WAIT);
        assertEquals(1, host.queue.completions());

        // another player takes over
        host.audio.setMedia("TIDAL");
        // Handing audio to another source drops the player to state 0; a toggle then resumes it
        // and claims the audio back for this app.
        Screens.idleUntil(() -> player().getPlaybackState() == 0, WAIT);
        broadcastTogglePause();
        Screens.idleUntil(() -> service.isPlaying() && AM.equals(host.audio.currentAudioPlay()), WAIT);
        // The change broadcast stops the player too, yet the completion count stays at 1, so a
        // stop is not counted as a finished track.
        host.app.sendBroadcast(new Intent("com.renmeren.roseapplemusic.change"));
        Screens.idleUntil(() -> player().getPlaybackState() == 0, WAIT);
        assertEquals(1, host.queue.completions());

        // an empty queue stops and clears the audio service
        broadcastTogglePause();
        Screens.idleUntil(() -> service.isPlaying() && AM.equals(host.audio.currentAudioPlay()), WAIT);
        // ACTION_QUEUE_EMPTY must stop the player and set the current audio to NONE.
        host.app.sendBroadcast(new Intent("com.renmeren.common.ACTION_QUEUE_EMPTY"));
        Screens.idleUntil(() -> player().getPlaybackState() == 0 && "NONE".equals(host.audio.currentAudioPlay()), WAIT);

        // The log broadcast switches LogUtil logging on and off by its boolean Value extra.
        host.app.sendBroadcast(new Intent("com.renmeren.common.ACTION_RENMEREN_APPLE_MUSIC_LOG").putExtra("Value", true));
        Screens.idleUntil(LogUtil::isLog, WAIT);
        host.app.sendBroadcast(new Intent("com.renmeren.common.ACTION_RENMEREN_APPLE_MUSIC_LOG").putExtra("Value", false));
        Screens.idleUntil(() -> !LogUtil.isLog(), WAIT);
    }

    // ---- helpers ----

    /** Signs in as the app does at sign-in, once the member server's developer token is stored. */
    static void signIn(Host host) throws Exception {
        // Stored genre ids are the sign that the sign-in work has finished.
        host.signedIn();
        Screens.idleUntil(() -> {
            try {
                // getGenreIds may throw JSONException before valid data is stored; that counts as
                // not ready, and polling goes on.
                return !SharedPrefManager.INSTANCE.getGenreIds().isEmpty();
            } catch (org.json.JSONException e) {
                return false;
            }
        }, WAIT);
    }

    /** Binds the playback service as a media browser does; returns the instance that was created. */
    static MediaPlaybackService bindService(MediaBrowserController browser) throws Exception {
        // Clearing the static service first makes the wait see only the instance this bind
        // creates, not one left from an earlier test.
        ControlPlayView.setService(null);
        browser.onStart();
        // Waits for the service, its queue service and the browser's media controller, since the
        // tests use all three.
        Screens.idleUntil(() -> ControlPlayView.mService != null && ControlPlayView.mService.getMQueueService() != null
                && browser.getMediaController() != null, WAIT);
        return ControlPlayView.mService;
    }

    private void start() throws Exception {
        host = Host.setUp(RuntimeEnvironment.getApplication());
        signIn(host);
        service = bindService(new MediaBrowserController(host.app));
        // Turned off after setup, so every test starts with logging off.
        LogUtil.setLog(false);
    }

    /** Plays tracks as a list's tap does; waits until the given track plays (if any). */
    private void play(int queueType, ArrayList<AppleMusicData> tracks, String playingId) throws Exception {
        Thread.sleep(2);
        Utils.Companion.sendTrackPlay(host.app, tracks, queueType, -1);
        // With playingId null it returns at once, which the error test relies on.
        if (playingId != null) Screens.idleUntil(() -> playing(playingId), WAIT);
    }

    private boolean playing(String id) {
        // Checks playing state and current item id together, so a paused service or a different
        // track doesn't match.
        return service.isPlaying() && service.getCurrentItem() != null && id.equals(service.getCurrentItem().getId());
    }

    /**
     * Fetches catalog records for a comma-separated id list through AppleMusicCall and polls until
     * a callback fires; a failed call returns an empty list.
     */
    private ArrayList<AppleMusicData> songs(String ids) throws Exception {
        List<AppleMusicData> out = new ArrayList<>();
        // A one-element array serves as a flag the anonymous listener can set.
        boolean[] done = {false};
        AppleMusicCall.Companion.getSongInfo(host.app, ids, new AppleMusicCall.Companion.OnCallNetworkListener() {
            @Override
            public void onSuccess(Object response) {
                out.addAll(((AppleMusicDataResponse) response).getData());
                done[0] = true;
            }

            @Override
            public void onFail() {
                done[0] = true;
            }
        });
        Screens.idleUntil(() -> done[0], WAIT);
        // Returns a fresh ArrayList copy of what the callback collected.
        return new ArrayList<>(out);
    }

    private void broadcastTogglePause() throws Exception {
        // The toggle carries a CurrentStateItem whose playType selects this app.
        CurrentStateItem state = new CurrentStateItem();
        state.playType = AM;
        host.app.sendBroadcast(new Intent("com.renmeren.play.togglepause").putExtra("com.renmeren.play.state.remote.get", state));
        Screens.idleUntil(() -> true, 0);
    }

    private void remote(String action, Intent extras) throws Exception {
        // Copies the given extras into a new intent, sets the action and tags it with this play
        // type.
        host.app.sendBroadcast(new Intent(extras).setAction(action).putExtra("play_type", AM));
        Screens.idleUntil(() -> true, 0);
    }

    /**
     * Reads the service's private player field by reflection; a missing field fails the test with
     * an AssertionError.
     */
    private MediaPlayerController player() {
        try {
            Field f = MediaPlaybackService.class.getDeclaredField("player");
            f.setAccessible(true);
            return (MediaPlayerController) f.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private boolean started(String serviceClass) {
        // getNextStartedService removes each entry it returns, so a started service can be matched
        // only once, and entries scanned here are gone for later calls.
        for (Intent i = shadowOf(host.app).getNextStartedService(); i != null; i = shadowOf(host.app).getNextStartedService()) {
            if (i.getComponent() != null && serviceClass.equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    private boolean sent(String action) {
        return sent(action, null);
    }

    private boolean sent(String action, String state) {
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            // Matches any recorded broadcast with the action; when state is non-null, its state
            // extra must also be equal.
            if (action.equals(i.getAction()) && (state == null || state.equals(i.getStringExtra("state")))) return true;
        }
        return false;
    }

    private static AppleMusicData data(String id) {
        AppleMusicData d = new AppleMusicData();
        d.setId(id);
        // Ids starting with 1 become albums and others songs: 1001 is an album, 2001 and 2999 are
        // songs.
        d.setType(id.startsWith("1") ? "albums" : "songs");
        return d;
    }

    private static ArrayList<AppleMusicData> list(AppleMusicData d) {
        ArrayList<AppleMusicData> l = new ArrayList<>();
        l.add(d);
        return l;
    }
}
