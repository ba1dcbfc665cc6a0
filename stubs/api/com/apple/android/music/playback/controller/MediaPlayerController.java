// Stand-in for the music SDK's media player controller: a plain player with no audio.
// State is 0 stopped, 1 playing, 2 paused; the current item and the position follow prepare, play,
// pause, stop and seekToPosition, the position advances with the clock while playing, and an item
// ends when its duration is reached. Every change is told to the listeners on the calling thread
// (the item end on the main looper) until release.
package com.apple.android.music.playback.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.apple.android.music.playback.TokenProvider;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayerController {
    private static final int STATE_STOPPED = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;

    public interface Listener {
        void onPlayerStateRestored(MediaPlayerController playerController);

        void onPlaybackStateChanged(MediaPlayerController playerController, int previousState, int currentState);

        void onPlaybackStateUpdated(MediaPlayerController playerController);

        void onBufferingStateChanged(MediaPlayerController playerController, boolean buffering);

        void onCurrentItemChanged(MediaPlayerController playerController, PlayerQueueItem previousItem, PlayerQueueItem currentItem);

        void onItemEnded(MediaPlayerController playerController, PlayerQueueItem queueItem, long endPosition);

        void onMetadataUpdated(MediaPlayerController playerController, PlayerQueueItem currentItem);

        void onPlaybackQueueChanged(MediaPlayerController playerController, List<PlayerQueueItem> playbackQueueItems);

        void onPlaybackQueueItemsAdded(MediaPlayerController playerController, int queueInsertionType, int containerType, int itemType);

        void onPlaybackError(MediaPlayerController playerController, MediaPlayerException error);

        void onPlaybackRepeatModeChanged(MediaPlayerController playerController, int currentRepeatMode);

        void onPlaybackShuffleModeChanged(MediaPlayerController playerController, int currentShuffleMode);
    }

    private final TokenProvider tokenProvider;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable itemEnd = this::endCurrentItem;

    private List<PlayerQueueItem> queue = Collections.emptyList();
    private int index = -1;
    private int state = STATE_STOPPED;
    // position at the moment playing started (or the fixed position when not playing)
    private long position;
    private long startedAt;

    MediaPlayerController(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Replaces the queue with the given items and makes items[startIndex] current at position 0.
     * Without both tokens the queue is kept and onPlaybackError is told instead.
     */
    public void prepare(List<PlayerMediaItem> items, int startIndex, boolean playWhenReady) {
        if (TextUtils.isEmpty(tokenProvider.getDeveloperToken()) || TextUtils.isEmpty(tokenProvider.getUserToken())) {
            MediaPlayerException error = new MediaPlayerException("Playback failed", new IllegalStateException("No developer or user token"));
            for (Listener l : listeners) l.onPlaybackError(this, error);
            return;
        }
        if (items.isEmpty()) return;
        handler.removeCallbacks(itemEnd);
        PlayerQueueItem previous = getCurrentItem();
        List<PlayerQueueItem> newQueue = new ArrayList<>();
        for (PlayerMediaItem item : items) newQueue.add(new PlayerQueueItem(item));
        queue = Collections.unmodifiableList(newQueue);
        index = Math.max(0, Math.min(startIndex, queue.size() - 1));
        position = 0;
        startedAt = SystemClock.uptimeMillis();
        for (Listener l : listeners) l.onPlaybackQueueChanged(this, queue);
        for (Listener l : listeners) l.onCurrentItemChanged(this, previous, getCurrentItem());
        if (playWhenReady) {
            play();
        } else if (state == STATE_PLAYING) {
            setState(STATE_PAUSED);
        }
    }

    public PlayerQueueItem getCurrentItem() {
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }

    public void play() {
        if (getCurrentItem() == null || state == STATE_PLAYING) return;
        long duration = getDuration();
        if (duration > 0 && position >= duration) position = 0;
        startedAt = SystemClock.uptimeMillis();
        setState(STATE_PLAYING);
        scheduleItemEnd();
    }

    public void pause() {
        if (state != STATE_PLAYING) return;
        position = getCurrentPosition();
        handler.removeCallbacks(itemEnd);
        setState(STATE_PAUSED);
    }

    /** Stopping ends the current item: onItemEnded is told before the state becomes 0. */
    public void stop() {
        if (state == STATE_STOPPED) return;
        position = getCurrentPosition();
        handler.removeCallbacks(itemEnd);
        PlayerQueueItem item = getCurrentItem();
        if (item != null) {
            for (Listener l : listeners) l.onItemEnded(this, item, position);
        }
        setState(STATE_STOPPED);
    }

    /** Releases the player: a pending item end is dropped and the listeners are told nothing more. */
    public void release() {
        handler.removeCallbacks(itemEnd);
        listeners.clear();
    }

    public void seekToPosition(long positionMs) {
        long duration = getDuration();
        long target = Math.max(0, positionMs);
        position = duration > 0 ? Math.min(target, duration) : target;
        startedAt = SystemClock.uptimeMillis();
        if (state == STATE_PLAYING) scheduleItemEnd();
        for (Listener l : listeners) l.onPlaybackStateUpdated(this);
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean isBuffering() {
        return false;
    }

    public long getCurrentPosition() {
        if (state != STATE_PLAYING) return position;
        long now = position + SystemClock.uptimeMillis() - startedAt;
        long duration = getDuration();
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** Nothing is streamed, so the whole item counts as buffered. */
    public long getBufferedPosition() {
        return getDuration();
    }

    public long getDuration() {
        PlayerQueueItem item = getCurrentItem();
        return item == null ? 0 : item.getItem().getDuration();
    }

    private void setState(int newState) {
        int previous = state;
        state = newState;
        for (Listener l : listeners) l.onPlaybackStateChanged(this, previous, newState);
    }

    private void scheduleItemEnd() {
        handler.removeCallbacks(itemEnd);
        long duration = getDuration();
        if (duration > 0) handler.postDelayed(itemEnd, Math.max(0, duration - getCurrentPosition()));
    }

    // The current item reached its end while playing: the next queue item plays, or the player stops.
    private void endCurrentItem() {
        PlayerQueueItem ended = getCurrentItem();
        if (state != STATE_PLAYING || ended == null) return;
        long duration = getDuration();
        for (Listener l : listeners) l.onItemEnded(this, ended, duration);
        if (getCurrentItem() != ended || state != STATE_PLAYING) return;
        if (index + 1 < queue.size()) {
            index++;
            position = 0;
            startedAt = SystemClock.uptimeMillis();
            for (Listener l : listeners) l.onCurrentItemChanged(this, ended, getCurrentItem());
            scheduleItemEnd();
        } else {
            position = duration;
            setState(STATE_STOPPED);
        }
    }
}
