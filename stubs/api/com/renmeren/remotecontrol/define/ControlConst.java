package com.renmeren.remotecontrol.define;

/** Stands in for the device's remote-control library: the play types its apps name each other by. */
public class ControlConst {

    public enum PLAY_TYPE {
        NONE, APPLE_MUSIC, TIDAL, QOBUZ
    }
}
