/*
 * Tests the search screen and the AIDL API service that other device apps bind. The search screen
 * opens a keyboard screen in the box package and gets its queries through DeviceKeys. The API
 * service is called directly to search the catalog or open a screen. Each test builds a fresh host
 * and, where it needs one, stores a login from the host data; it then opens search from the main
 * screen or binds the service. Results are checked from visible texts, adapter counts, started
 * activities, toasts and recorded broadcasts.
 */
package com.renmeren.roseapplemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renmeren.roseapplemusic.common.SharedPrefManager;
import com.renmeren.roseapplemusic.data.AppleMusicModeItem;
import com.renmeren.roseapplemusic.data.AppleMusicUserItem;
import com.renmeren.roseapplemusic.host.DeviceKeys;
import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.Screens;
import com.renmeren.roseapplemusic.service.AppleMusicApiService;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicViewAllActivity;
import com.renmeren.roseapplemusic.ui.activity.MainActivity;
import com.renmeren.roseapplemusic.ui.activity.SearchActivity;
import com.renmeren.rosequeue.IApiAppleMusicService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The search screen fed by the device's search keyboard, and the API service other device apps bind. */
public class SearchTest extends HostTestBase {

    /** Stores the login as the login screen does once the page authorized the data file's user. */
    private static void signIn(Host host) {
        // Stores only the host's user token and storefront; the developer token is not set here,
        // so callers still wait for it.
        AppleMusicUserItem user = new AppleMusicUserItem();
        user.setUserToken(host.data.userToken());
        user.setStorefront(host.data.storefront());
        SharedPrefManager.INSTANCE.setAppleMusicAccessData(host.app, user);
    }

    /** Binds the API service as another device app does, once the service has its developer token. */
    private static IApiAppleMusicService bindApi(Host host) throws Exception {
        // The binder arrives in a callback, so it is held where the polling lambda can read it.
        AtomicReference<IBinder> binder = new AtomicReference<>();
        // Targets AppleMusicApiService by its class name in this app's package.
        Intent intent = new Intent().setComponent(new ComponentName(host.app.getPackageName(),
                AppleMusicApiService.class.getName()));
        host.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Waits up to 10000 for both the connection and a stored developer token.
        Screens.idleUntil(() -> binder.get() != null
                && !SharedPrefManager.INSTANCE.getAppleMusicAccessToken().isEmpty(), 10000);
        // asInterface wraps the raw binder in the generated interface.
        return IApiAppleMusicService.Stub.asInterface(binder.get());
    }

    /** Opens the search screen from the Home tab's top menu; the keyboard it opens is recorded. */
    private static SearchActivity openSearch(Host host) throws Exception {
        signIn(host);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The search icon and a stored developer token must both exist before the tap.
        Screens.idleUntil(() -> main.findViewById(R.id.iv_search) != null
                && !SharedPrefManager.INSTANCE.getAppleMusicAccessToken().isEmpty(), 15000);
        // Cleared so that the activities started next come from the tap: first the search screen,
        // then the keyboard.
        shadowOf(host.app).clearNextStartedActivities();
        main.findViewById(R.id.iv_search).performClick();
        Activity search = host.openStartedActivity().get();
        Intent keyboard = shadowOf(host.app).getNextStartedActivity();
        // The keyboard screen lives in the box package, and its type extra says which app it
        // searches for.
        assertEquals(new ComponentName(Host.BOX_PACKAGE, "com.renmeren.view.RoseSearchActivity"), keyboard.getComponent());
        assertEquals("APPLE_MUSIC", keyboard.getStringExtra("type"));
        return (SearchActivity) search;
    }

    private static RecyclerView groups(Activity search) {
        // The outer list of result groups, with one row per kind of result.
        return search.findViewById(R.id.rv_list);
    }

