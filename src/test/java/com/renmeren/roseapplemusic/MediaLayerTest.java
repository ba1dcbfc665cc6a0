/*
 * Checks the playback path from the device queue to the reported state. After signing in and
 * binding the playback service through a fresh browser, the test writes a one-track data file and
 * tells the host's queue to open it. It then waits for the service to play that track, for the
 * media session to carry it as playing, and for the host's audio state to report its title, artist
 * and playing flag. Finally it drops the queue connection by hand and checks that one getter call
 * releases the old connection and binds a new queue service.
 */
package com.renmeren.roseapplemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.renmeren.remotecontrol.CurrentStateItem;
import com.renmeren.roseapplemusic.host.DeviceQueueService;
import com.renmeren.roseapplemusic.host.Host;
import com.renmeren.roseapplemusic.host.HostTestBase;
import com.renmeren.roseapplemusic.host.Screens;
import com.renmeren.roseapplemusic.media.MediaBrowserController;
import com.renmeren.roseapplemusic.media.MediaPlaybackService;
import com.renmeren.roseapplemusic.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The media layer: a track the queue hands over is looked up, becomes the session's item, plays and is reported. */
public class MediaLayerTest extends HostTestBase {

    @Test
    public void queuedTrackIsLookedUpPlayedAndReported() throws Exception {
        Host host = Host.setUp(RuntimeEnvironment.getApplication());
        PlaybackTest.signIn(host);
        MediaBrowserController browser = new MediaBrowserController(host.app);
        MediaPlaybackService service = PlaybackTest.bindService(browser);

        // The device's queue starts a track of a data file: it hands it over with setQueueSingleSource.
        File file = new File(Utils.Companion.getDATA_PATH(), "queue-start.json");
        file.getParentFile().mkdirs();
        // The file holds one catalog song id, 2001, and the playlist name passed below is
        // queue-start, the same as the file's base name.
        Files.write(file.toPath(), "[{\"id\":\"2001\",\"type\":\"songs\"}]".getBytes(StandardCharsets.UTF_8));
        host.queue.setOpenPlaylist("APPLE_MUSIC", "queue-start", null, 0, DeviceQueueService.CLEAN_ADD, 0);

        Screens.idleUntil(() -> service.isPlaying(), 10000);
        // Lantern Light is the catalog's name for 2001, so the service's current item must have
        // been looked up rather than taken from the file, which carries only an id and a type.
        assertEquals("Lantern Light", service.getCurrentItem().getAttributes().getName());
        MediaControllerCompat session = browser.getMediaController();
        Screens.idleUntil(() -> session.getMetadata() != null && session.getPlaybackState() != null
                && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 5000);
        // The session's media id must be the catalog id written to the file.
        assertEquals("2001", session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));

        // The host's audio state is keyed by the source name APPLE_MUSIC and is null until the
        // service first reports, so both checks are in the wait.
        Screens.idleUntil(() -> host.audio.stateOf("APPLE_MUSIC") != null && host.audio.stateOf("APPLE_MUSIC").isPlaying, 5000);
        CurrentStateItem state = host.audio.stateOf("APPLE_MUSIC");
        assertEquals("Lantern Light", state.titleName);
        assertEquals("Marlow Vane", state.artistName);
        assertTrue(state.isPlaying);

        // The queue service disconnected: a getter binds it anew and releases the old binding.
        ServiceConnection old = service.getConnQueue();
        // The disconnect callback is invoked directly on the service's connection, and
        // getShuffleMode is then called as a getter that has to rebind.
        old.onServiceDisconnected(Host.QUEUE_SERVICE);
        service.getShuffleMode();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(old));
        // The new queue service is only present after idling, so the test waits for it rather than
        // asserting at once.
        Screens.idleUntil(() -> service.getMQueueService() != null, 5000);
    }
}
