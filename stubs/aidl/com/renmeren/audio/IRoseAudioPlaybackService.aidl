// Stands in for the device's audio service contract (com.renmeren.multiscreen.mybox/com.renmeren.audio.RoseAudioPlayService).
package com.renmeren.audio;

import com.renmeren.remotecontrol.CurrentStateItem;

interface IRoseAudioPlaybackService {
    String currentAudioPlay();
    void setMedia(String playType);
    void setMediaState(String playType, in CurrentStateItem state);
    CurrentStateItem getMediaState();
    void clearMedia();
    void removeCallback(String playType);
}
