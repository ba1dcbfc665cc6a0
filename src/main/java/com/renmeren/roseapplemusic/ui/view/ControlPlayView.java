/*
 * Shows and drives playback for a shared MediaPlaybackService held in a static field, so every
 * instance reads the same service. It inflates one of several layouts and wires the buttons and
 * the seek bar. Attaching registers a broadcast receiver and pulls the current track, play state,
 * position, shuffle/repeat and favorite count; detaching unregisters it. Service broadcasts
 * trigger the same refresh methods. While the play button is selected, a handler message re-posts
 * itself every 500 ms to update the times and the seek bar. Nothing reads or commands the service
 * until setService has been called; each entry point returns early while it is null.
 */
package com.renmeren.roseapplemusic.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renmeren.roseapplemusic.R;
import com.renmeren.roseapplemusic.common.ClickTimeCheckManager;
import com.renmeren.roseapplemusic.common.Define;
import com.renmeren.roseapplemusic.common.RoseWareSharedProvider;
import com.renmeren.roseapplemusic.data.AppleMusicData;
import com.renmeren.roseapplemusic.media.MediaPlaybackService;
import com.renmeren.roseapplemusic.ui.listener.onControlPlayAttachFinish;
import com.renmeren.roseapplemusic.utils.LogUtil;
import com.renmeren.roseapplemusic.utils.Utils;

import java.util.ArrayList;

public class ControlPlayView extends RelativeLayout implements View.OnClickListener {
    private String TAG = ControlPlayView.class.getSimpleName();

    /**
     * Values of the frameType attribute; init compares mFrameType only against LARGE (2), so 0, 1
     * or any other value gets the compact layout.
     */
    private static int SMALL = 0;
    private static int DEFAULT = 1;
    private static int LARGE = 2;


    /**
     * Called at the end of every setCurrentPlay with the service's current item, which may be
     * null.
     */
    public interface onChangeListener {
        void onChange(AppleMusicData data);
    }

    private TextView mTvCurrentTitle;       // 현재 재생중인 곡 Title

    private TextView mTvAudioQuality;       // 고음질 문구
    private TextView mTvAudioQualityOrg;    // 무손실 음질 문구
    private ImageView mIvAudioQuality;      // 해상도 이미지

    private TextView mTvAtristName;

    private TextView mTvPlayingTime;
    private TextView mTvTotalTime;
    private SeekBar mSeekBar;
    private CustomPlayView mPlayBtn;
    private ImageView mIvFavorite;          // 즐겨찾기 이미지
    private ImageView mIvShuffle;           // shuffle
    private ImageView mIvRepeat;            // repeat 1,2,3

    private boolean isQueueControlView; // True, 재생목록

    private ClickTimeCheckManager mClickTimeCheck; // play Repeat Shuffle 에 더블클릭에 대한 처리 하기 위해서 클릭속도 체크

    private Context mContext;
    private BroadcastReceiver mIntentReceiver;

    /**
     * Static, so setService on any instance changes it for all of them; handlers and receivers
     * read it at the moment they run.
     */
    public static MediaPlaybackService mService = null;

    /**
     * Last progress reported by the seek bar; it is reset when a drag starts and sent to the
     * service when the drag ends.
     */
    private int mPosOverride = 0;

    private onChangeListener mChangeListener;

    /**
     * While true, play button taps are ignored; onRequestLoading and the PLAY/PAUSE broadcast
     * clear it.
     */
    private boolean mIsLoading = false;

    /**
     * Receives the current item after each PLAY or PAUSE state broadcast.
     */
    onControlPlayAttachFinish listener;

    /**
     * Delay in milliseconds between two position refreshes by mHandler.
     */
    private final int CHECK_PERION = 500;

    private boolean mNetworkRequesting;

    /**
     * Filled by initAttrs before init reads it; the one-argument constructor leaves it at 0.
     */
    private int mFrameType = 0;

    public ControlPlayView(Context context) {
        super(context);
        init(context);
    }

