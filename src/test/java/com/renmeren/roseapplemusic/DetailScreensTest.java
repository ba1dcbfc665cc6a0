/*
 * Robolectric tests that open the detail and view-all screens the way the app reaches them:
 * through the bound service's move-in call, through explicit intents, or through
 * Utils.sendAppleMusicViewAll. The data comes from the test catalog server. The host field is
 * filled by signIn, and moveInApp signs in first when it is still null. Each screen that gets
 * started is picked up with host.openStartedActivity. Checks poll with waitTexts or
 * Screens.idleUntil until the expected texts or state appear, because the screens load
 * asynchronously.
 */
package com.renmeren.roseapplemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.rosequeue.IApiAppleMusicService;
import com.renmeren.roseapplemusic.data.AppleMusicData;
import com.renmeren.roseapplemusic.data.AppleMusicModeItem;
import com.renmeren.roseapplemusic.data.AppleMusicSearchResponse;
import com.renmeren.roseapplemusic.host.CatalogServer;
import com.renmeren.roseapplemusic.host.DeviceQueueService;
import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.Screens;
import com.renmeren.roseapplemusic.media.MediaPlaybackService;
import com.renmeren.roseapplemusic.network.AppleMusicAPI;
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator;
import com.renmeren.roseapplemusic.service.AppleMusicApiService;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicViewAllActivity;
import com.renmeren.roseapplemusic.ui.activity.MusicGroupOptionActivity;
import com.renmeren.roseapplemusic.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The detail and view-all screens, opened as the app opens them, on the catalog server replacement. */
public class DetailScreensTest extends HostTestBase {
    /**
     * JUnit makes a new test instance for each method, so this is null at the start of every test
     * until signIn or moveInApp sets it.
     */
    private Host host;

    @Test
    public void albumDetailShowsHeaderNumberedTracksStarAndAppearsOn() throws Exception {
        // No signIn call comes first here; moveInApp signs in because host is still null.
        Activity album = moveInApp("ALBUM", "{\"id\":\"1001\",\"type\":\"albums\"}");
        assertTrue(album instanceof AppleMusicDetailActivity);
        waitTexts(album, "Paper Lanterns", "Lantern Light", "Fold the Night", "Harbor Song", "Appears On");
        List<String> texts = Screens.visibleTexts(album.findViewById(R.id.rv_list));
        // containsAll checks that the track numbers 1, 2 and 3 are shown, but not their order.
        assertTrue(texts.containsAll(List.of("1", "2", "3")));
        View fav = album.findViewById(R.id.cus_thumbnail).findViewById(R.id.iv_fav);
        // The heart_ico_2 background means the album's stored star is 2. The test polls for up to
        // 10000 ms because the star arrives after the screen is laid out.
        Screens.idleUntil(() -> fav.getBackground() != null
                && shadowOf(fav.getBackground()).getCreatedFromResId() == R.drawable.heart_ico_2, 10000);

        // the group option menu opens on the album's tracks, handed on in a data file
        album.findViewById(R.id.rl_more).performClick();
        // The activity is built from the last intent the album screen started. A menu that is not
        // finishing has accepted the tracks it was handed.
        Activity menu = host.openStartedActivity().get();
        assertTrue(menu instanceof MusicGroupOptionActivity);
        assertFalse(menu.isFinishing());

        // a tap on a playlist it appears on opens the playlist's detail screen
        click(album, "Top 25: Northport");
        Activity playlist = host.openStartedActivity().get();
        waitTexts(playlist, "Top 25: Northport", "Neon Spring", "Lantern Light", "Rust Belt Radio", "Late Bloom");
    }

    @Test
    public void artistDetailShowsItsViewsAndOpensViewAll() throws Exception {
        Activity artist = moveInApp("ARTIST", "{\"id\":\"3001\",\"type\":\"artists\"}");
        waitTexts(artist, "Marlow Vane", "Top Songs", "Lantern Light", "River Glass", "Featured Albums", "Late Bloom - Single");
        RecyclerView rows = artist.findViewById(R.id.rv_list);
        // RecyclerView binds only the rows on screen, so the list is scrolled to its last row to
        // lay out the lower sections. It is then scrolled back to row 2 to bring Full Albums into
        // view.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        waitTexts(artist, "Singles", "Appears On Albums", "Rust & Rivers", "Similar Artists", "Haneul Drift");
        rows.scrollToPosition(2);
        waitTexts(artist, "Full Albums", "Paper Lanterns");
        click(artist, "Full Albums");
        Activity all = host.openStartedActivity().get();
        assertTrue(all instanceof AppleMusicViewAllActivity);
        waitTexts(all, "Full Albums", "Paper Lanterns");
        // The tap lands on the artist screen, not on the view-all screen, and opens the album's
        // detail screen, whose tracks are then awaited.
        click(artist, "Paper Lanterns");
        waitTexts(host.openStartedActivity().get(), "Lantern Light", "Harbor Song");
    }

