/*
 * Runs the background music service that owns the Apple Music player and links it to remote
 * controls, a separate queue service and a separate audio-output service. Remote and in-app
 * commands arrive as broadcasts that mIntentReceiver turns into player or queue calls. The queue
 * and audio services are reached over AIDL bindings that are rebuilt whenever a call finds them
 * null. Player callbacks feed a media session and broadcasts, and a Handler loop pushes a
 * CurrentStateItem snapshot to the audio service every 500 until playback pauses, stops or has no
 * item. onCreate builds the session manager before the player so the player can attach to it. The
 * native SDK libraries are loaded in the companion initializer before any instance exists.
 */
package com.renmeren.roseapplemusic.media

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat

import com.apple.android.music.playback.controller.MediaPlayerController
import com.apple.android.music.playback.controller.MediaPlayerControllerFactory
import com.apple.android.music.playback.model.MediaPlayerException
import com.apple.android.music.playback.model.PlayerQueueItem
import com.renmeren.audio.IRoseAudioPlaybackService
import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.AppleMusicTokenProvider
import com.renmeren.roseapplemusic.common.ClickTimeCheckManager
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.PlayAppleMusicControl
import com.renmeren.roseapplemusic.common.RoseWareSharedProvider
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicChartResponse
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicQueueData
import com.renmeren.roseapplemusic.data.FavoriteContentDto
import com.renmeren.roseapplemusic.data.RoseMemberRatingData
import com.renmeren.roseapplemusic.data.RoseMemberRatingInfo
import com.renmeren.roseapplemusic.data.RoseMemberRecentCheckData
import com.renmeren.roseapplemusic.data.RoseMemberRecentCheckResponseData
import com.renmeren.roseapplemusic.data.RoseMemberRecntCheckItem
import com.renmeren.roseapplemusic.data.RoseMemberTrackItem
import com.renmeren.roseapplemusic.data.RoseRatingData
import com.renmeren.roseapplemusic.data.RoseRatingResponse
import com.renmeren.roseapplemusic.data.RoseTrackItem
import com.renmeren.roseapplemusic.model.Song
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.network.RoseMemberCall
import com.renmeren.roseapplemusic.ui.view.ControlPlayView
import com.renmeren.roseapplemusic.utils.LogUtil
import com.renmeren.roseapplemusic.utils.Utils
import com.renmeren.rosequeue.IQueueCallback
import com.renmeren.rosequeue.IQueueService
import com.google.gson.Gson

import java.io.IOException
import java.util.Collections

import retrofit2.Response

/**
 * Implements MediaPlayerController.Listener, so every player event (item change, state change,
 * error, buffering) lands in the override methods of this class.
 */
class MediaPlaybackService : MediaBrowserServiceCompat(), MediaPlayerController.Listener {
    /**
     * Key passed to each queue-service and audio-service call. It is also compared with the
     * "play_type" extras, so shared remote broadcasts only act when they target this player.
     */
    private val APPLE_MUSIC = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()

    private var mPosition = 0
    private var mediaSessionManager: MediaSessionManager? = null
    private var mAudioManager: AudioManager? = null

    private var mediaNotificationManager: MediaNotificationManager? = null
    /**
     * Cleared by moveServiceOutOfStartedState when playback stops.
     */
    private var serviceInStartedState = false
    private var player: MediaPlayerController? = null
    /**
     * Handler message id for the periodic state push. It sits beside SEND_SERVER (1), API_REBIND
     * (2) and CLOCK_UNLOCK (12), and handleMessage tests each id separately, so the values must
     * stay distinct.
     */
    private var REFRESH = 0

    private var mediaBrowserConnection: MediaBrowserConnection? = null

    private val mediaBrowserCallback = MediaBrowserCallback()

    /**
     * Star count for the current track, kept in 0..3. getTrackRoseFav resets it on each item
     * change and setTrackRoseFav cycles it.
     */
    private var mFavCnt = 0

    /**
     * The same list object is handed to MediaSessionManager at construction. setDataSource
     * replaces its contents with one item, and updateQueue and sendItemChangedBroadcast look up
     * the player's store ids here.
     */
    private var mArr: ArrayList<AppleMusicData> = ArrayList()

    /**
     * onGetRoot returns this root. TOP_SONGS_ROOT_ID is sent as the queue identifier with
     * COMMAND_SWAP_QUEUE in setDataSource.
     */
    private val ROOT_ID = MediaPlaybackService::class.java.canonicalName + ".root"
    private val TOP_SONGS_ROOT_ID = MediaPlaybackService::class.java.canonicalName + ".top_songs_root"


    /**
     * setTrackRoseFav returns early whenever checkTime() reports true, so rapid repeated favourite
     * toggles are dropped.
     */
    private val mClickTimeCheck = ClickTimeCheckManager(1000)

    /**
     * Null means the queue service is not connected. Most queue-dependent methods then call
     * initQueueBinder and skip the request instead of retrying it.
     */
    var mQueueService: IQueueService? = null
    var connQueue: ServiceConnection? = null
    var connAudio: ServiceConnection? = null
    var mQueueControl: PlayAppleMusicControl? = null
    /**
     * Set only in onServiceConnected of connAudio and cleared on disconnect. A null value makes
     * callers call initAudioBinder.
     */
    private var audioPlaybackService: IRoseAudioPlaybackService? = null
    private var mAudioBounded = false
    private var mQueueBounded = false

    // 리시버 등록
    private fun registerReceiver() {
        // Every action listed here needs a branch in mIntentReceiver. The receiver is registered
        // once in onCreate and unregistered in onDestroy, and mIntentReceiver is already
        // initialised by then because property initialisers run during construction.
        val filter = IntentFilter().apply {
            addAction("com.renmeren.common.QUEUE_SERVICE_REBIND")
            addAction("com.renmeren.common.QUEUE_SERVICE_REBIND.APPLE_MUSIC")
            addAction(Define.ROSE_AUDIO_PLAY_SERVICE_RESTART)

            addAction(Define.ROSE_APPLE_MUSIC_PLAY)
            addAction(Define.ROSE_APPLE_MUSIC_STATE_PLAY)
            addAction(Define.ACTION_PLAY_APPLE_MUSIC_CHANGE)
            addAction("com.renmeren.play.fav.togglepause")
            addAction("com.renmeren.remote.play.next")
            addAction("com.renmeren.remote.play.prev")
            addAction("com.renmeren.play.togglepause")
            addAction("com.renmeren.remote.play.seekto")
            addAction(Define.ACTION_APPLE_MUSIC_PLAYER_INIT)
            addAction(Define.ACTION_APPLE_MUSIC_LOG_OUT)
            addAction(Define.ACTION_QUEUE_EMPTY)
            addAction(REMOTE_PLAY_REPEAT)
            addAction(REMOTE_PLAY_SHUFFLE)
            addAction(Define.ACTION_ROSE_PLAY_TYPE_CHANGE)
            addAction(Define.ACTION_RENMEREN_APPLE_MUSIC_LOG)
            addAction(Define.ACTION_ROSE_APPLE_MUSIC_RECENT_PLAY)
        }
        registerReceiver(mIntentReceiver, filter)
    }

