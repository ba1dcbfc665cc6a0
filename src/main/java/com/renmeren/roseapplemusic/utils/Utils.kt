/*
 * A grab-bag of static helpers for the music app: persisted-login checks, unit conversion, toasts,
 * keyboard control, device-property reads, and launching its own screens or companion apps and
 * services. Track lists and queues are handed to other components by file rather than in an
 * intent: setDataFile and sendTrackPlay serialize data with Gson into DATA_PATH under a
 * millisecond-timestamp name and send only that name, and readTextFile parses such a file once and
 * deletes it. httpCodeSubscribe wraps Retrofit responses in an RxJava pipeline that reacts to 401
 * and 403 before passing bodies on. The shared state is the single reused Toast and the files
 * under DATA_PATH.
 */
package com.renmeren.roseapplemusic.utils

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.RoseApp
import com.renmeren.roseapplemusic.common.RoseWareSharedProvider
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.AppleMusicQueueData
import com.renmeren.roseapplemusic.data.RoseTrackItem
import com.renmeren.roseapplemusic.model.Song
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.network.RoseMemberAPI
import com.renmeren.roseapplemusic.network.RoseMemberCall
import com.renmeren.roseapplemusic.ui.activity.AppleMusicViewAllActivity
import com.renmeren.roseapplemusic.ui.activity.CustomDialogActivity
import com.renmeren.roseapplemusic.ui.dialog.AppleMusicAddPlayListDialog
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.util.ConcurrentModificationException
import java.util.Locale
import kotlin.jvm.JvmStatic
import retrofit2.Response

class Utils {
    companion object {
        /**
         * One Toast kept for the whole process, so a new message replaces the text of the one on
         * screen instead of queueing another.
         */
        private var sToast: Toast? = null

        /**
         * Callback for the add-to-playlist flow in checkPlaylistAdd and showAppleMusicPlaylist,
         * called once that flow has ended.
         */
        interface OnListener{
            fun onFinish()
        }

        fun isAppleMusicLogin(context: Context?): Boolean {
            // Login is judged only from the stored user token; the context argument is not read.
            val token = SharedPrefManager.getStringPreferences(SharedPrefManager.APPLE_MUSIC.UserToken, "")
            // A token that is empty or only whitespace after trimming counts as logged out.
            val isLogin = token?.trim { it <= ' ' }?.isEmpty() != true
            LogUtil.logD("AppleMusic", "isAppleMusicLogin = $isLogin")
            return isLogin
        }

        fun getUnlockCheck(): Boolean {
                // The unlock check applies only to the RS150T model; every other model returns
                // false without running a shell command.
                if (Build.MODEL == "RS150T") {
                    val prop = getProp("getprop rose.ext.clock_unlock_check")
                    // Only the exact text "true" passes, so a missing, empty or differently
                    // written property all give false.
                    return !(prop == null || prop.isEmpty()) && prop == "true"
                }
                return false
            }
        val DATA_PATH: String
            get() {
                // DATA_PATH is worked out again on every access, and it is the directory that
                // every data-file helper below reads from and writes to.
                var path = Environment.getExternalStorageDirectory().absolutePath
                // When the storage path text contains "null", the fixed path shown here is used in
                // its place.
                if (path.contains("null")) path = "storage/emulated/0"
                return "$path/ROSE_WARE"
            }

        fun isTempItemValue(pItem: CurrentStateItem?, value: String?): Boolean {
            // tempArr entries are "key:value" strings, and the first entry whose text contains the
            // wanted value decides the result.
            if (pItem != null && pItem.tempArr != null) {
                if (pItem.tempArr.size > 0) {
                    for (tempString in pItem.tempArr) {
                        if (tempString != null) {
                            if (tempString.contains(value!!)) {
                                // Only the part after the first colon counts. For "shuffle:true"
                                // with value "shuffle" the result is true; with no colon, indexOf
                                // gives -1 and the whole string is compared.
                                return tempString.substring(tempString.indexOf(":") + 1, tempString.length) == "true"
                            }
                        }
                    }
                }
            }
            return false
        }

        fun getCheckStateItemValue(pItem: CurrentStateItem?, value: String): String {
            if (pItem != null) {
                // This is the same scan as isTempItemValue, but it returns the raw text after the
                // first colon; for "mode:2" with value "mode" it returns "2".
                if (pItem.tempArr.size > 0) {
                    for (tempString in pItem.tempArr) {
                        if (tempString != null) {
                            if (tempString.contains(value)) {
                                return tempString.substring(tempString.indexOf(":") + 1, tempString.length)
                            }
                        }
                    }
                }
            }
            // An empty string means no entry matched or the item was null.
            return ""
        }

        @JvmStatic
        fun dpToPixel(context: Context, dp: Double): Int {
            // The result is the dp value converted through the display metrics and truncated
            // toward zero.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
        }

        @JvmStatic
        fun isRtl(res: Resources): Boolean {
            // Layout direction exists only from API 17 (JELLY_BEAN_MR1), so older devices always
            // report left-to-right.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (res.configuration.layoutDirection
                    == View.LAYOUT_DIRECTION_RTL)
        }

