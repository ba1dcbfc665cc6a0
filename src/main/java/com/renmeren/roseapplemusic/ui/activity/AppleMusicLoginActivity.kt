/*
 * Signs the user in through a web page in a WebView, choosing the dev or live page through
 * RoseWareSharedProvider. The page talks back through the AndroidBridge object named Rose: when
 * its script has loaded, the app tells it whether this is the first load, and on a first load that
 * is already signed in it signs the page out so sign-in starts fresh. A user token from the page
 * is handed to SharedPrefManager, whose callback brings a storefront response, and setLoginUpdate
 * then saves or clears the access data, posts a login event, broadcasts the state change and
 * closes the screen. Cache, history, form data and cookies are cleared before the page loads.
 */
package com.renmeren.roseapplemusic.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseActivity
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.RoseApp
import com.renmeren.roseapplemusic.common.RoseWareSharedProvider
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicStorefrontResponse
import com.renmeren.roseapplemusic.data.AppleMusicUserItem
import com.renmeren.roseapplemusic.eventbus.BusProvider
import com.renmeren.roseapplemusic.eventbus.UpdateEvent
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.utils.LogUtil
import com.renmeren.roseapplemusic.utils.Utils

class AppleMusicLoginActivity : BaseActivity() {

    private val TAG = "AppleMusicLoginActivity"
    private val APPLE_MUSIC_AUTH_URL = if (RoseWareSharedProvider.isDev(RoseApp.getContext())) "https://dev.api.audiovendor.example/html/login.html"
            else "https://api.audiovendor.example/html/login.html"

    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * True until the first musickitLoaded; it is passed to the page's initLogin and decides
     * whether an existing sign-in is undone.
     */
    private var isFirstLoading: Boolean = true

    private var mPbLoading: ProgressBar? = null
    private var mWebView: WebView? = null
    private var mWebSettings: WebSettings? = null