    /**
     * Shared remote actions (next, prev, seek, shuffle, repeat, favourite) carry a play type and
     * are ignored unless it matches Apple Music. Player-specific actions act unconditionally.
     */
    private val mIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_APPLE_MUSIC_RECENT_PLAY -> {
                    // The value extra is AppleMusicData JSON. Only its id is used to fetch full
                    // song info, and RecentTrackAddListener receives the playlist extra along with
                    // the result.
                    val value = intent.getStringExtra(Define.VALUE)
                    val playList = intent.getStringExtra("playlist")
                    val data = Gson().fromJson<AppleMusicData>(value, AppleMusicData::class.java)
                    AppleMusicCall.getSongInfo(context, data.id.toString(), RecentTrackAddListener(context, playList))
                }

                "com.renmeren.common.QUEUE_SERVICE_REBIND.APPLE_MUSIC" -> initQueueBinder()

                "com.renmeren.common.QUEUE_SERVICE_REBIND" -> initQueueBinder()

                // The audio service reported a restart, so the old binder is dropped and a new
                // binding is made.
                Define.ROSE_AUDIO_PLAY_SERVICE_RESTART -> {
                    initAudioBinder()
                }

                Define.ROSE_APPLE_MUSIC_PLAY -> {
                    // A missing extra, or a failed readTextFile parse, ends handling silently.
                    // Playback then starts at index 0 with the queue's own play type and shuffle
                    // flag.
                    val data = intent.getStringExtra(Define.ROSE_APPLE_MUSIC_PLAY_DATA) ?: return
                    val queueData = Utils.readTextFile<AppleMusicQueueData>(data, null, AppleMusicQueueData::class.java) ?: return
                    if (mQueueControl != null) {
                        mQueueControl!!.setQueue(queueData.tracks!!, 0, queueData.playType, queueData.shuffle)
                    }
                }

                Define.ROSE_APPLE_MUSIC_STATE_PLAY -> {
                    // state changed to play
                    val state = intent.getStringExtra(STATE)
                    // This service broadcasts this action itself with PLAY in
                    // onPlaybackStateChanged, so each start of playback comes back here and
                    // reclaims audio output through initAppleMusicType.
                    if (state == PLAY) {
                        initAppleMusicType()
                    }
                }

                Define.ACTION_ROSE_PLAY_TYPE_CHANGE -> {
                    val currentState: CurrentStateItem? = intent.extras?.getParcelable("currentState")
                    if (currentState != null) {
                        // Another source, neither Apple Music nor NONE, took over. The end-check
                        // flag is set before stop() so onItemEnded does not treat the stop as a
                        // natural track end and advance the queue.
                        if (currentState.playType != ControlConst.PLAY_TYPE.APPLE_MUSIC.toString() && currentState.playType != ControlConst.PLAY_TYPE.NONE.toString()) {
                            mediaSessionManager?.setTrackEndCheck(true)
                            player ?: return
                            player!!.stop()
                        }
                    }
                }

                "com.renmeren.play.fav.togglepause" -> {
                    // extras!! means a broadcast of this action without any extras throws here.
                    val type = intent.extras!!.getString("play_type")
                    if (type != null && type == ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()) {
                        setTrackRoseFav()
                    }
                }
                REMOTE_PLAY_SHUFFLE -> {
                    val type = intent.extras!!.getString("play_type")
                    if (type != null && type == ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()) {
                        toggleShuffle()
                    }
                }
                Define.ACTION_PLAY_APPLE_MUSIC_CHANGE -> {
                    // Same end-check ordering as above: flag first, then rewind to 0 and stop, so
                    // the queue is not told the track completed.
                    mediaSessionManager?.setTrackEndCheck(true)
                    player ?: return
                    player!!.seekToPosition(0)
                    player!!.stop()
                }
                "com.renmeren.remote.play.next" -> {
                    val pType = intent.getStringExtra("play_type")
                    // next is sent as a manual skip, which the queue service can tell apart from
                    // an error skip (NEXT_TYPE_ERROR).
                    if (pType != null && pType == APPLE_MUSIC) {
                        next(NEXT_TYPE_MANUAL)
                    }
                }
                "com.renmeren.remote.play.prev" -> {
                    val pType = intent.getStringExtra("play_type")
                    if (pType != null && pType == APPLE_MUSIC) {
                        prev()
                    }
                }

                "com.renmeren.play.togglepause" -> {
                    // Unlike the other remote actions, this one is filtered by the play type
                    // inside a parcelled CurrentStateItem rather than by a "play_type" string.
                    val currentState: CurrentStateItem? = intent.getParcelableExtra("com.renmeren.play.state.remote.get")
                    if (currentState?.playType == APPLE_MUSIC) {
                        pause_play()
                    }
                }

                "com.renmeren.remote.play.seekto" -> {
                    val type = intent.extras!!.getString("play_type")
                    if (type != null && type == ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()) {
                        // The Int extra, defaulting to 0, is widened to Long and passed straight
                        // to the player. It is in the same unit that getCurrentPosition returns.
                        val userSeek = intent.extras!!.getInt("seekToPosition", 0)
                        setSeek(userSeek.toLong())
                    }

                }
                Define.ACTION_APPLE_MUSIC_PLAYER_INIT -> {
                    // initPlayer does nothing if a player already exists or either token is
                    // missing, so repeating this broadcast is harmless.
                    initPlayer()
                }

                Define.ACTION_APPLE_MUSIC_LOG_OUT -> {
                    try {
                        // The player is stopped only when the audio service reports Apple Music as
                        // the current source, so logging out does not interrupt another source's
                        // playback.
                        if (audioPlaybackService != null && audioPlaybackService!!.currentAudioPlay() == APPLE_MUSIC) {
                            mediaSessionManager?.setTrackEndCheck(true)
                            player?.seekToPosition(0)
                            player?.stop()
                        }
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }

                    // Publishes a NONE state so the audio side forgets the Apple Music track. If
                    // the audio service is not bound, it only rebinds and this update is not sent.
                    if (audioPlaybackService != null) {
                        try {
                            val currentStateItem = CurrentStateItem()
                            currentStateItem.playType = ControlConst.PLAY_TYPE.NONE.toString()
                            audioPlaybackService!!.setMediaState(APPLE_MUSIC, currentStateItem)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }

                    } else {
                        initAudioBinder()
                    }

                }

