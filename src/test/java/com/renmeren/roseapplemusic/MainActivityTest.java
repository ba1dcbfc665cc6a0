/*
 * Drives MainActivity through a signed-out start under Robolectric. It waits for the activity to
 * start another screen, has the host open that screen, checks that it is the Apple Music login
 * screen, signs in and waits for it to finish. It then waits for the side menu and the tab content
 * to show the expected titles, and checks that the Home tab is selected and the menu has been laid
 * out. Last, it reads the private browser connection by reflection to check that destroying the
 * screen clears its media controller.
 */
package com.renmeren.roseapplemusic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.Screens;
import com.renmeren.roseapplemusic.media.MediaBrowserController;
import com.renmeren.roseapplemusic.ui.activity.AppleMusicLoginActivity;
import com.renmeren.roseapplemusic.ui.activity.MainActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started as the start command starts it: signed out it opens the login screen, then the Home tab. */
public class MainActivityTest extends HostTestBase {

    @Test
    public void signInOpensHomeTabWithModesAndContents() throws Exception {
        Host host = Host.setUp(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();

        // Signed out, the login screen shows up only as a queued start intent on the application
        // shadow, so the test waits for that intent before asking the host to open it.
        Screens.idleUntil(() -> org.robolectric.Shadows.shadowOf(host.app).peekNextStartedActivity() != null, 10000);
        ActivityController<? extends Activity> login = host.openStartedActivity();
        assertTrue(login.get() instanceof AppleMusicLoginActivity);
        host.signIn(login.get());
        Screens.idleUntil(login.get()::isFinishing, 10000);

        View menu = main.findViewById(R.id.cus_sub_menu);
        View content = main.findViewById(R.id.fragment_container);
        // Both texts must show at once, so a single wait covers the menu's modes and the Home
        // content loading in either order.
        Screens.idleUntil(() -> Screens.visibleTexts(menu).contains("Made for You")
                && Screens.visibleTexts(content).contains("Favourites Mix"), 15000);
        assertTrue(main.findViewById(R.id.ll_home).isSelected());
        assertTrue(menu.getWidth() > 0);

        // Destroyed, the screen leaves the playback service's media session.
        Field field = MainActivity.class.getDeclaredField("mediaBrowserConnection");
        field.setAccessible(true);
        MediaBrowserController browser = (MediaBrowserController) field.get(main);
        // The controller must exist before the screen is destroyed, or the null check after
        // destroy would pass without proving anything.
        Screens.idleUntil(() -> browser.getMediaController() != null, 10000);
        screen.pause().stop().destroy();
        assertNull(browser.getMediaController());
    }
}
