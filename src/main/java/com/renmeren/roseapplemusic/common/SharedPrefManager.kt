/*
 * Keeps app settings and Apple Music login state in one private preferences file named "pref",
 * with keys from the nested APPLE_MUSIC object. Most methods reach that file through the app-wide
 * context, and a few reach it through a passed Context. setAppleMusicAccessData stores the user
 * token, the storefront and the serialized user item. It then requests genres, and either
 * broadcasts a player-init action or undoes the login. setAppleMusicAccessDataClear blanks the
 * same three keys, broadcasts a logout and posts LOG_OUT on the event bus. Search history is kept
 * as a JSON array and genre ids as a JSON object, and every write uses a synchronous commit.
 */
package com.renmeren.roseapplemusic.common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.data.AppleMusicUserItem
import com.renmeren.roseapplemusic.eventbus.BusProvider
import com.renmeren.roseapplemusic.eventbus.UpdateEvent
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.utils.Utils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import org.json.JSONException
import org.json.JSONObject

object SharedPrefManager {
    const val AUTH_CODE = "AUTH_CODE"
    const val CLIENT_SECRET = "CLIENT_SECRET"
    const val SEARCH_HISTORY_JSON = "search_history_json"

    /**
     * Opens the same "pref" file as getSharedPreferences(pContext) on each access, so both routes
     * read and write the same entries.
     */
    private val sharedPreferences: SharedPreferences
        get() {
            return RoseApp.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE)
        }

    private fun getSharedPreferences(pContext: Context): SharedPreferences {
        return pContext.getSharedPreferences("pref", Context.MODE_PRIVATE)
    }

    fun getStringPreferences(key: String, defaultValue: String): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    fun getBooleanPreferences(key: String, defValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defValue)
    }

    /**
     * Reads the list saved by setSearchHistory; a missing entry falls back to the empty default,
     * and a null parse result becomes a new empty list.
     */
    @JvmStatic
    fun getSearchHistory(pContext: Context): ArrayList<String> {
        val sp = getSharedPreferences(pContext)
        val gson = Gson()
        val list = ArrayList<String>()
        val jsonString = sp.getString(SEARCH_HISTORY_JSON, "")
            ?: return list
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds an
        // ArrayList<String> and not a raw list.
        val type = object : TypeToken<ArrayList<String>>() {}.type
        if (type == null) return list
        return gson.fromJson<ArrayList<String>>(jsonString, type) ?: ArrayList()
    }

    @JvmStatic
    fun setSearchHistory(pContext: Context, pList: ArrayList<String>) {
        val sp = getSharedPreferences(pContext)
        val editor = sp.edit()
        editor.putString(SEARCH_HISTORY_JSON, Gson().toJson(pList))
        editor.commit()
    }

    fun setAppleMusicAccessToken(value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(APPLE_MUSIC.AccessToken, value)
        editor.commit()
    }

    /**
     * Apple Music
     */

    fun getAppleMusicAccessToken(): String? {
        return sharedPreferences.getString(APPLE_MUSIC.AccessToken,"")
    }

    fun getAppleMusicUserToken():String? {
        return sharedPreferences.getString(APPLE_MUSIC.UserToken,"")
    }

    /**
     * Wraps the stored user token in a one-key JSON object, e.g. {"APPLE_MUSIC_UserToken":"abc"},
     * which is the shape setAppleMusicSessionData parses.
     */
    fun getAppleMusicSessionData(pContext: Context):String {
        val resultMap = HashMap<String, String?>()
        resultMap[APPLE_MUSIC.UserToken] = getStringPreferences(APPLE_MUSIC.UserToken,"")
        return JSONObject(resultMap).toString()
    }

    fun getStorefront():String {
        // Falls back to "us" only when the key is absent; after a logout the key holds "", so this
        // returns "".
        return sharedPreferences.getString(APPLE_MUSIC.storefront, "us").toString()
    }

    fun setGenreIds(genreIds: HashMap<String, String>) {
        val editor = sharedPreferences.edit()
        editor.putString(APPLE_MUSIC.GenreIds, Gson().toJson(genreIds))
        editor.commit()
    }

    /**
     * Rebuilds the map written by setGenreIds and turns every value into a string; it throws
     * JSONException if the stored text is not a JSON object.
     */
    @Throws(JSONException::class)
    fun getGenreIds(): HashMap<String, String> {
        val genreIds = HashMap<String, String>()
        val jsonData = sharedPreferences.getString(APPLE_MUSIC.GenreIds, null)
        if (jsonData != null) {
            val jsonObject = JSONObject(jsonData)
            for (key in jsonObject.keys()) {
                genreIds.put(key, jsonObject.get(key).toString())
            }
        }
        return genreIds
    }

    /**
     * Returns true only when the incoming token differs from the stored one, e.g. stored "a" and
     * incoming {"APPLE_MUSIC_UserToken":"b"} gives true and saves "b". A missing key is saved as
     * "" by optString, and on a parse error nothing is put and the result is false.
     */
    fun setAppleMusicSessionData(pContext: Context, data: String?): Boolean {
        var isUpdated = false
        if (data != null) {
            val editor = getSharedPreferences(pContext).edit()
            var tempJson: JSONObject? = null
            try {
                tempJson = JSONObject(data)
                if (tempJson.optString(APPLE_MUSIC.UserToken) != null) if (getStringPreferences(APPLE_MUSIC.UserToken,"") != tempJson.optString(APPLE_MUSIC.UserToken)) isUpdated = true
                editor.putString(APPLE_MUSIC.UserToken, tempJson.optString(APPLE_MUSIC.UserToken))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            editor.commit()
        }
        return isUpdated
    }

    /**
     * Each key is blanked through its own commit in setStringPreferences; the broadcast needs a
     * context, but the bus event is posted in every case.
     */
    @JvmStatic
    fun setAppleMusicAccessDataClear(mContext: Context?) {
        val editor = sharedPreferences.edit()
        setStringPreferences(APPLE_MUSIC.UserToken, "")
        setStringPreferences(APPLE_MUSIC.storefront, "")
        setStringPreferences(APPLE_MUSIC.LoginUserItem, "")
        editor.commit()
        if(mContext != null) {
            val intent = Intent(Define.ACTION_APPLE_MUSIC_LOG_OUT)
            mContext.sendBroadcast(intent)
        }
        BusProvider.getInstance().post(UpdateEvent(UpdateEvent.STATE.LOG_OUT))
    }

    /**
     * The three values are committed before the genre request and the SDK check, so code reacting
     * to either already sees the new login.
     */
    fun setAppleMusicAccessData(pContext: Context, data: AppleMusicUserItem) {
        val editor = sharedPreferences.edit()
        setStringPreferences(APPLE_MUSIC.UserToken, data.userToken)
        setStringPreferences(APPLE_MUSIC.storefront, data.storefront)
        setStringPreferences(APPLE_MUSIC.LoginUserItem,
                GsonBuilder().create().toJson(data, AppleMusicUserItem::class.java))
        editor.commit()

        //call genres
        AppleMusicCall.getAllGenre(pContext)

        // If the SDK check fails, the login just saved is cleared, which also fires the logout
        // broadcast and bus event, and then a login-state change for the Apple Music play type is
        // sent.
        if (Utils.checkAppleMusicSdk(pContext)) {
            val intent = Intent(Define.ACTION_APPLE_MUSIC_PLAYER_INIT)
            pContext.sendBroadcast(intent)
        } else {
            setAppleMusicAccessDataClear(pContext)
            pContext.sendBroadcast(
                    Intent().setAction(Define.ACTION_LOGIN_STATE_CHANGE).putExtra(Define.TYPE, ControlConst.PLAY_TYPE.APPLE_MUSIC.toString())
            )
        }
    }

    /**
     * Default
     */

    fun setBooleanPref(key: String, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }
    fun setStringPreferences(key: String, value: String?) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.commit()
    }
    /**
     * The token is saved at once; the storefront request, and with it any call to the listener,
     * happens only when a context is given.
     */
    fun setAppleMusicUserToken(mContext: Context?, userToken: String, listener: AppleMusicCall.Companion.OnCallNetworkListener) {
        setStringPreferences(APPLE_MUSIC.UserToken, userToken)

        if(mContext != null) {
            AppleMusicCall.getStorefront(mContext, object : AppleMusicCall.Companion.OnCallNetworkListener {
                override fun onSuccess(networkResponse: Any?) {
                    listener.onSuccess(networkResponse)
                }

                override fun onFail() {
                    listener.onFail()
                }

            })
        }
    }

    /**
     * Every key is "APPLE_MUSIC_" plus its name, e.g. UserToken is stored under
     * "APPLE_MUSIC_UserToken".
     */
    object APPLE_MUSIC {
        private const val APP_NAME = "APPLE_MUSIC_"
        const val AccessToken = APP_NAME + "AccessToken"
        const val UserToken = APP_NAME + "UserToken"
        const val Email = APP_NAME + "Email"
        const val GenreIds = APP_NAME + "GenreIds"
        const val LoginUserItem = APP_NAME + "LoginUserItem"
        const val storefront = APP_NAME + "storefront"
    }
}
