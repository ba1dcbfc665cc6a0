/*
 * Holds compile-time constants shared across the app: broadcast action strings, short key strings,
 * a few numeric codes, and two build flags. The action strings are matched as exact text by the
 * Intent system, so senders and receivers must agree on every character. The numeric codes fall
 * into small groups, and values repeat across groups. Nothing here changes at runtime.
 */
package com.renmeren.roseapplemusic.common

object Define {
    /**
     * Both flags are compile-time false, so any branch guarded by them is fixed when the app is
     * built, and changing one needs a rebuild.
     */
    const val IS_DEV = false
    const val onlyLog = false

    /**
     * Changing any action string below breaks every sender or receiver that still uses the old
     * text, including ones in other packages.
     */
    const val ROSE_AUDIO_PLAY_SERVICE_RESTART = "com.renmeren.common.ACTION_ROSE_AUDIO_PLAY_SERVICE_RESTART"
    const val ACTION_ROSE_GO_TO_TOTAL_PLAYER = "com.renmeren.common.ACTION_ROSE_GO_TO_TOTAL_PLAYER"
    const val ACTION_ROSE_GO_TO_TOTAL_QUEUE = "com.renmeren.common.ACTION_ROSE_GO_TO_TOTAL_QUEUE"
    const val ACTION_ROSE_PLAY_TYPE_CHANGE = "com.renmeren.common.ACTION_ROSE_PLAY_TYPE_CHANGE"
    const val ACTION_ROSE_QUEUE_LAST_SONG_PLAY_STOP = "com.renmeren.common.ACTION_ROSE_QUEUE_LAST_SONG_PLAY_STOP"
    const val ACTION_ROSE_VIDEO = "com.renmeren.common.ACTION_ROSE_VIDEO"
    const val ACTION_ROSE_VIDEO_SEND_DATA = "com.renmeren.common.ACTION_ROSE_VIDEO_SEND_DATA"
    const val APPLE_MUSIC_SERVICE_RESTART = "com.renmeren.common.SERVICE_RESTART"
    const val APPLE_MUSIC_VIDEO_SERVICE_RESTART = "com.renmeren.applemusic.video.SERVICE_RESTART"
    const val ACTION_APPLE_MUSIC_PLAYER_INIT = "com.renmeren.applemusic.player.init"
    const val ACTION_APPLE_MUSIC_PLAY_DATA = "com.renmeren.roseqobuz.pod.ACTION_APPLE_MUSIC_PLAY_DATA"
    const val ACTION_APPLE_MUSIC_LOG_OUT = "com.renmeren.applemusic.logout"
    const val ACTION_FOCUS_KEYBOARD = "com.renmeren.common.ACTION_FOCUS_KEYBOARD"
    const val ACTION_RENMEREN_APPLE_MUSIC_LOG = "com.renmeren.common.ACTION_RENMEREN_APPLE_MUSIC_LOG"
    const val ACTION_MUSIC_EMPTY_DATA = "com.renmeren.common.ACTION_MUSIC_EMPTY_DATA"
    const val ACTION_ROSE_CURRENT_PLAY_STATE_REFRESH = "com.renmeren.common.ACTION_ROSE_CURRENT_PLAY_STATE_REFRESH"
    const val ACTION_ROSE_APPLE_MUSIC_RECENT_PLAY = "com.renmeren.common.ACTION_ROSE_APPLE_MUSIC_RECENT_PLAY"
    const val ACTION_DEVIE_ID = "com.renmeren.common.ACTION_DEVIE_ID"
    /**
     * These two keys are equal to their own names.
     */
    const val BR_VALUE = "BR_VALUE"
    const val BR_KEY = "BR_KEY"
    /**
     * These are Int constants, not Byte. Each fits in one unsigned byte (0 to 255), so comparing
     * one with a signed Kotlin Byte needs masking with 0xFF first, because 0xAA read as a Byte is
     * -86.
     */
    const val RX_HEADER0 = 0xAA //170
    const val RX_HEADER1 = 0x20 //32
    const val RX_MUTE_STATUS = 0xA1 //161
    /**
     * These two values differ only in the lowest bit, 1 versus 0.
     */
    const val RX_MUTE_ON = 0x01
    const val RX_MUTE_OFF = 0x00
    /**
     * Short key strings. Unlike the actions above, they have no package prefix.
     */
    const val VALUE = "Value"
    const val TYPE = "Type"
    const val MUSIC_ARTIST = "music_artist"
    const val MUSIC_TRACK = "music_track"
    const val SYNC_TYPE = "sync_type"

    const val SYNC_APP_TYPE = "sync_app_type"
    const val TRACK_POSITION = "track_position"
    const val APP_PLAYLIST_ID = "app_playlist_id"

    /**
     * Three consecutive values, 17 to 19, which must stay distinct wherever they are compared.
     */
    const val MUSIC_QUEUE_FROM_DIRECT_ADD = 17
    const val MUSIC_QUEUE_FROM_CLEAN_ADD = 18
    const val MUSIC_QUEUE_FROM_NEXT_ADD = 19