        @JvmStatic
        fun toPixels(res: Resources, dp: Float): Int {
            // This multiplies by density directly and truncates, so 10dp at density 2.75 gives
            // 27.5, which becomes 27.
            return (dp * res.displayMetrics.density).toInt()
        }

        //scale과 densty를 곱하여 값을 얻음
        @JvmStatic
        fun toScreenPixels(res: Resources, sp: Float): Int {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.displayMetrics).toInt()
        }

        fun getDimension(dimensionId: Int): Int {
            // This uses the application context from RoseApp, so it works without an Activity; the
            // fractional part of the dimension is dropped.
            return RoseApp.getContext().resources.getDimension(dimensionId).toInt()
        }

        @JvmStatic
        fun getRunActivityClassName(pContext: Context): String {
            var activityManager = pContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // Only the most recent task is requested, and index 0 is its entry, so an empty list
            // here would throw.
            val runningTaskInfo = activityManager.getRunningTasks(1)
            val tasks = runningTaskInfo[0]
            // The class name of that task's top activity is what backPointCheck compares against.
            val componentName = tasks.topActivity
            return componentName!!.className
        }

        @JvmStatic
        fun backPointCheck(activityNm: String): Boolean {
            // These two activities are the points where back navigation stops; any other class
            // name returns true.
            for (name in arrayOf(
                    "com.renmeren.roseapplemusic.ui.activity.MainActivity",
                    "com.renmeren.roseapplemusic.ui.activity.AppleMusicLoginActivity")) if (activityNm == name) return false

            return true
        }

        fun makeFileCheck(path: String): Boolean {
            // mkdir creates only the last directory level, so this relies on the storage root
            // already existing.
            var tmp = File(DATA_PATH)
            if (!tmp.exists()) tmp.mkdir()
            tmp = File(DATA_PATH, "$path.json")
            // True is returned only when the file is newly created here; a file that already
            // exists or a failed creation both give false.
            if (!tmp.exists()) {
                try {
                    return tmp.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return false
        }

        fun showKeyboard(pContext: Context, pView: View?) {
            val imm = pContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // This toggles the soft input for the whole window; the view argument is not used.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }

        fun hideKeyboard(pContext: Context, pView: View?) {
            val imm = pContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hiding needs a window token, so a null or detached view leaves the keyboard as it
            // is.
            if (pView?.windowToken != null) imm.hideSoftInputFromWindow(pView.windowToken, 0)
        }

        /**
         * The margin is a fraction of the dialog width: 0.16 on the RS150 model and 0.1 on every
         * other device.
         */
        fun getDialogLeftMargin(): Float = (if (Build.MODEL == "RS150") 0.16 else 0.1).toFloat()

        /**
         * Synchronized on the companion object, so two writers never interleave output, even to
         * different files.
         */
        @Synchronized
        fun writeMusicDataFile(path: String, obj: Any?): Boolean {
            try {
                val gson = Gson()
                val json = gson.toJson(obj)
                // FileWriter truncates any existing file, and use closes the writer even if
                // writing fails.
                BufferedWriter(FileWriter(DATA_PATH + "/" + path + ".json")).use { writer ->
                    writer.write(json)
                    writer.flush()
                }
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ConcurrentModificationException) {
            }
            return false
        }

        fun <T> readTextFile(path: String, item: T?, obj: Type): T? {
            val gson = Gson()
            val file = File(DATA_PATH, "$path.json")
            // The item passed in is the fallback: it is returned as is when the file is missing or
            // any read or parse error occurs.
            var result = item
            try {
                if (file.exists()) {
                    FileReader(file).use { reader ->
                        result = gson.fromJson(reader, obj)
                    }
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JsonIOException) {
                e.printStackTrace()
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            } finally {
                // The file is deleted whether or not parsing succeeded, so each handoff file can
                // be read only once.
                if (file.exists()) file.delete()
            }
            return result
        }

        fun getAppleMusicArt(pItem: AppleMusicData?, pSize: Int): String {
            var result = ""
            if (pItem != null) {
                // Artwork URLs are templates, and both the {w} and {h} placeholders get the same
                // size, so pSize 300 asks for a 300 by 300 image.
                pItem.attributes?.artwork?.url?.let {
                    result = it
                        .replace("{w}", pSize.toString())
                        .replace("{h}", pSize.toString())
                }
            }
            // The result is empty when the item, attributes, artwork or URL is null.
            return result
        }

        fun getAppleMusicHeaderMap(isMusicToken: Boolean = false): HashMap<String, String> {
            val hashMap = HashMap<String, String>()
            // The user token header is added only for calls that need the user's own library.
            if (isMusicToken) hashMap["Music-User-Token"] = SharedPrefManager.getAppleMusicUserToken()?.trim().toString()
            // Authorization is always sent and is the TOKEN_TYPE prefix joined to the stored
            // access token.
            hashMap["Authorization"] = AppleMusicAPI.TOKEN_TYPE + SharedPrefManager.getAppleMusicAccessToken()
            return hashMap
        }

        fun getRoseMemberHeaderMap(pContext: Context?, isAccessKey: Boolean = true): HashMap<String, String> {
            val hashMap = HashMap<String, String>()
            // The access key is sent only when it is asked for and a context is available to read
            // it from.
            if(isAccessKey && pContext != null) hashMap["Authorization"] = RoseMemberAPI.TOKEN_TYPE + RoseWareSharedProvider.getRoseAccessKey(pContext)
            hashMap["User-Agent"] = "set-com.renmeren.roseapplemusic-5.11.04"
            // Locale.toString gives forms such as "en_US" with an underscore, and that text is
            // sent as is.
            hashMap["Accept-Language"] = Locale.getDefault().toString()
            return hashMap
        }

        @JvmStatic
        fun showToast(context: Context?, str_id: Int) {
            if (context != null) {
                // The first call creates the Toast with this context, and later calls only change
                // its text.
                if (sToast == null) {
                    sToast = Toast.makeText(context, str_id, Toast.LENGTH_SHORT)
                } else {
                    sToast!!.setText(str_id)
                }
                sToast!!.show()

                // Every toast is also broadcast with type, message and pop_type 0, so another
                // component can show the same message as a notification.
                context.sendBroadcast(Intent().setAction(Define.ACTION_SHOW_TOAST_NOTI)
                        .putExtra("type", ControlConst.PLAY_TYPE.APPLE_MUSIC.toString())
                        .putExtra("message", context.getString(str_id))
                        .putExtra("pop_type", 0))
            }
        }

        @JvmStatic
        fun showToast(context: Context?, str: String?) {
            if (context != null) {
                if (sToast == null) {
                    sToast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
                } else {
                    sToast!!.setText(str)
                }
                sToast!!.show()

                context.sendBroadcast(Intent().setAction(Define.ACTION_SHOW_TOAST_NOTI)
                        .putExtra("type", ControlConst.PLAY_TYPE.APPLE_MUSIC.toString())
                        .putExtra("message", str)
                        .putExtra("pop_type", 0))
            }
        }

        fun setFavCnt(iv: ImageView, favCnt: Int) {
            // Only counts 0 to 3 have icons, and any other value leaves the current background
            // unchanged.
            when (favCnt) {
                0 -> iv.setBackgroundResource(R.drawable.heart_ico_0)
                1 -> iv.setBackgroundResource(R.drawable.heart_ico_1)
                2 -> iv.setBackgroundResource(R.drawable.heart_ico_2)
                3 -> iv.setBackgroundResource(R.drawable.heart_ico_3)
                else -> {}
            }
        }

        fun sendAppleMusicViewAll(pContext: Context, pItem: AppleMusicModeItem, isRank: Boolean = false) {
            var mIntent: Intent? = null
            // Each supported mode sends its own list under the same "apple_music_data" key; the
            // receiver tells them apart with "apple_music_mode".
            when (pItem.modeType) {
                AppleMusicModeItem.TYPE.TRACK -> {
                    mIntent = Intent(pContext, AppleMusicViewAllActivity::class.java)
                    mIntent.putExtra("apple_music_data", pItem.songs)
                    // The rank flag is passed only for track lists.
                    mIntent.putExtra("apple_music_is_rank", isRank)
                }
                AppleMusicModeItem.TYPE.ALBUM -> {
                    mIntent = Intent(pContext, AppleMusicViewAllActivity::class.java)
                    mIntent.putExtra("apple_music_data", pItem.albums)
                }
                AppleMusicModeItem.TYPE.ARTIST -> {
                    mIntent = Intent(pContext, AppleMusicViewAllActivity::class.java)
                    mIntent.putExtra("apple_music_data", pItem.artists)
                }
                AppleMusicModeItem.TYPE.PLAYLIST -> {
                    mIntent = Intent(pContext, AppleMusicViewAllActivity::class.java)
                    mIntent.putExtra("apple_music_data", pItem.playlists)
                }
                else -> {}
            }
            // A mode type outside the four handled here starts no activity.
            if (mIntent != null) {
                mIntent.putExtra("apple_music_mode", pItem.modeType)
                mIntent.putExtra("apple_music_title", pItem.title)
                pContext.startActivity(mIntent)
            }
        }

        fun isAppInstalled(pContext: Context, pName: String?): Boolean {
            val pm = pContext.packageManager
            if (pName != null) {
                try {
                    // getPackageInfo throws NameNotFoundException for a missing package, and that
                    // throw is what makes this return false.
                    pm.getPackageInfo(pName, PackageManager.GET_ACTIVITIES)
                    return true
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }
            return false
        }

        fun setDataFile(data: Any): String? {
            // The current time in milliseconds becomes the file name, and it is returned to the
            // caller as the handle for the data.
            val fileName = System.currentTimeMillis().toString()
            makeFileCheck(fileName)
            // makeFileCheck's result is ignored, and success depends only on the write.
            if (writeMusicDataFile(fileName, data)) {
                return fileName
            }
            return null
        }

        fun checkPlaylistAdd(pContext: Context, pArr: ArrayList<AppleMusicData?>, pListener: OnListener?){
            // An empty user id sends the tracks to the streaming service's own playlist dialog; a
            // non-empty id sends them to the companion playlist app.
            if(RoseWareSharedProvider.getUserId(pContext)!!.isEmpty()){
                showAppleMusicPlaylist(pContext, pArr,pListener)
            }else{
                val mList = ArrayList<RoseTrackItem>()
                for (data in pArr) {
                    val item = RoseTrackItem()
                    item.PLAY_TAG = ControlConst.PLAY_TYPE.APPLE_MUSIC
                    // Each track is stored as its full JSON, so the receiving app gets every
                    // attribute of AppleMusicData.
                    item.setTrack(Gson().toJson(data))
                    mList.add(item)
                }
                gotoPlayListAdd(pContext, mList,  ControlConst.PLAY_TYPE.APPLE_MUSIC)
                // On this path onFinish fires right after the handoff, because no dialog is shown.
                if(pListener != null) pListener.onFinish()
            }
        }

        fun showAppleMusicPlaylist(pContext: Context, pArr: ArrayList<AppleMusicData?>, pListener: OnListener?) {
            val dialog = AppleMusicAddPlayListDialog(pContext)
            dialog.setAddPlayListListener(object : AppleMusicAddPlayListDialog.onAddPlayListListener{
                override fun onAddPlayList(item: AppleMusicData?) {
                    if(item != null){
                        // Null entries are dropped before the tracks are added to the chosen
                        // playlist, which is named by its id.
                        AppleMusicCall.addTrackToPlayList(pContext, item.id,  ArrayList(pArr.filterNotNull()), null, null)
                    }else{
                        if(pListener != null) pListener.onFinish()
                    }
                }
            })

            // Dismissing the dialog in any way reports the flow as finished.
            dialog.setOnDismissListener{
                if(pListener != null) pListener.onFinish()
            }
            dialog.show()
        }

        fun gotoPlayListAdd(pContext: Context, pArr: ArrayList<RoseTrackItem>, play_type: ControlConst.PLAY_TYPE) {
            // Without the companion queue app installed, this returns silently and writes no file.
            if (!isAppInstalled(pContext, "com.renmeren.rosequeue")) {
                return
            }
            // The list goes through a data file, and only its name travels in the "playlist_arr"
            // extra.
            val uri = setDataFile(pArr)
            if (uri != null) {
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    putExtra("playlist_type", play_type.toString())
                    putExtra("playlist_arr", uri)
                    // An explicit component opens the playlist screen directly, and CLEAR_TOP with
                    // SINGLE_TOP reuses it if it is already on top.
                    component = ComponentName("com.renmeren.rosequeue",
                            "com.renmeren.rosequeue.ui.activity.TotalPlaylistActivity")
                }
                pContext.startActivity(intent)
            }
        }

        fun unitFormat(i: Int): String {
            var retStr: String? = ""
            // Pads single digits only: 7 gives "07", 12 gives "12", and a negative number such as
            // -3 stays "-3".
            if (i in 0..9) retStr = "0" + Integer.toString(i) else retStr = "" + i
            return retStr
        }

        fun secToTime(paramLong: Long): String {
            var result: String?
            var hour = paramLong.toInt()
            if (hour <= 0) {
                result = "00:00"
            } else {
                // For 125 seconds, minute is 2 and second is 5, giving "02:05".
                var minute = hour / 60
                if (minute < 60) {
                    val second = hour % 60
                    result = unitFormat(minute) + ":" + unitFormat(second)
                } else {
                    // For 3725 seconds, minute is 62, hour becomes 1, the minutes left are 2, and
                    // the seconds are 3725 - 3600 - 120 = 5, giving "01:02:05".
                    hour = minute / 60
                    // 100 hours or more, such as 360000 seconds, is capped at the display maximum
                    // "99:59:59".
                    if (hour > 99) {
                        result = "99:59:59"
                    } else {
                        minute %= 60
                        val second = paramLong.toInt() - hour * 3600 - minute * 60
                        result = unitFormat(hour) + ":" +
                                unitFormat(minute) + ":" +
                                unitFormat(second)
                    }
                }
            }

            return result
        }

        fun sendTrackPlay(pContext: Context, pArr: ArrayList<AppleMusicData>, pPlayType: Int, pShuffle: Int) {
            // The tracks, play type and shuffle flag are bundled so that one file describes the
            // whole queue request.
            val item = AppleMusicQueueData()
            item.tracks = pArr
            item.playType = pPlayType
            item.shuffle = pShuffle

            val fileName = System.currentTimeMillis().toString()
            makeFileCheck(fileName)
            if (writeMusicDataFile(fileName, item)) {

                val intent = Intent()
                // The broadcast carries only the file name, so the track list itself never rides
                // in the intent extras.
                intent.action = Define.ROSE_APPLE_MUSIC_PLAY
                intent.putExtra(Define.ROSE_APPLE_MUSIC_PLAY_DATA, fileName)
                pContext.sendBroadcast(intent)
            }
        }

        fun getProp(cmd: String?): String? {
            return try {
                // The command string is split on whitespace by exec, so "getprop <name>" runs the
                // system property tool with one argument.
                val process = Runtime.getRuntime().exec(cmd)
                try {
                    // Only the first output line is returned, and it is null when the command
                    // prints nothing.
                    BufferedReader(InputStreamReader(process.inputStream), 2048).use { reader -> reader.readLine() }
                } finally {
                    // The child process is destroyed after reading, whether or not reading
                    // succeeded.
                    process.destroy()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        fun getPlayTypeProperty(): Int {
                val value = getProp("getprop rose.audio.music.playType")
                // A missing, empty or non-numeric property falls back to 15, the same default that
                // getPlayType uses.
                if (value != null && value.isNotEmpty()) {
                    try {
                        return value.toInt()
                    } catch (e: NumberFormatException) {
                    }
                }
                return 15
            }

        fun getSongItem(pContext: Context, pItem: AppleMusicData?): Song? {
            var mSong: Song? = null
            if (pItem != null) {
                val id = pItem.id
                val name = pItem.attributes?.name
                val artistName = pItem.attributes?.artistName
                val albumName = pItem.attributes?.albumName
                val durationMs = pItem.attributes?.durationInMillis
                // Two artwork sizes are built from the same template: 48dp for the thumbnail and
                // 128dp for album art, so density 2.0 gives 96 and 256 pixels.
                var thumbSize = (48 * pContext.resources.displayMetrics.density).toInt()
                // The artwork URL, the id and the duration are dereferenced with !!, so a track
                // missing any of them throws instead of returning null.
                val mThumbnaillUrl = pItem.attributes?.artwork?.url!!
                        .replace("{w}", thumbSize.toString())
                        .replace("{h}", thumbSize.toString())
                thumbSize = (128 * pContext.resources.displayMetrics.density).toInt()
                val mAlbumartUrl = pItem.attributes?.artwork?.url!!
                        .replace("{w}", thumbSize.toString())
                        .replace("{h}", thumbSize.toString())

                val bgColor = pItem.attributes?.artwork?.bgColor
                val textColor1 = pItem.attributes?.artwork?.textColor1
                val textColor2 = pItem.attributes?.artwork?.textColor2


                mSong = Song(id!!, name
                        ?: "", artistName ?: "",
                        albumName ?: "", mThumbnaillUrl, mAlbumartUrl, durationMs!!)

                // The colour fields are stored as hex digits without a leading "#", so the prefix
                // is added here.
                mSong.backgroundColorHex = "#$bgColor"
                mSong.textColorHex = "#$textColor1"
                mSong.textColorAccentHex = "#$textColor2"
            }
            return mSong
        }

        fun getItemforMediaId(pArr: ArrayList<AppleMusicData>, pMediaId: String): AppleMusicData? {
            if (pArr.size > 0) {
                // This is a linear scan that returns the first track whose id matches, or null if
                // none matches or the list is empty.
                for (item in pArr) {
                    if (item.id == pMediaId) {
                        return item
                    }
                }
            }
            return null
        }

        // Maps a play type onto one of the supported play modes, 15 by default
        fun getPlayType(pType: Int): Int {
            // Types 18 and 19 are folded into 12 and 13, 16 stays as it is, and any other value,
            // such as 14, becomes 15.
            return when (pType) {
                12, 18 -> 12
                13, 19 -> 13
                16 -> 16
                else -> 15
            }
        }

        fun isNetworkState(pContext: Context): Boolean {
            val cm = pContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            // True means an active network is reported; the connection state of that network is
            // not checked.
            return networkInfo != null
        }

        fun goVuMeter(mContext: Context, isRotate: Boolean){
            // Nothing happens unless the VU meter package is installed.
            if(isAppInstalled(mContext, "com.renmeren.rosevumeter")){
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    putExtra("isRotate", isRotate)
                }

                val className = "com.renmeren.rosevumeter.VuMeterUIService"
                // The service is started only when no running service already has this class name,
                // so repeated calls don't start it twice.
                if(!isServiceRunningCheck(mContext, className)){
                    // The explicit component makes this a start request for that exact service,
                    // and isRotate travels with it as an extra.
                    intent.component = ComponentName("com.renmeren.rosevumeter", className)
                    mContext.startService(intent)
                }
            }
        }

        fun isServiceRunningCheck(context: Context, serviceName: String): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Only the class name is compared, so a same-named service in another package would
            // also count as running.
            if (manager.getRunningServices(Int.MAX_VALUE) != null) {
                for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                    if (serviceName == service.service.getClassName()) {
                        return true
                    }
                }
            } else {
                Log.d("isServiceRunningCheck", "manager.getRunningServices list is null")
                return false
            }
            return false
        }

        fun <T> httpCodeSubscribe(observable: Observable<Response<T>>, pContext: Context?, success: (T) -> Unit, fail: (Throwable) -> Unit): Disposable {

            // map runs on every response, so the side effects below happen before any subscriber
            // callback.
            return observable.map { networkData ->
                val httpCode = networkData.code()
                var result: T? = null
                // http 상태 코드가 정상일때
                if (networkData.isSuccessful) result = networkData.body()
                // http 상태 코드가 에러일때
                else {
                    Log.d("httpCodeSubscribe", "  httpCode = $httpCode")
                    when(httpCode){
                        // 재인증 필요
                        401 -> {
                            // On 401 a new token is requested and the user is told whether that
                            // worked; the failed request is not retried here.
                            RoseMemberCall.getShazamToken(pContext, object : RoseMemberCall.onCallNetworkListener{
                                override fun onSuccess(networkResponse: Response<*>?) {
                                    Log.d("getShazamToken", "  accesstoken_refresh_sucess !!!")
                                    showToast(pContext, R.string.toast_accesstoken_refresh_sucess)
                                }

                                override fun onFail() {
                                    Log.d("getShazamToken", "  accesstoken_refresh_fail !!!")
                                    showToast(pContext, R.string.toast_accesstoken_refresh_fail)
                                }
                            })

                        }
                        403 -> {
                            // On 403 the stored access data is cleared, and a login-state
                            // broadcast tells other screens that the service is logged out.
                            SharedPrefManager.setAppleMusicAccessDataClear(pContext)
                            pContext?.sendBroadcast(Intent()
                                    .setAction(Define.ACTION_LOGIN_STATE_CHANGE)
                                    .putExtra(Define.TYPE, ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()))
                        }
                        else -> {

                        }
                    }
                }
               // RxJava's map does not accept a null result, so an error code or an empty body
               // ends the stream through fail rather than success.
               result
            }.subscribe(
                    {
                        if (it != null) success(it)
                    },
                    {
                        fail(it)
                    }
            )
        }

        fun checkAppleMusicSdk(pContext: Context): Boolean{
            // ANDROID_ID is normally 16 hex characters, and a shorter value is treated as a device
            // where the SDK can't be used.
            val android_id = Settings.Secure.getString(pContext.contentResolver, Settings.Secure.ANDROID_ID)
            LogUtil.logD("SharedPrefManager", " ANDROID_ID =   $android_id")
            if(android_id.length < 16){
                val intent = Intent(pContext, CustomDialogActivity::class.java)
                // NEW_TASK lets this start from a non-Activity context, and SINGLE_TOP with
                // CLEAR_TOP keeps only one error dialog.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(CustomDialogActivity.DIALOG_TYPE, CustomDialogActivity.DialogType.TYPE_APPLE_MUSIC_SDK_ERROR)
                pContext.startActivity(intent)
                return false
            }else{
                return true
            }
        }
    }
}
