/*
 * Runs MainActivity's four tabs under Robolectric as a signed-in remote user. Each test first
 * calls signedIn, which builds a fresh Host, stores a developer token, user token and storefront,
 * turns touch mode off and opens MainActivity on Home. Helpers tap a tab or a mode row in the side
 * menu (cus_sub_menu) and wait until the content list in fragment_container holds an item count
 * and shows given texts. Rows are found by their visible text among a RecyclerView's attached
 * children, and device-side effects are read from the host's fake queue, audio and settings
 * provider.
 */
package com.renmeren.roseapplemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.roseapplemusic.common.SharedPrefManager;
import com.renmeren.roseapplemusic.data.AppleMusicUserItem;
import com.renmeren.roseapplemusic.host.DeviceSettingsProvider;
import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.MemberServer;
import com.renmeren.roseapplemusic.host.Screens;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity;
import com.renmeren.roseapplemusic.ui.activity.MainActivity;
import com.renmeren.roseapplemusic.ui.activity.MusicTrackOptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The four tabs of MainActivity and their mode menu, run as a signed-in user taps them. */
public class TabsTest extends HostTestBase {
    /**
     * Both are set by signedIn, which every test calls first; the helpers below assume main is
     * set.
     */
    private Host host;
    private MainActivity main;

    @Test
    public void homeTabShowsRecommendationsAndTogglesMenu() throws Exception {
        signedIn();
        // The Home menu's modes are read by visible text; "Stations for You" must not be among
        // them.
        assertTrue(menuTexts().contains("Recently Played"));
        assertFalse(menuTexts().contains("Stations for You"));

        tapMode("Recently Played");
        waitList(10, "Paper Lanterns");
        // focused() reads a row's iv_select mark, which only the current mode shows.
        assertTrue(focused(menuRow("Recently Played")));
        assertFalse(focused(menuRow("Made for You")));

        shadowOf(host.app).clearNextStartedActivities();
        contentRow("Paper Lanterns").performClick();
        Intent detail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AppleMusicDetailActivity.class.getName(), detail.getComponent().getClassName());