    @Test
    public void playlistFromChartIsRanked() throws Exception {
        signIn();
        AppleMusicData chartPlaylist = new AppleMusicData();
        chartPlaylist.setId("pl.d3d10c32fbc540b38e266367dc8cb00c");
        Intent intent = new Intent(host.app, AppleMusicDetailActivity.class)
                .putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.PLAYLIST)
                .putExtra(AppleMusicDetailActivity.DATA, chartPlaylist)
                .putExtra(AppleMusicDetailActivity.IS_RANK, true);
        // setup() takes the activity through create, start and resume, so its request starts at
        // once.
        Activity playlist = Robolectric.buildActivity(AppleMusicDetailActivity.class, intent).setup().get();
        waitTexts(playlist, "Top 100: Northland", "Lantern Light", "Neon Spring", "Harbor Song", "Featured Artists");
        List<String> texts = Screens.visibleTexts(playlist.findViewById(R.id.rv_list));
        // ranks 1 to 5; the tracks' own numbers are 1, 1, 2, 2, 3
        assertTrue(texts.containsAll(List.of("1", "2", "3", "4", "5")));
    }

    @Test
    public void libraryPlaylistAlbumAndArtist() throws Exception {
        Activity playlist = moveInApp("library-playlists", "{\"id\":\"p.1\",\"type\":\"library-playlists\"}");
        waitTexts(playlist, "Road Mix", "Fold the Night", "Rust Belt Radio", "Neon Spring");
        // The heart view is looked up again on every poll rather than captured once.
        Screens.idleUntil(() -> {
            View fav = playlist.findViewById(R.id.cus_thumbnail).findViewById(R.id.iv_fav);
            return fav.getBackground() != null
                    && shadowOf(fav.getBackground()).getCreatedFromResId() == R.drawable.heart_ico_3;
        }, 10000);

        Activity album = moveInApp("library-albums", "{\"id\":\"l.1003\",\"type\":\"library-albums\"}");
        waitTexts(album, "Rust & Rivers", "Rust Belt Radio", "River Glass");

        AppleMusicData libraryArtist = new AppleMusicData();
        libraryArtist.setId("r.3002");
        libraryArtist.setType("library-artists");
        Intent intent = new Intent(host.app, AppleMusicDetailActivity.class)
                .putExtra("apple_music_mode", AppleMusicModeItem.TYPE.LIBRARY_ARTIST)
                .putExtra("apple_music_data", libraryArtist);
        // This intent uses literal extra keys instead of the MODE and DATA constants.
        Activity artist = Robolectric.buildActivity(AppleMusicDetailActivity.class, intent).setup().get();
        waitTexts(artist, "Rust & Rivers");
    }

    @Test
    public void viewAllOfEachKindFromSearchAndBackCloses() throws Exception {
        signIn();
        // One search with term "a" and limit 25 supplies the data for all four view-all screens
        // below.
        AppleMusicSearchResponse search = search("a", 25);
        // A bare activity serves only as the context that starts the view-all screens.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        AppleMusicModeItem songs = new AppleMusicModeItem();
        songs.setModeType(AppleMusicModeItem.TYPE.TRACK);
        songs.setTitle("Songs");
        songs.setSongs(search.getResults().getSongs());
        // The third argument is true only for songs, and only there does the test expect the
        // numbers 1, 2 and 3 in the list.
        Utils.Companion.sendAppleMusicViewAll(screen, songs, true);
        Activity tracks = host.openStartedActivity().get();
        waitTexts(tracks, "Songs", "Lantern Light", "Neon Spring");
        assertTrue(Screens.visibleTexts(tracks.findViewById(R.id.rv_list)).containsAll(List.of("1", "2", "3")));

        AppleMusicModeItem albums = new AppleMusicModeItem();
        albums.setModeType(AppleMusicModeItem.TYPE.ALBUM);
        albums.setTitle("Albums");
        albums.setAlbums(search.getResults().getAlbums());
        Utils.Companion.sendAppleMusicViewAll(screen, albums, false);
        waitTexts(host.openStartedActivity().get(), "Albums", "Paper Lanterns", "Rust & Rivers");

        AppleMusicModeItem artists = new AppleMusicModeItem();
        artists.setModeType(AppleMusicModeItem.TYPE.ARTIST);
        artists.setTitle("Artists");
        artists.setArtists(search.getResults().getArtists());
        Utils.Companion.sendAppleMusicViewAll(screen, artists, false);
        waitTexts(host.openStartedActivity().get(), "Artists", "Marlow Vane", "The Tin Orchard");

        AppleMusicModeItem playlists = new AppleMusicModeItem();
        playlists.setModeType(AppleMusicModeItem.TYPE.PLAYLIST);
        playlists.setTitle("Playlists");
        playlists.setPlaylists(search.getResults().getPlaylists());
        Utils.Companion.sendAppleMusicViewAll(screen, playlists, false);
        Activity lists = host.openStartedActivity().get();
        waitTexts(lists, "Playlists", "Top 25: Northport");

        lists.findViewById(R.id.ll_back).performClick();
        // Tapping ll_back has to finish the screen straight away.
        assertTrue(lists.isFinishing());
    }

    @Test
    public void viewAllPagesWithTermAndNextPath() throws Exception {
        signIn();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // a first page of two songs, as a search with a small limit answers
        AppleMusicModeItem songs = new AppleMusicModeItem();
        songs.setModeType(AppleMusicModeItem.TYPE.TRACK);
        songs.setTitle("Songs");
        // A limit of 2 makes the search return a first page of two songs together with a next
        // href, which the next line requires.
        songs.setSongs(search("a", 2).getResults().getSongs());
        assertNotNull(songs.getSongs().getNext());
        Utils.Companion.sendAppleMusicViewAll(screen, songs, false);
        Activity tracks = host.openStartedActivity().get();
        waitTexts(tracks, "Lantern Light");
        RecyclerView list = tracks.findViewById(R.id.rv_list);
        // This is the row count after the first page, used to detect that a later page was added.
        int first = list.getAdapter().getItemCount();
        // a page that fails shows the empty text; the next pull at the end asks again
        CatalogServer.get().setUnreachable(true);
        // With the server unreachable, the page request fails and the empty text must appear. The
        // test then brings the server back, pulls at the end again, and the list grows.
        scrollToEnd(list);
        Screens.idleUntil(() -> tracks.findViewById(R.id.tv_empty).isShown(), 10000);
        CatalogServer.get().setUnreachable(false);
        scrollToEnd(list);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() > first, 10000);
        // The list goes from 2 rows on the first page to 10 once the next page has loaded.
        assertEquals(10, list.getAdapter().getItemCount());

        // the next path of an album's "Appears On" view, as its group header hands it on
        AppleMusicModeItem playlists = new AppleMusicModeItem();
        playlists.setModeType(AppleMusicModeItem.TYPE.PLAYLIST);
        playlists.setTitle("Appears On");
        // The first page of the album's appears-on view is fetched directly with limit 2 and
        // offset 0, and blockingFirst waits for it.
        playlists.setPlaylists(AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx.class)
                .requestViewsMore(Utils.Companion.getAppleMusicHeaderMap(false), "us", "albums/1001/view/appears-on", 2, 0)
                .blockingFirst().body());
        playlists.getPlaylists().setId("1001");
        assertNotNull(playlists.getPlaylists().getNext());
        Utils.Companion.sendAppleMusicViewAll(screen, playlists, false);
        Activity all = host.openStartedActivity().get();
        RecyclerView playlistList = all.findViewById(R.id.rv_list);
        // Two playlists come from the first page; the pull at the end must grow the list to 6.
        Screens.idleUntil(() -> playlistList.getAdapter().getItemCount() == 2, 10000);
        scrollToEnd(playlistList);
        Screens.idleUntil(() -> playlistList.getAdapter().getItemCount() == 6, 10000);
    }

    @Test
    public void unknownModeClosesTheScreen() throws Exception {
        signIn();
        Intent detail = new Intent(host.app, AppleMusicDetailActivity.class)
                .putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.TRACK);
        // A detail screen opened with TRACK, or a view-all screen opened with LIBRARY, is already
        // finishing once setup returns.
        assertTrue(Robolectric.buildActivity(AppleMusicDetailActivity.class, detail).setup().get().isFinishing());
        Intent viewAll = new Intent(host.app, AppleMusicViewAllActivity.class)
                .putExtra(AppleMusicViewAllActivity.MODE, AppleMusicModeItem.TYPE.LIBRARY);
        assertTrue(Robolectric.buildActivity(AppleMusicViewAllActivity.class, viewAll).setup().get().isFinishing());
    }

    @Test
    public void playAllAndShuffleHandTheTracksToTheQueue() throws Exception {
        signIn();
        // The playback service has to exist before the play buttons can hand their tracks to the
        // device queue.
        Robolectric.setupService(MediaPlaybackService.class);
        Activity album = moveInApp("ALBUM", "{\"id\":\"1001\",\"type\":\"albums\"}");
        waitTexts(album, "Harbor Song");
        album.findViewById(R.id.iv_play).performClick();
        // The regex requires ids 2001, 2002 and 2003 to appear in that order, so Play All keeps
        // the album order with shuffle off.
        Screens.idleUntil(() -> host.queue.queue().size() == 3, 10000);
        assertTrue(queued(host.queue.queue()).toString().matches(".*\"2001\".*\"2002\".*\"2003\".*"));
        assertEquals(DeviceQueueService.SHUFFLE_NONE, host.queue.getShuffle());

        Activity library = moveInApp("library-playlists", "{\"id\":\"p.1\",\"type\":\"library-playlists\"}");
        waitTexts(library, "Neon Spring");
        library.findViewById(R.id.iv_play_shuffle).performClick();
        Screens.idleUntil(() -> host.queue.queue().size() == 6, 10000);
        assertEquals(DeviceQueueService.SHUFFLE_NORMAL, host.queue.getShuffle());
        String queue = queued(host.queue.queue()).toString();
        // With shuffle on, only membership is checked, not order; the queue's text is the
        // assertion message.
        assertTrue(queue, queue.contains("\"2005\"") && queue.contains("\"2009\""));
    }

    // ---- helpers ----

    /** Signed in as AppleMusicLoginActivity.setLoginUpdate stores it, with the developer token MainActivity fetches. */
    private void signIn() throws Exception {
        // The test asserts that the app's own login check passes after the host is set up as
        // signed in.
        host = Host.setUp(RuntimeEnvironment.getApplication()).signedIn();
        assertTrue(Utils.Companion.isAppleMusicLogin(host.app));
    }

    /** The device asks the app to open an item (AppleMusicApiService.getMoveInApp); returns the screen it opened. */
    private Activity moveInApp(String api, String json) throws Exception {
        if (host == null) signIn();
        AppleMusicApiService service = Robolectric.setupService(AppleMusicApiService.class);
        // The binder comes from the service created in this process, so Stub.asInterface returns
        // the service's own implementation and the call runs directly.
        IApiAppleMusicService.Stub.asInterface(service.onBind(null)).getMoveInApp(api, json);
        return host.openStartedActivity().get();
    }

    private AppleMusicSearchResponse search(String term, int limit) throws Exception {
        // execute() makes the call synchronously on the test thread and returns the parsed search
        // response.
        return AppleMusicServiceGenerator.createService(AppleMusicAPI.Client.class)
                .requestSearch(Utils.Companion.getAppleMusicHeaderMap(false), "us", term, limit, 0, "songs,albums,artists,playlists")
                .execute().body();
    }

    private static void waitTexts(Activity activity, String... texts) throws InterruptedException {
        View root = activity.findViewById(R.id.fragment_container);
        try {
            // The texts are searched under fragment_container only. On a timeout, the failure is
            // rethrown with everything currently shown, so the message lists what was on screen.
            Screens.idleUntil(() -> Screens.visibleTexts(root).containsAll(List.of(texts)), 10000);
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + Screens.visibleTexts(root));
        }
    }

    /** Taps the view showing the text (or its nearest clickable parent). */
    private static void click(Activity activity, String text) {
        View v = Screens.find(activity.findViewById(R.id.fragment_container), text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Scrolls to the last item, then drags on past it, as a user at the end of the list does. */
    private static void scrollToEnd(RecyclerView list) throws InterruptedException {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // A 100 ms idle lets the scroll and layout settle before the touch events are sent.
        Screens.idleUntil(() -> true, 100);
        // The drag goes along the list's own axis, which is vertical or horizontal depending on
        // its layout manager.
        boolean vertical = list.getLayoutManager().canScrollVertically();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are five moves, each 40 px further toward the start, so the content is pulled past
        // the last row. The up event at 200 px matches the fifth move, 5 × 40.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    vertical ? x : x - i * 40, vertical ? y - i * 40 : y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP,
                vertical ? x : x - 200, vertical ? y - 200 : y, 0));
    }

    /**
     * Reduces queue entries to their track strings, so assertions can search the joined text for
     * quoted ids.
     */
    private static List<String> queued(List<DeviceQueueService.Entry> entries) {
        List<String> out = new ArrayList<>();
        for (DeviceQueueService.Entry e : entries) out.add(e.track);
        return out;
    }
}
