/*
 * Now-playing screen that shows album art and playback controls and routes its buttons to
 * broadcasts. The playback view reports the current track through two callbacks, and both feed
 * initThumbnail, which updates the thumbnail and loads a blurred background only when the art URL
 * changes. The back button hides itself 3 seconds after being shown, and tapping the panel toggles
 * it. A broadcast receiver registered in onCreate and unregistered in onDestroy closes the screen
 * when another play type becomes active. Playback view updates are turned on in onResume and off
 * in onPause.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseFragment
import com.renmeren.roseapplemusic.common.ClickTimeCheckManager
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.ui.listener.onControlPlayAttachFinish
import com.renmeren.roseapplemusic.ui.view.ControlPlayView
import com.renmeren.roseapplemusic.ui.view.ThumbnailView
import com.renmeren.roseapplemusic.utils.LogUtil
import com.renmeren.roseapplemusic.utils.Utils

class CurrentPlayFragment() : BaseFragment() , View.OnClickListener {

    /**
     * setMode treats only QUEUE specially; every other value takes the same branch.
     */
    enum class PLAY_VIEW_TYPE {
        LYRICS,
        ALBUM,
        QUEUE,
        PLAY
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates it, so the hide
     * runnable runs on the fragment's creating thread.
     */
    private val mBackKeyHideHandler: Handler = Handler()
    private val TAG = "CurrentPlayFragment"


    protected var mClickTimeCheck: ClickTimeCheckManager? = null
    private var mTvQueue: TextView? = null
    /**
     * The last art URL loaded into the background. It is compared against new URLs so the same
     * image is not fetched again.
     */
    private var mAlbumArtUrl: String? = ""
    private var mIvBg: ImageView? = null
    private var mIvThumbnail: ThumbnailView? = null
    private var mIvEqualizer: ImageView? = null
    private var mControlPlayView: ControlPlayView? = null

    private var mIvBack: ImageView? = null
    /**
     * Posted with a 3000 ms delay; it only hides the back button and leaves the handler otherwise
     * unchanged.
     */
    private val backKeyHideRunable =
        Runnable {
            if (mIvBack!!.visibility == View.VISIBLE) {
                mIvBack!!.visibility = View.GONE
            }
        }

    override fun getInflateResourceId(): Int {
        return R.layout.fragment_current_player
    }

    override fun onChangeFragment() {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerIntent()
    }

    fun registerIntent() {
        LogUtil.logD(TAG, "registerIntent")
        val intentFilter = IntentFilter()
        intentFilter.addAction(Define.ACTION_ROSE_PLAY_TYPE_CHANGE)
        mContext.registerReceiver(mIntentReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending runnable stops it from touching mIvBack after the fragment is
        // destroyed.
        mBackKeyHideHandler.removeCallbacks(backKeyHideRunable)
        mContext.unregisterReceiver(mIntentReceiver)
    }

    override fun onResume() {
        super.onResume()

        // The playback view refreshes only while this fragment is resumed.
        mControlPlayView?.setUiUpdate(true)
    }

    override fun onPause() {
        super.onPause()

        mControlPlayView?.setUiUpdate(false)
    }

    override fun init() {
        // Without arguments the activity is finished and init returns before any view is bound.
        if (arguments == null) {
            activity?.finish()
            return
        }
        mClickTimeCheck = ClickTimeCheckManager(500)
        mIvBg = mView.findViewById(R.id.iv_background_bg) as ImageView
        mIvThumbnail = mView.findViewById(R.id.cus_thumbnail) as ThumbnailView
        mIvThumbnail!!.setIsTop(true)
        mControlPlayView = mView.findViewById(R.id.cus_control) as ControlPlayView
        mControlPlayView!!.setListener(controlFinishListener)
        mControlPlayView!!.setChangeListener(onChangeListener)
        mControlPlayView!!.setQueueControlView(true)
        mTvQueue = mView.findViewById(R.id.tv_queue) as TextView
        mTvQueue!!.setOnClickListener(this)
        mIvBack = mView.findViewById(R.id.iv_back) as ImageView
        // Clearing first means only one hide timer is pending, so the back button disappears 3
        // seconds after init.
        mBackKeyHideHandler.removeCallbacks(backKeyHideRunable)
        mBackKeyHideHandler.postDelayed(backKeyHideRunable, 3000)
        mView.findViewById<View>(R.id.iv_back).setOnClickListener(this)
        mView.findViewById<View>(R.id.iv_home).setOnClickListener(this)
        mView.findViewById<View>(R.id.iv_queue).setOnClickListener(this)
        mView.findViewById<View>(R.id.iv_vu_meter).setOnClickListener(this)
        // Tapping the panel hides a visible back button at once; showing it restarts the 3-second
        // hide timer.
        mView.findViewById<RelativeLayout>(R.id.rl_panel).setOnClickListener { view: View? ->
            if (mIvBack!!.visibility == View.VISIBLE) {
                mIvBack!!.visibility = View.GONE
            } else {
                mIvBack!!.visibility = View.VISIBLE
                mBackKeyHideHandler.removeCallbacks(backKeyHideRunable)
                mBackKeyHideHandler.postDelayed(backKeyHideRunable, 3000)
            }
        }
    }

    /******************************************
     * init thumbnail
     * @param appleMusicData
     */
    private fun initThumbnail(appleMusicData: AppleMusicData) {
        mIvThumbnail!!.updateView(appleMusicData)
        val url: String? = Utils.getAppleMusicArt(appleMusicData,640)
        // When there is no art, the background falls back to the fragment colour and the cached
        // URL is reset, so the next real URL always loads.
        if (url == null) {
            mAlbumArtUrl = ""
            mIvBg!!.setImageResource(R.color.fragment_bg)
        } else if (mAlbumArtUrl != url) {
            mAlbumArtUrl = url
            Glide.with(mContext)
                .load(url)
                .placeholder(R.color.fragment_bg)
                .thumbnail(0.2f)
                .into(mIvBg!!)
        }
    }

    var controlFinishListener: onControlPlayAttachFinish =
        onControlPlayAttachFinish { appleMusicData ->
            LogUtil.logD(TAG, "ControlPay AttachView")
            // Unlike onChangeListener below, this callback requires non-null data.
            initThumbnail(appleMusicData!!)
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }
    override fun onDetach() {
        super.onDetach()
    }

    var onChangeListener: ControlPlayView.onChangeListener = ControlPlayView.onChangeListener { appleMusicData ->
        if (appleMusicData != null) {
            initThumbnail(appleMusicData)
        }
    }

    // Closes the screen when another source starts playing
    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Define.ACTION_ROSE_PLAY_TYPE_CHANGE && intent.extras != null) {
                // The state is read from the "currentState" parcelable extra.
                val item: CurrentStateItem? = intent.extras?.getParcelable("currentState")
                // Closes only when a known play type other than NONE or APPLE_MUSIC is reported,
                // such as another source taking over.
                if (item != null && item.playType != ControlConst.PLAY_TYPE.NONE.toString()
                    && item.playType != ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()) {
                    activity!!.finish()
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                activity?.finish()

            }
            R.id.iv_home -> {
                // The home command is sent as the BR_KEY extra on the service action, not as an
                // action of its own.
                val bIntent = Intent(Define.ACTION_ROSE_SERVICE)
                bIntent.putExtra(Define.BR_KEY, Define.ACTION_HOME_COMMAND_EVENT)
                activity?.sendBroadcast(bIntent)

            }
            R.id.iv_queue -> {
                mContext?.sendBroadcast(Intent().setAction(Define.ACTION_ROSE_GO_TO_TOTAL_QUEUE))

            }
            R.id.iv_vu_meter -> {
                Utils.goVuMeter(mContext, false)

            }

            R.id.tv_queue -> {
                setMode(PLAY_VIEW_TYPE.QUEUE)
            }
        }
    }

    fun setMode(type: PLAY_VIEW_TYPE?) {
        if (type == PLAY_VIEW_TYPE.QUEUE) {
            // QUEUE toggles the queue label's selected state; any other type clears it.
            mTvQueue!!.isSelected = !mTvQueue!!.isSelected
        } else {
            mTvQueue!!.isSelected = false
            setShowFragment(null, false)
        }
    }

    private fun addFragment(pBf: BaseFragment?, isAddFrag: Boolean) {
    }

    private fun clearAddFrament() {
    }

    private fun setShowFragment(selectFg: BaseFragment?, isShow: Boolean) {
    }
}
