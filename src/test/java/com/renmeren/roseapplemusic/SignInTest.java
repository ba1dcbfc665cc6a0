/*
 * Drives the app's sign-in paths under Robolectric against the fakes from Host: the login screen,
 * a session JSON handed to the bound info service from a non-main thread, sign-out from the
 * Settings mode, catalog 403/401 answers and a short ANDROID_ID. Each activity the tests build or
 * open is recorded in opened so tearDown can destroy it. Results are read back from
 * SharedPrefManager, from the broadcasts the shadow application recorded (sent and toasts filter
 * them), and from the activities the app started. Screens.idleUntil runs the looper until a
 * condition holds, with its limit given in milliseconds.
 */
package com.renmeren.roseapplemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmeren.remotecontrol.define.ControlConst;
import com.renmeren.roseapplemusic.common.SharedPrefManager;
import com.renmeren.roseapplemusic.data.AppleMusicData;
import com.renmeren.roseapplemusic.data.AppleMusicUserItem;
import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.MemberServer;
import com.renmeren.roseapplemusic.host.Screens;
import com.renmeren.roseapplemusic.host.SignInPage;
import com.renmeren.roseapplemusic.network.AppleMusicCall;
import com.renmeren.roseapplemusic.service.AppleMusicApiService;
import com.renmeren.roseapplemusic.service.AppleMusicInfoService;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicLoginActivity;
import com.renmeren.roseapplemusic.ui.activity.CustomDialogActivity;
import com.renmeren.roseapplemusic.ui.activity.MainActivity;
import com.renmeren.roseapplemusic.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Sign-in on the login screen, a session handed over by a device app, sign-out, and what the catalog's 403/401 and a short ANDROID_ID do. */
public class SignInTest extends HostTestBase {
    /**
     * Broadcast actions the app sends; sent() matches them against the recorded broadcasts.
     */
    private static final String LOGIN_STATE = "com.renmeren.common.ACTION_LOGIN_STATE_CHANGE";
    private static final String PLAYER_INIT = "com.renmeren.applemusic.player.init";
    private static final String LOGOUT = "com.renmeren.applemusic.logout";
    /**
     * Play-type string under which the fake audio host reports the player's state for this app.
     */
    private static final String APPLE_MUSIC = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString();

