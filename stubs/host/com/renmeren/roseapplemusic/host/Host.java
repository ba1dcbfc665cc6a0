package com.renmeren.roseapplemusic.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.provider.Settings;

import com.renmeren.roseapplemusic.common.SharedPrefManager;
import com.renmeren.roseapplemusic.data.AppleMusicUserItem;
import com.renmeren.roseapplemusic.network.RoseMemberCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The device around the app, wired for one test: the two servers, the settings and VU meter providers,
 * the device's apps and ANDROID_ID, the queue and audio services, and the app's own services, which
 * are created when bound (Robolectric's real bound services), as Android does.
 */
public final class Host {
    public static final String QUEUE_PACKAGE = "com.renmeren.rosequeue";
    public static final String BOX_PACKAGE = "com.renmeren.multiscreen.mybox";
    public static final String VU_METER_PACKAGE = "com.renmeren.rosevumeter";
    public static final ComponentName QUEUE_SERVICE =
            new ComponentName(QUEUE_PACKAGE, "com.renmeren.rosequeue.service.QueueService");
    public static final ComponentName AUDIO_SERVICE =
            new ComponentName(BOX_PACKAGE, "com.renmeren.audio.RoseAudioPlayService");
    public static final String ANDROID_ID = "5e1f0c8a9b7d6e43";

    private static Host current;

    public final Application app;
    public final MusicData data;
    public final DeviceQueueService queue;
    public final DeviceAudioService audio;
    public final DeviceSettingsProvider settings;
    public final DeviceVuMeterProvider vuMeter;

    private Host(Application app) {
        this.app = app;
        this.data = MusicData.load();
        this.queue = new DeviceQueueService(app);
        this.audio = new DeviceAudioService(app);
        this.settings = Robolectric.setupContentProvider(DeviceSettingsProvider.class, DeviceSettingsProvider.AUTHORITY);
        this.vuMeter = Robolectric.setupContentProvider(DeviceVuMeterProvider.class, DeviceVuMeterProvider.AUTHORITY);
    }

    /** Wires everything for this test's application; call first, before any activity or service starts. */
    public static Host setUp(Application app) {
        CatalogServer.get().reset();
        MemberServer.get().reset();
        System.setProperty("roseapplemusic.catalog.url", CatalogServer.get().url());
        System.setProperty("robolectric.bindRealServices", "true");

        Host host = new Host(app);
        host.settings.put(DeviceSettingsProvider.API_URL, MemberServer.get().apiUrl());
        host.settings.put(DeviceSettingsProvider.MUSIC_API_URL, MemberServer.get().musicApiUrl());
        host.settings.put(DeviceSettingsProvider.ACCESS_KEY, host.data.accessKey());
        host.settings.put(DeviceSettingsProvider.EMAIL, host.data.email());
        host.settings.put(DeviceSettingsProvider.USER_ID, host.data.userId());
        host.settings.put(DeviceSettingsProvider.IS_DEV, "false");
        host.settings.put(DeviceSettingsProvider.PLAY_INFO_MODE, "0");
        host.settings.put(DeviceSettingsProvider.APP_SYNC_MODE, "false");

        host.install(QUEUE_PACKAGE, "com.renmeren.rosequeue.ui.activity.TotalPlaylistActivity");
        host.install(BOX_PACKAGE, "com.renmeren.view.RoseSearchActivity");
        host.install(VU_METER_PACKAGE);
        host.setAndroidId(ANDROID_ID);

        host.register(QUEUE_SERVICE, host.queue);
        host.register(AUDIO_SERVICE, host.audio);
        current = host;
        return host;
    }

    /** The host of the running test. */
    public static Host get() {
        if (current == null || current.app != RuntimeEnvironment.getApplication()) {
            throw new IllegalStateException("Host.setUp was not called for this test");
        }
        return current;
    }

    public void setAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Opens the activity the app started last (Robolectric records starts), or returns null. */
    public ActivityController<? extends Activity> openStartedActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return null;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Signed in as the app leaves it after sign-in: the member server's developer token, then the user's login. */
    public Host signedIn() throws InterruptedException {
        RoseMemberCall.INSTANCE.getShazamToken(app, null);
        Screens.idleUntil(() -> MemberServer.get().developerToken().equals(SharedPrefManager.INSTANCE.getAppleMusicAccessToken()), 10000);
        AppleMusicUserItem user = new AppleMusicUserItem();
        user.setUserToken(data.userToken());
        user.setStorefront(data.storefront());
        SharedPrefManager.INSTANCE.setAppleMusicAccessData(app, user);
        return this;
    }

    /** Signs in on the login screen's page with the data file's user. */
    public void signIn(Activity loginActivity) throws Exception {
        SignInPage.signIn(loginActivity, data.userToken());
    }

    private void install(String packageName, String... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.activities = new ActivityInfo[activities.length];
        for (int i = 0; i < activities.length; i++) {
            ActivityInfo a = new ActivityInfo();
            a.packageName = packageName;
            a.name = activities[i];
            a.applicationInfo = info.applicationInfo;
            a.exported = true;
            info.activities[i] = a;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The binder answers a bind of exactly this component, as the app's intents name it. */
    private void register(ComponentName component, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, binder);
    }
}