                Define.ACTION_QUEUE_EMPTY -> {
                    try {
                        // Stops and clears media only when Apple Music owns the output. A
                        // RemoteException from either call abandons the rest of the block.
                        if (audioPlaybackService != null && audioPlaybackService!!.currentAudioPlay() == APPLE_MUSIC) {
                            mediaSessionManager?.setTrackEndCheck(true)
                            player?.seekToPosition(0)
                            player?.stop()
                            audioPlaybackService!!.clearMedia()
                        }
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }

                }
                REMOTE_PLAY_REPEAT -> {
                    val type = intent.extras!!.getString("play_type")
                    if (type != null && type == ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()) {
                        cycleRepeat()
                    }

                }
                // Turns LogUtil output on or off at run time. A missing extra turns it off.
                Define.ACTION_RENMEREN_APPLE_MUSIC_LOG -> LogUtil.isLog = intent.getBooleanExtra(Define.VALUE, false)
            }

        }
    }

    /**
     * Read on every refreshNow cycle. While the queue service is unbound, each read starts a new
     * bind and reports SHUFFLE_NONE.
     */
    val shuffleMode: Int
        get() {
            if (mQueueService == null) {
                initQueueBinder()
                return SHUFFLE_NONE
            }
            return mQueueService!!.shuffle
        }

    /**
     * Same pattern as shuffleMode, but the fallback is REPEAT_ALL.
     */
    val repeatMode: Int
        get() {
            if (mQueueService == null) {
                initQueueBinder()
                return REPEAT_ALL
            }
            return mQueueService!!.repeat
        }

    val favCnt: Int
        get() = this.mFavCnt

    val currentItem: AppleMusicData?
        get() = mediaSessionManager?.currentItem

    /**
     * Raw player state 1 is playing (see convertPlaybackState). Buffering while in state 1 still
     * counts as playing here.
     */
    val isPlaying: Boolean
        get() {
            if (player == null) {
                return false
            }
            // player state 1: playing
            return if (player!!.playbackState == 1) {
                true
            } else false
        }

    /**
     * Order matters. The session manager must exist before initPlayer so setPlayer attaches the
     * player to it. The bindings are asked for before API_REBIND announces the service 500 later,
     * and the browser connection starts last, after the session token has been published.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialize the media browser connection
        mediaBrowserConnection = MediaBrowserConnection(this)
        // Start a new MediaSession
        initMediaSessionManager()
        // Create the Apple Music player
        initPlayer()
        // Start a new MediaNotificationManager
        initMediaNotificationManager()
        registerReceiver()
        ControlPlayView.setService(this)
        mQueueControl = PlayAppleMusicControl(this)
        initAudioBinder()
        initQueueBinder()
        sendMessage(API_REBIND, 500)
        if (mediaBrowserConnection != null) mediaBrowserConnection!!.onStart()
        if (mediaBrowserConnection != null) mediaBrowserConnection!!.registerCallback(mediaBrowserCallback)
    }

    /**
     * START_STICKY keeps the service restarting. Each start re-announces it, but sendMessage
     * collapses starts that come within 500 into one broadcast.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sendMessage(API_REBIND, 500)
        return Service.START_STICKY
    }

    /**
     * Debounce: a pending copy of the message is removed before posting. For example, calls at t=0
     * and t=300 with time 500 deliver once, at t=800.
     */
    fun sendMessage(msg_id: Int, time: Long) {
        mHandler.removeMessages(msg_id)
        mHandler.sendEmptyMessageDelayed(msg_id, time)
    }

    /**
     * Teardown releases the player and session first, then stops receiving broadcasts, then drops
     * the audio callback and both bindings. Pending REFRESH messages are cleared so refreshNow
     * does not run after release.
     */
    override fun onDestroy() {
        super.onDestroy()
        player?.stop()
        player?.release()
        mediaSessionManager?.onDestroy()

        unregisterReceiver(mIntentReceiver)

        if (audioPlaybackService != null) {
            try {
                audioPlaybackService!!.removeCallback(APPLE_MUSIC)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }

        if (connQueue != null) {
            unbindService(connQueue!!)
            mQueueBounded = false
        }
        if (connAudio != null) {
            unbindService(connAudio!!)
            mAudioBounded = false
        }
        mHandler.removeMessages(REFRESH)
        if (mediaBrowserConnection != null) mediaBrowserConnection!!.unregisterCallback(mediaBrowserCallback)
        if (mediaBrowserConnection != null) mediaBrowserConnection!!.onStop()
    }

    /**
     * Any previous connection is unbound first. The new binder arrives asynchronously in
     * onServiceConnected, so the caller that triggered the bind gets no result on this call.
     */
    fun initAudioBinder() {
        if (connAudio != null) {
            unbindService(connAudio!!)
            mAudioBounded = false
        }
        val intent = Intent().apply {
            // Explicit component in another package, so binding works only when that app is
            // installed.
            component = ComponentName("com.renmeren.multiscreen.mybox", "com.renmeren.audio.RoseAudioPlayService")
        }


        connAudio = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {
                audioPlaybackService = null
                mAudioBounded = false
            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                audioPlaybackService = IRoseAudioPlaybackService.Stub.asInterface(service)
                mAudioBounded = true

            }
        }
        bindService(intent, connAudio!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * Rebuilds the queue binding from scratch the same way as initAudioBinder. On connect it
     * registers queueCallback under the Apple Music key, so queue events for this player are
     * delivered to this service.
     */
    private fun initQueueBinder() {
        Log.d(TAG, "[" + TAG + "] " + "initQueueBinder")
        if (connQueue != null) {
            unbindService(connQueue!!)
            mQueueBounded = false
        }
        val intent = Intent().apply {
            component = ComponentName("com.renmeren.rosequeue", "com.renmeren.rosequeue.service.QueueService")
        }

        connQueue = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {
                mQueueService = null
                mQueueBounded = false
            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                mQueueBounded = true
                mQueueService = IQueueService.Stub.asInterface(service)

                try {
                    mQueueService!!.registerCallback(queueCallback, APPLE_MUSIC)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }

            }
        }
        bindService(intent, connQueue!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * The queue service calls back through this stub. Only setRecommandSource and
     * setQueueSingleSource act; the other callbacks are empty.
     */
    var queueCallback: IQueueCallback.Stub = object : IQueueCallback.Stub() {
        override fun setQueueGapLessSource(
            media_id: String?,
            play_db: String?
        ) {
        }

        override fun setQueueTrackInit(
            media_id: String?,
            play_db: String?
        ) {

        }

        override fun onQueueCompletion(media_id: String?) {}

        override fun setRecommandSource(
            media_id: String?,
            playData: String?
        ) {
            // Calls from the queue service in another process arrive on a binder thread, so the
            // blocking execute() calls in getRecommandData do not run on the main looper.
            if (media_id == APPLE_MUSIC) {
                val pItem = Gson().fromJson<AppleMusicData>(playData, AppleMusicData::class.java)
                getRecommandData(pItem)
            }
        }

        override fun setNextAddSource(
            play_db: String?,
            checkAdd: Boolean
        ) {

        }

        override fun setNextSourceRemove() {

        }

        override fun setQueueSingleSource(
            playData: String?
        ) {
            // The guards run in order (network, Apple Music login, unlock check), and each failure
            // reports a different error code to the queue. The unlock case shows a toast through
            // CLOCK_UNLOCK and reports nothing.
            if (playData != null && playData.isNotEmpty()) {
                val pItem = Gson().fromJson<AppleMusicData>(playData, AppleMusicData::class.java)
                LogUtil.logD(TAG, "[" + TAG + "]  " + "setQueueSingleSource")
                if (!Utils.isNetworkState(this@MediaPlaybackService)) {
                    onError(QUEUE_MSG_NETWORK_ERROR)
                    return
                }
                if (!Utils.isAppleMusicLogin(this@MediaPlaybackService)) {
                    onError(QUEUE_MSG_LOGIN_ERROR)
                    return
                }
                if (Utils.getUnlockCheck()) {
                    mHandler.removeMessages(CLOCK_UNLOCK)
                    mHandler.sendEmptyMessageDelayed(CLOCK_UNLOCK, 0)
                    return
                }

                if (mAudioManager != null) {
                    // Audio focus is requested before fetching play info, so focus is already held
                    // when SingleSourceQueueListener receives the song.
                    mAudioManager!!.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                }
                LogUtil.logD(TAG, "[" + TAG + "]  " + "getSongInfo start")
                AppleMusicCall.getPlaySongInfo(applicationContext, pItem, SingleSourceQueueListener(this@MediaPlaybackService))
            }
        }
    }

    /**
     * Only permanent focus loss stops playback, and transient losses are ignored. The end-check
     * flag stops this from being taken as completion.
     */
    val mAudioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            mediaSessionManager?.setTrackEndCheck(true)
            if (player != null) {
                player!!.stop()
            }
        }
    }

    /**
     * Replaces any pending REFRESH so only one refresh loop is ever scheduled.
     */
    private fun queueNextRefresh(delay: Long) {
        val message = mHandler.obtainMessage(REFRESH)
        mHandler.removeMessages(REFRESH)
        mHandler.sendMessageDelayed(message, delay)
    }

    /**
     * If the audio service is not bound, this only starts the bind. When bound, setMedia is called
     * only when a non-null current play type differs from Apple Music; a null play type leaves the
     * media unchanged.
     */
    private fun initAppleMusicType() {
        if (audioPlaybackService == null) {
            initAudioBinder()
        } else {
            val item = audioPlaybackService!!.mediaState
            item.playType?.let {
                if (it != APPLE_MUSIC) {
                    audioPlaybackService?.setMedia(APPLE_MUSIC)
                }
            }
        }
    }

    /**
     * Last position seen by refreshNow. It is reset to -1 on a new source, pause or stop so the
     * next refresh counts as a change.
     */
    private var mOldPos: Long = -1L

    /**
     * Builds a snapshot of the current track and pushes it to the audio service. The return value
     * is the delay before the next run: 0 when there is no current item, which ends the loop in
     * handleMessage, and 500 otherwise.
     */
    private fun refreshNow(): Long {
        val currentState: CurrentStateItem
        if (currentItem == null)
            return 0L

        val playingData = CurrentStateItem()
        val playerItem = currentItem
        val attr = playerItem?.attributes

        if (playerItem != null && attr != null) {
            currentState = playingData.apply {
                playType = APPLE_MUSIC
                isPlaying = this@MediaPlaybackService.isPlaying
                titleName = attr.name
                artistName = attr.artistName
                albumName = attr.albumName
                shuffleMode = this@MediaPlaybackService.shuffleMode
                repeatMode = this@MediaPlaybackService.repeatMode
                favCnt = this@MediaPlaybackService.mFavCnt
                // Art is requested at size 640 for the remote state.
                thumbnail = arrayListOf(Utils.getAppleMusicArt(this@MediaPlaybackService.currentItem, 640))
                duration = this@MediaPlaybackService.getDuration().toString()
                curPosition = this@MediaPlaybackService.getCurrentPosition().toString()
                subAppCurrentData = Gson().toJson(this@MediaPlaybackService.currentItem)
                // Current position plus buffered position, narrowed to Int. For example, 30000 +
                // 45000 gives buf = 75000.
                buf = (this@MediaPlaybackService.getCurrentPosition() + this@MediaPlaybackService.getBuffer()).toInt()
            }

        } else {
            currentState = playingData.apply {
                playType = ControlConst.PLAY_TYPE.NONE.toString()
            }
        }

        // Only logs when the position has not moved while playing. It has no effect on the state
        // sent.
        val pos = getCurrentPosition()
        if (mOldPos != pos) {
            mOldPos = pos
        } else if (isPlaying) {
            LogUtil.logD(TAG, "  getCurrentPosition =  $pos")
        }

        if (audioPlaybackService != null) {
            audioPlaybackService!!.setMediaState(APPLE_MUSIC, currentState)
        } else {
            // A missing audio service only triggers a rebind, so this snapshot is lost. The loop
            // still returns 500, so a later cycle sends again.
            initAudioBinder()
        }
        return 500
    }

    /**
     * Maps the player's store id back to the AppleMusicData in mArr and converts it to a Song. A
     * null id passes a null song to the session manager.
     */
    private fun updateQueue(pMetaData: PlayerQueueItem) {
        var song: Song? = null
        val metaData = pMetaData.item
        val mediaId = metaData.subscriptionStoreId
        if (mediaId != null) {
            val mItem = Utils.getItemforMediaId(mArr, mediaId)
            song = Utils.getSongItem(this, mItem)
        }
        mediaSessionManager?.updateQueue(song)
    }

    private fun initPlayer() {
        val token = SharedPrefManager.getAppleMusicUserToken()
        // Both the user token and the developer token must be non-blank (whitespace counts as
        // blank), and no player may exist yet.
        if (player == null && !token?.trim().isNullOrEmpty()) {
            val developerToken = SharedPrefManager.getAppleMusicAccessToken()
            if (!developerToken?.trim().isNullOrEmpty()) {
                LogUtil.logD(TAG, "[" + TAG + "] " + " >>>  initPlayer()")
                player = MediaPlayerControllerFactory.createLocalController(applicationContext,
                    AppleMusicTokenProvider(this))

                if (player != null) {
                    // Registering this service as listener is what routes all player events to the
                    // overrides below.
                    player!!.addListener(this)
                    mediaSessionManager?.setPlayer(player!!)
                }
            }
        }
    }

    private fun initMediaSessionManager() {
        // Create a new MediaSession
        mediaSessionManager = MediaSessionManager(this, mArr)
        // Publishing the token lets browser clients, including this service's own
        // MediaBrowserConnection, connect to the session.
        sessionToken = mediaSessionManager!!.sessionToken
    }

    private fun initMediaNotificationManager() {
        mediaNotificationManager = MediaNotificationManager(this)
    }

    override fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // detach() without ever sending a result means clients get no children from this service.
        result.detach()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot {
        // Every client gets the same root. No package or uid check is made.
        return MediaBrowserServiceCompat.BrowserRoot(ROOT_ID, null)
    }

    /**
     * Called when the player reaches STOPPED. It leaves the foreground and asks the service to
     * stop.
     */
    private fun moveServiceOutOfStartedState() {
        stopForeground(true)
        stopSelf()
        serviceInStartedState = false
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        stopSelf()
    }

    private fun updatePlaybackState(currentState: Int, buffering: Boolean) {
        val playBackstate = convertPlaybackState(currentState, buffering)
        mediaSessionManager?.updatePlaybackState(playBackstate)

    }

    //  setSource
    internal fun setDataSource(pItem: AppleMusicData) {
        LogUtil.logD(TAG, "[$TAG]  setDataSource")
        val song = Utils.getSongItem(this, pItem) ?: return
        val controller = mediaBrowserConnection?.mediaController ?: return
        // Reset so the first refresh for the new track always counts as a position change.
        mOldPos = -1L
        val extras = Bundle()
        extras.putString(MediaSessionManager.EXTRA_QUEUE_IDENTIFIER, TOP_SONGS_ROOT_ID)
        LogUtil.logD(TAG, "[$TAG]  setDataSource title = ${song.name}")
        val trackMediaMetadata = song.toMediaMetadataCompat()
        val mediaItem = MediaBrowserCompat.MediaItem(trackMediaMetadata.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        val newQueue = ArrayList<MediaBrowserCompat.MediaItem>()
        newQueue.add(mediaItem)
        val queueDescription = mediaItem.description
        mArr.clear()
        mArr.add(pItem)
        // Claims audio output and pushes an initial snapshot before the swap, then tells listeners
        // a source is ready and that video playback should stop.
        audioPlaybackService?.setMedia(APPLE_MUSIC)
        refreshNow()
        sendBroadcast(Intent().setAction("rose.audio.data.source.ready"))
        sendBroadcast(Intent().setAction(Define.ACTION_FUNC_CHECK))
        sendBroadcast(Intent().setAction(Define.ROSE_VIDEO_PLAY_STOP))
        controller.sendCommand(MediaSessionManager.COMMAND_SWAP_QUEUE, extras,
            SetDataSourceResultReceiver(newQueue, controller, queueDescription, mediaBrowserConnection!!))
    }

    /**
     * Builds recommendations from up to two of the seed track's genres. For example, with genres
     * [A, B, C] all mapped, A and B are requested and the loop stops. A genre mapped to "34" does
     * not count toward the two, so the next genre is tried. Each request runs synchronously, and a
     * failed or empty one skips that genre.
     */
    private fun getRecommandData(pItem: AppleMusicData) {
        val retrofit = AppleMusicServiceGenerator.createService(AppleMusicAPI.Client::class.java)
        val header = Utils.getAppleMusicHeaderMap(false)
        val storeFront = SharedPrefManager.getStorefront()

        val attributes = pItem.attributes ?: return
        val genres: List<String> = attributes.genreNames ?: return
        if (genres.isNotEmpty()) {
            val list = ArrayList<RoseTrackItem>()
            var idx = 0
            for (genre in genres) {
                if (idx >= 2)
                    break
                val genreList: Map<String, String> = SharedPrefManager.getGenreIds()
                if (genreList.containsKey(genre)) {
                    val genreId = genreList[genre].toString()
                    if (genreId != "34") {
                        idx++
                        val requestCall = retrofit.requestRecommandList(header, storeFront, genre = genreId)
                        val response: Response<AppleMusicChartResponse> = try { requestCall.execute() } catch (e: IOException) { e.printStackTrace(); continue }
                        val body = response.body() ?: continue

                        val result = body.results ?: continue
                        val songs = result.songs
                        if (songs != null && songs.isNotEmpty()) {
                            val data = songs[0].data
                            if (data != null && data.isNotEmpty()) {
                                for (item in data) {
                                    list.add(RoseTrackItem(ControlConst.PLAY_TYPE.APPLE_MUSIC, Gson().toJson(item)))
                                }
                            }
                        }
                    }
                }
            }
            val recSize = list.size

            var filePath: String? = null
            if (recSize != 0) {
                // Shuffled, then capped at 20. For example, 35 collected tracks give the first 20
                // of the shuffled order, and 12 tracks are all kept.
                Collections.shuffle(list)
                val shuffleList = ArrayList<RoseTrackItem>()
                shuffleList.addAll(list)
                if (list.size > 20) {
                    shuffleList.clear()
                    shuffleList.addAll(list.subList(0, 20))
                }
                // If writing the file fails, the method returns without telling the queue service
                // anything.
                filePath = Utils.setDataFile(shuffleList) ?: return
            }

            try {
                // With no tracks collected, filePath stays null and null is sent. If the queue
                // service is unbound, it is only rebound and the recommendations are dropped.
                if (mQueueService == null) initQueueBinder() else mQueueService!!.setRecommand(APPLE_MUSIC, filePath)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }


    override fun onMetadataUpdated(playerController: MediaPlayerController, playerQueueItem: PlayerQueueItem) {}

    override fun onPlaybackQueueChanged(playerController: MediaPlayerController, playbackQueueItems: List<PlayerQueueItem>) {}

    /**
     * Reports completion to the queue only for natural ends. Every deliberate stop sets the
     * end-check flag first so it is filtered out here.
     */
    override fun onItemEnded(playerController: MediaPlayerController, queueItem: PlayerQueueItem, endPosition: Long) {
        if (mediaSessionManager != null && !mediaSessionManager!!.isTrackEndCheck()) {
            LogUtil.logD(TAG, "[" + TAG + "]  " + "onItemEnded track end")
            if (mQueueService == null) {
                initQueueBinder()
            } else {
                mQueueService!!.onCompletion(APPLE_MUSIC)
            }
        }
    }

    /**
     * A null new item only updates the session state. A real item triggers the refresh loop,
     * change broadcasts, session queue update and rating fetch, and schedules SEND_SERVER 2000
     * later. onPlaybackError cancels it if the track fails first.
     */
    override fun onCurrentItemChanged(playerController: MediaPlayerController, previousItem: PlayerQueueItem?,
                                      currentItem: PlayerQueueItem?) {
        updatePlaybackState(playerController.playbackState, playerController.isBuffering)
        currentItem?.let {
            initAppleMusicType()
            mHandler.sendEmptyMessage(REFRESH)
            sendBroadcast(Intent().setAction("queue.track.change"))
            sendBroadcast(Intent().setAction("rose.audio.open.start"))
            sendBroadcast(Intent().setAction(Define.ROSE_APPLE_MUSIC_STATE_PLAY).putExtra(STATE, PLAY_START))
            sendItemChangedBroadcast(it)
            updateQueue(it)
            getTrackRoseFav()
            mHandler.removeMessages(SEND_SERVER)
            mHandler.sendEmptyMessageDelayed(SEND_SERVER, 2000)
        }
    }

    override fun onPlaybackQueueItemsAdded(playerController: MediaPlayerController, queueInsertionType: Int,
                                           containerType: Int, itemType: Int) {

    }

    override fun onPlaybackRepeatModeChanged(playerController: MediaPlayerController, currentRepeatMode: Int) {

    }

    /**
     * PAUSED and STOPPED send one final snapshot and end the refresh loop. STOPPED also leaves the
     * started state. PLAYING and BUFFERING restart the loop immediately, and queueNextRefresh
     * inside the loop removes any extra pending REFRESH.
     */
    override fun onPlaybackStateChanged(playerController: MediaPlayerController, previousState: Int, currentState: Int) {
        updatePlaybackState(currentState, playerController.isBuffering)
        val playbackState = convertPlaybackState(currentState, playerController.isBuffering)
        when (playbackState) {
            PlaybackStateCompat.STATE_NONE -> LogUtil.logD(TAG, "  onPlaybackStateChanged =  STATE_NONE")
            PlaybackStateCompat.STATE_PAUSED -> {
                LogUtil.logD(TAG, "  onPlaybackStateChanged =  STATE_PAUSED")
                sendBroadcast(Intent().setAction(Define.ROSE_APPLE_MUSIC_STATE_PLAY).putExtra(STATE, PAUSE))

                sendBroadcast(Intent().setAction("rose.audio.pause"))
                mOldPos = -1L
                mHandler.removeMessages(REFRESH)
                refreshNow()
            }
            PlaybackStateCompat.STATE_STOPPED -> {
                LogUtil.logD(TAG, "  onPlaybackStateChanged =  STATE_STOPPED")
                mOldPos = -1L
                mHandler.removeMessages(REFRESH)
                refreshNow()
                moveServiceOutOfStartedState()
            }
            PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING -> {
                LogUtil.logD(TAG, "  onPlaybackStateChanged =  STATE_PLAYING/STATE_BUFFERING")
                val intent = Intent()
                intent.action = Define.ACTION_APPLE_MUSIC_PLAY_DATA
                val title = currentItem?.attributes?.name
                intent.putExtra(Define.MUSIC_TRACK, title)
                val artist = currentItem?.attributes?.artistName
                intent.putExtra(Define.MUSIC_ARTIST, artist)
                sendBroadcast(intent)
                sendBroadcast(Intent().setAction(Define.ROSE_APPLE_MUSIC_STATE_PLAY).putExtra(STATE, PLAY))
                sendBroadcast(Intent().setAction("rose.audio.pause.play"))

                mHandler.sendEmptyMessage(REFRESH)

            }
            else -> {
            }
        }
    }

    // Player states: 0 stopped, 1 playing, 2 paused
    private fun convertPlaybackState(playbackState: Int, buffering: Boolean): Int {
        when (playbackState) {
            0 -> return PlaybackStateCompat.STATE_STOPPED
            1 -> return if (buffering) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PLAYING
            2 -> return PlaybackStateCompat.STATE_PAUSED
        }

        return PlaybackStateCompat.STATE_NONE
    }

    /**
     * Cancels the pending play-start report, then acts 500 later on the main looper based on the
     * cause message. A specific endpoint message triggers a token refresh, and a DRM message
     * replays the current source. A prefixed message has its 11-character prefix stripped by
     * substring(11) and is shown, and any other message is shown as is. The queue gets onError
     * only when a message was shown. A null cause message does nothing.
     */
    override fun onPlaybackError(playerController: MediaPlayerController, playerException: MediaPlayerException) {
        mHandler.removeMessages(SEND_SERVER)
        Handler(Looper.getMainLooper()).postDelayed({
            var retMsg: String? = null
            val apiMsg = playerException.cause?.message
            if (apiMsg != null) {
                LogUtil.logD(TAG, "[" + TAG + "]  " + "  " + "error msg = $apiMsg")
                if (apiMsg == "https://api.music.apple.com/v1/me/storefront") {
                    RoseMemberCall.getShazamToken(applicationContext, PlaybackErrorTokenListener(this@MediaPlaybackService))
                } else if (apiMsg.startsWith("ERROR MSG: ")) {
                    retMsg = apiMsg.substring(11, apiMsg.length)
                } else if (apiMsg.startsWith("DRM Error: -20")) {
                    LogUtil.logD(TAG, "[" + TAG + "]  " + "  " + "DRM Error !!!")
                    Utils.showToast(applicationContext, null)
                    if (mArr.size > 0) {
                        setDataSource(mArr[0])
                    }
                } else {
                    retMsg = apiMsg
                }
            }

            if (retMsg != null) {
                Utils.showToast(applicationContext, retMsg)
                onError(QUEUE_MSG_NON)
            }
        }, 500)

    }

    override fun onPlaybackShuffleModeChanged(playerController: MediaPlayerController, currentShuffleMode: Int) {
    }

    override fun onPlaybackStateUpdated(playerController: MediaPlayerController) {

    }

    /**
     * Start and end of buffering both republish the session state so it switches between BUFFERING
     * and PLAYING.
     */
    override fun onBufferingStateChanged(playerController: MediaPlayerController, bufferingStart: Boolean) {
        updatePlaybackState(playerController.playbackState, playerController.isBuffering)
    }

    override fun onPlayerStateRestored(playerController: MediaPlayerController) {
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process see it. The song
     * extra is null when the store id is missing.
     */
    private fun sendItemChangedBroadcast(currentItem: PlayerQueueItem) {
        var song: Song? = null
        val metaData = currentItem.item
        val mediaId = metaData.subscriptionStoreId
        if (mediaId != null) {
            val mItem = Utils.getItemforMediaId(mArr, mediaId)
            song = Utils.getSongItem(this, mItem)
        }

        val broadcastManager = LocalBroadcastManager.getInstance(this)
        val broadcastMessage = Intent(ACTION_CURRENT_ITEM_CHANGED)
        broadcastMessage.putExtra(EXTRA_CURRENT_ITEM, song)
        broadcastManager.sendBroadcast(broadcastMessage)
    }

    /**
     * Forwards the error code to the queue service, which decides what plays next. If the service
     * is unbound, it only rebinds and the error is not delivered.
     */
    internal fun onError(pType: Int) {
        if (mQueueService == null) {
            initQueueBinder()
        } else {
            mQueueService!!.onError(APPLE_MUSIC, pType)
        }
    }

    private var SEND_SERVER = 1
    private var API_REBIND = 2
    private val CLOCK_UNLOCK = 12
    /**
     * Bound to the looper of the constructing thread, which is the main thread for a Service. All
     * refresh and delayed work therefore runs serially there.
     */
    var mHandler: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == REFRESH) {
                // The loop continues only while refreshNow returns a positive delay.
                val next = refreshNow()
                if (next > 0) {
                    queueNextRefresh(next)
                }
            }
            if (msg.what == SEND_SERVER) {
                // Tells the queue the track has started, 2000 after the item change, unless an
                // error or another item change cancelled it.
                if (mQueueService == null) {
                    initQueueBinder()
                } else {
                    mQueueService!!.onPlayStart(APPLE_MUSIC)
                }
            }
            if (msg.what == API_REBIND) {
                // Announces to other components that this service is running so they can rebind to
                // it.
                sendBroadcast(Intent().setAction(Define.APPLE_MUSIC_SERVICE_RESTART))
            }

            if (msg.what == CLOCK_UNLOCK) {
                Utils.showToast(applicationContext, R.string.clock_unlock_noti)
            }
        }
    }

    /**
     * Cycles the star count 0→1→2→3→0 locally before any request, so every request below reads the
     * new value. The server lookup decides between updating an existing record (roseSetRatingInfo)
     * and creating one (createRating). A count above 0 also adds the song to Apple Music
     * favourites.
     */
    fun setTrackRoseFav() {
        val trackItem = currentItem ?: return
        if (mClickTimeCheck.checkTime()) return
        val ctx = this

        // A Rose logout blocks the toggle entirely, and the count is not changed.
        if (!RoseWareSharedProvider.isLoginState(ctx)) {
            Utils.showToast(ctx, R.string.rose_logout_function_not_support)
            return
        }
        if (mFavCnt < 3) {
            mFavCnt++
        } else {
            mFavCnt = 0
        }
        val getItem = RoseMemberRecntCheckItem().apply {
            type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
            clientKey = trackItem.id
        }
        val reqData = RoseMemberRecentCheckData().apply {
            tracks = arrayListOf(getItem)
        }
        RoseMemberCall.getRecentCheck(ctx, "track", reqData, object : RoseMemberCall.onCallNetworkListener {
            override fun onFail() {
            }

            override fun onSuccess(networkResponse: Response<*>?) {
                val response = networkResponse?.body() as RoseMemberRecentCheckResponseData?
                val id = response?.id
                if (id != null) {
                    roseSetRatingInfo(id.toInt())
                } else {
                    createRating()
                }
            }
        })
        val clientKey = trackItem.id
        if (mFavCnt > 0 && clientKey != null) {
            AppleMusicCall.addToFavorite(applicationContext, "songs", clientKey, null)
        }
    }

    /**
     * Creates a rating record for the current track. Duration is converted from milliseconds to
     * whole seconds; for example, 215400 becomes 215. Success pushes a fresh snapshot and
     * broadcasts FAV_CHANGE.
     */
    private fun createRating() {
        val item = currentItem ?: return
        val reqItem = RoseMemberTrackItem().apply {
            title = item.attributes?.name
            clientKey = item.id
            thumbnailUrl = Utils.getAppleMusicArt(item, 750)
            type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
            setStar(mFavCnt)
            favorite = mFavCnt != 0
            data = item
        }
        val ms = item.attributes?.durationInMillis
        if (ms != null) reqItem.duration = (ms / 1000).toInt()

        val ratingData = RoseMemberRatingData().apply {
            this.tracks = arrayListOf(reqItem)
        }

        RoseMemberCall.setCreate(this, "TRACK", ratingData, object : RoseMemberCall.onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                refreshNow()
                sendBroadcast(Intent().setAction(Define.ACTION_ROSE_CURRENT_PLAY_STATE_REFRESH))
                sendBroadcast(Intent().setAction(Define.ROSE_APPLE_MUSIC_STATE_PLAY).putExtra(STATE, FAV_CHANGE))
            }

            override fun onFail() {
            }
        })
    }

    /**
     * Updates an existing server record by id. The favourite flag is true for any star count above
     * 0.
     */
    private fun roseSetRatingInfo(id: Int) {
        val reqTrack = RoseMemberTrackItem().apply {
            this.id = id
            this.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
        }
        val ratingInfo = RoseMemberRatingInfo().apply {
            star = mFavCnt
            favorite = mFavCnt != 0
        }

        val ratingData = RoseMemberRatingData().apply {
            this.ratingInfo = ratingInfo
            track = reqTrack
        }
        RoseMemberCall.setRating(this, "TRACK", ratingData, object : RoseMemberCall.onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                refreshNow()
                sendBroadcast(Intent().setAction(Define.ACTION_ROSE_CURRENT_PLAY_STATE_REFRESH))
                sendBroadcast(Intent().setAction(Define.ROSE_APPLE_MUSIC_STATE_PLAY).putExtra(STATE, FAV_CHANGE))
            }

            override fun onFail() {
            }
        })
    }

    /**
     * The count is cleared before the request so the previous track's stars are never shown for
     * this one. An empty contents list keeps 0 but still broadcasts, while null contents returns
     * with no broadcast.
     */
    private fun getTrackRoseFav() {
        mFavCnt = 0
        val mediaItem = currentItem ?: return
        val getData = RoseRatingData().apply {
            mediaType = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
        }
        val contentsList = ArrayList<FavoriteContentDto>()
        val favDto = FavoriteContentDto().apply {
            clientKey = mediaItem.id
        }
        contentsList.add(favDto)
        getData.contents = contentsList
        RoseMemberCall.getRating(this, "TRACK", getData, object : RoseMemberCall.onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                val response = networkResponse?.body() as RoseRatingResponse
                val contents = response.contents ?: return
                if (contents.size != 0) {
                    mFavCnt = contents[0].star
                }
                sendBroadcast(Intent().setAction(Define.ROSE_APPLE_MUSIC_STATE_PLAY).putExtra(STATE, FAV_CHANGE))
            }

            override fun onFail() {

            }
        })
    }

    /**
     * The position, buffer and duration getters return 0 when no player exists, so refreshNow can
     * call them at any time.
     */
    fun getCurrentPosition(): Long {
        return if (player == null) {
            0L
        } else player!!.currentPosition
    }

    fun setSeek(position: Long) {
        if (player != null) {
            player!!.seekToPosition(position)
        }
    }

    fun getBuffer(): Long {
        return if (player == null) {
            0L
        } else player!!.bufferedPosition
    }

    fun getDuration(): Long {
        return if (player == null) {
            0L
        } else player!!.duration
    }

    /**
     * Toggles based on raw state 1 (playing), so a buffering player in state 1 is paused.
     */
    fun pause_play() {
        if (player != null) {
            // player state 1: playing
            if (player!!.playbackState == 1) {
                player!!.pause()
            } else {
                player!!.play()
            }
        }
    }

    fun pause() {
        if (player != null) {
            player!!.pause()
        }
    }


    /**
     * Passes -1 to the queue service instead of a mode. The immediate refresh sends the new mode
     * and restarts the refresh loop even while paused.
     */
    fun toggleShuffle() {
        if (mQueueService == null) {
            initQueueBinder()
        } else {
            mQueueService!!.setShuffle(APPLE_MUSIC, -1)
        }

        queueNextRefresh(0)
    }

    /**
     * Same pattern as toggleShuffle, applied to repeat.
     */
    fun cycleRepeat() {
        if (mQueueService == null) {
            initQueueBinder()
        } else {
            mQueueService!!.setRepeat(APPLE_MUSIC, -1)
        }

        queueNextRefresh(0)
    }


    fun setFavorite() {

    }


    /**
     * More than 10000 into the track restarts it; otherwise the queue moves back. For example, at
     * 12000 the track seeks to 0, and at 8000 onPrevPlay is called.
     */
    fun prev() {
        try {
            if (getCurrentPosition() > 10000) {
                setSeek(0)
            } else {
                if (mQueueService == null) {
                    initQueueBinder()
                } else {
                    mQueueService!!.onPrevPlay()
                }
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    /**
     * The mode is forwarded unchanged. The remote "next" broadcast always uses NEXT_TYPE_MANUAL.
     */
    fun next(nextMode: Int) {
        try {
            if (mQueueService == null) {
                initQueueBinder()
            } else {
                mQueueService!!.onNextPlay(nextMode)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

    }

    /**
     * Always returns null. The state snapshot is built in refreshNow instead.
     */
    fun currentStateItem(): CurrentStateItem? = null

    /**
     * Only metadata changes act: each non-null change asks the session for the current track, and
     * MetadataChangedResultReceiver handles the reply.
     */
    inner class MediaBrowserCallback : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {

        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            if (metadata != null) {
                mediaBrowserConnection?.mediaController?.sendCommand(MediaSessionManager.COMMAND_GET_CURRENT_TRACK, null, MetadataChangedResultReceiver())
            }
        }
    }

    /**
     * Connects this service to its own session through MediaBrowserController. On connect it asks
     * for the current track, so state is synced once the controller exists.
     */
    inner class MediaBrowserConnection(context: Context) : MediaBrowserController(context) {

        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {

        }

        override fun onConnected(mediaController: MediaControllerCompat) {
            mediaBrowserConnection?.mediaController?.sendCommand(MediaSessionManager.COMMAND_GET_CURRENT_TRACK, null, ConnectedResultReceiver())
        }
    }

    companion object {
        internal val TAG = MediaPlaybackService::class.java.simpleName

        private val CANONICAL_NAME = MediaPlaybackService::class.java.canonicalName
        val ACTION_CURRENT_ITEM_CHANGED = CANONICAL_NAME + ".action_current_item_changed"
        val EXTRA_CURRENT_ITEM = CANONICAL_NAME + ".extra_current_item"

        /**
         * Values sent under the STATE extra with ROSE_APPLE_MUSIC_STATE_PLAY. The receiver in this
         * class reacts only to PLAY.
         */
        const val PLAY = "play"
        const val PAUSE = "pause"
        const val COMPLETION = "completion"
        const val STATE = "state"
        const val FAV_CHANGE = "fav_change"
        const val SHUFFLE_CHANGE = "shuffle_change"
        const val TOGGLE_CHANGE = "toggle_change"

        const val PLAY_START = "play.start"

        const val REMOTE_PLAY_SHUFFLE = "com.renmeren.play.shuffle"
        const val REMOTE_PLAY_REPEAT = "com.renmeren.play.repeat"


        /**
         * SHUFFLE_NONE and REPEAT_ALL are the values reported by shuffleMode and repeatMode while
         * the queue service is unbound.
         */
        const val SHUFFLE_NONE = 0
        const val SHUFFLE_NORMAL = 1
        const val REPEAT_NONE = 0
        const val REPEAT_CURRENT = 1

        const val REPEAT_ALL = 2

        const val NEXT_TYPE_MANUAL = 0
        const val NEXT_TYPE_ERROR = 1

        /**
         * Error codes passed to onError and on to the queue service. NETWORK and LOGIN come from
         * setQueueSingleSource, and NON follows a playback error that showed a message.
         */
        const val QUEUE_MSG_NON = 0
        const val QUEUE_MSG_PLAY_ERROR = 1

        const val QUEUE_MSG_NETWORK_ERROR = 2
        const val QUEUE_MSG_LOGIN_ERROR = 3

        /**
         * Runs once when the class is initialised, loading the shared C++ runtime before the SDK
         * library. A caught exception is logged and rethrown, so the service class fails to
         * initialise.
         */
        init {

            try {
                System.loadLibrary("c++_shared")
                System.loadLibrary("appleMusicSDK")
            } catch (e: Exception) {
                Log.e(TAG, "Could not load library due to: " + Log.getStackTraceString(e))
                throw e
            }

        }
    }
}
