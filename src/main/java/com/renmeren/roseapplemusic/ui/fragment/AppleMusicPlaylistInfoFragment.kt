/*
 * Shows the details of one Apple Music playlist: onCreate reads the playlist and a rank flag from
 * the arguments and registers a receiver for the option key, and init builds the list adapter,
 * fills the header from the argument playlist, starts the data task and asks for the playlist's
 * star rating. getBaseObserble requests full playlist info on an IO thread and delivers the result
 * on the main thread to onDataComplete. That method replaces mItem with the returned playlist,
 * refreshes the header, and turns the tracks and any featured artists into sections for
 * onPostUIComplete. The option screen, play-all and the option-key receiver all read the adapter's
 * sections, so they act only after data has arrived.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.RoseRatingResponse
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.network.RoseMemberCall
import com.renmeren.roseapplemusic.ui.activity.MusicGroupOptionActivity
import com.renmeren.roseapplemusic.ui.activity.MusicTrackOptionActivity
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicModeAdapter
import com.renmeren.roseapplemusic.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

class AppleMusicPlaylistInfoFragment : GroupDetailFragment() {
    /**
     * Read from the arguments and copied into the adapter in init and into each view-all
     * broadcast.
     */
    private var mIsRank = false
    /**
     * Starts as the playlist from the arguments and is replaced by the first returned entry in
     * onDataComplete.
     */
    private var mItem: AppleMusicData? = null

    override fun updateView() {
    }

    /**
     * Sends the tapped section with mIsRank; a click is dropped when the adapter or its section
     * list is null.
     */
    val groupListener: AppleMusicModeAdapter.onItemGroupClickListener = object : AppleMusicModeAdapter.onItemGroupClickListener {
        override fun onItemClick(position: Int) {
            if (mAdapter != null) {
                val mArr = mAdapter!!.mArr
                if (mArr != null) {
                    Utils.sendAppleMusicViewAll(mContext, mArr[position], mIsRank)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            mItem = bundle.getParcelable("apple_music_data")
            mIsRank = bundle.getBoolean("apple_music_is_rank", false)
        }
        // Registered here and unregistered in onDestroy; the receiver must stay registered until
        // then, because unregistering one that is not registered throws IllegalArgumentException.
        registerIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext.unregisterReceiver(mIntentReceiver)
    }

    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    // While mIsResume is false the key is ignored, so a fragment that is not in
                    // the foreground opens no screen.
                    if (!mIsResume) return
                    if (mAdapter != null && mAdapter!!.itemCount >= 0) {
                        // Open the option screen for the first track list that has a focused row
                        for (item in mAdapter!!.mArr) {
                            if (item.modeType === AppleMusicModeItem.TYPE.TRACK && item.focusPosition != -1) {
                                // The current time in milliseconds names the file the section is
                                // written to, and the same string goes to the activity as its path
                                // so it can read that file back.
                                val system_time = System.currentTimeMillis().toString()
                                Utils.makeFileCheck(system_time)
                                if (Utils.writeMusicDataFile(system_time, item)) {
                                    Intent(context, MusicTrackOptionActivity::class.java).let {
                                        it.putExtra("apple_music_position", item.focusPosition)
                                        it.putExtra("apple_music_path", system_time)
                                        context.startActivity(it)
                                    }
                                }
                                // Stops at the first focused track section even when the write
                                // failed, so at most one option screen opens per key press.
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    private fun registerIntent() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Define.ACTION_ROSE_KEY_OPTION)
        mContext.registerReceiver(mIntentReceiver, intentFilter)
    }

    override fun init() {
        super.init()

        // The adapter is created before getDataTask so that loaded sections have an adapter to go
        // into.
        mAdapter = AppleMusicModeAdapter(mContext, groupListener)
        mAdapter?.mIsAlbumView = true
        mAdapter?.mIsRank = mIsRank
        mRv.layoutManager = LinearLayoutManager(mContext)
        mRv.adapter = mAdapter

        initUiUpdate()
        getDataTask()

        // Must be set before setFavInfo, which dereferences item_id with !!; with no playlist in
        // the arguments, mItem is null and that call throws NullPointerException.
        item_id = mItem?.id

        setGroupMore()
        setFavInfo()
    }

    private fun initUiUpdate() {
        // Uses the argument playlist at first, then the fuller one after onDataComplete calls this
        // again.
        mTitle.text = mItem?.attributes?.name
        mIvThumbnail.loadImage(Utils.getAppleMusicArt(mItem, 640))
    }

    /**
     * Fetches the playlist's rating; on failure, a null body or an empty contents list nothing
     * changes.
     */
    private fun setFavInfo() {
        RoseMemberCall.getRoseFavGroup(mContext, AppleMusicModeItem.TYPE.PLAYLIST, item_id!!, object : RoseMemberCall.onCallNetworkListener {
            override fun onFail() {
            }

            override fun onSuccess(networkResponse: Response<*>?) {
                val res : RoseRatingResponse? = networkResponse!!.body() as RoseRatingResponse?

                if (res == null) return
                if (res.contents == null || res.contents!!.getOrNull(0) == null) return

                val info = res.contents!![0]!!.star
                // Stores the first entry's star value on mItem so the header data carries it.
                if (mItem != null) mItem!!.favCnt = info

                // Wraps mItem as the only playlist of a PLAYLIST-mode item and passes it to the
                // base class overload of setFavInfo.
                val data = AppleMusicModeItem()
                data.playlists = AppleMusicDataResponse()
                if (data.playlists != null) data.playlists!!.data = ArrayList()
                if (data.playlists != null && data.playlists!!.data != null) data.playlists!!.data!!.add(mItem!!)
                data.modeType = AppleMusicModeItem.TYPE.PLAYLIST

                setFavInfo(data)
            }
        })
    }

    override fun getBaseObserble(): Disposable {
        val mClient = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
        val header = Utils.getAppleMusicHeaderMap()
        // If mItem or its id is null, toString() sends the literal text null as the playlist id.
        return mClient.requestPlaylistInfo(header, SharedPrefManager.getStorefront(), mItem?.id.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result -> onDataComplete(result) },
                        { error -> onError(error) }
                )
    }

    override fun getMoreIntent(intent: Intent) {

    }

    /**
     * Takes only the first section's songs, which onDataComplete places first when tracks exist,
     * and copies them into a new item written to a data file; a null path opens nothing.
     */
    override fun showOption() {
        if (mAdapter != null) {
            val mArr = mAdapter!!.mArr
            if (mArr == null || mArr.size <= 0 || mArr[0].songs == null || mArr[0].songs!!.data == null) return

            val item = AppleMusicModeItem()
            item.songs = mArr[0].songs

            val path = Utils.setDataFile(item)
            if (path != null) {
                Intent(context, MusicGroupOptionActivity::class.java).let {
                    it.putExtra("apple_music_path", path)
                    mContext.startActivity(it)
                }
            }
        }
    }

    /**
     * Same guard as showOption; the track list of the first section and the shuffle value are
     * handed to Utils.sendTrackPlay.
     */
    override fun onAllPlay(shuffle: Int) {
        if (mAdapter != null) {
            val mArr = mAdapter!!.mArr
            if (mArr == null || mArr.size <= 0 || mArr[0].songs == null || mArr[0].songs!!.data == null) return
            Utils.sendTrackPlay(mContext, mArr[0].songs!!.data!!, 15, shuffle)
        }
    }

    /**
     * An unsuccessful or empty response still calls onPostUIComplete, with an empty list.
     */
    fun onDataComplete(response: Response<AppleMusicDataResponse>) {
        val items = ArrayList<AppleMusicModeItem>()

        if (response.isSuccessful) {
            if (response.body() != null && response.body()!!.data != null && response.body()!!.data!!.size > 0) {
                // The first returned entry replaces mItem before the header is redrawn, so later
                // favourite and option calls see the fuller data.
                mItem = response.body()!!.data!![0]
                initUiUpdate()

                if (response.body()!!.data!![0].relationships != null && response.body()!!.data!![0].relationships!!.tracks != null) {
                    var playBackTime: Long = 0
                    if (response.body()!!.data!![0].relationships!!.tracks!!.data != null) {
                        for (data in response.body()!!.data!![0].relationships!!.tracks!!.data!!) {
                            if (data.attributes == null || data.attributes!!.durationInMillis == null) continue
                            playBackTime += data.attributes!!.durationInMillis!!.toLong()
                        }
                    }

                    // Gives the tracks response the playlist id so the track section carries it.
                    response.body()!!.data!![0].relationships!!.tracks!!.id = mItem?.id
                    // The track section is added first, which showOption and onAllPlay rely on
                    // when they read index 0.
                    val item = AppleMusicModeItem(true)
                    item.songs = response.body()!!.data!![0].relationships!!.tracks
                    item.title = "Tracks"
                    item.modeType = AppleMusicModeItem.TYPE.TRACK
                    item.oriention = 1
                    items.add(item)
                }

                if (response.body()!!.data!![0].views != null) {
                    if (response.body()!!.data!![0].views!!.featuredArtists != null) {
                        val item = AppleMusicModeItem()
                        if (response.body()!!.data!![0].views!!.featuredArtists!!.attributes != null && response.body()!!.data!![0].views!!.featuredArtists!!.attributes!!.title != null)
                            item.title = response.body()!!.data!![0].views!!.featuredArtists!!.attributes!!.title!!

                        // Copies the featured-artist view's id source, data, href and next into a
                        // response object so the adapter can treat it like any artist list.
                        val dataResponse = AppleMusicDataResponse()
                        dataResponse.id = response.body()!!.data!![0].id
                        dataResponse.data = response.body()!!.data!![0].views!!.featuredArtists!!.data
                        dataResponse.href = response.body()!!.data!![0].views!!.featuredArtists!!.href
                        dataResponse.next = response.body()!!.data!![0].views!!.featuredArtists!!.next
                        item.artists = dataResponse
                        item.oriention = 0
                        item.modeType = AppleMusicModeItem.TYPE.ARTIST
                        // The artist section is added only when it has at least one artist, so an
                        // empty view adds no section.
                        if (response.body()!!.data!![0].views!!.featuredArtists!!.data != null && response.body()!!.data!![0].views!!.featuredArtists!!.data!!.size > 0) items.add(item)
                    }
                }
            }
        }

        // Hands the built sections, in order tracks then artists, to the base class for display.
        onPostUIComplete(items)
    }
}
