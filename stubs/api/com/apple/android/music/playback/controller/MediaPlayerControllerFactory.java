// Stand-in for the music SDK's controller factory: makes the local (on-device) player.
package com.apple.android.music.playback.controller;

import android.content.Context;

import com.apple.android.music.playback.TokenProvider;

public final class MediaPlayerControllerFactory {
    private MediaPlayerControllerFactory() {
    }

    public static MediaPlayerController createLocalController(Context context, TokenProvider tokenProvider) {
        return new MediaPlayerController(tokenProvider);
    }
}
