/*
 * Builds two pieces of now-playing UI from a CurrentStateItem: the file path of an app icon for
 * the playing source, and the track-info texts with an MQA quality badge. getAppIconPath parses
 * the item from a JSON string with Gson and picks an icon file name from its playType, refined by
 * flags that isCheckStateItemValue reads from the item's thumbnail entries. mqaTrackInfo splits
 * the item's trackInfo on "@" into two texts and writes them, through setText, into views the
 * caller may pass as null. Everything sits in the companion object, so no instance state is shared
 * between calls.
 */
package com.renmeren.roseapplemusic.common

import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renmeren.remotecontrol.CurrentStateItem
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.utils.Utils
import com.google.gson.Gson

/**
 * Holds no instance state; it is only a namespace for the companion helpers.
 */
class TrackInfo {

    companion object {
        /**
         * Always returns the system root directory plus "/etc/" plus a file name, so null data, a
         * JSON parse failure or an unknown playType all give the bare directory path with no file
         * name.
         */
        fun getAppIconPath(context: Context, data: String?) = Environment.getRootDirectory().absolutePath + "/etc/" + run {
            if (data != null) {
                try {
                    // Any exception from parsing or from the flag checks is caught below, and the
                    // result is the empty name.
                    Gson().fromJson(data, CurrentStateItem::class.java).run {
                        // playType is compared against TrackInfoPlayType enum names, so the JSON
                        // must carry the exact enum name string; anything else falls to the
                        // empty-name branch.
                        when (playType) {
                            TrackInfoPlayType.SYMPHONY_PREMIUM.name -> {
                                "symphony_${if (Utils.isTempItemValue(this, "isDownload")) "cache_" else ""}ico.png"
                            }
                            TrackInfoPlayType.SYMPHONY.name -> {
                                "symphony_${if (Utils.isTempItemValue(this, "isDownload")) "cache_" else ""}ico.png"
                            }
                            TrackInfoPlayType.MUSIC.name -> {
                                // For a server-side track, the cloud flag is checked before the
                                // share flag, so an item with both gets the cloud icon. Example:
                                // isCloudFile:true and isCache:true give "cloud_cache_ico.png".
                                if (this.isServer) {
                                    if (isCheckStateItemValue(this, "isCloudFile")) { // cloud
                                        "cloud${if (isCheckStateItemValue(this, "isCache")) "_cache" else ""}_ico.png"
                                    } else if (isCheckStateItemValue(this, "isShareFile")) { // share
                                        "share${if (isCheckStateItemValue(this, "isCache")) "_cache" else ""}_ico.png"
                                    } else {
                                        // A server track that is neither cloud nor share gets
                                        // "nas_cache_ico.png" when cached and "net_ico.png"
                                        // otherwise; a non-server track gets "local_cache_ico.png"
                                        // or "storage_ico.png".
                                        if (isCheckStateItemValue(this, "isCache")) {
                                            "nas_cache_ico.png"
                                        } else {
                                            "net_ico.png"
                                        }
                                    }
                                } else {
                                    "${if (isCheckStateItemValue(this, "isCache")) "local_cache" else "storage"}_ico.png"
                                }
                            }
                            TrackInfoPlayType.SPOTIFY.name -> {
                                "spotify_ico.png"
                            }
                            TrackInfoPlayType.AMAZON_MUSIC.name -> {
                                "amazon_music_ico.png"
                            }
                            TrackInfoPlayType.RADIO.name -> {
                                "radio_ico.png"
                            }
                            TrackInfoPlayType.BT.name -> {
                                "bluetooth_ico.png"
                            }
                            TrackInfoPlayType.AIRPLAY.name -> {
                                "airplay_ico.png"
                            }
                            TrackInfoPlayType.TIDAL.name -> {
                                "tidal${if (isCheckStateItemValue(this, "isCache")) "_cache_s" else ""}_ico.png"
                            }
                            TrackInfoPlayType.VIDEO.name -> {
                                "video_ico.png"
                            }
                            TrackInfoPlayType.YOUTUBE.name -> {
                                "tube_ico.png"
                            }
                            TrackInfoPlayType.CONCERT_HALL.name -> {
                                "concert_hall_ico.png"
                            }
                            TrackInfoPlayType.CONCERT_HALL_VIDEO.name -> {
                                "concert_hall_ico.png"
                            }
                            TrackInfoPlayType.FM_TUNER.name -> {
                                "fm_ico.png"
                            }
                            // The code is read as a string through Utils.getCheckStateItemValue,
                            // and any code not listed, including a missing one, maps to
                            // "etc_ico.png".
                            TrackInfoPlayType.LIBRE.name -> {
                                // appType values reported by the LIBRE module
                                when (Utils.getCheckStateItemValue(this, "appType")) {
                                    "1" -> "airplay_ico.png"
                                    "19" -> "bluetooth_ico.png"
                                    "2" -> "dlna_ico.png"
                                    "21" -> "deezer_ico.png"
                                    "27" -> "roon_ico.png"
                                    "9" -> "tunein_ico.png"
                                    "4" -> "spotify_ico.png"
                                    "28" -> "alexa_ico.png"
                                    "8" -> "vtuner_ico.png"
                                    "22" -> "tidal_connect_ico.png"
                                    "31" -> "qobuzc_ico.png"
                                    "7" -> "melon_ico.png"
                                    "16" -> "ipod_ico.png"
                                    "10" -> "miracast_ico.png"
                                    "5" -> "usb_ico.png"
                                    "6" -> "storage_ico.png"
                                    else -> "etc_ico.png"
                                }
                            }
                            TrackInfoPlayType.ROON.name -> {
                                "roon_ico.png"
                            }
                            TrackInfoPlayType.DLNA.name -> {
                                // This flag is checked with Utils.isTempItemValue, not
                                // isCheckStateItemValue, as are the two SYMPHONY branches above.
                                if (Utils.isTempItemValue(this, "isAudirvana")) "audirvana_ico.png" else "dlna_ico.png"
                            }
                            TrackInfoPlayType.POD.name -> {
                                "podcast_ico.png"
                            }
                            TrackInfoPlayType.QOBUZ.name -> {
                                "qobuz_ico.png"
                            }
                            TrackInfoPlayType.APPLE_MUSIC.name -> {
                                "apple_ico.png"
                            }
                            TrackInfoPlayType.BUGS.name -> {
                                "bugs_ico.png"
                            }
                            TrackInfoPlayType.BUGS_MV.name -> {
                                "bugs_ico.png"
                            }
                            TrackInfoPlayType.KUGOU.name -> {
                                "kogou_ico.png"
                            }
                            TrackInfoPlayType.VIBE.name -> {
                                "vibe_ico.png"
                            }
                            TrackInfoPlayType.QOBUZ_CONNECT.name -> {
                                "qobuzc_ico.png"
                            }
                            else -> {
                                ""
                            }
                        }
                    }
                } catch (e: Exception) {
                    ""
                }
            } else {
                ""
            }
        }

        /**
         * All three views may be null, and each write skips a null view. Example: trackInfo
         * "24bit@MQA 96kHz" with ui_state 2 shows "24bit, " and "MQA 96kHz" with the mqa_ico
         * badge. The same input with ui_state 0 shows "24bit", clears the second text and hides
         * the badge.
         */
        fun mqaTrackInfo(tvTrackInfo: TextView?, tvTrackInfoOrg: TextView?, audioQuality: ImageView?, item: CurrentStateItem) {

            // set TrackInfo Text
            var trackInfoText = ""
            var trackInfoTextOrg = ""

            if (item.trackInfo != null) {
                // Only the first two parts of the split are used; any further "@" parts are
                // dropped.
                val strTrack = item.trackInfo.split("@".toRegex()).toTypedArray()

                // With no "@", or with ui_state 0, only the first part is shown and
                // trackInfoTextOrg stays empty.
                trackInfoText = if (strTrack.size == 1 || item.ui_state == 0) {
                    val trackInfo = if (strTrack.size == 1) {
                        item.trackInfo
                    } else {
                        strTrack[0]
                    }
                    trackInfo
                } else {
                    // This branch adds ", " after the first part so that the second part can
                    // follow it in the second view.
                    val trackInfo = (if (strTrack.size == 1) {
                        item.trackInfo
                    } else {
                        strTrack[0]
                    }) + ", "

                    trackInfoTextOrg = if (strTrack.size == 1) {
                        ""
                    } else {
                        strTrack[1]
                    }
                    trackInfo
                }
            }
            // Runs even when trackInfo is null, and then clears the first view to the empty
            // string.
            setText(tvTrackInfo, trackInfoText);

            // set audio_quality & trackinfo_org
            if (item.ui_state == 0 || trackInfoTextOrg.isEmpty() || item.titleName == null || item.titleName.isEmpty()) {
                // The badge is hidden when ui_state is 0, when there is no second part, or when
                // titleName is null or empty.
                setText(tvTrackInfoOrg, "");
                audioQuality?.setBackgroundResource(0);
                audioQuality?.visibility = View.GONE;
            } else {
                setText(tvTrackInfoOrg, trackInfoTextOrg);

                audioQuality?.let {
                    // Makes the badge visible again after an earlier call hid it.
                    if (View.GONE == audioQuality.visibility) {
                        audioQuality.visibility = View.VISIBLE;
                    }
                    // An unlisted ui_state value leaves whatever background the badge already had.
                    when (item.ui_state) {
                        0 -> audioQuality.setBackgroundResource(0);
                        1 -> audioQuality.setBackgroundResource(R.drawable.mqa_o_ico);
                        2 -> audioQuality.setBackgroundResource(R.drawable.mqa_ico);
                        3 -> audioQuality.setBackgroundResource(R.drawable.mqa_stu_ico);
                    }
                }
            }
        }

        /**
         * Writes only when the view exists, its current text is non-null and the text differs, so
         * repeated updates with the same string cause no view change.
         */
        fun setText(tv: TextView?, str: String) {
            if(tv?.text != null && tv.text != str) {
                tv.text = str
            }
        }

        /**
         * Scans the item's thumbnail list, which here carries "name:value" entries, and returns
         * true only if the first entry containing value has exactly "true" after its first colon.
         * Example: "isCache:true" gives true and "isCache:false" gives false. A null item, an
         * empty list or no matching entry gives false.
         */
        fun isCheckStateItemValue(pItem: CurrentStateItem?, value: String?) : Boolean {
            pItem?.let { item ->
                if(item.thumbnail.size > 0) {
                    item.thumbnail.forEach {
                        it?.let { thumbnail ->
                            if (thumbnail.contains(value!!)) {
                                // Only the first matching entry decides the result, because the
                                // method returns at once.
                                val bValue = (thumbnail.substring(thumbnail.indexOf(":") + 1, thumbnail.length) == "true")
                                return bValue
                            }
                        }
                    }
                    // Reached when the list is non-empty but no entry contains value.
                    return false
                }
            }
            return false
        }
    }
}
