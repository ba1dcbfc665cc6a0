/*
 * Runs an Android service whose binder implements IApiAppleMusicService, so other components can
 * run Apple Music searches and open Apple Music screens through it. Each onCreate and
 * onStartCommand schedules a delayed broadcast of "com.renmeren.common.apple_music.api" and
 * requests a Shazam token through RoseMemberCall. The binder's search runs a blocking Retrofit
 * call and returns the response body as JSON text, or an empty string. Its navigation method turns
 * a type string plus JSON data into an AppleMusicDetailActivity launch, or falls back to a player
 * broadcast. mContext is set in onCreate and read by every binder method.
 */
package com.renmeren.roseapplemusic.service

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log

import androidx.core.app.NotificationCompat

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.AppleMusicSearchResponse
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.network.RoseMemberCall
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity
import com.renmeren.roseapplemusic.utils.Utils
import com.renmeren.rosequeue.IApiAppleMusicService
import com.google.gson.Gson

import java.net.URLDecoder

class AppleMusicApiService : Service() {

    /**
     * Stays null until onCreate runs; getMoveInApp returns early while it is null.
     */
    private var mContext: Context? = null
    val API_REBIND = 1
    val API_REBIND_DELAY: Long = 500

    /**
     * One stub is built with the service, and the same instance is returned to every client that
     * binds.
     */
    private var mBinder = ServiceStub()

