/*
 * Works out which app icon file to show for a playback state and fills the track-quality text and
 * image views. getAppIconPath parses a JSON string into a CurrentStateItem with Gson. It maps the
 * item's playType, and for some types flags stored on the item, to an icon file name under the
 * system root's etc directory. mqaTrackInfo splits the item's trackInfo on "@" into display text
 * and a quality label, writes them through setText, and shows or hides the quality image by
 * ui_state. isCheckStateItemValue reads boolean flags from the item's thumbnail entries, and the
 * other helpers rely on it; no state is kept between calls.
 */
package com.renmeren.core

import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renmeren.core_ui.R
import com.renmeren.remotecontrol.CurrentStateItem
import com.google.gson.Gson

class TrackInfo {

    companion object{
        /**
         * The result always starts with the etc directory path. If data is null, the JSON fails to
         * parse, or playType has no match, the file name is empty and the path ends in "/etc/".
         * For example, playType "TIDAL" with a thumbnail entry "isCache:true" gives
         * ".../etc/tidal_cache_s_ico.png".
         */
        fun getAppIconPath(context: Context, data: String?): String
        {
            var appIconName = ""
            if (data != null) {
                try {
                    // If Gson throws on malformed JSON, or mapping fails, the catch below clears
                    // the name instead of letting the error reach the caller.
                    val item = Gson().fromJson(data, CurrentStateItem::class.java)

                    appIconName = when(item.playType) {
                        "BT" -> {
                            "bluetooth_ico.png"
                        }
                        "DLNA" -> {
                            // This flag is read through UtilKt.isTempItemValue, not the thumbnail
                            // helper used by the other branches.
                            if(UtilKt.isTempItemValue(item,"isAudirvana")){
                                "audirvana_ico.png"
                            }else {
                                "dlna_ico.png"
                            }
                        }
                        "AIRPLAY" -> {
                            "airplay_ico.png"
                        }
                        "ROON" -> {
                            "roon_ico.png"
                        }
                        "SPOTIFY" -> {
                            "spotify_ico.png"
                        }
                        "TIDAL" -> {
                            // The cache flag comes from the item's thumbnail entries through
                            // isCheckStateItemValue.
                            if(isCheckStateItemValue(item,"isCache")){
                                "tidal_cache_s_ico.png"
                            }else {
                                "tidal_ico.png"
                            }
                        }
                        "QOBUZ" -> {
                            "qobuz_ico.png"
                        }
                        "QOBUZ_CONNECT" -> {
                            "qobuzc_ico.png"
                        }
                        "MUSIC" -> {
                            // Server files are tested for the cloud flag first, then share, then
                            // DLNA, so an entry flagged both cloud and share gets a cloud icon.
                            // Local files only distinguish cached from plain storage.
                            if(item.isServer){
                                if(isCheckStateItemValue(item,"isCloudFile")) {
                                    if (isCheckStateItemValue(item, "isCache")) {
                                        "cloud_cache_ico.png"
                                    } else {
                                        "cloud_ico.png"
                                    }
                                } else if(isCheckStateItemValue(item,"isShareFile")) {
                                    if (isCheckStateItemValue(item, "isCache")) {
                                        "share_cache_ico.png"
                                    } else {
                                        "share_ico.png"
                                    }
                                } else if(isCheckStateItemValue(item,"isDlnaFile")) {
                                    "music_ico_dlna.png"
                                } else{
                                    if(isCheckStateItemValue(item,"isCache")){
                                        "nas_cache_ico.png"
                                    }else {
                                        "net_ico.png"
                                    }
                                }
                            } else {
                                if(isCheckStateItemValue(item,"isCache")){
                                    "local_cache_ico.png"
                                }else {
                                    "storage_ico.png"
                                }
                            }
                        }
                        "RADIO" -> {
                            "radio_ico.png"
                        }
                        "FM_TUNER" -> {
                            "fm_ico.png"
                        }

                        "KUGOU" -> {
                            "kogou_ico.png"
                        }
                        "APPLE_MUSIC" -> {
                            "apple_ico.png"
                        }
                        "VIDEO" -> {
                            "video_ico.png"
                        }

                        "CONCERT_HALL" , "CONCERT_HALL_VIDEO" -> {
                            "concert_ico.png"
                        }
                        "BUGS" , "BUGS_MV" -> {
                            "bugs_ico.png"
                        }
                        "YOUTUBE" -> {
                            "tube_ico.png"
                        }
                        "POD" -> {
                            "podcast_ico.png"
                        }
                        "AMAZON_MUSIC" -> {
                            "amazon_music_ico.png"
                        }
                        "SYMPHONY" , "SYMPHONY_PREMIUM" -> {
                            // Both SYMPHONY variants share one icon pair, chosen by the download
                            // flag.
                            if(UtilKt.isTempItemValue(item, "isDownload")) {
                                "symphony_cache_ico.png"
                            } else {
                                "symphony_ico.png"
                            }
                        }

                        "LIBRE" -> {
                            // The appType value is compared as a string against the listed codes,
                            // and any other value falls through to etc_ico.png.
                            when(UtilKt.getCheckStateItemValue(item, "appType")){
                                "27" ->{
                                    "roon_ico.png"
                                }
                                "7" ->{
                                    "melon_ico.png"
                                }
                                "2" ->{
                                    "dlna_ico.png"
                                }
                                "31" ->{
                                    "qobuzc_ico.png"
                                }
                                "28" ->{
                                    "alexa_ico.png"
                                }
                                "16" ->{
                                    "ipod_ico.png"
                                }
                                "1" ->{
                                    "airplay_ico.png"
                                }
                                "21" ->{
                                    "deezer_ico.png"
                                }
                                "9" ->{
                                    "tunein_ico.png"
                                }
                                "8" ->{
                                    "vtuner_ico.png"
                                }
                                "19" ->{
                                    "bluetooth_ico.png"
                                }
                                "10" ->{
                                    "miracast_ico.png"
                                }
                                "5" ->{
                                    "usb_ico.png"
                                }
                                "22" ->{
                                    "tidal_connect_ico.png"
                                }
                                "4" ->{
                                    "spotify_ico.png"
                                }
                                "6" ->{
                                    "storage_ico.png"
                                }
                                else ->{
                                    "etc_ico.png"
                                }
                            }
                        }

                        // unknown or missing play type gets no icon name
                        else -> {
                            ""
                        }
                    }
                }catch (e:Exception){
                    // The name is reset so the method still returns the bare directory path.
                    appIconName = ""
                }
            }

            // Environment.getRootDirectory is the device's system partition, so "ROON" yields
            // something like "/system/etc/roon_ico.png".
            return "${Environment.getRootDirectory().absolutePath}/etc/" + appIconName


        }

        /**
         * Expects trackInfo shaped as "text@label". For example, "24bit 96kHz@MQA 192kHz" with
         * ui_state 2 and a non-empty titleName shows "24bit 96kHz, " and "MQA 192kHz" with the
         * mqa_ico image. With ui_state 0 it shows "24bit 96kHz" and clears the label and image.
         */
        fun mqaTrackInfo(
            tvTrackInfo: TextView?,
            tvTrackInfoOrg: TextView?,
            audioQuality: ImageView?,
            item: CurrentStateItem
        ) {
            // mqaType stays empty unless trackInfo has an "@" and ui_state is nonzero. An empty
            // value sends control to the clearing branch below.
            var mqaType = ""
            item.trackInfo?.let {

                // Only parts 0 and 1 are used, so any text after a second "@" is dropped.
                val tempArray = it.split("@".toRegex()).toTypedArray()
                var trackInfo = item.trackInfo
                // With no "@", the whole trackInfo is shown unchanged whatever ui_state is.
                if(tempArray.size == 1 || item.ui_state == 0){
                    if(tempArray.size != 1){
                        trackInfo = tempArray[0]
                    }
                }else{
                    if(tempArray.size != 1){
                        // The trailing comma separates this text from the label shown in the
                        // second view.
                        trackInfo = tempArray[0] + ", "
                    }
                    if(tempArray.size != 1){
                        mqaType = tempArray[1]
                    }
                }

                // A null trackInfo skips this block and the elvis branch clears the text view
                // instead.
                setText(tvTrackInfo,trackInfo)
            } ?: setText(tvTrackInfo,"")




            // The label and image appear only when all four conditions hold; otherwise both are
            // cleared and hidden.
            if(item!!.ui_state != 0 && mqaType.isNotEmpty() && item.titleName != null && item.titleName.isNotEmpty())
            {
                setText(tvTrackInfoOrg,mqaType)
                if(audioQuality != null) {
                    // Only a GONE image is made visible; an INVISIBLE one is left as it is.
                    if(audioQuality.visibility == View.GONE){
                        audioQuality.visibility = View.VISIBLE
                    }

                    // A ui_state other than 1, 2 or 3 keeps whatever background the image already
                    // had.
                    when (item.ui_state) {
                        0 -> {
                            audioQuality.setBackgroundResource(0)
                        }
                        1 -> {
                            audioQuality.setBackgroundResource(R.drawable.mqa_o_ico)
                        }
                        2 -> {
                            audioQuality.setBackgroundResource(R.drawable.mqa_ico)
                        }
                        3 -> {
                            audioQuality.setBackgroundResource(R.drawable.mqa_stu_ico)
                        }
                    }
                }
            } else{
                // GONE also removes the image from layout, so the reuse check above can show it
                // again later.
                setText(tvTrackInfoOrg,"")
                audioQuality?.setBackgroundResource(0)
                audioQuality?.visibility = View.GONE
            }
        }

        /**
         * Writes only when the view is non-null and its current text differs from str, so repeated
         * calls with the same text do not touch the view.
         */
        fun setText(tv: TextView?, str: String){
            tv.let {
                if(it != null && it?.text != null && it?.text.toString() != str){
                    tv?.text = str
                }
            }
        }

        /**
         * Scans thumbnail entries in order, and the first entry that contains the key anywhere in
         * its text decides the result. It returns true only if the text after the first colon is
         * exactly "true": "isCache:true" gives true, and "isCache:1" gives false.
         */
        fun isCheckStateItemValue(pItem:CurrentStateItem?, value:String?): Boolean {
            if(pItem != null && pItem.thumbnail.size > 0) {
                for (item in pItem.thumbnail) {
                    // Null entries in the thumbnail list are skipped, not treated as a non-match.
                    item ?: continue
                    if (item.contains(value!!)) {
                        // If the entry has no colon, indexOf returns -1 and the whole entry is
                        // compared with "true".
                        val rValue = item.substring(item.indexOf(":") + 1, item.length)

                        return rValue == "true"
                    }
                }
            }
            // A null item, an empty thumbnail list or no entry containing the key all give false.
            return false
        }
    }

}