    private Host host;
    /**
     * First entry is the MainActivity when a test opens it first, which the sign-out test relies
     * on through opened.get(0).
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // A fresh Host per test; host.app, host.data, host.audio and the other fakes the tests
        // read all come from it.
        host = Host.setUp(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy follow the activity lifecycle, so no activity a test opened is
        // left running into the next test.
        for (ActivityController<? extends Activity> c : opened) c.pause().stop().destroy();
    }

    @Test
    public void signInOnLoginScreenStoresSessionAndAnnouncesIt() throws Exception {
        // MainActivity opens first so that it fetches the developer token from the member server;
        // openLogin then reuses the activity MainActivity started if there is one, else builds the
        // login screen.
        openMain();
        AppleMusicLoginActivity login = openLogin();
        // MainActivity asked the member server for the developer token meanwhile.
        Screens.idleUntil(() -> !SharedPrefManager.INSTANCE.getAppleMusicAccessToken().isEmpty(), 10000);
        assertEquals(MemberServer.get().developerToken(), SharedPrefManager.INSTANCE.getAppleMusicAccessToken());
        // Cleared so that sent() and toasts() below see only what the sign-in itself broadcast.
        shadowOf(host.app).clearBroadcastIntents();

        host.signIn(login);
        // Finishing alone is not enough: the genre ids are fetched after sign-in, so waiting for
        // "Pop" ensures that request has also been stored.
        Screens.idleUntil(() -> login.isFinishing() && pref("APPLE_MUSIC_GenreIds").contains("Pop"), 10000);

        assertEquals(host.data.userToken(), SharedPrefManager.INSTANCE.getAppleMusicUserToken());
        assertEquals(host.data.storefront(), pref("APPLE_MUSIC_storefront"));
        JSONObject item = new JSONObject(pref("APPLE_MUSIC_LoginUserItem"));
        assertEquals(host.data.userToken(), item.getString("userToken"));
        assertEquals(host.data.storefront(), item.getString("storefront"));
        // Genre ids are stored as a name-to-id map; the size check shows every genre the fake
        // catalog serves was kept, not just Pop.
        assertEquals("14", SharedPrefManager.INSTANCE.getGenreIds().get("Pop"));
        assertEquals(host.data.all("genres").size(), SharedPrefManager.INSTANCE.getGenreIds().size());
        assertTrue(sent(PLAYER_INIT));
        assertTrue(sent(LOGIN_STATE));
        assertTrue(toasts().contains(host.app.getString(R.string.login_success)));
    }

    @Test
    public void apiServiceFetchesDeveloperTokenSentAsBearer() throws Exception {
        // Binding the API service alone makes the app fetch the developer token; the genre request
        // then goes out with that token, and genre ids appearing shows it was accepted.
        bind(AppleMusicApiService.class);
        Screens.idleUntil(() -> MemberServer.get().developerToken().equals(SharedPrefManager.INSTANCE.getAppleMusicAccessToken()), 5000);
        AppleMusicCall.Companion.getAllGenre(host.app);
        Screens.idleUntil(() -> pref("APPLE_MUSIC_GenreIds").contains("Pop"), 5000);
    }

    @Test
    public void blankTokenChangesNothingAndStorefrontFailureStillSignsIn() throws Exception {
        // Seeded so the login screen can call the catalog without MainActivity having fetched the
        // token first.
        SharedPrefManager.INSTANCE.setAppleMusicAccessToken(MemberServer.get().developerToken());
        AppleMusicLoginActivity login = openLogin();
        // A whitespace-only user token must leave everything as it was: the screen stays open, the
        // app is not signed in and no item is stored.
        SignInPage.signIn(login, "  ");
        // Runs whatever the click posted to the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertFalse(Utils.Companion.isAppleMusicLogin(host.app));
        assertEquals("", pref("APPLE_MUSIC_LoginUserItem"));

        // The member server rotated the developer token: the storefront request is answered 401.
        String next = MemberServer.get().rotateDeveloperToken();
        // The stored developer token is now stale, so the storefront request fails with 401;
        // sign-in still completes, stored with an empty storefront.
        host.signIn(login);
        Screens.idleUntil(login::isFinishing, 10000);
        assertTrue(Utils.Companion.isAppleMusicLogin(host.app));
        assertEquals("", new JSONObject(pref("APPLE_MUSIC_LoginUserItem")).getString("storefront"));
        assertTrue(toasts().contains(host.app.getString(R.string.login_success)));
        // The 401 also makes the app fetch the rotated token, which replaces the stored one.
        Screens.idleUntil(() -> next.equals(SharedPrefManager.INSTANCE.getAppleMusicAccessToken()), 10000);
    }

    @Test
    public void sessionHandedOverSignsInWithServerThenItemStorefrontElseFails() throws Exception {
        SharedPrefManager.INSTANCE.setAppleMusicAccessToken(MemberServer.get().developerToken());
        // Stub.asInterface wraps the raw binder in the AIDL proxy, the way a device app calls the
        // service.
        IAppleMusicInfoService session = IAppleMusicInfoService.Stub.asInterface(bind(AppleMusicInfoService.class));

        // The handed-over item says storefront "kr", but the next assert expects
        // host.data.storefront: when the storefront request succeeds, the server's answer wins
        // over the item's value.
        onBinderThread(() -> session.setSessionInfo(handOver(host.data.userToken(), "kr")));
        Screens.idleUntil(() -> !pref("APPLE_MUSIC_LoginUserItem").isEmpty(), 10000);
        assertEquals(host.data.storefront(), SharedPrefManager.INSTANCE.getStorefront());
        // getSessionInfo returns the stored item string exactly as it is kept in preferences.
        assertEquals(pref("APPLE_MUSIC_LoginUserItem"), session.getSessionInfo());
        assertEquals(host.data.userToken(), new JSONObject(session.getSessionInfo()).getString("userToken"));
        // The service asks the device's common service to restart.
        Screens.idleUntil(() -> sent("com.renmeren.common.SERVICE_RESTART"), 5000);

        // The device signs the app out from its binder thread: MainActivity goes to the login screen.
        openMain();
        // Cleared so the next started activity peeked is the one the sign-out causes.
        shadowOf(host.app).clearNextStartedActivities();
        // An empty item string is the device's way of signing out.
        onBinderThread(() -> session.setSessionInfo("{\"APPLE_MUSIC_LoginUserItem\":\"\"}"));
        // Checked right after onBinderThread returns, so the sign-out must already be in effect
        // when the binder call comes back.
        assertFalse(Utils.Companion.isAppleMusicLogin(host.app));
        Screens.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000);
        assertTrue(host.openStartedActivity().get() instanceof AppleMusicLoginActivity);

        // Storefront request fails (stale developer token): the item's storefront is kept.
        MemberServer.get().rotateDeveloperToken();
        // Clears the stored item so the wait below only ends once the next hand-over has been
        // stored again.
        SharedPrefManager.INSTANCE.setAppleMusicAccessDataClear(host.app);
        onBinderThread(() -> session.setSessionInfo(handOver(host.data.userToken(), "kr")));
        Screens.idleUntil(() -> !pref("APPLE_MUSIC_LoginUserItem").isEmpty(), 10000);
        // The storefront request failed, so the "kr" carried in the item is what gets stored.
        assertEquals("kr", SharedPrefManager.INSTANCE.getStorefront());
        assertTrue(Utils.Companion.isAppleMusicLogin(host.app));

        // Fails again and the item has no storefront: login_fail, signed out.
        MemberServer.get().rotateDeveloperToken();
        shadowOf(host.app).clearBroadcastIntents();
        // Failure plus an empty storefront in the item leaves nothing to fall back on: the app
        // shows login_fail and stays signed out.
        onBinderThread(() -> session.setSessionInfo(handOver(host.data.userToken(), "")));
        Screens.idleUntil(() -> toasts().contains(host.app.getString(R.string.login_fail)), 10000);
        assertFalse(Utils.Companion.isAppleMusicLogin(host.app));
        // With no session stored, getSessionInfo answers an empty string.
        assertEquals("", session.getSessionInfo());
    }

    @Test
    public void signOutFromSettingsClearsLoginStopsPlayerAndReopensLogin() throws Exception {
        MainActivity main = signedIn();
        // A track plays.
        AppleMusicData song = new AppleMusicData();
        song.setId("2001");
        ArrayList<AppleMusicData> tracks = new ArrayList<>();
        tracks.add(song);
        Utils.Companion.sendTrackPlay(host.app, tracks, 15, 0);
        // Waits for the fake audio host to report this app's player as playing before signing out,
        // so the stop can be observed.
        Screens.idleUntil(() -> host.audio.stateOf(APPLE_MUSIC) != null && host.audio.stateOf(APPLE_MUSIC).isPlaying, 15000);

        View settings = openSettings(main);
        shadowOf(host.app).clearBroadcastIntents();
        // The login row opens a confirmation dialog; its first button confirms the sign-out.
        settings.findViewById(R.id.rl_login_bg).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_button_first).performClick();
        Screens.idleUntil(() -> sent(LOGOUT) && sent(LOGIN_STATE), 5000);

        assertFalse(Utils.Companion.isAppleMusicLogin(host.app));
        assertEquals("", pref("APPLE_MUSIC_LoginUserItem"));
        assertTrue(toasts().contains(host.app.getString(R.string.logout_success)));
        // Sign-out switches the reported play type to NONE.
        Screens.idleUntil(() -> ControlConst.PLAY_TYPE.NONE.toString().equals(host.audio.stateOf(APPLE_MUSIC).playType), 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the player's state reports keep running
        // Checked only after two more seconds of reports, so playback stays stopped rather than
        // merely pausing for one report.
        assertFalse(host.audio.stateOf(APPLE_MUSIC).isPlaying);
        Screens.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000);
        ActivityController<? extends Activity> login = host.openStartedActivity();
        assertTrue(login.get() instanceof AppleMusicLoginActivity);

        // Back out of the login screen; the row's log-in brings MainActivity up, which reopens it.
        login.pause().stop().destroy();
        settings.findViewById(R.id.rl_login_bg).performClick();
        // Once signed out, the same row and button start MainActivity instead of the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_button_first).performClick();
        Intent again = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // opened.get(0) is the MainActivity from signedIn; newIntent hands it the intent as a
        // running activity, and it reacts by starting the login screen again.
        opened.get(0).newIntent(again);
        assertTrue(host.openStartedActivity().get() instanceof AppleMusicLoginActivity);
    }

    @Test
    public void catalog403SignsOutAnd401RefreshesDeveloperToken() throws Exception {
        signedIn();
        shadowOf(host.app).clearBroadcastIntents();
        // A user token the catalog doesn't know (a session handed over with a wrong one) is answered 403.
        AppleMusicUserItem wrong = new AppleMusicUserItem();
        // A user token the fake catalog does not know, which it answers with 403.
        wrong.setUserToken("mut-wrong");
        wrong.setStorefront(host.data.storefront());
        SharedPrefManager.INSTANCE.setAppleMusicAccessData(host.app, wrong);
        AppleMusicCall.Companion.getStorefront(host.app, null);
        // A 403 signs the app out: logout and login-state broadcasts, then the login screen is
        // started.
        Screens.idleUntil(() -> sent(LOGOUT) && sent(LOGIN_STATE), 10000);
        assertFalse(Utils.Companion.isAppleMusicLogin(host.app));
        Screens.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000);
        assertTrue(host.openStartedActivity().get() instanceof AppleMusicLoginActivity);

        // Rotating makes the genre request fail with 401; the app refetches the developer token,
        // toasts the refresh and stores the new value.
        String next = MemberServer.get().rotateDeveloperToken();
        AppleMusicCall.Companion.getAllGenre(host.app);
        Screens.idleUntil(() -> toasts().contains(host.app.getString(R.string.toast_accesstoken_refresh_sucess)), 10000);
        assertEquals(next, SharedPrefManager.INSTANCE.getAppleMusicAccessToken());
    }

    @Test
    public void shortAndroidIdUndoesSignInAndDeviceDialogsShowAndClose() throws Exception {
        // The short ANDROID_ID is set before sign-in; sign-in then finishes the screen but is
        // undone: logout is sent, the player is not initialised, no success toast, and
        // CustomDialogActivity shows the SDK error.
        host.setAndroidId("5e1f0c8a");
        SharedPrefManager.INSTANCE.setAppleMusicAccessToken(MemberServer.get().developerToken());
        AppleMusicLoginActivity login = openLogin();
        shadowOf(host.app).clearBroadcastIntents();
        host.signIn(login);
        Screens.idleUntil(login::isFinishing, 10000);
        assertFalse(Utils.Companion.isAppleMusicLogin(host.app));
        assertTrue(sent(LOGOUT));
        assertFalse(sent(PLAYER_INIT));
        assertFalse(toasts().contains(host.app.getString(R.string.login_success)));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CustomDialogActivity.class.getName(), started.getComponent().getClassName());
        assertDialog(started, R.string.apple_music_noti_sdk_error, R.id.tv_button_first);

        // Copied per dialog type below so that the DIALOG_TYPE extra of one check does not carry
        // into the next.
        Intent intent = new Intent(host.app, CustomDialogActivity.class);
        assertDialog(new Intent(intent).putExtra(CustomDialogActivity.DIALOG_TYPE,
                CustomDialogActivity.DialogType.TYPE_APPLE_MUSIC_SUBSCRIBE), R.string.apple_music_noti_subscribe, R.id.iv_popup_close);
        assertDialog(new Intent(intent).putExtra(CustomDialogActivity.DIALOG_TYPE,
                CustomDialogActivity.DialogType.TYPE_APPLE_MUSIC_LOGIN_CONNECT), R.string.apple_music_noti_login_to_connect, R.id.tv_button_first);
    }

    // ---- helpers ----

    private void assertDialog(Intent intent, int text, int button) {
        // setup() takes the dialog activity through create, start and resume; the visible texts
        // must hold the shared title and the type's message, and clicking the given button must
        // finish it. Passing texts.toString() as the message shows what was on screen when a check
        // fails.
        ActivityController<CustomDialogActivity> c = Robolectric.buildActivity(CustomDialogActivity.class, intent).setup();
        opened.add(c);
        List<String> texts = Screens.visibleTexts(c.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(host.app.getString(R.string.quitDialogTitle)));
        assertTrue(texts.toString(), texts.contains(host.app.getString(text)));
        c.get().findViewById(button).performClick();
        assertTrue(c.get().isFinishing());
    }

    private MainActivity openMain() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        return c.get();
    }

    /** The login screen: the one the app started last, else opened as the device opens it. */
    @SuppressWarnings("unchecked")
    private AppleMusicLoginActivity openLogin() throws Exception {
        // The cast is unchecked: if the app last started another activity, c.get() fails with
        // ClassCastException at the return instead.
        ActivityController<AppleMusicLoginActivity> c = shadowOf(host.app).peekNextStartedActivity() == null
                ? Robolectric.buildActivity(AppleMusicLoginActivity.class).setup()
                : (ActivityController<AppleMusicLoginActivity>) host.openStartedActivity();
        opened.add(c);
        return c.get();
    }

