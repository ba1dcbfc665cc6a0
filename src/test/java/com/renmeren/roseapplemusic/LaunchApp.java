package com.renmeren.roseapplemusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.Screens;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (mvn -B -ntp test -Pstart): wires the device and the servers, launches the manifest's
 * launcher activity, signs in on the login screen when it opens, waits for the Home tab, and prints each
 * screen's visible texts and writes it to target/screenshots/. Not named *Test, so plain mvn test skips it.
 */
public class LaunchApp extends HostTestBase {
    private static final long TIMEOUT_MS = 30000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.setUp(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launching " + launch.getComponent().flattenToShortString());
        Activity main = Robolectric.buildActivity(cls, launch).setup().get();
        View mainRoot = main.getWindow().getDecorView();
        // the Home tab: its fragment, titled home_title, in the tab container
        View tab = main.findViewById(R.id.fragment_container);
        String home = app.getString(R.string.home_title);
        BooleanSupplier onHome = () -> Screens.visibleTexts(tab).contains(home);

        Screens.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || onHome.getAsBoolean(), TIMEOUT_MS);
        show("main", mainRoot);

        if (!onHome.getAsBoolean()) {
            ActivityController<? extends Activity> login = host.openStartedActivity();
            if (login == null) throw new AssertionError("the app started no screen of its own");
            Activity loginActivity = login.get();
            System.out.println("opened " + loginActivity.getClass().getName());
            show("login", loginActivity.getWindow().getDecorView());
            host.signIn(loginActivity);
            Screens.idleUntil(loginActivity::isFinishing, TIMEOUT_MS);
            login.pause().stop().destroy();
        }

        Screens.idleUntil(onHome, TIMEOUT_MS);
        // the side menu opens with the Home tab's modes
        View menu = main.findViewById(R.id.cus_sub_menu);
        Screens.idleUntil(() -> !Screens.visibleTexts(menu).isEmpty(), TIMEOUT_MS);
        settle(mainRoot);
        show("home", mainRoot);
    }

    /** Idles until the screen's texts stop changing for a while (its lists have loaded). */
    private static void settle(View root) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        List<String> last = Screens.visibleTexts(root);
        int stable = 0;
        while (stable < 20 && System.currentTimeMillis() < end) {
            Screens.idleUntil(() -> true, 0);
            Thread.sleep(50);
            List<String> now = Screens.visibleTexts(root);
            stable = now.equals(last) ? stable + 1 : 0;
            last = now;
        }
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("screen " + name + ":");
        for (String text : Screens.visibleTexts(root)) System.out.println("  text: " + text.replace("\n", " | "));
        File png = Screens.writePng(root, new File("target/screenshots/" + name + ".png"));
        System.out.println("  screenshot: " + png.getAbsolutePath());
    }
}
