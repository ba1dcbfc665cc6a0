// Stand-in for the music SDK's media item: a catalog song id and its length.
package com.apple.android.music.playback.model;

public class PlayerMediaItem {
    private final String subscriptionStoreId;
    private final long duration;

    public PlayerMediaItem(String subscriptionStoreId, long duration) {
        this.subscriptionStoreId = subscriptionStoreId;
        this.duration = duration;
    }

    public String getSubscriptionStoreId() {
        return subscriptionStoreId;
    }

    public long getDuration() {
        return duration;
    }
}
