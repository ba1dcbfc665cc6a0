/*
 * Runs a bound Android service that holds the Apple Music login and shares it with clients through
 * an AIDL stub whose methods read and write shared preferences. On creation it posts a
 * notification, and both onCreate and onStartCommand schedule a delayed restart broadcast through
 * the handler. setSessionInfo parses the client's JSON, hands the user token to SharedPrefManager
 * with a network listener, and the listener's result goes to setLoginUpdate, which either saves
 * the access data and posts a LOG_IN event or clears the stored data.
 */
package com.renmeren.roseapplemusic.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log

import androidx.core.app.NotificationCompat

import com.renmeren.roseapplemusic.IAppleMusicInfoService
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicUserItem
import com.renmeren.roseapplemusic.eventbus.BusProvider
import com.renmeren.roseapplemusic.eventbus.UpdateEvent
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.data.AppleMusicStorefrontResponse
import com.renmeren.roseapplemusic.utils.LogUtil
import com.renmeren.roseapplemusic.utils.Utils
import com.google.gson.Gson

import org.json.JSONObject

class AppleMusicInfoService : Service() {
    /**
     * The same stub instance is returned to every client in onBind.
     */
    private val mBinder = ServiceStub()

    /**
     * Assigned in onCreate; the handler and stub dereference it with !!, so they rely on onCreate
     * having run first.
     */
    var mContext: Context? = null

    val API_REBIND = 1
    val API_REBIND_DELAY = 500L

    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()

        mContext = this

        showNotification()
        Log.d("AppleMusicInfoService", "onCreate")
        sendMessage(API_REBIND, API_REBIND_DELAY)


    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("AppleMusicInfoService", "onStartCommand")
        sendMessage(API_REBIND, API_REBIND_DELAY)

        // START_STICKY has the system recreate the service after it is killed, so onStartCommand
        // runs again and reschedules the broadcast.
        return START_STICKY
    }

    /**
     * The no-argument Handler uses the looper of the thread that constructs the service, so
     * messages are handled on that thread.
     */
    val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when{
                msg.what == API_REBIND -> {
                    // Asks the common service to restart
                    mContext!!.sendBroadcast(Intent().setAction(Define.APPLE_MUSIC_SERVICE_RESTART))
                }
            }
        }
    }

    fun sendMessage(msgWhat:Int, delay:Long) {
        // Dropping any pending message first collapses bursts into one message: calls at 0 ms and
        // 100 ms with a 500 ms delay give a single broadcast at 600 ms.
        handler.removeMessages(msgWhat)
        handler.sendEmptyMessageDelayed(msgWhat, delay)
    }

    inner class ServiceStub : IAppleMusicInfoService.Stub() {

        override fun getSessionInfo(): String {
            // Returns the stored user JSON, or an empty string when nothing is stored.
            return SharedPrefManager.getStringPreferences("APPLE_MUSIC_LoginUserItem", "").toString()
        }

        override fun setSessionInfo(commandJson: String) {

            // JSONObject.get throws JSONException when the key is absent, and that exception
            // leaves this call.
            val userItemJson = JSONObject(commandJson).get("APPLE_MUSIC_LoginUserItem").toString()

            if (userItemJson != null){
                var userItem = AppleMusicUserItem()

                // An empty value logs the user out through setLoginUpdate(false), which clears the
                // stored access data.
                if (userItemJson.length > 0){
                    userItem = Gson().fromJson(userItemJson, AppleMusicUserItem::class.java)

                    SharedPrefManager.setAppleMusicUserToken(mContext, userItem.userToken, object : AppleMusicCall.Companion.OnCallNetworkListener {
                        override fun onSuccess(networkResponse: Any?) {

                            val data = (networkResponse as AppleMusicStorefrontResponse).data
                            if (data != null) {
                                // Only the first storefront's id is kept.
                                userItem.storefront = data[0]?.id.toString()
                                setLoginUpdate(true, userItem)
                            }
                            return
                        }

                        override fun onFail() {
                            //기존에 Storefront 정보가 있으면 저장, 없으면 애플 로그인 실패
                            if (userItem.storefront == null || userItem.storefront.isEmpty()) {
                                Utils.showToast(mContext, R.string.login_fail)
                                setLoginUpdate(false, userItem)
                            } else {
                                setLoginUpdate(true, userItem)
                            }
                        }
                    })
                } else {
                    setLoginUpdate(false, userItem)
                }
            }

        }
    }

    fun showNotification() {
        val noti = NotificationCompat.Builder(this).also {
            it.setTicker("applemsuicinfo")
            it.setSmallIcon(R.drawable.ico_home)
            it.setAutoCancel(true)
            it.setWhen(System.currentTimeMillis())
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id is fixed, so each call replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(1248, noti.build())
    }

    /**
     * On login the data is saved only when mContext is set, and LOG_IN is posted only if
     * Utils.isAppleMusicLogin then confirms the login.
     */
    internal fun setLoginUpdate(isLogin: Boolean, item: AppleMusicUserItem?) {
        if (isLogin) {

            if (mContext != null)
                SharedPrefManager.setAppleMusicAccessData(mContext!!, item!!)

            if (Utils.isAppleMusicLogin(mContext)) {
                BusProvider.getInstance().post(UpdateEvent(UpdateEvent.STATE.LOG_IN))
            } else {
                LogUtil.logD("AppleMusicInfoService","Connect Login -> setSessionInfo update fail !!!  ")
            }
        } else {
            SharedPrefManager.setAppleMusicAccessDataClear(mContext)
        }
    }
}
