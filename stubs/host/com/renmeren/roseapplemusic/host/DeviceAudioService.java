package com.renmeren.roseapplemusic.host;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.renmeren.audio.IRoseAudioPlaybackService;
import com.renmeren.remotecontrol.CurrentStateItem;
import com.renmeren.remotecontrol.define.ControlConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's audio service (com.renmeren.multiscreen.mybox/com.renmeren.audio.RoseAudioPlayService):
 * knows which app's player is the current one and keeps each play type's now-playing state. A change of
 * player is announced with ACTION_ROSE_PLAY_TYPE_CHANGE and the new player's state ("currentState").
 */
public class DeviceAudioService extends IRoseAudioPlaybackService.Stub {
    private static final String NONE = ControlConst.PLAY_TYPE.NONE.toString();

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, CurrentStateItem> states = new HashMap<>();
    private final List<String> removedCallbacks = new ArrayList<>();
    private String current = NONE;

    public DeviceAudioService(Context context) {
        this.context = context;
    }

    /** A copy, as the state would cross a process boundary. */
    private static CurrentStateItem copy(CurrentStateItem item) {
        Parcel p = Parcel.obtain();
        try {
            item.writeToParcel(p, 0);
            p.setDataPosition(0);
            return CurrentStateItem.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    @Override
    public synchronized String currentAudioPlay() {
        return current;
    }

    @Override
    public synchronized void setMedia(String playType) {
        if (playType == null || playType.equals(current)) return;
        current = playType;
        CurrentStateItem state = getMediaState();
        main.post(() -> context.sendBroadcast(new Intent("com.renmeren.common.ACTION_ROSE_PLAY_TYPE_CHANGE")
                .putExtra("currentState", state)));
    }

    @Override
    public synchronized void setMediaState(String playType, CurrentStateItem state) {
        if (playType != null && state != null) states.put(playType, copy(state));
    }

    /** The current player's state; one of play type NONE when nothing plays. */
    @Override
    public synchronized CurrentStateItem getMediaState() {
        CurrentStateItem state = states.get(current);
        if (state != null) return copy(state);
        CurrentStateItem none = new CurrentStateItem();
        none.playType = current;
        return none;
    }

    @Override
    public synchronized void clearMedia() {
        states.remove(current);
        current = NONE;
    }

    @Override
    public synchronized void removeCallback(String playType) {
        removedCallbacks.add(playType);
    }

    // Read access for tests.

    /** The state last set for a play type, or null. */
    public synchronized CurrentStateItem stateOf(String playType) {
        CurrentStateItem state = states.get(playType);
        return state == null ? null : copy(state);
    }

    public synchronized List<String> removedCallbacks() {
        return new ArrayList<>(removedCallbacks);
    }
}