    /**
     * The numeric groups overlap: PLAYLIST_POPUP and RX_MUTE_ON are both 1, so a value has meaning
     * only within its own group.
     */
    const val PLAYLIST_DEFAULT = 0
    const val PLAYLIST_POPUP = 1
    const val PLAYLIST_FAVORITE_CREATE_APP_TO_ROSE = 11
    /**
     * These two codes must stay distinct from each other so that one can be told from the other.
     */
    const val REMOTE_ENTER = 1234
    const val REMOTE_CANCEL = 5678

    const val VU_FINISH = "com.renmeren.common.VU_FINISH"
    const val AUDIO_SHOUT_DOWN = "com.renmeren.audio.shout.down"
    /**
     * A platform broadcast name outside the com.renmeren namespace, so its value is set by the
     * system rather than by this app.
     */
    const val HDMIINTENT = "android.intent.action.HDMI_PLUGGED"

    const val ROSE_VIDEO_PLAY_STOP = "com.renmeren.rose.video.play.stop"

    /**
     * This group uses the shorter com.renmeren.applemusic prefix rather than com.renmeren.common.
     */
    const val ROSE_APPLE_MUSIC_PLAY_LIST_UPDATE = "com.renmeren.applemusic.list.update"
    const val ROSE_APPLE_MUSIC_PLAY_DATA = "com.renmeren.applemusic.play_data"
    const val ROSE_APPLE_MUSIC_PLAY = "com.renmeren.applemusic.play"
    const val ROSE_APPLE_MUSIC_STATE_PLAY_READY = "com.renmeren.applemusic.state.play.ready"
    const val ROSE_APPLE_MUSIC_STATE_PLAY = "com.renmeren.applemusic.state.play"
    const val ROSE_APPLE_MUSIC_PLAY_POSITION = "com.renmeren.applemusic.play_position"
    const val ACTION_PLAY_APPLE_MUSIC_MV_CHANGE = "com.renmeren.applemusic.mv.change"
    const val ACTION_PLAY_APPLE_MUSIC_CHANGE = "com.renmeren.roseapplemusic.change"
    const val APPLE_MUSIC_SUBSCRIBE_NOTI = "apple.music.subscribe.noti"

    const val ROSE_SEARCH_RESULT = "com.renmeren.common.ROSE_SEARCH_RESULT"

    const val ROSE_SYNC_APP = "com.renmeren.common.ROSE_SYNC_APP"
    const val ROSE_SYNC_SINGLE = "com.renmeren.common.ROSE_SYNC_SINGLE"

    const val ROSE_SYNC_MODE_CHANGE = "com.renmeren.common.ROSE_SYNC_MODE_CHANGE"
    const val ROSE_SYNC_CHECK = "com.renmeren.common.ROSE_SYNC_CHECK"

    const val ACTION_BLUETOOTH_DISCONNECT = "com.renmeren.common.ACTION_BLUETOOTH_DISCONNECT"

    const val ACTION_QUEUE_EMPTY = "com.renmeren.common.ACTION_QUEUE_EMPTY"

    const val ACTION_LOGIN_STATE_CHANGE = "com.renmeren.common.ACTION_LOGIN_STATE_CHANGE"
    const val ACTION_REMOTE_HDMI_TOGGLE = "com.renmeren.common.ACTION_REMOTE_HDMI_TOGGLE"
    const val ACTION_ROSE_UDP_WARE = "com.renmeren.common.ACTION_ROSE_UDP_WARE"

    const val ROSE_SYNC_CHECK_VALUE = "com.renmeren.common.ROSE_SYNC_CHECK_VALUE"


    const val ACTION_ROSE_KEY_CODE = "com.renmeren.common.ACTION_ROSE_KEY_CODE"
    const val ACTION_ROSE_KEY_OPTION = "com.renmeren.common.ACTION_ROSE_KEY_OPTION"

    const val ACTION_ROSE_BYTE_COMMAND = "com.renmeren.common.ACTION_ROSE_BYTE_COMMAND"
    const val ACTION_ROSE_SERVICE = "com.renmeren.common.ACTION_ROSE_SERVICE"

    const val ACTION_DUAL_WINDOW_SEND_CLOSE = "com.renmeren.common.ACTION_DUAL_WINDOW_SEND_CLOSE"
    const val ACTION_DUAL_WINDOW_SEND_HDMI_OFF = "com.renmeren.common.ACTION_DUAL_WINDOW_SEND_HDMI_OFF"
    const val ACTION_DUAL_DISPLAY_SUSPEND = "com.renmeren.common.ACTION_DUAL_DISPLAY_SUSPEND"

    const val ACTION_HOME_COMMAND_EVENT = "com.renmeren.common.ACTION_HOME_COMMAND_EVENT"
    /**
     * These two actions have no package prefix, so both sides must use this exact short text.
     */
    const val ACTION_ROSE_QUEUE_SHUFFLE_CHANGE = "queue.shuffle.change"
    const val ACTION_ROSE_QUEUE_REPEAT_CHANGE = "queue.cycle.change"
    const val ACTION_FAVORITE_CREATE = "com.renmeren.common.ACTION_FAVORITE_CREATE"
    const val ACTION_FUNC_CHECK = "com.renmeren.func.check"
    const val ACTION_ROSE_QUEUE_RECENT_TRACK_ADD = "com.renmeren.common.ACTION_ROSE_QUEUE_RECENT_TRACK_ADD"

    const val ACTION_SHOW_TOAST_NOTI = "com.renmeren.show.toast.noti"

}