    /** Signs in as a user does: MainActivity, the login screen, the Home tab. */
    private MainActivity signedIn() throws Exception {
        MainActivity main = openMain();
        // Waits for both the started activity (the login screen MainActivity opens) and the stored
        // developer token, so openLogin picks up that started screen.
        Screens.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null
                && !SharedPrefManager.INSTANCE.getAppleMusicAccessToken().isEmpty(), 10000);
        AppleMusicLoginActivity login = openLogin();
        host.signIn(login);
        // Signed in once the login screen finishes and MainActivity has selected its Home tab.
        Screens.idleUntil(() -> login.isFinishing() && main.findViewById(R.id.ll_home).isSelected(), 10000);
        return main;
    }

    /** My tab, then its Settings mode; returns the settings view. */
    private View openSettings(MainActivity main) throws Exception {
        // The My tab's mode menu lists Settings once loaded; after the click, the login row
        // showing log_out means the signed-in settings page is up. The root view is returned so
        // callers can find both the row and its dialogs' views through it.
        main.findViewById(R.id.ll_my_setting).performClick();
        View menu = main.findViewById(R.id.cus_sub_menu);
        String settings = host.app.getString(R.string.settings);
        Screens.idleUntil(() -> Screens.visibleTexts(menu).contains(settings), 10000);
        click(menu, settings);
        Screens.idleUntil(() -> main.findViewById(R.id.rl_login_bg) != null
                && Screens.visibleTexts(main.findViewById(R.id.rl_login_bg)).contains(host.app.getString(R.string.log_out)), 10000);
        return main.findViewById(R.id.rl_login_bg).getRootView();
    }

    /**
     * Depth-first search for a TextView whose text matches; from the match it walks up through the
     * parents to the first clickable view or view with a listener and clicks that, returning
     * performClick's result. A match with no such ancestor yields false and the search goes on
     * with the next sibling; false overall means nothing was clicked.
     */
    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.isClickable() || p.hasOnClickListeners()) return p.performClick();
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Binds one of the app's services as a device app does. */
    private IBinder bind(Class<?> service) throws Exception {
        // A one-element array lets the anonymous connection hand the binder back; BIND_AUTO_CREATE
        // creates the service if it is not running, and the method waits up to 5 s for
        // onServiceConnected.
        IBinder[] bound = new IBinder[1];
        host.app.bindService(new Intent().setComponent(new ComponentName(host.app, service)),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        bound[0] = service;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, android.content.Context.BIND_AUTO_CREATE);
        Screens.idleUntil(() -> bound[0] != null, 5000);
        return bound[0];
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so AIDL calls that declare
     * RemoteException fit in a lambda.
     */
    interface Call {
        void run() throws Exception;
    }

    /** A device app's call arrives on a binder thread, not the main one. */
    private static void onBinderThread(Call call) throws Exception {
        // An exception thrown on the worker thread is kept and rethrown on the test thread; join
        // waits at most 5 s, so a call still running after that is not waited for.
        Exception[] failure = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        t.join(5000);
        if (failure[0] != null) throw failure[0];
    }

    /**
     * The item is nested as a string, not an object: ("t", "kr") gives
     * {"APPLE_MUSIC_LoginUserItem":"{\"userToken\":\"t\",\"storefront\":\"kr\"}"}.
     */
    private static String handOver(String userToken, String storefront) throws Exception {
        JSONObject item = new JSONObject().put("userToken", userToken).put("storefront", storefront);
        return new JSONObject().put("APPLE_MUSIC_LoginUserItem", item.toString()).toString();
    }

    /**
     * Absent keys read as "", which the tests use to mean "not stored".
     */
    private String pref(String key) {
        return SharedPrefManager.INSTANCE.getStringPreferences(key, "");
    }

    /**
     * Searches every broadcast recorded since the last clearBroadcastIntents, not only the latest
     * one.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    /**
     * The app shows toasts by broadcast; the text is carried in the "message" extra, in the order
     * sent.
     */
    private List<String> toasts() {
        List<String> list = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.renmeren.show.toast.noti".equals(i.getAction())) list.add(i.getStringExtra("message"));
        }
        return list;
    }
}
