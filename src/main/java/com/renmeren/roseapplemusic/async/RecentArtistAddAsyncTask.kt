/*
 * Records Apple Music artists as recent entries on a member server using blocking requests, so the
 * work has to run off the main thread. For each artist it asks the server for an existing entry,
 * then keeps that entry's id or creates a new entry and keeps the new id. All kept ids are then
 * sent together in one request. A network failure skips only that artist, or only the final send,
 * and the task goes on.
 */
package com.renmeren.roseapplemusic.async

import android.content.Context
import android.os.AsyncTask

import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.ArtistRecentData
import com.renmeren.roseapplemusic.data.ArtistRecentItem
import com.renmeren.roseapplemusic.data.RoseMemberArtistItem
import com.renmeren.roseapplemusic.data.RoseMemberRatingData
import com.renmeren.roseapplemusic.data.RoseMemberRecentCheckData
import com.renmeren.roseapplemusic.data.RoseMemberRecntCheckItem
import com.renmeren.roseapplemusic.network.RoseMemberAPI
import com.renmeren.roseapplemusic.network.RoseMemberServiceGenerator
import com.renmeren.roseapplemusic.utils.Utils

import java.io.IOException

class RecentArtistAddAsyncTask(private val mContext: Context, private val mArtistArr: ArrayList<AppleMusicData>?) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void): Boolean? {

        // The client and header map are built once and shared by every check, create and final
        // request.
        val client = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClient::class.java)
        val headerMap = Utils.getRoseMemberHeaderMap(mContext)
        val artistList = ArrayList<ArtistRecentItem>()

        // A null or empty list skips the loop, so the final check finds no ids and nothing is
        // sent.
        if (mArtistArr != null && mArtistArr.size != 0) {

            for (appleMusicData in mArtistArr) {

                val recentItem = RoseMemberRecntCheckItem()
                recentItem.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
                recentItem.clientKey = appleMusicData.id

                val checkData = RoseMemberRecentCheckData()
                checkData.artist = recentItem

                val artistCall = client.requestRecentCheck(headerMap, "artist", checkData)
                try {
                    val artistThumb = Utils.getAppleMusicArt(appleMusicData, 640)

                    val responseData = artistCall.execute().body()
                    // Create a new recent entry when none exists or its thumbnail has changed
                    if (responseData?.id?.toInt()?.let {
                            // The let returns add's non-null result to keep the stored id, or null
                            // to force a create, and a null body or id also gives null. For
                            // example, a stored thumbnail A with a fresh art URL B gives null and
                            // a create, while an empty art URL always keeps the stored id.
                            val recentData = ArtistRecentItem()
                            recentData.id = it

                            if (artistThumb.isNotEmpty() && artistThumb != responseData.thumbnail)
                                null
                            else
                                artistList.add(recentData)
                        } == null) {

                        val artistItem = RoseMemberArtistItem()
                        artistItem.clientKey = appleMusicData.id
                        artistItem.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
                        artistItem.name = appleMusicData.attributes?.name
                        artistItem.thumbnail = listOf(artistThumb)

                        val ratingData = RoseMemberRatingData()
                        ratingData.artist = artistItem

                        val createCall = client.requestRecentCreate(headerMap, "artist", ratingData)
                        val createResponseData = createCall.execute().body()

                        // A create reply without an id drops this artist, so no id is added for
                        // it.
                        val createId = createResponseData?.id?.toInt() ?: continue

                        val data = ArtistRecentItem()
                        data.id = createId

                        artistList.add(data)
                    }

                } catch (e: IOException) {
                    // An IOException from either the check call or the create call skips only this
                    // artist.
                    continue
                }
            }
        }

        // Only ids gathered in the loop are sent, all in one request, and a failure there is
        // ignored.
        if (artistList.size != 0) {

            val artistData = ArtistRecentData()
            artistData.artistList = artistList

            try {

                val call = client.requestRecentArtist(headerMap, artistData)
                call.execute()
            } catch (e: IOException) {

            }
        }

        // The result is false on every path, so it does not say whether any request succeeded.
        return false
    }
}
