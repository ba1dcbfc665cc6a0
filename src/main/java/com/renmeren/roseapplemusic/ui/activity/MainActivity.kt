/*
 * MainActivity hosts the tab screens of the app and a side mode menu whose width is animated open
 * and closed with ConstraintSet transitions. onCreate registers with the event bus, starts a media
 * browser connection and binds an AIDL service, and onDestroy undoes each of these. init wires the
 * four tab rows and the home button, then initTab collapses the menu and calls setCheckLogin,
 * which either shows the main tab or opens the login screen. A tab click fills the mode menu from
 * the chosen fragment and calls movingMenu, whose transition listener swaps the fragment once the
 * animation ends. isFragmentChange is shared by onClick and movingMenu and drops clicks while an
 * animation runs.
 */
package com.renmeren.roseapplemusic.ui.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.transition.AutoTransition
import android.transition.Transition
import android.transition.TransitionManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.renmeren.roseapplemusic.IAppleMusicInfoService
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseActivity
import com.renmeren.roseapplemusic.common.BaseFragment
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.eventbus.BusProvider
import com.renmeren.roseapplemusic.eventbus.UpdateEvent
import com.renmeren.roseapplemusic.media.MediaBrowserController
import com.renmeren.roseapplemusic.media.MediaSessionManager
import com.renmeren.roseapplemusic.network.RoseMemberCall
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicChartFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicGenreFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicMainFragment
import com.renmeren.roseapplemusic.ui.fragment.AppleMusicMySettingFragment
import com.renmeren.roseapplemusic.ui.fragment.OnModeChangeListener
import com.renmeren.roseapplemusic.ui.fragment.TabBaseFragment
import com.renmeren.roseapplemusic.ui.fragment.TabMainBaseFragment
import com.renmeren.roseapplemusic.ui.listener.OnChangeListener
import com.renmeren.roseapplemusic.ui.view.ModeMenuView
import com.renmeren.roseapplemusic.utils.Utils
import com.squareup.otto.Subscribe

/**
 * Serves as the click listener for the four tab rows and receives mode reports from tab fragments
 * through onModeChangeFg.
 */
class MainActivity : BaseActivity(), View.OnClickListener, OnChangeListener, OnModeChangeListener {

    /**
     * Tab row currently marked selected; onClick clears its selected flag before marking the
     * tapped row.
     */
    private var mllCurrentMenu: LinearLayout? = null

    var mainTab: AppleMusicMainFragment? = null
    lateinit var genreTab: AppleMusicGenreFragment
    lateinit var chartTab: AppleMusicChartFragment
    lateinit var settingTab: AppleMusicMySettingFragment

    /**
     * Fragment currently in the container, set only in onTransitionEnd, so during an animation it
     * still holds the previous tab; onClick compares against it to detect a re-tap of the shown
     * tab.
     */
    var mSelectFg: BaseFragment? = null

    private lateinit var mClMain: ConstraintLayout
    var mCusAdviceMenuView: ModeMenuView? = null

    /**
     * True only between onServiceConnected and a disconnect or onDestroy.
     */
    private var mIsBound = false

    private lateinit var mediaBrowserConnection: MediaBrowserConnection