    public ControlPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before init, because init chooses the layout from mFrameType.
        initAttrs(context, attrs);
        init(context);
    }

    public ControlPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        init(context);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ThumbStyle,
                0, 0);

        // Defaults to 0 when the attribute is absent; recycle returns the TypedArray to the system
        // pool.
        mFrameType = typedArray.getInteger(R.styleable.ThumbStyle_frameType, 0);
        typedArray.recycle();
    }

    private void init(Context context) {
        LogUtil.logD(TAG, "init");
        this.mContext = context;
        // The large frame picks one of three layouts from the stored play-info mode: 1 gives the
        // default view, 2 the big view, and any other value cus_play_view.
        if (mFrameType == LARGE) {
            int mode = RoseWareSharedProvider.getPlayInfoMode(context);
            switch (mode) {
                case 1:
                    LayoutInflater.from(mContext).inflate(R.layout.cus_play_default_view, this, true);
                    break;
                case 2:
                    LayoutInflater.from(mContext).inflate(R.layout.cus_play_big_view, this, true);
                    break;
                default:
                    LayoutInflater.from(mContext).inflate(R.layout.cus_play_view, this, true);
                    break;
            }
        } else {
            LayoutInflater.from(mContext).inflate(R.layout.custom_control_play, this, true);
            // Only the compact layout carries the expand button, so it is looked up in this branch
            // alone.
            findViewById(R.id.iv_expan).setOnClickListener(this);
        }
        // Every layout above must provide these ids; a missing one leaves a null field, and the
        // listener calls below would throw.
        mTvCurrentTitle = findViewById(R.id.tv_current_title);
        mTvAudioQuality = findViewById(R.id.tv_audioQuality);
        mTvAudioQualityOrg = findViewById(R.id.tv_audioQuality_org);
        mTvAtristName = findViewById(R.id.tv_current_artistnm);
        mTvPlayingTime = findViewById(R.id.tv_play_time);
        mTvTotalTime = findViewById(R.id.tv_duration_time);
        mIvShuffle = findViewById(R.id.iv_shuffle); //random
        mIvRepeat = findViewById(R.id.iv_repeat); //repeat
        mIvShuffle.setOnClickListener(this);
        mIvRepeat.setOnClickListener(this);
        // A selected TextView is what lets a marquee-ellipsized title scroll, if the layout sets
        // that ellipsize mode.
        mTvCurrentTitle.setSelected(true);
        mSeekBar = findViewById(R.id.sb_play_progress);
        mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // Starts at 0 until a duration is known; later refreshes replace it with the service
        // duration.
        mSeekBar.setMax(0);
        mIvFavorite = findViewById(R.id.iv_favorite);
        mIvAudioQuality = findViewById(R.id.iv_audio_quality);
        mPlayBtn = findViewById(R.id.play_btn);
        // A View keeps one click listener, so this replaces the key-broadcast listener
        // CustomPlayView installs in its own init; taps reach onClick here instead.
        mPlayBtn.setOnClickListener(this);
        mClickTimeCheck = new ClickTimeCheckManager(300);
        mIvFavorite.setOnClickListener(this);
        findViewById(R.id.iv_prev).setOnClickListener(this);
        findViewById(R.id.iv_next).setOnClickListener(this);
        findViewById(R.id.iv_playlist).setOnClickListener(this);
        findViewById(R.id.iv_queue).setOnClickListener(this);
    }

    /**
     * Only stores the service; views update on the next attach, broadcast or handler tick.
     */
    public static void setService(MediaPlaybackService mService) {
        ControlPlayView.mService = mService;
    }

    public MediaPlaybackService getService() {
        return mService;
    }

    public void setChangeListener(onChangeListener listener) {
        this.mChangeListener = listener;
    }

    public void setListener(onControlPlayAttachFinish listener){
        this.listener = listener;
    }

    public void setQueueControlView(boolean queueControlView) {
        isQueueControlView = queueControlView;
    }

    /**
     * Selected state shows the pause icon and every other state the play icon; the empty state set
     * matches anything, so it must be added after the selected entry.
     */
    private Drawable setImageSelector() {
        Bitmap pauseImg = BitmapFactory.decodeResource(getResources(), R.drawable.music_ico_pause);
        Bitmap playImg = BitmapFactory.decodeResource(getResources(), R.drawable.music_ico_play);
        BitmapDrawable pause = new BitmapDrawable(getResources(), pauseImg);
        BitmapDrawable play = new BitmapDrawable(getResources(), playImg);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected}, pause);
        drawable.addState(new int[]{}, play);

        return drawable;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes right after attaching so the bar shows current state without waiting for the
        // next broadcast.
        registerIntent();
        setCurrentPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(mIntentReceiver != null) {
            // Nulling the field makes the next registerIntent build a fresh receiver; the position
            // loop needs no stop here because mHandler stops re-posting once the view is detached.
            mContext.unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }
    }

    public void setUiUpdate(boolean update) {
        // true posts a tick with no delay, which keeps re-posting itself while playing; false
        // drops any pending tick and so ends the chain.
        if(update) mHandler.sendEmptyMessageDelayed(0, 0);
        else       mHandler.removeMessages(0);
    }

    public void registerIntent() {
        LogUtil.logD(TAG, "registerIntent");
        IntentFilter f = new IntentFilter();
        f.addAction(Define.ROSE_APPLE_MUSIC_STATE_PLAY);
        f.addAction(Define.ACTION_ROSE_QUEUE_SHUFFLE_CHANGE);
        f.addAction(Define.ACTION_ROSE_QUEUE_REPEAT_CHANGE);
        f.addAction(Define.ACTION_ROSE_QUEUE_LAST_SONG_PLAY_STOP);
        f.addAction(Define.ACTION_APPLE_MUSIC_LOG_OUT);

        // The receiver is built once per registration cycle and reused, but registration itself
        // happens on every call.
        if(mIntentReceiver == null) {
            mIntentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        switch (action) {
                            case Define.ROSE_APPLE_MUSIC_STATE_PLAY:
                                String state = intent.getStringExtra(MediaPlaybackService.STATE);
                                // Every state broadcast first clears the loading spinner, even
                                // before checking for a service.
                                onRequestLoading(false);
                                if (mService == null) return;
                                switch (state) {
                                    // PLAY_START only hides the spinner; the full refresh below
                                    // still runs for every state.
                                    case MediaPlaybackService.PLAY_START:
                                        mPlayBtn.showProgress(false);
                                        break;
                                    case MediaPlaybackService.PLAY:
                                    case MediaPlaybackService.PAUSE:
                                        onRequestLoading(false);
                                        mIsLoading = false;
                                        // The play button's selected flag follows isPlaying, which
                                        // also controls whether the position loop runs.
                                        if (mService.isPlaying()) {
                                            mPlayBtn.setSelected(true);
                                            startCheckTimer();
                                        } else mPlayBtn.setSelected(false);

                                        if(listener != null)
                                            listener.onFinish(mService.getCurrentItem());

                                        break;
                                    case MediaPlaybackService.SHUFFLE_CHANGE:
                                    case MediaPlaybackService.TOGGLE_CHANGE:
                                        setRepeatShuffle();
                                        break;
                                    case MediaPlaybackService.FAV_CHANGE:
                                        updateFavorite();
                                        break;
                                }

                                // Whatever the state, the broadcast ends with a full refresh of
                                // track, times and icons.
                                setCurrentPlay();
                                break;
                            case Define.ACTION_ROSE_QUEUE_SHUFFLE_CHANGE:
                            case Define.ACTION_ROSE_QUEUE_REPEAT_CHANGE:
                                setRepeatShuffle();
                                break;
                            case Define.ACTION_ROSE_QUEUE_LAST_SONG_PLAY_STOP:
                                setCurrentPlay();
                                break;
                            case Define.ACTION_APPLE_MUSIC_LOG_OUT:
                                // Log-out clears the views to the empty-playlist state without
                                // asking the service.
                                initData();
                                break;
                        }

                    }
                }
            };
        }
        mContext.registerReceiver(mIntentReceiver, f); // 브로드캐스트 리시버를 등록한다.
    }

    /**
     * Resets every field to the empty state; secToTime(0) shows both times as zero and the seek
     * bar gets max and progress 0.
     */
    private void initData(){
        mTvCurrentTitle.setText(mContext.getResources().getString(R.string.emptyplaylist));
        mIvAudioQuality.setVisibility(View.GONE);
        mTvAudioQuality.setText("");
        mTvAudioQualityOrg.setText("");
        mTvAtristName.setText("");
        mTvPlayingTime.setText(Utils.Companion.secToTime(0));
        mTvTotalTime.setText(Utils.Companion.secToTime(0));
        mSeekBar.setMax(0);
        mSeekBar.setProgress(0);
        mPlayBtn.setSelected(false);
    }

    private void setRepeatShuffle() {
        if(mService == null) return;
        // Only SHUFFLE_NORMAL selects the shuffle icon; any other mode deselects it.
        mIvShuffle.setSelected(mService.getShuffleMode() == MediaPlaybackService.SHUFFLE_NORMAL);
        // repeat, shuffle 결정
        switch (mService.getRepeatMode()) { // repeat
            case MediaPlaybackService.REPEAT_NONE:
                mIvRepeat.setBackgroundResource(R.drawable.music_ico_all_2);
                break;
            case MediaPlaybackService.REPEAT_CURRENT:
                mIvRepeat.setBackgroundResource(R.drawable.music_ico_all_1);
                break;
            case MediaPlaybackService.REPEAT_ALL:
                mIvRepeat.setBackgroundResource(R.drawable.music_ico_all_3);
                break;
        }
    }

    /**
     * Pulls the whole display from the service. A null item or null attributes leaves the old
     * title but clears the artist, and the quality texts are always cleared.
     */
    private void setCurrentPlay() {
        if (mService == null) return;
        LogUtil.logD(TAG, "Control play Broadcast");

        AppleMusicData data = mService.getCurrentItem();
        String artistName;
        if (data != null && data.getAttributes() != null) {
            mTvCurrentTitle.setText(data.getAttributes().getName());
            artistName = data.getAttributes().getArtistName();
            updateFavorite();
        } else artistName = "";

        mTvAudioQuality.setText("");
        mTvAudioQualityOrg.setText("");
        mTvAtristName.setText(artistName);

        if(mService.isPlaying()) {
            mPlayBtn.setSelected(true);
            startCheckTimer();
        } else {
            mPlayBtn.setSelected(false);
        }

        // A negative position skips the time and seek-bar update. Times come in milliseconds and
        // are divided by 1000 for secToTime, e.g. pos 75500 shows 75 seconds.
        int pos = (int) mService.getCurrentPosition();
        if (0 <= pos) {
            mTvTotalTime.setText(Utils.Companion.secToTime(mService.getDuration() / 1000));
            mTvPlayingTime.setText(Utils.Companion.secToTime(pos / 1000));
            mSeekBar.setMax((int) mService.getDuration());
            // The buffer value is added to the position, e.g. buffer 10000 at pos 75500 puts the
            // secondary progress at 85500.
            mSeekBar.setSecondaryProgress((int) mService.getBuffer() + pos);
            mSeekBar.setProgress(pos);
        }

        // Fired even when data is null, so listeners must handle a missing item.
        if(mChangeListener != null) mChangeListener.onChange(data);
        setRepeatShuffle();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so ticks run
     * there. Each tick refreshes times and progress, then re-posts itself only while the play
     * button is selected and the view is attached; pausing or detaching ends the chain.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mService == null) return;

            int pos = (int) mService.getCurrentPosition();
            if (0 <= pos) {
                mTvTotalTime.setText(Utils.Companion.secToTime(mService.getDuration() / 1000));
                mTvPlayingTime.setText(Utils.Companion.secToTime(pos / 1000));
                // Max is reset only when it differs from the duration, which includes the initial
                // 0 as soon as a non-zero duration is known.
                if (mSeekBar.getMax() == 0 || mSeekBar.getMax() != mService.getDuration())
                    mSeekBar.setMax((int) mService.getDuration());
                mSeekBar.setSecondaryProgress((int) mService.getBuffer() + pos);
                mSeekBar.setProgress(pos);
            }

            if (mPlayBtn.isSelected() && isAttachedToWindow()) startCheckTimer();
        }
    };

    /**
     * onProgressChanged stores every progress value whether or not it came from the user, so a
     * handler tick during a drag also writes mPosOverride; release sends whatever was stored last.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mService != null) {
                mService.setSeek(mPosOverride);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mPosOverride = 0;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mPosOverride = progress;
        }
    };

    /**
     * Removing first keeps at most one tick queued, so repeated calls from broadcasts and clicks
     * do not start parallel loops.
     */
    private void startCheckTimer() {
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, CHECK_PERION);
    }

    @Override
    public void onClick(View view) {
        // Every click is ignored until a service is set.
        if (mService == null) return;
        switch (view.getId()) {
            case R.id.iv_favorite:
                mService.setTrackRoseFav();
                break;
            case R.id.iv_shuffle:
                // Shuffle and repeat act only when checkTime() returns false.
                if (!mClickTimeCheck.checkTime()) toggleShuffle();
                break;
            case R.id.iv_repeat:
                if (!mClickTimeCheck.checkTime()) cycleRepeat();
                break;
            case R.id.iv_prev:
                mService.prev();
                break;
            case R.id.iv_next:
                mService.next(MediaPlaybackService.NEXT_TYPE_MANUAL);
                break;
            case R.id.play_btn:
                LogUtil.logD(TAG, "play : " + mPlayBtn.isSelected());
                // While mIsLoading is true, play taps do nothing.
                if(mIsLoading) return;
                // The selected flag flips before the service call so the icon responds at once;
                // the next PLAY/PAUSE broadcast sets it to the real isPlaying value.
                if (!mPlayBtn.isSelected()) {
                    mPlayBtn.setSelected(true);
                    showLoading();
                    startCheckTimer();
                    mService.pause_play();
                } else {
                    mPlayBtn.setSelected(false);
                    mService.pause();
                }
                break;
            case R.id.iv_playlist:

                // Without a current item nothing happens; otherwise it is wrapped in a one-element
                // list for checkPlaylistAdd.
                if(mService.getCurrentItem() == null) return;
                ArrayList<AppleMusicData> data = new ArrayList<>();
                data.add(mService.getCurrentItem());
                Utils.Companion.checkPlaylistAdd(mContext, data, null);
                break;
        }
    }


    public void showLoading() {

    }

    /**
     * Icons are not changed here; setRepeatShuffle updates them when a shuffle or repeat broadcast
     * arrives.
     */
    public void toggleShuffle() {
        if(mService == null) return;
        mService.toggleShuffle();
    }

    public void cycleRepeat() {
        if(mService == null) return;
        mService.cycleRepeat();
    }

    /**
     * Posts to a new Handler on the calling thread's looper, so the change runs after the current
     * message. That thread must have a looper. Both branches set the spinner, mIsLoading and
     * mNetworkRequesting together.
     */
    protected void onRequestLoading(final boolean isStart) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isStart) {
                    mNetworkRequesting = true;
                    mPlayBtn.showProgress(true);
                    mIsLoading = true;
                } else {
                    mNetworkRequesting = false;
                    mPlayBtn.showProgress(false);
                    mIsLoading = false;
                }
            }
        });
    }

    /**
     * 즐겨차기 업데이트
     */
    public void updateFavorite() {
        // Without a service the favorite icon keeps its current look.
        if (mService != null) {
            Utils.Companion.setFavCnt(mIvFavorite, mService.getFavCnt());
        }
    }

}
