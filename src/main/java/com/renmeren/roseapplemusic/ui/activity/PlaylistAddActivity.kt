/*
 * Receives a JSON list of tracks in its intent, shows the add-to-playlist dialog for them, and
 * closes itself when that flow ends. onCreate checks the Apple Music login and parses the extra
 * into mTrackArr. showPlaylist then turns each item's track JSON into AppleMusicData and hands the
 * list to the dialog. A picked playlist triggers AppleMusicCall.addTrackToPlayList, while a null
 * pick, a dismissal or an empty result finishes the activity.
 */
package com.renmeren.roseapplemusic.ui.activity

import android.os.Bundle
import android.widget.RelativeLayout
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseActivity
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.RoseTrackItem
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.ui.dialog.AppleMusicAddPlayListDialog
import com.renmeren.roseapplemusic.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PlaylistAddActivity: BaseActivity() {
    companion object {
        /**
         * Intent extra key whose value must be a JSON array of RoseTrackItem, read in onCreate.
         */
        const val DATA = "track_data"
    }

    var mTrackArr = ArrayList<RoseTrackItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_add)

        // Without a login the activity stops before reading the extra, so no dialog appears.
        if(!Utils.isAppleMusicLogin(mContext)) {
            Utils.showToast(mContext, R.string.login_content)
            finish()
            return
        }

        val trackArrStr = intent.getStringExtra(DATA)
        if(trackArrStr == null) {
            finish()
        } else {
            val defaultArrConfig = ArrayList<RoseTrackItem>()
            // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
            // build RoseTrackItem elements rather than untyped maps.
            val type = object : TypeToken<ArrayList<RoseTrackItem>>() {}.type
            mTrackArr = Utils.readTextFile(trackArrStr, defaultArrConfig, type) as ArrayList<RoseTrackItem>
            showPlaylist()
        }
    }

    override fun init() {
        val rlBody: RelativeLayout = findViewById(R.id.rl_body)
        // Tapping the surrounding body closes the activity, independent of the dialog's own
        // listeners.
        rlBody.setOnClickListener {
            finish()
        }
    }

    private fun showPlaylist() {
        val dataArr = ArrayList<AppleMusicData>()
        // Items whose track is null or parses to null are skipped, so three items with one null
        // track yield two entries.
        for (pData in mTrackArr) {
            val data: AppleMusicData? = if(pData.track == null) {
                null
            } else {
                Gson().fromJson(pData.track, AppleMusicData::class.java)
            }
            if(data == null) {
                continue
            }
            dataArr.add(data)
        }
        // With nothing to add there is no reason to show the dialog, so the activity closes at
        // once.
        if(dataArr.size == 0) {
            finish()
            return
        }
        val dialog = AppleMusicAddPlayListDialog(mContext)
        dialog.setAddPlayListListener(object : AppleMusicAddPlayListDialog.onAddPlayListListener{
            override fun onAddPlayList(data: AppleMusicData?) {
                // A null pick finishes the activity; otherwise every parsed track is sent in a
                // single call to the chosen playlist's id.
                if(data == null) {
                    finish()
                } else {
                    AppleMusicCall.addTrackToPlayList(mContext, data.id, dataArr, null, null)
                }
            }
        })
        // The activity exists only to host the dialog, so it finishes when the dialog goes away.
        dialog.setOnDismissListener {
            finish()
        }
        dialog.show()
    }
}
