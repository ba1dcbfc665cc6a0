/*
 * Shows the Apple Music account settings panel, with a login/logout row, a sync-mode row and the
 * account name taken from the recommendations API. init binds the views, reads the stored sync
 * mode and calls initInfo. initInfo runs again on resume and on bus updates, and when logged in it
 * starts getDataCall, whose result fills in the name. The sync row does not change the mode
 * directly: it sends a broadcast and acts on the reply that reaches mItentReceiver. That receiver
 * is registered in onCreate and unregistered in onDestroy, and it shares mIsSyncMode with init and
 * the confirm dialog.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.RoseWareSharedProvider
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicRecommandResponse
import com.renmeren.roseapplemusic.eventbus.BusProvider
import com.renmeren.roseapplemusic.eventbus.UpdateEvent
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.ui.activity.MainActivity
import com.renmeren.roseapplemusic.ui.dialog.CustomDialog
import com.renmeren.roseapplemusic.utils.Utils
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AppleMusicUserFragment : AppleMusicUserBaseFragment() {
    // ********** ********** ********** User Info ********** ********** ********** //
    private var mTvAccountName: TextView? = null
    private var mTvLogin: TextView? = null
    private var mRlLogInOut: RelativeLayout? = null
    var mRlSyncMode: RelativeLayout? = null
    /**
     * Mirrors the sync row's selected state and defaults to true until init reads the stored
     * value. It is written by init, by the dialog's OK and by ROSE_SYNC_MODE_CHANGE.
     */
    var mIsSyncMode: Boolean = true
    /**
     * Holds the running recommendations request so that a newer call or onDestroy can dispose it.
     */
    private var getDataObservable: Disposable? = null

    val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.rl_login_bg -> {
                // The same logout-titled dialog opens whether or not the user is logged in. OK
                // passes the opposite of the current state, so logged in gives false, which logs
                // out, and logged out gives true, which opens MainActivity.
                val dialog = CustomDialog(this.mContext, getString(R.string.logout_popup_title), getString(R.string.logout_popup_content), true, true)
                dialog.setListener(object : CustomDialog.onItemClikListener {
                    override fun onOk() {
                        setToggleLogin(!Utils.isAppleMusicLogin(mContext))
                    }

                    override fun onCancel() {
                    }
                })
                dialog.show()

            }
            // Only asks for a check here. The result comes back as ROSE_SYNC_CHECK_VALUE to
            // mItentReceiver, which decides whether the toggle is allowed.
            R.id.rl_sync_mode -> {
                this.mContext.sendBroadcast(
                    Intent().setAction(
                        Define.ROSE_SYNC_CHECK
                    )
                )
            }
        }
    }

    override fun init() {
        BusProvider.getInstance().register(this)
        mPbLoading = mView.findViewById(R.id.pb_loading)

        mRlLogInOut = mView.findViewById(R.id.rl_login_bg) as RelativeLayout
        mRlSyncMode = mView.findViewById(R.id.rl_sync_mode) as RelativeLayout
        mTvAccountName = mView.findViewById(R.id.tv_account_name) as TextView
        mTvLogin = mView.findViewById(R.id.tv_login_title) as TextView

        // Read before setting isSelected so the row shows the persisted mode.
        mIsSyncMode = RoseWareSharedProvider.getAppSyncMode(this.mContext)

        mRlSyncMode?.isSelected = mIsSyncMode

        mRlLogInOut?.setOnClickListener(clickListener)
        mRlSyncMode?.setOnClickListener(clickListener)

        initInfo()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregisterReceiver in onDestroy. Moving either call without the other would
        // register twice or leave a stale receiver.
        registerRecevicer()
    }

    private val mItentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                Define.ROSE_SYNC_CHECK_VALUE -> {
                    val value = intent.getStringExtra(Define.VALUE)
                    value?.let {
                        when (it) {
                            // The reply value is matched against play-type names: TIDAL or QOBUZ
                            // gives a failure toast, any other value opens the confirm dialog, and
                            // a null extra does nothing.
                            ControlConst.PLAY_TYPE.TIDAL.toString(), ControlConst.PLAY_TYPE.QOBUZ.toString() -> {
                                Utils.showToast(mContext, R.string.sync_use_off_fail)
                            }
                            else -> {
                                val dialog = CustomDialog(mContext, getString(R.string.sync_use), getString(R.string.sync_mode_comment), true, true, CustomDialog.CONTENT_LINE.LINE_3)
                                dialog.setListener(object : CustomDialog.onItemClikListener {
                                    override fun onOk() {
                                        // The field, the row and the stored preference are flipped
                                        // together so the three stay in step.
                                        mIsSyncMode = !mIsSyncMode
                                        mRlSyncMode?.isSelected = mIsSyncMode
                                        RoseWareSharedProvider.setAppSyncMode(mContext, mIsSyncMode)
                                    }

                                    override fun onCancel() {
                                    }
                                })
                                dialog.show()

                            }
                        }
                    }
                }
                Define.ROSE_SYNC_MODE_CHANGE -> {
                    // Another component pushes the mode directly, and a missing extra counts as
                    // true. Unlike the dialog path, this does not write the preference.
                    mIsSyncMode = intent.getBooleanExtra(Define.VALUE, true)
                    mRlSyncMode?.isSelected = mIsSyncMode
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing first keeps a late response from calling onPostUIComplete after destruction.
        getDataObservable?.dispose()
        BusProvider.getInstance().unregister(this)
        this.mContext.unregisterReceiver(mItentReceiver)
    }

    @Subscribe
    fun onUpdate(event: UpdateEvent) {
        // Either condition is enough, so a REFRESH of any state, or any LOG_IN event, reloads the
        // panel.
        if (event.type === UpdateEvent.TYPE.REFRESH || event.state === UpdateEvent.STATE.LOG_IN) {
            initInfo()
        }
    }

    /**
     * true shows the logged-in row and brings up MainActivity; false clears the stored Apple Music
     * access data and broadcasts a login-state change tagged APPLE_MUSIC. The progress bar is
     * shown and hidden within this one synchronous call.
     */
    internal fun setToggleLogin(isLoginState: Boolean) {
        mPbLoading?.visibility = View.VISIBLE
        if (isLoginState) {
            mTvLogin?.setText(R.string.log_out)
            mRlLogInOut?.isSelected = false

            val intent = Intent(mContext, MainActivity::class.java)
            // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP with SINGLE_TOP
            // reuses an existing MainActivity instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(intent)
        } else {
            mTvLogin?.setText(R.string.log_in)
            mRlLogInOut?.isSelected = true

            Utils.showToast(mContext, getString(R.string.logout_success))

            SharedPrefManager.setAppleMusicAccessDataClear(mContext)
            mContext?.sendBroadcast(Intent().setAction(Define.ACTION_LOGIN_STATE_CHANGE).putExtra(Define.TYPE, ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()))
        }
        mPbLoading?.visibility = View.GONE

    }

    override fun getInflateResourceId(): Int {
        return R.layout.fragment_cus_setting
    }

    override fun onChangeFragment() {
    }

    /**
     * Called from init, onResume and onUpdate. A selected login row means logged out, and only the
     * logged-in branch fetches data.
     */
    private fun initInfo() {
        if (Utils.isAppleMusicLogin(mContext)) {
            getDataCall()
            mTvLogin?.setText(R.string.log_out)
            mRlLogInOut?.isSelected = false
        } else {
            mTvLogin?.setText(R.string.log_in)
            mRlLogInOut?.isSelected = true
        }
    }

    private fun registerRecevicer() {
        val filter = IntentFilter()
        filter.addAction(Define.ROSE_SYNC_CHECK_VALUE)
        filter.addAction(Define.ROSE_SYNC_MODE_CHANGE)
        this.mContext.registerReceiver(mItentReceiver, filter)
    }

    fun getDataCall() {
        mPbLoading?.visibility = View.VISIBLE

        // The service and headers are built again on every call.
        val client = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
        val header = Utils.getAppleMusicHeaderMap(true)

        // Unsubscribe
        getDataObservable?.dispose()
        // Subscribe
        val observable = client.requestRecommendations(header).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        // Success and failure both go to callbacks that hide the progress bar.
        getDataObservable = Utils.httpCodeSubscribe(observable, this.mContext, { this.onPostUIComplete(it) }, { this.onError(it) })

    }

    /**
     * The name comes from data[0].relationships.contents.data[0].attributes.curatorName. If data
     * is null or empty, or the first item has no contents, the name keeps its previous text.
     */
    fun onPostUIComplete(recommand: AppleMusicRecommandResponse) {
        val data = recommand.data
        if (data != null && data.size > 0) {
            if ((data.get(0).relationships?.contents?.data?.size ?: 0) > 0) {
                mTvAccountName?.text = data.get(0).relationships?.contents?.data?.get(0)?.attributes?.curatorName
            }
        }

        mPbLoading?.visibility = View.GONE
    }

    fun onError(exception: Throwable) {
        // Failures only hide the progress bar, and the shown name is unchanged.
        mPbLoading?.visibility = View.GONE
    }

    override fun onResume() {
        // Re-reading the login state here updates the row after returning from another screen,
        // such as MainActivity after login.
        super.onResume()
        initInfo()
    }
}
