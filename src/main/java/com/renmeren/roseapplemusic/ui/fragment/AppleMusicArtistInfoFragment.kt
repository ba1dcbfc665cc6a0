/*
 * Shows an Apple Music artist page. It reads the artist passed in the fragment arguments and draws
 * its name and artwork. It then requests that artist with eight related views and turns each
 * non-empty view into one row of an AppleMusicModeAdapter. The request's response reaches
 * onDataComplete on the main thread, which rebuilds the row list, refreshes the header and hands
 * the rows to onPostUIComplete. A broadcast receiver lives from onCreate to onDestroy and opens
 * the track option screen for a focused track row while the fragment is resumed. Play-all and the
 * group option screen both use the songs of the first row.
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
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

/**
 * Artist detail screen built on GroupDetailFragment; it supplies the request, the row building and
 * the option and play actions.
 */
class AppleMusicArtistInfoFragment : GroupDetailFragment() {
    /**
     * Starts as the artist from the arguments. onDataComplete replaces it with the first artist in
     * the response, so later header draws and favourite updates use the fetched copy.
     */
    private var mItem: AppleMusicData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Without arguments mItem stays null; initUiUpdate then draws nothing until a response
            // arrives.
            mItem = arguments!!.getParcelable("apple_music_data")
        }
        // The receiver is registered once per creation and removed in onDestroy, so the two calls
        // must stay paired. Because it stays registered while paused, onReceive checks mIsResume
        // itself.
        registerIntent()
    }

    private fun registerIntent() {
        val filter = IntentFilter()
        filter.addAction(Define.ACTION_ROSE_KEY_OPTION)
        mContext!!.registerReceiver(mIntentReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext!!.unregisterReceiver(mIntentReceiver)
    }

    /**
     * Order matters here: the adapter and layout manager are attached before the request starts,
     * so the rows have a target. item_id is set from the argument item before setFavInfo, which
     * dereferences it with !!, so the argument item must carry an id.
     */
    override fun init() {
        super.init()
        mAdapter = AppleMusicModeAdapter(mContext!!, groupListener)
        mAdapter?.mIsAlbumView = true
        mRv!!.layoutManager = LinearLayoutManager(mContext)
        mRv!!.adapter = mAdapter
        // Draws the header from the argument item right away; onDataComplete draws it again from
        // the fetched artist.
        initUiUpdate()
        getDataTask()
        item_id = mItem?.id
        setGroupMore()
        setFavInfo()
    }

    /**
     * Does nothing when mItem is null. The title is set only when attributes exist, while the
     * artwork is always requested at size 640 from the current item.
     */
    private fun initUiUpdate() {
        if (mItem != null) {
            val attributes = mItem!!.attributes
            if (attributes != null) {
                mTitle!!.text = attributes.name
            }
            mIvThumbnail!!.loadImage(Utils.getAppleMusicArt(mItem, 640))
        }
    }

    /**
     * Asks for the favourite data of this artist as an ARTIST item. Only the first entry of
     * contents is used: its star value becomes favCnt on mItem. An empty list makes getOrNull(0)
     * return null, and in that case nothing changes.
     */
    private fun setFavInfo() {
        RoseMemberCall.getRoseFavGroup(mContext!!, AppleMusicModeItem.TYPE.ARTIST, item_id!!, object : RoseMemberCall.onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                // The body is cast to RoseRatingResponse; a null body falls through the check
                // below and is ignored.
                val response = networkResponse!!.body() as RoseRatingResponse?
                if (response != null) {
                    val contents = response.contents
                    if (contents != null) {
                        val dto = contents.getOrNull(0)
                        if (dto != null) {
                            val fav = dto.star
                            if (mItem != null) {
                                mItem!!.favCnt = fav
                            }

                            // Wraps the single artist in a one-entry artists list of type ARTIST,
                            // the same shape as a list row, before passing it to the
                            // setFavInfo(item) overload.
                            val item = AppleMusicModeItem()
                            item.artists = AppleMusicDataResponse()
                            item.artists?.data = ArrayList()
                            item.artists?.data?.add(mItem!!)
                            item.modeType = AppleMusicModeItem.TYPE.ARTIST
                            setFavInfo(item)
                        }
                    }
                }
            }

            // A failed call is ignored, so the favourite state keeps whatever it showed before.
            override fun onFail() {

            }

        })
    }

    override fun updateView() {

    }

    override fun getBaseObserble(): Disposable {
        // Builds the Rx client and asks for the artist by id in the storefront stored in
        // SharedPrefManager. The include string names the eight views that onDataComplete reads.
        val rx = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
        // Network work runs on the io scheduler and results are observed on the main thread, so
        // onDataComplete and onError may touch views. The returned Disposable lets the caller
        // cancel the request.
        return rx.requestArtistInfo(Utils.getAppleMusicHeaderMap(),
                SharedPrefManager.getStorefront(),
                mItem?.id.toString(),
                "top-songs,featured-albums,full-albums,featured-playlists,singles,compilation-albums,appears-on-albums,similar-artists")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { response -> onDataComplete(response) }, Consumer { error -> onError(error) })
    }

    override fun getMoreIntent(intent: Intent) {

    }

    /**
     * Acts only when the first row has song data. That row is the top songs row whenever top songs
     * came back non-empty. The songs are written to a file by Utils.setDataFile and only its path
     * is passed to MusicGroupOptionActivity. A null path opens nothing.
     */
    override fun showOption() {
        if (mAdapter != null) {
            val mArr = mAdapter!!.mArr
            if (mArr != null && mArr.size > 0 && mArr[0].songs != null && mArr[0].songs!!.data != null) {
                val item = AppleMusicModeItem()
                item.songs = mArr[0].songs
                val path = Utils.setDataFile(item)
                if (path != null) {
                    val intent = Intent(context, MusicGroupOptionActivity::class.java)
                    intent.putExtra("apple_music_path", path)
                    mContext!!.startActivity(intent)
                }
            }
        }
    }

    /**
     * Plays the song data of the first row, forwarding shuffle unchanged. Nothing plays when the
     * list is empty or the first row has no songs, as for an album row.
     */
    override fun onAllPlay(shuffle: Int) {
        if (mAdapter != null) {
            val mArr = mAdapter!!.mArr
            if (mArr != null && mArr.size > 0 && mArr[0].songs != null) {
                val data = mArr[0].songs?.data
                if (data != null) {
                    Utils.sendTrackPlay(mContext!!, data, 15, shuffle)
                }
            }
        }
    }

    /**
     * Public field set when the fragment is constructed, so it already exists when init passes it
     * to the adapter. The clicked position indexes mArr directly and must be within its size. The
     * whole row is handed to Utils.sendAppleMusicViewAll.
     */
    val groupListener: AppleMusicModeAdapter.onItemGroupClickListener = object : AppleMusicModeAdapter.onItemGroupClickListener {
        override fun onItemClick(position: Int) {
            if (mAdapter != null) {
                val mArr = mAdapter!!.mArr
                if (mArr != null) {
                    val item = mArr[position]
                    Utils.sendAppleMusicViewAll(mContext!!, item)
                }
            }
        }
    }

    /**
     * Handles the option key broadcast. It ignores the key while the fragment is not resumed, so a
     * paused screen under another one does not open options.
     */
    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    if (!mIsResume) return
                    if (mAdapter != null && mAdapter!!.itemCount >= 0) {
                        // Open the option screen for the first track row that has a focused item
                        for (data in mAdapter!!.mArr) {
                            // Only TRACK rows with a focused entry qualify; onDataComplete creates
                            // at most one TRACK row, the top songs row. For example, focusPosition
                            // 3 on that row sends apple_music_position 3.
                            if (data.modeType == AppleMusicModeItem.TYPE.TRACK && data.focusPosition != -1) {
                                // The current time in milliseconds names the data file, so each
                                // key press writes a new file.
                                val path = System.currentTimeMillis().toString()
                                Utils.makeFileCheck(path)
                                // The row is written to the file and the activity gets the path
                                // rather than the data. If writing fails no screen opens.
                                if (Utils.writeMusicDataFile(path, data)) {
                                    val option_intent = Intent(context, MusicTrackOptionActivity::class.java)
                                    option_intent.putExtra("apple_music_position", data.focusPosition)
                                    option_intent.putExtra("apple_music_path", path)
                                    context.startActivity(option_intent)
                                }
                                // The loop stops at the first matching row even when its write
                                // failed, so later rows are never tried.
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always ends in onPostUIComplete, even for a failed response, a null body or an empty data
     * list; those cases pass an empty list. Rows keep a fixed order: top songs, featured albums,
     * full albums, featured playlists, singles, compilation albums, appears-on albums, similar
     * artists.
     */
    fun onDataComplete(response: Response<AppleMusicDataResponse>) {
        val mArr: ArrayList<AppleMusicModeItem> = ArrayList()
        if (response.isSuccessful) {
            val responseBody = response.body()
            if (responseBody != null) {
                val mGroup = responseBody.data
                if (mGroup != null && mGroup.size > 0) {
                    // Replaces mItem before the rows are built, so every row's data.id below is
                    // the fetched artist's id.
                    mItem = mGroup[0]
                    initUiUpdate()

                    val views = mGroup[0].views
                    if (views != null) {
                        // Top Songs
                        val topSongs = views.topSongs
                        if (topSongs != null) {
                            // Only the top songs row uses this constructor and oriention 1; every
                            // other row uses the plain constructor and oriention 0.
                            val item = AppleMusicModeItem(true)
                            val attributes = topSongs.attributes
                            if (attributes != null) {
                                val title = attributes.title
                                if (title != null) {
                                    item.title = title
                                }
                            }
                            // Each row gets its own wrapper that copies data, href and next from
                            // the view and carries the artist id. The original view object is not
                            // stored.
                            val data = AppleMusicDataResponse()
                            data.id = mItem?.id
                            data.data = topSongs.data
                            data.href = topSongs.href
                            data.next = topSongs.next
                            item.songs = data
                            item.oriention = 1
                            item.modeType = AppleMusicModeItem.TYPE.TRACK
                            // A view that is present but has zero entries is built and then
                            // dropped. For example, top songs with 0 entries and singles with 4
                            // yields a list whose first row is singles.
                            if (topSongs.data != null && topSongs.data!!.size > 0) {
                                mArr.add(item)
                            }
                        }

                        // Featured albums
                        val featuredAlbums = views.featuredAlbums
                        if (featuredAlbums != null) {
                            val item = AppleMusicModeItem()
                            val attributes = featuredAlbums.attributes
                            if (attributes != null) {
                                val title = attributes.title
                                if (title != null) {
                                    item.title = title
                                }
                            }
                            val data = AppleMusicDataResponse()
                            data.id = mItem?.id
                            data.data = featuredAlbums.data
                            data.href = featuredAlbums.href
                            data.next = featuredAlbums.next
                            item.albums = data
                            item.oriention = 0
                            item.modeType = AppleMusicModeItem.TYPE.ALBUM
                            if (featuredAlbums.data != null && featuredAlbums.data!!.size > 0) {
                                mArr.add(item)
                            }
                        }

                        // Full albums
                        val fullAlbums = views.fullAlbums
                        if (fullAlbums != null) {
                            val item = AppleMusicModeItem()
                            val attributes = fullAlbums.attributes
                            if (attributes != null) {
                                val title = attributes.title
                                if (title != null) {
                                    item.title = title
                                }
                            }
                            val data = AppleMusicDataResponse()
                            data.id = mItem?.id
                            data.data = fullAlbums.data
                            data.href = fullAlbums.href
                            data.next = fullAlbums.next
                            item.albums = data
                            item.oriention = 0
                            item.modeType = AppleMusicModeItem.TYPE.ALBUM
                            if (fullAlbums.data != null && fullAlbums.data!!.size > 0) {
                                mArr.add(item)
                            }
                        }

                        // Featured playlists
                        val featuredPlaylists = views.featuredPlaylists
                        if (featuredPlaylists != null) {
                            val item = AppleMusicModeItem()
                            val attributes = featuredPlaylists.attributes
                            if (attributes != null) {
                                val title = attributes.title
                                if (title != null) {
                                    item.title = title
                                }
                            }
                            val data = AppleMusicDataResponse()
                            data.id = mItem?.id
                            data.data = featuredPlaylists.data
                            data.href = featuredPlaylists.href
                            data.next = featuredPlaylists.next
                            item.playlists = data
                            item.oriention = 0
                            item.modeType = AppleMusicModeItem.TYPE.PLAYLIST
                            if (featuredPlaylists.data != null && featuredPlaylists.data!!.size > 0) {
                                mArr.add(item)
                            }
                        }

                        // Singles
                        val singles = views.singles
                        if (singles != null) {
                            val item = AppleMusicModeItem()
                            val attributes = singles.attributes
                            if (attributes != null) {
                                val title = attributes.title
                                if (title != null) {
                                    item.title = title
                                }
                            }
                            val data = AppleMusicDataResponse()
                            data.id = mItem?.id
                            data.data = singles.data
                            data.href = singles.href
                            data.next = singles.next
                            // Singles, compilation albums and appears-on albums are stored in
                            // albums with type ALBUM, the same shape as featured and full albums.
                            item.albums = data
                            item.oriention = 0
                            item.modeType = AppleMusicModeItem.TYPE.ALBUM
                            if (singles.data != null && singles.data!!.size > 0) {
                                mArr.add(item)
                            }
                        }

                        // Compilation albums
                        val compilationAlbums = views.compilationAlbums
                        if (compilationAlbums != null) {
                            val item = AppleMusicModeItem()
                            val attributes = compilationAlbums.attributes
                            if (attributes != null) {
                                val title = attributes.title
                                if (title != null) {
                                    item.title = title
                                }
                            }
                            val data = AppleMusicDataResponse()
                            data.id = mItem?.id
                            data.data = compilationAlbums.data
                            data.href = compilationAlbums.href
                            data.next = compilationAlbums.next
                            item.albums = data
                            item.oriention = 0
                            item.modeType = AppleMusicModeItem.TYPE.ALBUM
                            if (compilationAlbums.data != null && compilationAlbums.data!!.size > 0) {
                                mArr.add(item)
                            }
                        }

                        // Appears on albums
                        val appearsOnAlbums = views.appearsOnAlbums
                        if (appearsOnAlbums != null) {
                            val item = AppleMusicModeItem()
                            val attributes = appearsOnAlbums.attributes
                            if (attributes != null) {
                                val title = attributes.title
                                if (title != null) {
                                    item.title = title
                                }
                            }
                            val data = AppleMusicDataResponse()
                            data.id = mItem?.id
                            data.data = appearsOnAlbums.data
                            data.href = appearsOnAlbums.href
                            data.next = appearsOnAlbums.next
                            item.albums = data
                            item.oriention = 0
                            item.modeType = AppleMusicModeItem.TYPE.ALBUM
                            if (appearsOnAlbums.data != null && appearsOnAlbums.data!!.size > 0) {
                                mArr.add(item)
                            }
                        }

                        // Similar artists
                        val similarArtists = views.similarArtists
                        if (similarArtists != null) {
                            val item = AppleMusicModeItem()
                            val attributes = similarArtists.attributes
                            if (attributes != null) {
                                val title = attributes.title
                                if (title != null) {
                                    item.title = title
                                }
                            }
                            val data = AppleMusicDataResponse()
                            data.id = mItem?.id
                            data.data = similarArtists.data
                            data.href = similarArtists.href
                            data.next = similarArtists.next
                            // Similar artists go into the artists slot with type ARTIST, the only
                            // row of that type.
                            item.artists = data
                            item.oriention = 0
                            item.modeType = AppleMusicModeItem.TYPE.ARTIST
                            if (similarArtists.data != null && similarArtists.data!!.size > 0) {
                                mArr.add(item)
                            }
                        }

                    }
                }
            }
        }
        // The list is built fresh on each call, so a new response replaces the rows rather than
        // adding to them.
        onPostUIComplete(mArr)
    }

}
