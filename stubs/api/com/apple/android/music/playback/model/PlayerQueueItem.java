// Stand-in for the music SDK's queue entry: one media item in the player's queue.
package com.apple.android.music.playback.model;

public class PlayerQueueItem {
    private final PlayerMediaItem item;

    public PlayerQueueItem(PlayerMediaItem item) {
        this.item = item;
    }

    public PlayerMediaItem getItem() {
        return item;
    }
}
