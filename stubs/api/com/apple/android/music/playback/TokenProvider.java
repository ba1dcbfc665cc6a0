// Stand-in for the music SDK's token provider interface (the SDK is not on Maven Central):
// the player asks it for the tokens a catalog item needs before it plays.
package com.apple.android.music.playback;

public interface TokenProvider {
    String getDeveloperToken();

    String getUserToken();
}