    /**
     * True from the start of movingMenu until its transition ends, pauses or is cancelled; while
     * true, onClick returns at once.
     */
    private var isFragmentChange = false

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private val mediaBrowserCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {

        }
    }

    /**
     * Forwards a menu pick to the shown fragment when it is a TabBaseFragment; a position past
     * modeArr, e.g. 3 with three modes, is ignored.
     */
    var menuListener = object : ModeMenuView.ModeMenuListener {
        override fun onSelectMenu(position: Int) {
            mSelectFg?.apply {
                when (this) {
                    is TabBaseFragment -> {
                        val fragment = this
                        fragment.modeArr.apply {
                            if (this.size > position) {
                                fragment.onModeResponse(this[position], position)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Kept apart from the activity's onClick so the home button neither switches tabs nor is
     * blocked by isFragmentChange.
     */
    private val onClickListener: View.OnClickListener = View.OnClickListener { v ->
        if (v == null) return@OnClickListener
        when (v.id) {
            R.id.iv_home -> {
                // Asks the Rose service to return to the home screen
                sendBroadcast(Intent(Define.ACTION_ROSE_SERVICE)
                        .apply {
                            this.putExtra(
                                    Define.BR_KEY,
                                    Define.ACTION_HOME_COMMAND_EVENT
                            )
                        })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The binding made in onCreate is released whether or not the service connected.
        if (::conn.isInitialized) {
            mIsBound = false
            unbindService(conn)
        }
        // The callback is detached before the browser connection is stopped.
        mediaBrowserConnection.unregisterCallback(mediaBrowserCallback)
        mediaBrowserConnection.onStop()
        BusProvider.getInstance().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Lets onUpdate receive bus events; unregistered in onDestroy.
        BusProvider.getInstance().register(this)
        mediaBrowserConnection = MediaBrowserConnection(this)
        mediaBrowserConnection.onStart()
        mediaBrowserConnection.registerCallback(mediaBrowserCallback)


        initBinder()

        RoseMemberCall.getShazamToken(mContext, null)

    }

    override fun init() {
        mClMain = findViewById(R.id.cl_main)

        // Menu selections are routed to menuListener.
        mCusAdviceMenuView = findViewById<ModeMenuView>(R.id.cus_sub_menu).apply { this.listener = menuListener }
        findViewById<LinearLayout>(R.id.ll_home).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_chart).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_genres).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_my_setting).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_home).setOnClickListener(onClickListener)
        initTab()

    }

    /**
     * A refresh event or a log-in or log-out state re-runs setCheckLogin, which either reloads the
     * main tab or opens the login screen.
     */
    @Subscribe
    fun onUpdate(event: UpdateEvent) {
        if (event.type === UpdateEvent.TYPE.REFRESH || event.state === UpdateEvent.STATE.LOG_IN || event.state === UpdateEvent.STATE.LOG_OUT) {
            setCheckLogin()
        }
    }

    lateinit var conn: ServiceConnection

    /**
     * Binds by explicit component name inside this package, and BIND_AUTO_CREATE creates the
     * service if it is not running. mService is assigned only after the connection arrives, so
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    fun initBinder() {
        val i = Intent()
        i.component = ComponentName(packageName, "com.renmeren.roseapplemusic.service.AppleMusicInfoService")

        conn = object : ServiceConnection {

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                mService = IAppleMusicInfoService.Stub.asInterface(service)
                mIsBound = true
            }

            override fun onServiceDisconnected(name: ComponentName) {
                mIsBound = false
            }
        }
        bindService(i, conn, Context.BIND_AUTO_CREATE)
    }

    private fun initTab() {
        // The mode menu starts collapsed
        ConstraintSet().apply {
            this.clone(mContext, R.layout.activity_main)
            // movingMenu later reads a measured width of 0 as the closed state.
            this.constrainWidth(mCusAdviceMenuView!!.id, ConstraintSet.MATCH_CONSTRAINT)
            this.applyTo(mClMain)
        }

        // Created once here; onClick's fallback branch returns it for the home row.
        mainTab = AppleMusicMainFragment()
        mllCurrentMenu = findViewById<LinearLayout>(R.id.ll_home)
        setCheckLogin()
    }

    private fun setCheckLogin() {
        if (Utils.isAppleMusicLogin(mContext)) {
            mainTab?.apply {
                // commitAllowingStateLoss lets the replace run even after instance state was
                // saved, e.g. when an event arrives in the background, at the cost of the
                // transaction not being restored.
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, this).commitAllowingStateLoss()
            }

            // The delayed performClick goes through onClick, so the home row is selected and the
            // menu is filled from the main tab's modes.
            mainTab?.apply { Handler().postDelayed({ findViewById<LinearLayout>(R.id.ll_home).performClick() }, 500) }
        } else {
            // With CLEAR_TOP and SINGLE_TOP an existing login activity in the task is reused
            // through onNewIntent and the activities above it are closed.
            mContext.startActivity(Intent(mContext, AppleMusicLoginActivity::class.java).apply { this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) })
        }
    }


    /**
     * Re-checks the login whenever this activity is brought back with a new intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setCheckLogin()
    }

    override fun onClick(v: View?) {

        if (isFragmentChange) return

        v?.apply {
            mllCurrentMenu.apply {
                if (this != null && mllCurrentMenu != null) {
                    mllCurrentMenu!!.isSelected = false
                }
            }

            // Each secondary tab fragment is created on first tap and reused afterwards.
            val tab: TabBaseFragment? = when (this.id) {
                R.id.ll_my_setting -> {
                    if (!this@MainActivity::settingTab.isInitialized) {
                        settingTab = AppleMusicMySettingFragment()
                    }
                    settingTab
                }
                R.id.ll_chart -> {
                    if (!this@MainActivity::chartTab.isInitialized) {
                        chartTab = AppleMusicChartFragment()
                    }
                    chartTab
                }
                R.id.ll_genres -> {
                    if (!this@MainActivity::genreTab.isInitialized) {
                        genreTab = AppleMusicGenreFragment()
                    }
                    genreTab
                }
                else -> mainTab
            }

            tab.apply {
                this?.apply fragment@{
                    mCusAdviceMenuView?.apply {
                        this.setData(this@fragment.modeArr, this@fragment.currentPosition, this@fragment)
                    }
                    // Passes true when the tapped tab is already shown, which makes movingMenu
                    // toggle the menu instead of opening it.
                    movingMenu(tab!!, mSelectFg == tab)
                }
            }

            // Re-tapping the current row first clears it above and then toggles it back to
            // selected.
            this.isSelected = !this.isSelected
            // Only the four LinearLayout rows register this listener in init, so the cast holds
            // for them.
            mllCurrentMenu = this as LinearLayout
        }
    }

    /**
     * Each ConstraintSet is cloned from the layout file, so constraints other than the menu's
     * width and visibility go back to the layout's values. For the same tab, a menu of width 0
     * opens to featured_menu_width and an open one falls to 0, so re-taps alternate open and
     * closed; a different tab always opens it.
     */
    private fun movingMenu(nextFg: BaseFragment, isChange: Boolean) {
        isFragmentChange = true
        var transition = AutoTransition()
        transition.addListener(object : Transition.TransitionListener {

            override fun onTransitionEnd(p0: Transition) {
                // Runs before the destroyed check, so the fragment is notified even if the
                // activity is gone.
                nextFg.onChangeFragment()

                // Skips the fragment transaction on a destroyed activity, which leaves
                // isFragmentChange set.
                if (isDestroyed) return

                // A re-tap of the shown tab only moves the menu and keeps the fragment.
                if (mSelectFg != nextFg) {
                    mSelectFg = nextFg
                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, nextFg).commitAllowingStateLoss()
                }
                endFragmentChange()

                mCusAdviceMenuView?.apply {
                    // The menu takes focus only when it is open.
                    this.isFocusable = this.width != 0
                }
            }

            override fun onTransitionResume(p0: Transition) {

            }

            override fun onTransitionCancel(p0: Transition) {
                endFragmentChange()
            }

            // Pause and cancel also clear the flag so tab clicks are not locked out.
            override fun onTransitionPause(p0: Transition) {
                endFragmentChange()
            }

            override fun onTransitionStart(p0: Transition) {

            }

            private fun endFragmentChange() {
                isFragmentChange = false
            }
        })
        mCusAdviceMenuView?.apply menuView@{
            val cId = this.id
            val cWidth = this.width
            // Must come before applyTo so the constraint change is animated instead of applied at
            // once.
            TransitionManager.beginDelayedTransition(mClMain, transition)
            ConstraintSet().apply {
                this.clone(mContext, R.layout.activity_main)
                var width = 0
                this@menuView.setVisible(View.VISIBLE)
                if (isChange) {
                    if (cWidth == 0) {
                        this.setVisibility(cId, View.VISIBLE)
                        if (cWidth == 0) {
                            width = Utils.getDimension(R.dimen.featured_menu_width)
                        }
                    }
                } else {
                    this.setVisibility(cId, View.VISIBLE)
                    width = Utils.getDimension(R.dimen.featured_menu_width)
                }

                this.constrainWidth(cId, width)
                this.applyTo(mClMain)
            }
        }
    }

    /**
     * When a fragment reports its mode, an empty menu is filled with that fragment's modes and a
     * filled one only moves its focus. The position must be below the array size, so position 2
     * with two modes does nothing.
     */
    override fun onModeChangeFg(fg: TabMainBaseFragment) {
        val currentMode = fg.currentPosition
        if (fg.modeArr != null && fg.modeArr!!.size > currentMode) {
            mCusAdviceMenuView?.apply {
                if (this.adapter.arr.size == 0) {
                    this.setData(fg.modeArr, currentMode)
                } else {
                    this.setFocusPosition(currentMode)
                }
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so it is shared by all instances and outlives any single
         * activity.
         */
        lateinit var mService: IAppleMusicInfoService
    }

    /**
     * On connect, asks the media session for the current track. With a null Handler,
     * ResultReceiver delivers the reply on whichever thread sends it.
     */
    inner class MediaBrowserConnection(context: Context) : MediaBrowserController(context) {
        override fun onConnected(mediaController: MediaControllerCompat) {

            mediaBrowserConnection.mediaController?.sendCommand(MediaSessionManager.COMMAND_GET_CURRENT_TRACK, null,
                    object : ResultReceiver(null) {
                        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

                        }
                    }
            )
        }

        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {

        }

    }
}
