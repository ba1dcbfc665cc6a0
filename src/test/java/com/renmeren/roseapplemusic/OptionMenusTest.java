/*
 * Exercises the Apple Music option screens under Robolectric against the host's servers and
 * device. Each test signs in, writes the item to a data file, opens the track option, group
 * option, track info or playlist add screen with that file's path, picks a row by its label and
 * confirms with the apply button. The effects are read back from the application shadow: the
 * latest play broadcast and its queue data file, started activity intents, toast broadcasts, the
 * latest dialog, and the playlists held in the catalog server's library. JUnit builds a fresh
 * instance per test, so host and app start out null in each test.
 */
package com.renmeren.roseapplemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renmeren.roseapplemusic.data.AppleMusicAttributesData;
import com.renmeren.roseapplemusic.data.AppleMusicData;
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse;
import com.renmeren.roseapplemusic.data.AppleMusicModeItem;
import com.renmeren.roseapplemusic.data.AppleMusicPlayParams;
import com.renmeren.roseapplemusic.data.AppleMusicQueueData;
import com.renmeren.roseapplemusic.data.RoseTrackItem;
import com.renmeren.roseapplemusic.host.CatalogServer;
import com.renmeren.roseapplemusic.host.DeviceSettingsProvider;
import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.Screens;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity;
import com.renmeren.roseapplemusic.ui.activity.MusicGroupOptionActivity;
import com.renmeren.roseapplemusic.ui.activity.MusicTrackOptionActivity;
import com.renmeren.roseapplemusic.ui.activity.PlaylistAddActivity;
import com.renmeren.roseapplemusic.ui.activity.TrackInfoActivity;
import com.renmeren.roseapplemusic.ui.dialog.AppleMusicAddPlayListDialog;
import com.renmeren.roseapplemusic.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The option menus, the track info screen and adding to playlists, opened as the app and the device open them. */
public class OptionMenusTest extends HostTestBase {
    /**
     * Upper bound in milliseconds for each wait on menus, lists, toasts and started screens.
     */
    private static final long WAIT = 15000;
    /**
     * Action of the broadcast that hands a queue to the music service; lastPlay searches the sent
     * broadcasts for it.
     */
    private static final String PLAY = "com.renmeren.applemusic.play";

    /**
     * Set by the first signIn call, or directly by a test that has to start signed out, and then
     * shared by every helper in that test.
     */
    private Application app;
    private Host host;

    // ---- the track option menu ----