    /**
     * Nothing is left for init, since onCreate sets up every view itself.
     */
    override fun init() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apple_auth)

        mPbLoading = findViewById(R.id.pb_loading)
        // Stays visible until the sign-in host's page finishes loading.
        mPbLoading!!.visibility = View.VISIBLE

        findViewById<View>(R.id.ll_back)!!.setOnClickListener { finish() }

        mWebView = findViewById(R.id.webView)
        webSetting(mWebView!!)

        // Page script reaches AndroidBridge under the name Rose.
        mWebView?.addJavascriptInterface(AndroidBridge(), "Rose")

        mWebView!!.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtil.logD(TAG, "onPageStarted    url = $url")
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtil.logD(TAG, "onPageFinished    url = $url")

                // The url is checked as text, so a null url reads as "null" and matches neither
                // prefix; the subscription deep link broadcasts APPLE_MUSIC_SUBSCRIBE_NOTI and
                // closes the screen.
                if (url.toString().startsWith("https://idmsa.apple.com/")){
                    mPbLoading!!.visibility = View.GONE
                }else if (url.toString().startsWith("apple-music://finance-app.itunes.apple.com/deeplink")){
                    mContext.sendBroadcast(Intent().setAction(Define.APPLE_MUSIC_SUBSCRIBE_NOTI))
                    finish()
                }
            }
        }
        mWebView!!.webChromeClient = object : WebChromeClient() {
            // Page alerts appear in a native dialog; returning true tells the WebView the alert is
            // handled, and OK confirms the result so the page's script goes on.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                AlertDialog.Builder(this@AppleMusicLoginActivity)
                        .setTitle(R.string.quitDialogTitle)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
                        .create()
                        .show()
                return true
            }
        }
        // Back first walks the page history and leaves the screen only when there is none; any key
        // event that is not a key-down is consumed.
        mWebView!!.setOnKeyListener { v, keyCode, event ->
            when (event.action) {
                KeyEvent.ACTION_DOWN -> when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        if (mWebView!!.canGoBack()) {
                            mWebView!!.goBack()
                        } else {
                            onBackPressed()
                        }
                        return@setOnKeyListener true
                    }
                }
                else -> return@setOnKeyListener true
            }
            false
        }

        // Posted so the first load runs after onCreate has returned and the WebView is fully
        // configured.
        mHandler.post { mWebView!!.loadUrl(APPLE_MUSIC_AUTH_URL) }

    }

    internal fun setLoginUpdate(isLogin: Boolean, userItem: AppleMusicUserItem) {
        // Posted with no delay, so the work runs on the main thread after the current message
        // whatever thread called.
        mHandler.postDelayed({
            if (isLogin) {
                // The data is stored first and then checked through Utils.isAppleMusicLogin; if
                // the check fails it is cleared again, so nothing stays saved.
                SharedPrefManager.setAppleMusicAccessData(mContext, userItem)
                if (Utils.isAppleMusicLogin(mContext)) {
                    BusProvider.getInstance().post(UpdateEvent(UpdateEvent.STATE.LOG_IN))
                    Utils.showToast(mContext, getString(R.string.login_success))
                } else {
                    SharedPrefManager.setAppleMusicAccessDataClear(mContext)
                }
            } else {
                SharedPrefManager.setAppleMusicAccessDataClear(mContext)
            }

            if (mContext != null)
                // The broadcast goes out for success and failure alike, tagged with the service
                // type, and the screen closes either way.
                mContext.sendBroadcast(Intent().setAction(Define.ACTION_LOGIN_STATE_CHANGE)
                        .putExtra(Define.TYPE, ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()))
            finish()
        }, 0)

    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each one posts its work
     * to the main thread, where the WebView must be used.
     */
    inner class AndroidBridge {

        @JavascriptInterface
        fun unauthorize() {
            LogUtil.logD(TAG, "AndroidBridge    unauthorize() ")

            // When the page reports a sign-out, the page's authorize function is called so sign-in
            // starts again.
            mHandler.post { mWebView?.loadUrl("javascript:authorize()") }
        }

        @JavascriptInterface
        fun authorize(userToken:String) {
            mHandler.post {
                // A blank or whitespace-only token is ignored and the screen stays open.
                if (userToken.trim().isNotEmpty()) {
                    LogUtil.logD(TAG, "AndroidBridge    authorize() ")
                    var userItem = AppleMusicUserItem()
                    userItem.userToken = userToken
                    SharedPrefManager.setAppleMusicUserToken(mContext, userToken, object : AppleMusicCall.Companion.OnCallNetworkListener {
                        override fun onSuccess(networkResponse: Any?) {
                            val data = (networkResponse as AppleMusicStorefrontResponse).data
                            if (data != null) {
                                // The first storefront's id becomes the user's storefront; a
                                // response with no data finishes nothing and the screen stays
                                // open.
                                userItem.storefront = data[0]?.id.toString()
                                setLoginUpdate(true, userItem)
                            }
                        }

                        override fun onFail() {
                            // A failed storefront call still completes the login, with the
                            // storefront left unset.
                            setLoginUpdate(true, userItem)
                        }
                    })
                }
            }
        }

        @JavascriptInterface
        fun musickitLoaded(isLogin: Boolean) {
            LogUtil.logD(TAG, "AndroidBridge    musickitLoaded() : isFirstLoading= $isFirstLoading  isLogin= $isLogin")

            mHandler.post {
                // initLogin is called on every script load, told whether this is the first.
                mWebView?.loadUrl("javascript: initLogin($isFirstLoading)")
                if (isFirstLoading){
                    // Only on the first load is an existing session signed out; later loads leave
                    // it alone because the flag is then false.
                    if (isLogin)
                        mWebView?.loadUrl("javascript:unauthorize()")
                    isFirstLoading = false
                }
            }
        }
    }

    private fun webSetting(webView: WebView) {
        mWebSettings = webView.settings
        mWebSettings!!.javaScriptEnabled = true
        mWebSettings!!.domStorageEnabled = true
        mWebSettings!!.setAppCacheEnabled(false)

        // Clearing cache, history, form data and cookies leaves nothing from an earlier session
        // for the page to reuse.
        mWebView!!.clearCache(true)
        mWebView!!.clearHistory()
        mWebView!!.clearFormData()
        clearCookies()

        mWebSettings!!.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Cookies, third-party ones included, are accepted again after the clear so the page can
        // keep its new session.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true)
    }

    private fun clearCookies() {
        // Below API 21 cookies are removed through CookieSyncManager and the removal is synced;
        // from 21 on removeAllCookies runs asynchronously and flush writes the change to storage.
        if (Build.VERSION.SDK_INT < 21) {
            val cookieSyncManager = CookieSyncManager.createInstance(this@AppleMusicLoginActivity)
            cookieSyncManager.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        } else {
            CookieManager.getInstance().removeAllCookies { }
            CookieManager.getInstance().flush()
        }
    }
}