    /**
     * A keyboard query fills four groups in the order Songs, Albums, Artists, Playlists; the
     * Albums header opens view-all in album mode, a song tap queues the song, and the search-back
     * key closes the screen.
     */
    @Test
    public void keyboardQueryShowsGroupedResultsOpensViewAllAndPlaysSong() throws Exception {
        Host host = Host.setUp(RuntimeEnvironment.getApplication());
        SearchActivity search = openSearch(host);

        DeviceKeys.search(host.app, "drift");
        View content = search.findViewById(R.id.fragment_container);
        // Waits for the group count and a song title together.
        Screens.idleUntil(() -> groups(search).getAdapter().getItemCount() == 4
                && Screens.visibleTexts(content).contains("Neon Spring"), 10000);
        assertEquals("drift", ((TextView) search.findViewById(R.id.tv_title)).getText().toString());
        List<String> texts = Screens.visibleTexts(content);
        // The message prints every text, so a failing order can be read in the failure.
        assertTrue(texts.toString(), texts.indexOf("Songs") < texts.indexOf("Albums")
                && texts.indexOf("Albums") < texts.indexOf("Artists") && texts.indexOf("Artists") < texts.indexOf("Playlists"));
        assertTrue(texts.toString(), texts.containsAll(List.of("Neon Seasons", "Haneul Drift", "Drift Mode")));

        // The Albums header opens its view-all screen.
        View albums = groups(search).getLayoutManager().findViewByPosition(1);
        albums.findViewById(R.id.rl_header).performClick();
        Activity viewAll = host.openStartedActivity().get();
        assertTrue(viewAll instanceof AppleMusicViewAllActivity);
        assertEquals(AppleMusicModeItem.TYPE.ALBUM, viewAll.getIntent().getSerializableExtra("apple_music_mode"));
        Screens.idleUntil(() -> Screens.visibleTexts(viewAll.findViewById(R.id.fragment_container)).contains("Neon Seasons"), 10000);

        // A tap on a song plays it through the device's queue.
        RecyclerView songs = groups(search).getLayoutManager().findViewByPosition(0).findViewById(R.id.rv_list);
        songs.getLayoutManager().findViewByPosition(0).performClick();
        Screens.idleUntil(() -> !host.queue.queue().isEmpty(), 10000);
        // The first queued track's JSON must name Neon Spring.
        assertTrue(host.queue.queue().get(0).track, host.queue.queue().get(0).track.contains("Neon Spring"));

        DeviceKeys.searchBack(host.app);
        Screens.idleUntil(search::isFinishing, 5000);
    }

    @Test
    public void emptyQueryNoResultAndResetOnSearchScreen() throws Exception {
        Host host = Host.setUp(RuntimeEnvironment.getApplication());
        SearchActivity search = openSearch(host);
        TextView empty = search.findViewById(R.id.tv_empty);
        View loading = search.findViewById(R.id.pb_loading);

        // No match shows the empty text.
        DeviceKeys.search(host.app, "zzqx");
        // The empty text must be shown and loading must have ended.
        Screens.idleUntil(() -> empty.getVisibility() == View.VISIBLE && loading.getVisibility() == View.GONE, 10000);
        assertFalse(empty.getText().toString().isEmpty());
        assertEquals(0, groups(search).getAdapter().getItemCount());

        // The reset button searches the same query again.
        DeviceKeys.search(host.app, "lantern");
        Screens.idleUntil(() -> groups(search).getAdapter().getItemCount() > 0, 10000);
        // Reset clears the results and shows loading at once, before the repeated search answers
        // with the same 2 groups.
        search.findViewById(R.id.iv_reset).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(0, groups(search).getAdapter().getItemCount());
        Screens.idleUntil(() -> groups(search).getAdapter().getItemCount() == 2 && loading.getVisibility() == View.GONE, 10000);

        // An empty query only clears the title: nothing is searched, the results stay.
        DeviceKeys.search(host.app, "");
        Screens.idleUntil(() -> ((TextView) search.findViewById(R.id.tv_title)).getText().length() == 0, 5000);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(2, groups(search).getAdapter().getItemCount());
    }