    @Test
    public void trackRowMoreButtonOpensTrackOptionsThatQueueAndGoToAlbumAndArtist() throws Exception {
        signIn();
        // Album 1001 is opened the way the app opens it, with the mode and the data as intent
        // extras; its track rows come from the catalog server.
        FragmentActivity detail = openDetail(AppleMusicModeItem.TYPE.ALBUM, data("1001", "albums"));
        Screens.idleUntil(() -> Screens.visibleTexts(detail.getWindow().getDecorView()).contains("Fold the Night"), WAIT);

        // The row's more button does not show the menu in place: it starts
        // MusicTrackOptionActivity, which opened then builds through the host.
        Screens.rowOf(detail.getWindow().getDecorView(), "Fold the Night").findViewById(R.id.rl_more).performClick();
        Activity option = opened(MusicTrackOptionActivity.class);
        // Expected order: the one_song_more queue entries, then add to playlist, go to album and
        // go to artist.
        List<String> labels = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(R.array.one_song_more)));
        labels.addAll(Arrays.asList(app.getString(R.string.music_play_add_to_playlist),
                app.getString(R.string.go_to_album), app.getString(R.string.go_to_artist)));
        assertEquals(labels, menu(option));

        pick(option, "Play next");
        confirm(option);
        AppleMusicQueueData queued = lastPlay();
        // Play next hands play type 16 together with only the tapped track, so the Fold the Night
        // row is track 2002.
        assertEquals(16, queued.getPlayType());
        assertEquals(Arrays.asList("2002"), ids(queued.getTracks()));
        assertTrue(option.isFinishing());

        // go to album and go to artist, once the track's relationships have loaded
        Screens.rowOf(detail.getWindow().getDecorView(), "Harbor Song").findViewById(R.id.rl_more).performClick();
        Activity byKey = opened(MusicTrackOptionActivity.class);
        pick(byKey, "Go to album");
        // Go to album needs the track's relationships, which arrive after the menu opens, so
        // confirm is clicked repeatedly until a start intent appears.
        Intent album = confirmUntilStarted(byKey);
        assertEquals(AppleMusicDetailActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(AppleMusicModeItem.TYPE.ALBUM, album.getSerializableExtra("apple_music_mode"));
        assertEquals("1001", ((AppleMusicData) album.getParcelableExtra("apple_music_data")).getId());

        // Opened directly at position 2, the third song, 2003, leads to artist 3001.
        Activity again = openTrackOption(songs("2001", "2002", "2003"), 2);
        pick(again, "Go to artist");
        Intent artist = confirmUntilStarted(again);
        assertEquals(AppleMusicModeItem.TYPE.ARTIST, artist.getSerializableExtra("apple_music_mode"));
        assertEquals("3001", ((AppleMusicData) artist.getParcelableExtra("apple_music_data")).getId());

        // The close icon and the cancel button each finish the menu without queueing anything.
        Activity closed = openTrackOption(songs("2001"), 0);
        closed.findViewById(R.id.iv_popup_close).performClick();
        assertTrue(closed.isFinishing());
        Activity cancelled = openTrackOption(songs("2001"), 0);
        cancelled.findViewById(R.id.tv_cancel_btn).performClick();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void trackOptionQueueEntriesHandTheirPlayTypeAndFromHereTheRestOfTheList() throws Exception {
        signIn();
        // Expected play type for each one_song_more label, by index. For example, index 4 expects
        // 13 and the tracks from position 1 on, 2002 and 2003.
        int[] types = {13, 12, 15, 16, 13, 12, 16};
        String[] labels = app.getResources().getStringArray(R.array.one_song_more);
        // Each round opens a fresh menu on the same three songs at position 1, so the rounds
        // cannot affect one another.
        for (int i = 0; i < labels.length; i++) {
            Activity option = openTrackOption(songs("2001", "2002", "2003"), 1);
            pick(option, labels[i]);
            confirm(option);
            AppleMusicQueueData queued = lastPlay();
            assertEquals(labels[i], types[i], queued.getPlayType());
            // Entries from index 4 on are the from-here ones: from position 1 of 2001, 2002, 2003
            // they hand 2002 and 2003, while the first four hand only 2002.
            assertEquals(labels[i], i >= 4 ? Arrays.asList("2002", "2003") : Arrays.asList("2002"), ids(queued.getTracks()));
        }

        // a position outside the list closes the menu
        assertTrue(openTrackOption(songs("2001", "2002"), 2).isFinishing());
        // Valid positions in a two-song list are 0 and 1; both 2 and -1 fall outside, and the
        // screen is already finishing right after setup.
        assertTrue(openTrackOption(songs("2001", "2002"), -1).isFinishing());
    }

    @Test
    public void trackOptionLooksUpLibraryTracksInTheCatalogFirst() throws Exception {
        signIn();
        AppleMusicModeItem item = new AppleMusicModeItem();
        item.setModeType(AppleMusicModeItem.TYPE.LIBRARY);
        // Library items carry their catalog id in playParams, and i.9000 has none. Position 2 is
        // i.2001, which must be looked up as catalog song 2001.
        item.setLibrarys(response(library("i.2007", "2007"), library("i.9000", null), library("i.2001", "2001")));
        Activity option = openTrackOption(item, 2);
        // The menu fills only after the catalog lookup, so the test waits for rows before picking.
        Screens.idleUntil(() -> !menu(option).isEmpty(), WAIT);

        pick(option, "Play now");
        confirm(option);
        AppleMusicQueueData queued = lastPlay();
        assertEquals(15, queued.getPlayType());
        assertEquals(Arrays.asList("2001"), ids(queued.getTracks()));
        // The library item was built with no name, so Lantern Light can only have come from the
        // catalog lookup.
        assertEquals("Lantern Light", queued.getTracks().get(0).getAttributes().getName());

        // the selected library track has no catalog id: the menu closes
        assertTrue(openTrackOption(item, 1).isFinishing());
    }

    // ---- the group option menu ----

    @Test
    public void detailMoreButtonOpensGroupOptionsThatQueueAllTracks() throws Exception {
        signIn();
        FragmentActivity detail = openDetail(AppleMusicModeItem.TYPE.ALBUM, data("1001", "albums"));
        Screens.idleUntil(() -> Screens.visibleTexts(detail.getWindow().getDecorView()).contains("Harbor Song"), WAIT);
        // The detail screen's own more button sits in the fragment inside fragment_container, not
        // in a track row.
        Fragment fragment = detail.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.getView().findViewById(R.id.rl_more).performClick();

        Activity option = opened(MusicGroupOptionActivity.class);
        // The group menu shows the first four entries of the more array, followed by add to
        // playlist.
        List<String> labels = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(R.array.more)).subList(0, 4));
        labels.add(app.getString(R.string.music_play_add_to_playlist));
        assertEquals(labels, menu(option));
        pick(option, "Replace queue and play");
        confirm(option);
        AppleMusicQueueData queued = lastPlay();
        // Replace queue and play is play type 12 and hands every track of album 1001, in album
        // order.
        assertEquals(12, queued.getPlayType());
        assertEquals(Arrays.asList("2001", "2002", "2003"), ids(queued.getTracks()));
        assertTrue(option.isFinishing());
    }

    @Test
    public void groupOptionQueueEntriesHandTheirPlayTypeWithLibraryTracksLookedUp() throws Exception {
        signIn();
        // These are the play types of the first four track entries, in the same order; each round
        // opens a fresh group menu for songs 2004 and 2005.
        int[] types = {13, 12, 15, 16};
        String[] labels = app.getResources().getStringArray(R.array.more);
        for (int i = 0; i < types.length; i++) {
            AppleMusicModeItem item = new AppleMusicModeItem();
            item.setSongs(response(data("2004", "songs"), data("2005", "songs")));
            Activity option = openGroupOption(item);
            pick(option, labels[i]);
            confirm(option);
            AppleMusicQueueData queued = lastPlay();
            assertEquals(labels[i], types[i], queued.getPlayType());
            assertEquals(Arrays.asList("2004", "2005"), ids(queued.getTracks()));
        }

        AppleMusicModeItem item = new AppleMusicModeItem();
        // Library tracks i.2002 and i.2005 must be replaced by their catalog tracks before they
        // are queued.
        item.setLibrarys(response(library("i.2002", "2002"), library("i.2005", "2005")));
        // confirm while the lookup has not filled the menu (the catalog can't be reached) only closes it
        CatalogServer.get().setUnreachable(true);
        Activity early = openGroupOption(item);
        confirm(early);
        assertTrue(early.isFinishing());
        // Reachability is a setting on CatalogServer.get(), so it must be restored before opening
        // the menu whose lookup has to succeed.
        CatalogServer.get().setUnreachable(false);
        Activity option = openGroupOption(item);
        Screens.idleUntil(() -> !menu(option).isEmpty(), WAIT);
        pick(option, "Play next");
        confirm(option);
        AppleMusicQueueData queued = lastPlay();
        assertEquals(16, queued.getPlayType());
        assertEquals(Arrays.asList("2002", "2005"), ids(queued.getTracks()));
        // The second track's name comes from the catalog lookup of 2005; the library item was
        // built without one.
        assertEquals("Rust Belt Radio", queued.getTracks().get(1).getAttributes().getName());
    }

    // ---- the track info screen ----

    @Test
    public void trackInfoGoesToAlbumAndArtistAndWithoutTrackDataConfirmCloses() throws Exception {
        signIn();
        // The screen gets only a track id; its two rows, go to album and go to artist, appear once
        // that song has been looked up.
        Activity info = openTrackInfo("2005");
        Screens.idleUntil(() -> menu(info).size() == 2, WAIT);
        pick(info, app.getString(R.string.go_to_album));
        confirm(info);
        // getNextStartedActivity removes the intent it returns, so the artist check below sees
        // only the second start.
        Intent album = shadowOf(app).getNextStartedActivity();
        assertEquals(AppleMusicModeItem.TYPE.ALBUM, album.getSerializableExtra("apple_music_mode"));
        assertEquals("1003", ((AppleMusicData) album.getParcelableExtra("apple_music_data")).getId());
        assertTrue(info.isFinishing());

        Activity info2 = openTrackInfo("2005");
        Screens.idleUntil(() -> menu(info2).size() == 2, WAIT);
        pick(info2, app.getString(R.string.go_to_artist));
        confirm(info2);
        Intent artist = shadowOf(app).getNextStartedActivity();
        assertEquals(AppleMusicModeItem.TYPE.ARTIST, artist.getSerializableExtra("apple_music_mode"));
        assertEquals("3002", ((AppleMusicData) artist.getParcelableExtra("apple_music_data")).getId());

        // Track 9999 has no track data, yet the menu still shows its two rows; confirm then only
        // closes the screen and starts nothing.
        Activity unknown = openTrackInfo("9999");
        Screens.idleUntil(() -> menu(unknown).size() == 2, WAIT);
        pick(unknown, app.getString(R.string.go_to_album));
        confirm(unknown);
        assertTrue(unknown.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- add to playlist ----

    @Test
    public void withoutUserIdAddToPlaylistListsLibraryPlaylistsAndAddsTheTrack() throws Exception {
        signIn();
        // An empty user id sends add to playlist to the library playlist dialog instead of the
        // queue app's playlist screen.
        host.settings.put(DeviceSettingsProvider.USER_ID, "");
        // Position 1 selects track 2004, the id expected in Road Mix afterwards.
        Activity option = openTrackOption(songs("2003", "2004"), 1);
        pick(option, app.getString(R.string.music_play_add_to_playlist));
        confirm(option);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppleMusicAddPlayListDialog);
        View list = dialog.findViewById(R.id.rv_list);
        Screens.idleUntil(() -> Screens.visibleTexts(list).contains("Road Mix"), WAIT);
        // a tap on a row that has no position since the data changed is ignored
        ((RecyclerView) list).getAdapter().notifyDataSetChanged();
        Screens.rowOf(list, "Road Mix").performClick();
        // Idling lets the list lay out again, so the second click has a position and performs the
        // add.
        Screens.idleUntil(() -> true, 0);
        Screens.rowOf(list, "Road Mix").performClick();
        // another screen's song lookup meanwhile does not cancel the add
        Activity info = openTrackInfo("2005");
        Screens.idleUntil(() -> toasts().contains(app.getString(R.string.success_add_to_playlist))
                && menu(info).size() == 2, WAIT);
        // The catalog server's library records the add as the track id in that playlist's tracks.
        assertTrue(playlistTracks("Road Mix").contains("2004"));
        assertFalse(dialog.isShowing());
        assertTrue(option.isFinishing());

        // cancel closes the dialog and the menu
        Activity other = openTrackOption(songs("2003"), 0);
        pick(other, app.getString(R.string.music_play_add_to_playlist));
        confirm(other);
        Dialog second = ShadowDialog.getLatestDialog();
        // The menu finishes only after the dialog's cancel has been handled, so the test waits for
        // it rather than asserting at once.
        second.findViewById(R.id.tv_cancel).performClick();
        Screens.idleUntil(other::isFinishing, WAIT);
        assertFalse(second.isShowing());
    }

    @Test
    public void createNewPlaylistCreatesItAddsTheTracksAndListsIt() throws Exception {
        signIn();
        host.settings.put(DeviceSettingsProvider.USER_ID, "");
        AppleMusicModeItem item = new AppleMusicModeItem();
        // A group of songs 2006 and 2008; both must end up in the new playlist, in this order.
        item.setSongs(response(data("2006", "songs"), data("2008", "songs")));
        Activity option = openGroupOption(item);
        pick(option, app.getString(R.string.music_play_add_to_playlist));
        confirm(option);

        Dialog dialog = ShadowDialog.getLatestDialog();
        Screens.idleUntil(() -> Screens.visibleTexts(dialog.findViewById(R.id.rv_list)).contains("Road Mix"), WAIT);
        // Create playlist opens a second dialog for the name, separate from the list dialog.
        dialog.findViewById(R.id.tv_create_playlist).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        assertTrue(create != dialog);
        ((EditText) create.findViewById(R.id.et_name)).setText("Night Drive");
        create.findViewById(R.id.tv_apply_btn).performClick();

        // The test waits for both the creation toast and both tracks on the server before checking
        // the order.
        Screens.idleUntil(() -> toasts().contains(app.getString(R.string.sucess_playlist_create))
                && playlistTracks("Night Drive").size() == 2, WAIT);
        assertEquals(Arrays.asList("2006", "2008"), playlistTracks("Night Drive"));
        assertFalse(create.isShowing());
        assertTrue(option.isFinishing());

        // A fresh dialog built on the finished option screen must list the new playlist when it
        // reads the server again.
        AppleMusicAddPlayListDialog listed = new AppleMusicAddPlayListDialog(option);
        listed.show();
        Screens.idleUntil(() -> Screens.visibleTexts(listed.findViewById(R.id.rv_list)).contains("Night Drive"), WAIT);
    }

    @Test
    public void withUserIdAddToPlaylistHandsTheTracksToTheDevicePlaylistScreen() throws Exception {
        signIn();
        // The user id is left as signIn set it, so no dialog opens; the queue package's playlist
        // screen starts instead.
        Activity option = openTrackOption(songs("2001", "2002"), 1);
        pick(option, app.getString(R.string.music_play_add_to_playlist));
        confirm(option);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Host.QUEUE_PACKAGE, started.getComponent().getPackageName());
        assertEquals("com.renmeren.rosequeue.ui.activity.TotalPlaylistActivity", started.getComponent().getClassName());
        assertEquals("APPLE_MUSIC", started.getStringExtra("playlist_type"));
        // playlist_arr is the path of a data file whose RoseTrackItem list holds each track as
        // JSON; here it is one item, the chosen track 2002.
        ArrayList<RoseTrackItem> items = Utils.Companion.readTextFile(started.getStringExtra("playlist_arr"),
                new ArrayList<RoseTrackItem>(), new TypeToken<ArrayList<RoseTrackItem>>() { }.getType());
        assertEquals(1, items.size());
        assertEquals("2002", new Gson().fromJson(items.get(0).track, AppleMusicData.class).getId());
        assertTrue(option.isFinishing());
        // No dialog is shown on this path at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- PlaylistAddActivity ----

    @Test
    public void playlistAddActivityAddsTheDeviceTracksAndClosesWithTheDialog() throws Exception {
        signIn();
        RoseTrackItem track = new RoseTrackItem();
        // A device track is a RoseTrackItem whose track field holds an AppleMusicData as JSON; the
        // list is written to a data file and only its path is passed.
        track.track = new Gson().toJson(data("2010", "songs"));
        Activity screen = openPlaylistAdd(Utils.Companion.setDataFile(new ArrayList<>(Arrays.asList(track))));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppleMusicAddPlayListDialog);
        View list = dialog.findViewById(R.id.rv_list);
        Screens.idleUntil(() -> Screens.visibleTexts(list).contains("Road Mix"), WAIT);
        Screens.rowOf(list, "Road Mix").performClick();
        // The add is done once the server's Road Mix holds 2010, and the screen finishes together
        // with the dialog.
        Screens.idleUntil(() -> playlistTracks("Road Mix").contains("2010"), WAIT);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playlistAddActivityClosesSignedOutOrWithoutReadableTracks() throws Exception {
        // The host is set up without signIn, so the screen starts signed out.
        host = Host.setUp(RuntimeEnvironment.getApplication());
        app = host.app;
        RoseTrackItem track = new RoseTrackItem();
        track.track = new Gson().toJson(data("2010", "songs"));
        String file = Utils.Companion.setDataFile(new ArrayList<>(Arrays.asList(track)));
        Activity signedOut = openPlaylistAdd(file);
        assertTrue(signedOut.isFinishing());
        // Signed out, the screen shows the login_content toast, sent as a broadcast, and opens no
        // dialog.
        assertTrue(toasts().contains(app.getString(R.string.login_content)));
        assertNull(ShadowDialog.getLatestDialog());

        signIn();
        Thread.sleep(2);
        RoseTrackItem empty = new RoseTrackItem();
        // An item with no track JSON, a file name that does not exist and a missing extra each
        // finish the screen without showing a dialog.
        assertTrue(openPlaylistAdd(Utils.Companion.setDataFile(new ArrayList<>(Arrays.asList(empty)))).isFinishing());
        assertTrue(openPlaylistAdd("no-such-file").isFinishing());
        assertTrue(openPlaylistAdd(null).isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /** Signed in as the app stores it at sign-in: the developer token from the member server, then the login. */
    private void signIn() throws Exception {
        // Only the first call sets the host up; a later call in the same test, or a call after the
        // test set the host itself, reuses it and signs in again.
        if (host == null) {
            host = Host.setUp(RuntimeEnvironment.getApplication());
            app = host.app;
        }
        host.signedIn();
        assertTrue(Utils.Companion.isAppleMusicLogin(app));
    }

    private FragmentActivity openDetail(AppleMusicModeItem.TYPE type, AppleMusicData data) {
        Intent intent = new Intent(app, AppleMusicDetailActivity.class)
                .putExtra("apple_music_mode", type).putExtra("apple_music_data", data);
        return Robolectric.buildActivity(AppleMusicDetailActivity.class, intent).setup().get();
    }

    /**
     * The item goes to a data file and only its path travels in the intent, with the position;
     * item is an AppleMusicModeItem with songs or librarys.
     */
    private Activity openTrackOption(Object item, int position) throws Exception {
        Thread.sleep(2);
        String file = Utils.Companion.setDataFile(item);
        Intent intent = new Intent(app, MusicTrackOptionActivity.class)
                .putExtra(MusicTrackOptionActivity.PATH, file).putExtra(MusicTrackOptionActivity.POSITION, position);
        return Robolectric.buildActivity(MusicTrackOptionActivity.class, intent).setup().get();
    }

    /**
     * Like openTrackOption but without a position: the group menu works on every track in the
     * item.
     */
    private Activity openGroupOption(AppleMusicModeItem item) throws Exception {
        Thread.sleep(2);
        String file = Utils.Companion.setDataFile(item);
        Intent intent = new Intent(app, MusicGroupOptionActivity.class).putExtra(MusicGroupOptionActivity.PATH, file);
        return Robolectric.buildActivity(MusicGroupOptionActivity.class, intent).setup().get();
    }

    private Activity openTrackInfo(String trackId) {
        Intent intent = new Intent(app, TrackInfoActivity.class).putExtra("track_id", trackId);
        return Robolectric.buildActivity(TrackInfoActivity.class, intent).setup().get();
    }

    private Activity openPlaylistAdd(String file) {
        Intent intent = new Intent(app, PlaylistAddActivity.class).putExtra(PlaylistAddActivity.DATA, file);
        return Robolectric.buildActivity(PlaylistAddActivity.class, intent).setup().get();
    }

    /**
     * Waits for the click's start intent, has the host open it, and requires the opened screen to
     * be exactly cls.
     */
    private Activity opened(Class<? extends Activity> cls) throws Exception {
        Screens.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, WAIT);
        ActivityController<? extends Activity> controller = host.openStartedActivity();
        assertNotNull(controller);
        assertEquals(cls, controller.get().getClass());
        return controller.get();
    }

    /**
     * Reads tv_title from each attached row of the menu list, so the result is empty until the
     * rows have been laid out.
     */
    private static List<String> menu(Activity option) {
        RecyclerView list = option.findViewById(R.id.rv_select_content_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return out;
    }

    /**
     * Waits for the label, clicks its row, then idles once so the selection is applied before a
     * confirm.
     */
    private static void pick(Activity option, String label) throws Exception {
        Screens.idleUntil(() -> menu(option).contains(label), WAIT);
        Screens.rowOf(option.findViewById(R.id.rv_select_content_list), label).performClick();
        Screens.idleUntil(() -> true, 0);
    }

    /**
     * The idle after the click lets the confirm's work run before the caller reads broadcasts,
     * dialogs or started intents.
     */
    private static void confirm(Activity option) throws Exception {
        option.findViewById(R.id.tv_apply_btn).performClick();
        Screens.idleUntil(() -> true, 0);
    }

    /** Go to album/artist works once the track's relationships have arrived: confirm until a screen opens. */
    private Intent confirmUntilStarted(Activity option) throws Exception {
        // Each poll clicks apply again; the start intent is only peeked here, so it is still there
        // to be returned below.
        Screens.idleUntil(() -> {
            option.findViewById(R.id.tv_apply_btn).performClick();
            return shadowOf(app).peekNextStartedActivity() != null;
        }, WAIT);
        assertTrue(option.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /** What the app handed to the music service last (the play broadcast's data file). */
    private AppleMusicQueueData lastPlay() {
        // Searches from the newest broadcast back, so the latest play wins when several were sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (PLAY.equals(sent.get(i).getAction())) {
                Intent play = sent.get(i);
                sent.clear();
                // The broadcast carries only the path of a data file, which is read back as
                // AppleMusicQueueData.
                return Utils.Companion.readTextFile(play.getStringExtra("com.renmeren.applemusic.play_data"),
                        null, AppleMusicQueueData.class);
            }
        }
        throw new AssertionError("nothing was sent to play");
    }

    private List<String> toasts() {
        List<String> out = new ArrayList<>();
        // Toasts appear here as com.renmeren.show.toast.noti broadcasts with the text under
        // message, so every toast sent so far in the test is included.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.renmeren.show.toast.noti".equals(i.getAction())) out.add(i.getStringExtra("message"));
        }
        return out;
    }

    /**
     * Collects the track ids of each library playlist with this name in the catalog server's JSON;
     * an unknown name gives an empty list.
     */
    private static List<String> playlistTracks(String name) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : CatalogServer.get().library().getAsJsonArray("playlists")) {
            JsonObject pl = e.getAsJsonObject();
            if (!name.equals(pl.get("name").getAsString())) continue;
            for (JsonElement t : pl.getAsJsonArray("tracks")) out.add(t.getAsString());
        }
        return out;
    }

    private static List<String> ids(List<AppleMusicData> tracks) {
        List<String> out = new ArrayList<>();
        for (AppleMusicData d : tracks) out.add(d.getId());
        return out;
    }

    private static AppleMusicData data(String id, String type) {
        AppleMusicData d = new AppleMusicData();
        d.setId(id);
        d.setType(type);
        return d;
    }

    /**
     * A library-songs item whose catalog id sits in attributes.playParams; a null catalogId leaves
     * the item without one.
     */
    private static AppleMusicData library(String id, String catalogId) {
        AppleMusicData d = data(id, "library-songs");
        AppleMusicAttributesData attributes = new AppleMusicAttributesData();
        AppleMusicPlayParams params = new AppleMusicPlayParams();
        params.setCatalogId(catalogId);
        attributes.setPlayParams(params);
        d.setAttributes(attributes);
        return d;
    }

    private static AppleMusicDataResponse response(AppleMusicData... items) {
        AppleMusicDataResponse r = new AppleMusicDataResponse();
        r.setData(new ArrayList<>(Arrays.asList(items)));
        return r;
    }

    /**
     * Builds a mode item whose songs response holds one songs-typed entry per id, in order, so a
     * track option position indexes into this list.
     */
    private static AppleMusicModeItem songs(String... ids) {
        AppleMusicModeItem item = new AppleMusicModeItem();
        AppleMusicDataResponse r = new AppleMusicDataResponse();
        r.setData(new ArrayList<>());
        for (String id : ids) r.getData().add(data(id, "songs"));
        item.setSongs(r);
        return item;
    }
}
