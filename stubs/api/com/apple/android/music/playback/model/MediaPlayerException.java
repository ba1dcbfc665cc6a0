// Stand-in for the music SDK's playback error; its cause carries the message.
package com.apple.android.music.playback.model;

public class MediaPlayerException extends Exception {
    public MediaPlayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