    /**
     * Arguments are comma-separated types, a URL-encoded term and two numbers; with 2 last, the
     * songs list holds two entries and carries a next link.
     */
    @Test
    public void getSearchApiAnswersCatalogSearchAsJson() throws Exception {
        Host host = Host.setUp(RuntimeEnvironment.getApplication());
        signIn(host);
        IApiAppleMusicService api = bindApi(host);

        String json = api.getSearchApi("songs,artists", "Marlow%20Vane", 0, 2);
        JsonObject results = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("results");
        assertEquals(2, results.getAsJsonObject("songs").getAsJsonArray("data").size());
        assertTrue(results.getAsJsonObject("songs").has("next"));
        assertEquals("Lantern Light", results.getAsJsonObject("songs").getAsJsonArray("data").get(0)
                .getAsJsonObject().getAsJsonObject("attributes").get("name").getAsString());
        assertEquals("Marlow Vane", results.getAsJsonObject("artists").getAsJsonArray("data").get(0)
                .getAsJsonObject().getAsJsonObject("attributes").get("name").getAsString());
    }

    @Test
    public void getMoveInAppOpensDetailScreenOrTotalPlayer() throws Exception {
        Host host = Host.setUp(RuntimeEnvironment.getApplication());
        signIn(host);
        IApiAppleMusicService api = bindApi(host);
        JsonObject results = JsonParser.parseString(api.getSearchApi("albums", "neon", 0, 5))
                .getAsJsonObject().getAsJsonObject("results");
        // The first album's JSON, as the search returned it, is passed back to open its detail
        // screen.
        String album = results.getAsJsonObject("albums").getAsJsonArray("data").get(0).toString();

        shadowOf(host.app).clearNextStartedActivities();
        api.getMoveInApp("ALBUM", album);
        Activity detail = host.openStartedActivity().get();
        assertTrue(detail instanceof AppleMusicDetailActivity);
        View content = detail.findViewById(R.id.fragment_container);
        Screens.idleUntil(() -> Screens.visibleTexts(content).contains("Neon Spring"), 10000);

        // Each pair is the type string sent and the detail mode expected; both library types map
        // to LIBRARY.
        String[][] modes = {{"PLAYLIST", "PLAYLIST"}, {"ARTIST", "ARTIST"},
                {"library-albums", "LIBRARY"}, {"library-playlists", "LIBRARY"}};
        for (String[] mode : modes) {
            // A record holding only an id is enough to start the screen; only the started intent
            // is checked.
            api.getMoveInApp(mode[0], "{\"id\":\"x\"}");
            Intent intent = shadowOf(host.app).getNextStartedActivity();
            assertEquals(AppleMusicDetailActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(mode[0], AppleMusicModeItem.TYPE.valueOf(mode[1]), intent.getSerializableExtra("apple_music_mode"));
        }

        // A song opens no screen and instead leaves a go-to-total-player request as the last
        // broadcast.
        api.getMoveInApp("songs", "{\"id\":\"2009\"}");
        assertNull(shadowOf(host.app).getNextStartedActivity());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertEquals("com.renmeren.common.ACTION_ROSE_GO_TO_TOTAL_PLAYER", sent.get(sent.size() - 1).getAction());
    }

    /**
     * Covers the service's refusals: signed out, a missing or undecodable query, empty data and a
     * refused request.
     */
    @Test
    public void apiServiceSignedOutEmptyAndFailedCases() throws Exception {
        Host host = Host.setUp(RuntimeEnvironment.getApplication());
        // No login is stored, but bindApi still waits for the developer token.
        IApiAppleMusicService api = bindApi(host);

        // Signed out: no search, and a move shows the login toast instead of a screen.
        assertEquals("", api.getSearchApi("songs", "drift", 0, 5));
        shadowOf(host.app).clearNextStartedActivities();
        api.getMoveInApp("ALBUM", "{\"id\":\"1005\"}");
        Screens.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals(host.app.getString(R.string.applemusic_login_info_title), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        signIn(host);
        // A missing query or one that can't be decoded answers "".
        assertEquals("", api.getSearchApi("songs", null, 0, 5));
        // 100% ends with an incomplete percent escape, so decoding the query fails.
        assertEquals("", api.getSearchApi("songs", "100%", 0, 5));
        // Empty data opens nothing and sends nothing.
        int broadcasts = shadowOf(host.app).getBroadcastIntents().size();
        api.getMoveInApp("ALBUM", "");
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(broadcasts, shadowOf(host.app).getBroadcastIntents().size());

        // A refused request (stale developer token) answers "".
        SharedPrefManager.INSTANCE.setAppleMusicAccessToken("stale");
        assertEquals("", api.getSearchApi("songs", "drift", 0, 5));
    }
}