    /**
     * A Handler created without a Looper uses the constructing thread's Looper, which for a
     * service is the main thread; message codes other than API_REBIND are ignored.
     */
    val handler = object: Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what) {
                API_REBIND -> {
                    mContext?.sendBroadcast(Intent().setAction("com.renmeren.common.apple_music.api"))
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        mContext = this
        Log.d("AppleMusicApiService", "onCreate")
        this.sendMessage(API_REBIND, API_REBIND_DELAY)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("AppleMusicApiService", "onStartCommand")
        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again and so schedules the broadcast again.
        this.sendMessage(API_REBIND, API_REBIND_DELAY)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    /**
     * Removing pending messages first collapses bursts into one. For example, if onCreate posts at
     * t=0 and onStartCommand posts at t=100 ms, the only broadcast fires at about t=600 ms. The
     * token request below, however, runs on every call.
     */
    fun sendMessage(what: Int, delay: Long) {
        handler.removeMessages(what)
        handler.sendEmptyMessageDelayed(what, delay)
        RoseMemberCall.getShazamToken(applicationContext, null)
    }

    fun showNotification() {
        val builder = NotificationCompat.Builder(this)
        // 통지 표시줄에 나타나는 문자열을 설정한다
        builder.setTicker("applemsuicapi")
        builder.setSmallIcon(R.drawable.ico_home)
        builder.setAutoCancel(true)
        builder.setWhen(System.currentTimeMillis())
        val nm: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification ID로 통지 내용을 갱신한다
        nm.notify(3001, builder.build())
    }

    /**
     * Starts as UNKNOWN and is updated only by mIntentReceiver.
     */
    private var mNetworkInfo: NetworkInfo.State = NetworkInfo.State.UNKNOWN

    /**
     * On a connectivity change with an active network, the first event after a non-CONNECTED state
     * only marks CONNECTED. Later events copy the real state and request a token. Trace: UNKNOWN,
     * then event 1 sets CONNECTED with no fetch, then event 2 copies the state and fetches. If
     * event 2 reports CONNECTING, event 3 takes the first branch again. A null active network
     * leaves the state unchanged.
     */
    private val mIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
                ConnectivityManager.CONNECTIVITY_ACTION -> {

                    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    var activeNetInfo = connectivityManager.activeNetworkInfo

                    if (activeNetInfo != null) {
                        if (mNetworkInfo != NetworkInfo.State.CONNECTED) {
                            mNetworkInfo = NetworkInfo.State.CONNECTED
                        } else {
                            mNetworkInfo = activeNetInfo.state
                            RoseMemberCall.getShazamToken(context, null)

                        }
                    }
                }
            }
        }
    }

    /**
     * Binder calls from another process arrive on binder pool threads, which is why the blocking
     * execute() below does not run on the main thread.
     */
    inner class ServiceStub : IApiAppleMusicService.Stub() {
        override fun getTempApi(api: String, data: String): String {
            TODO("Not yet implemented")
        }

        /**
         * Returns "" when Apple Music is not logged in, when decoding fails, or when the request
         * throws or is not successful. Otherwise it returns the body as JSON; a null body
         * serialises to the text "null".
         */
        override fun getSearchApi(
            type: String,
            query: String?,
            start: Int,
            end: Int
        ): String {
            if(!Utils.isAppleMusicLogin(mContext))
            {
                Log.d(AppleMusicApiService::class.java.canonicalName, "AppleMusic is not Login, getSearchApi ")
                return ""
            }

            // Percent-decoding turns "rose%20apple" or "rose+apple" into "rose apple". A null
            // query makes decode throw, and the catch returns "".
            val searchText: String = try { URLDecoder.decode(query, "utf-8") } catch (e: Exception) { return "" }
            val client = AppleMusicServiceGenerator.createService(AppleMusicAPI.Client::class.java)
            val headers = Utils.getAppleMusicHeaderMap()
            val langFull = SharedPrefManager.getStorefront()
            val call = client.requestSearch(headers, langFull, searchText, end, start, type)

            // Starting at "" makes every failure path below return an empty string instead of
            // null.
            var responseData: String? = ""

            try {
                // execute() blocks the calling thread until the HTTP exchange finishes or throws.
                val response = call.execute()
                if (response!!.isSuccessful) {
                    val appleMusicSearchResponse: AppleMusicSearchResponse? = response.body()
                    responseData = Gson().toJson(appleMusicSearchResponse)
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
            return responseData!!
        }

        /**
         * Chooses a detail screen from api and returns. The player broadcast at the end runs only
         * for an api value matched by none of the branches.
         */
        override fun getMoveInApp(api: String, data: String) {
            val context = mContext ?: return

            if(!Utils.isAppleMusicLogin(context))
            {
                // Binder threads have no Looper, so the toast is posted to the main Looper.
                Handler(Looper.getMainLooper()).post(Runnable {
                    Utils.showToast(context, R.string.applemusic_login_info_title)
                })
                return
            }

            when (api) {
                "ALBUM" -> {
                    // Gson returns null for empty JSON input, and in that case the method returns
                    // without launching anything or broadcasting.
                    val albumData = Gson().fromJson(data, AppleMusicData::class.java)
                    if(albumData == null) return
                    val intent = Intent(mContext, AppleMusicDetailActivity::class.java)
                    intent.putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.ALBUM)
                    intent.putExtra(AppleMusicDetailActivity.DATA, albumData)
                    // A service is not an Activity context, so FLAG_ACTIVITY_NEW_TASK is required
                    // for startActivity to succeed.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                }
                "PLAYLIST" -> {
                    val playlistData = Gson().fromJson(data, AppleMusicData::class.java)
                    if(playlistData == null) return
                    val intent = Intent(mContext, AppleMusicDetailActivity::class.java)
                    intent.putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.PLAYLIST)
                    intent.putExtra(AppleMusicDetailActivity.DATA, playlistData)
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                }
                "ARTIST" -> {
                    val artistData = Gson().fromJson(data, AppleMusicData::class.java)
                    if(artistData == null) return
                    val intent = Intent(mContext, AppleMusicDetailActivity::class.java)
                    intent.putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.ARTIST)
                    intent.putExtra(AppleMusicDetailActivity.DATA, artistData)
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                }

                // Library albums and library playlists share the LIBRARY mode; the detail screen
                // receives the same AppleMusicData shape for both.
                AppleMusicAPI.LIBRARY_ALBUMS, AppleMusicAPI.LIBRARY_PLAYLISTS -> {
                    val libraryAlbumData = Gson().fromJson(data, AppleMusicData::class.java)
                    if(libraryAlbumData == null) return
                    val intent = Intent(mContext, AppleMusicDetailActivity::class.java)
                    intent.putExtra(AppleMusicDetailActivity.MODE, AppleMusicModeItem.TYPE.LIBRARY)
                    intent.putExtra(AppleMusicDetailActivity.DATA, libraryAlbumData)
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                }
            }
            // Reached only when api matches no branch above; it asks the player screen to open via
            // a broadcast.
            context.sendBroadcast(Intent().setAction(Define.ACTION_ROSE_GO_TO_TOTAL_PLAYER))

        }
    }
}