        View menu = main.findViewById(R.id.cus_sub_menu);
        // Width of the open menu; tapping the already selected Home tab collapses it to 0, a
        // second tap restores this width while Home stays selected.
        int open = menu.getWidth();
        main.findViewById(R.id.ll_home).performClick();
        Screens.idleUntil(() -> menu.getWidth() == 0, 5000);
        main.findViewById(R.id.ll_home).performClick();
        Screens.idleUntil(() -> menu.getWidth() == open, 5000);
        assertTrue(main.findViewById(R.id.ll_home).isSelected());
    }

    @Test
    public void chartTabShowsEachChartAndOptionKeyOpensTrackMenu() throws Exception {
        signedIn();
        tapTab(R.id.ll_chart, "Top Songs");
        waitList(10, "Lantern Light", "Fold the Night");
        RecyclerView list = contentList();
        // Chart songs are listed vertically and show their rank, so "1" appears in the content.
        assertEquals(RecyclerView.VERTICAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
        assertTrue(content().contains("1"));
        assertTrue(main.findViewById(R.id.ll_all_play).isShown());

        // requestFocus succeeds only because signedIn turned touch mode off.
        assertTrue(contentRow("Lantern Light").requestFocus());
        shadowOf(host.app).clearNextStartedActivities();
        // The option key acts on the focused row: the track option screen gets its position, 0 for
        // the first chart row.
        optionKey(main.getChartTab());
        Screens.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000);
        Intent option = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MusicTrackOptionActivity.class.getName(), option.getComponent().getClassName());
        assertEquals(0, option.getIntExtra("apple_music_position", -1));

        tapMode("City Charts");
        waitList(2, "Top 25: Northport");
        // Play-all is offered for song charts and hidden for the City Charts playlists.
        assertFalse(main.findViewById(R.id.ll_all_play).isShown());
        tapMode("Daily Top 100");
        waitList(2, "Top 100: Northland");
        tapMode("Top Albums");
        waitList(5, "Paper Lanterns");
        tapMode("Top Playlists");
        waitList(10, "Top 25: Northport");
        assertTrue(focused(menuRow("Top Playlists")));
    }

    @Test
    public void genresTabShowsCuratorPlaylists() throws Exception {
        signedIn();
        tapTab(R.id.ll_genres, "K-Pop");
        waitList(2, "Seoul Sunrise");
        tapMode("Pop");
        waitList(1, "Paper Pop");
    }

    @Test
    public void myTabShowsLibraryAndSettings() throws Exception {
        signedIn();
        tapTab(R.id.ll_my_setting, "Recently added");
        waitList(4, "Blue Hour");
        tapMode("Song");
        waitList(2, "Lantern Light", "Blue Hour");
        assertTrue(main.findViewById(R.id.ll_all_play).isShown());
        assertTrue(contentRow("Blue Hour").requestFocus());
        shadowOf(host.app).clearNextStartedActivities();
        optionKey(main.getSettingTab());
        Screens.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000);
        assertEquals(MusicTrackOptionActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // Play-all hands the listed songs to the queue in order and the first plays; shuffle plays them shuffled.
        main.findViewById(R.id.iv_all_play).performClick();
        // Play-all is done once the queue holds both listed songs and the audio host reports the
        // first title; the second entry's track JSON carries id 2007.
        Screens.idleUntil(() -> host.queue.queue().size() == 2 && host.audio.stateOf("APPLE_MUSIC") != null
                && "Lantern Light".equals(host.audio.stateOf("APPLE_MUSIC").titleName), 10000);
        assertTrue(host.queue.queue().get(1).track.contains("\"2007\""));
        main.findViewById(R.id.iv_shuffle_play).performClick();
        // Shuffle-play shows up in the fake queue as shuffle mode 1.
        Screens.idleUntil(() -> host.queue.getShuffle() == 1, 10000);

        // An artist known through a library song opens onto that song's album.
        tapMode("Artist");
        waitList(3, "The Tin Orchard", "Marlow Vane");
        contentRow("Marlow Vane").performClick();
        // The artist screen the app started is opened, and its texts must come to include the
        // album of the library song.
        Activity artist = host.openStartedActivity().get();
        Screens.idleUntil(() -> Screens.visibleTexts(artist.getWindow().getDecorView()).contains("Paper Lanterns"), 10000);
        tapMode("Album");
        waitList(3, "Rust & Rivers");
        tapMode("Playlist");
        waitList(1, "Road Mix");

        tapMode("Settings");
        // Settings mode shows a separate container with the account name and log_out and hides the
        // content list; switching back to Album removes the settings text from the content.
        View settings = main.findViewById(R.id.fragment_setting_container);
        Screens.idleUntil(() -> Screens.visibleTexts(settings).contains("Robin Ash"), 10000);
        assertTrue(Screens.visibleTexts(settings).contains(main.getString(R.string.log_out)));
        assertFalse(contentList().isShown());

        tapMode("Album");
        waitList(3, "Rust & Rivers");
        assertFalse(Screens.visibleTexts(main.findViewById(R.id.fragment_container)).contains("Robin Ash"));
    }

    @Test
    public void syncModeAsksDeviceRefusesTidalAndQobuzAndStoresConfirmedMode() throws Exception {
        signedIn();
        tapTab(R.id.ll_my_setting, "Recently added");
        tapMode("Settings");
        View settings = main.findViewById(R.id.fragment_setting_container);
        Screens.idleUntil(() -> settings.findViewById(R.id.rl_sync_mode) != null, 10000);
        View sync = settings.findViewById(R.id.rl_sync_mode);
        // Sync mode starts off; the click makes the app ask the device what is playing by
        // broadcasting ROSE_SYNC_CHECK.
        assertFalse(sync.isSelected());

        sync.performClick();
        Screens.idleUntil(() -> lastBroadcast("com.renmeren.common.ROSE_SYNC_CHECK") != null, 5000);

        for (String refused : new String[]{"TIDAL", "QOBUZ"}) {
            // Resetting dialogs makes getLatestDialog null, so a null afterwards proves the
            // refused play types open no dialog.
            ShadowDialog.reset();
            answerSyncCheck(refused);
            Intent toast = lastBroadcast("com.renmeren.show.toast.noti");
            assertEquals(main.getString(R.string.sync_use_off_fail), toast.getStringExtra("message"));
            assertNull(ShadowDialog.getLatestDialog());
        }

        answerSyncCheck("APPLE_MUSIC");
        Dialog cancel = ShadowDialog.getLatestDialog();
        // The third button cancels: the stored APP_SYNC_MODE stays "false" and the row stays
        // unselected.
        cancel.findViewById(R.id.tv_button_third).performClick();
        Screens.idleUntil(() -> !cancel.isShowing(), 5000);
        assertEquals("false", host.settings.get(DeviceSettingsProvider.APP_SYNC_MODE));
        assertFalse(sync.isSelected());

        answerSyncCheck("APPLE_MUSIC");
        Dialog ok = ShadowDialog.getLatestDialog();
        assertTrue(Screens.visibleTexts(ok.getWindow().getDecorView()).contains(main.getString(R.string.sync_use)));
        // Confirming with the first button stores "true" and selects the row.
        ok.findViewById(R.id.tv_button_first).performClick();
        Screens.idleUntil(sync::isSelected, 5000);
        assertEquals("true", host.settings.get(DeviceSettingsProvider.APP_SYNC_MODE));
    }

    @Test
    public void homeAndGenresPageOnAtListEndAndShowEmptyAndFailedAnswers() throws Exception {
        signedIn();
        tapMode("Recently Played");
        waitList(10, "Paper Lanterns");
        RecyclerView home = contentList();
        // Scrolling to the last of the first 10 rows loads the next page, bringing the count to
        // 11; tapping the mode again reloads the first page of 10.
        home.smoothScrollToPosition(9);
        Screens.idleUntil(() -> home.getAdapter().getItemCount() == 11, 5000);
        home.smoothScrollToPosition(10);
        Screens.idleUntil(() -> content().contains("Favourites Mix"), 5000);
        tapMode("Recently Played");
        waitList(10, "Paper Lanterns");

        tapTab(R.id.ll_genres, "K-Pop");
        waitList(2, "Seoul Sunrise");
        tapMode("Blues");
        waitList(10, "Delta Shelf 1");
        RecyclerView list = contentList();
        list.smoothScrollToPosition(9);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 11, 5000);
        list.smoothScrollToPosition(10);
        Screens.idleUntil(() -> content().contains("Delta Shelf 11"), 5000);

        View empty = main.findViewById(R.id.tv_empty);
        View loading = main.findViewById(R.id.pb_loading);
        // An empty answer shows the list_empty text with no items and the loading spinner hidden;
        // a later answer with rows hides it again.
        tapMode("Soul/Funk");
        Screens.idleUntil(() -> empty.isShown(), 5000);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.list_empty), ((TextView) empty).getText().toString());
        assertEquals(View.GONE, loading.getVisibility());

        tapMode("Pop");
        waitList(1, "Paper Pop");
        assertFalse(empty.isShown());
        // Classical's answer also ends on the empty view with the spinner hidden.
        tapMode("Classical");
        Screens.idleUntil(() -> empty.isShown(), 5000);
        assertEquals(View.GONE, loading.getVisibility());
    }

    // ---- helpers ----

    /** Signed in as the login screen stores it, MainActivity opens on the Home tab. */
    private void signedIn() throws Exception {
        // The user is signed in through preferences, as the login screen would store them, instead
        // of through the login screen.
        host = Host.setUp(RuntimeEnvironment.getApplication());
        // The developer token the member server issues, as a device that ran the app before holds it.
        SharedPrefManager.INSTANCE.setAppleMusicAccessToken(MemberServer.get().developerToken());
        AppleMusicUserItem user = new AppleMusicUserItem();
        user.setUserToken(host.data.userToken());
        user.setStorefront(host.data.storefront());
        SharedPrefManager.INSTANCE.setAppleMusicAccessData(host.app, user);
        // Driven by the remote, the screen is not in touch mode and rows take focus.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity is ready once the Home menu lists "Made for You" and its content shows
        // "Favourites Mix".
        Screens.idleUntil(() -> menuTexts().contains("Made for You") && content().contains("Favourites Mix"), 15000);
        assertTrue(main.findViewById(R.id.ll_home).isSelected());
    }

    private void tapTab(int id, String firstMode) throws Exception {
        main.findViewById(id).performClick();
        // A tab is open once its menu lists the first mode, the tab is selected and the menu has
        // width, so the menu has expanded.
        Screens.idleUntil(() -> menuTexts().contains(firstMode) && main.findViewById(id).isSelected()
                && main.findViewById(R.id.cus_sub_menu).getWidth() > 0, 10000);
    }

    private void tapMode(String name) throws Exception {
        // Waits for the row to appear, clicks it, then waits for its selection mark so the mode
        // switch has taken effect.
        Screens.idleUntil(() -> menuRow(name) != null, 5000);
        menuRow(name).performClick();
        Screens.idleUntil(() -> focused(menuRow(name)), 5000);
    }

    /** Waits until the tab's list holds count items and shows the texts. */
    private void waitList(int count, String... texts) throws Exception {
        // Every text must be shown and the count matched exactly; on timeout the AssertionError is
        // replaced by one listing the current content and menu texts, which is more useful than
        // the bare timeout.
        try {
            Screens.idleUntil(() -> contentList().getAdapter() != null && contentList().getAdapter().getItemCount() == count
                    && content().containsAll(List.of(texts)), 10000);
        } catch (AssertionError e) {
            throw new AssertionError("content " + content() + " menu " + menuTexts());
        }
    }

    private List<String> content() {
        return Screens.visibleTexts(main.findViewById(R.id.fragment_container));
    }

    private List<String> menuTexts() {
        return Screens.visibleTexts(main.findViewById(R.id.cus_sub_menu));
    }

    private RecyclerView contentList() {
        return main.findViewById(R.id.fragment_container).findViewById(R.id.rv_list);
    }

    private View menuRow(String name) {
        return row(main.findViewById(R.id.cus_sub_menu).findViewById(R.id.rv_list), name);
    }

    private View contentRow(String text) {
        View row = row(contentList(), text);
        assertNotNull(text, row);
        return row;
    }

    /**
     * Only children attached to the list are searched, so rows scrolled out of view are not found
     * and the result is null.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Null-safe so it can be polled before the row exists.
     */
    private static boolean focused(View menuRow) {
        return menuRow != null && menuRow.findViewById(R.id.iv_select).isSelected();
    }

    private void answerSyncCheck(String playType) throws Exception {
        // Answers the app's ROSE_SYNC_CHECK as the device would, with the play type in "Value",
        // then idles the main looper so the reply is handled before the caller checks toasts and
        // dialogs.
        host.app.sendBroadcast(new Intent("com.renmeren.common.ROSE_SYNC_CHECK_VALUE").putExtra("Value", playType));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The remote's option key (DeviceKeys.optionKey) as Android delivers it to a receiver registered
     * on the activity: with the activity as context (Robolectric hands its ContextImpl instead).
     */
    private void optionKey(Object tab) {
        // The tab's receiver is read by reflection from its mIntentReceiver field and invoked
        // directly with main as the context.
        android.content.BroadcastReceiver receiver = ReflectionHelpers.getField(tab, "mIntentReceiver");
        receiver.onReceive(main, new Intent("com.renmeren.common.ACTION_ROSE_KEY_OPTION"));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Walks the recorded broadcasts from newest to oldest, so the most recent broadcast with
        // that action is returned, or null if none.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }
}
