/*
 * Shows one Apple Music library album or playlist, taken from the fragment arguments, as a header
 * (title and art) above a paged list of its tracks. Each load fetches the group's details and a
 * page of tracks in parallel and zips them into one result. The first page builds the adapter's
 * item, and later pages append to it. mNextUrl carries paging state between loads. A broadcast
 * receiver, buttons and the options screen hand the loaded data to other activities through files.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.RoseRatingResponse
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.network.RoseMemberCall
import com.renmeren.roseapplemusic.ui.activity.MusicGroupOptionActivity
import com.renmeren.roseapplemusic.ui.activity.MusicTrackOptionActivity
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicLibraryItemAdapter
import com.renmeren.roseapplemusic.utils.Utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

class AppleMusicLibraryInfoFragment : GroupFragment(), View.OnClickListener {
    private var mAdapter: AppleMusicLibraryItemAdapter? = null
    /**
     * "next" URL from the last successful track response; null once no further page exists, which
     * makes paging loads do nothing.
     */
    private var mNextUrl: String? = null
    /**
     * Running zip subscription; disposed before each new load and in onDestroy so that an old
     * response cannot reach the adapter.
     */
    private var getDataObservable: Disposable? = null
    /**
     * Group being shown; starts from the arguments and is replaced by the first entry of each
     * successful info response.
     */
    private var mItem: AppleMusicData? = null

    /**
     * While resumed, writes the adapter's focused library item to a file and opens the track
     * options for it, passing the focus position and file name.
     */
    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    if (mIsResume == false) return
                    if (mAdapter == null || mAdapter!!.itemCount < 0) {
                        return
                    }

                    val item = mAdapter!!.getItem()
                    // Only items in library mode that have a focused row (focusPosition other than
                    // -1) open the options.
                    if (item == null || item.modeType !== AppleMusicModeItem.TYPE.LIBRARY || item.focusPosition == -1) return
                    // Current time in milliseconds as a string, used as the file name for both
                    // Utils calls and as the path sent to the activity.
                    val path = System.currentTimeMillis().toString()
                    Utils.makeFileCheck(path)
                    // The activity opens only when the write reports success.
                    if (Utils.writeMusicDataFile(path, item)) {
                        val intent = Intent(context, MusicTrackOptionActivity::class.java)
                        intent.putExtra("apple_music_position", item.focusPosition)
                        intent.putExtra("apple_music_path", path)
                        context.startActivity(intent)
                    }
                    return
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            mItem = bundle.getParcelable("apple_music_data")
        }

        // Paired with the unregister call in onDestroy, so the receiver stays registered for the
        // whole fragment lifetime.
        registerIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext!!.unregisterReceiver(mIntentReceiver)

        if(getDataObservable != null) getDataObservable!!.dispose()
    }

    private fun registerIntent() {
        val filter = IntentFilter()
        filter.addAction(Define.ACTION_ROSE_KEY_OPTION)
        mContext!!.registerReceiver(mIntentReceiver, filter)
    }

    override fun init() {
        super.init()

        // Header is filled from the argument item first; onHandleItem fills it again after the
        // info response.
        initUiUpdate()

        // The adapter must be attached before getTrackInfo(true), which clears its item.
        mAdapter = AppleMusicLibraryItemAdapter(mContext!!, mRv!!)

        mRv!!.layoutManager = LinearLayoutManager(mContext!!, LinearLayoutManager.VERTICAL, false)
        mRv!!.adapter = mAdapter
        getTrackInfo(true)

        setGroupMore()

        setFavInfo()
    }

    /**
     * Loads the next page; getTrackInfo ignores this while a request runs or when no next URL is
     * left.
     */
    override fun pagingMore() {
        getTrackInfo(false)
    }

    private fun initUiUpdate() {
        // Title becomes null when the item or its attributes are missing; art is requested at size
        // 640.
        mTitle!!.text = if(mItem != null && mItem!!.attributes != null) mItem!!.attributes!!.name else null
        mIvThumbnail!!.loadImage(Utils.getAppleMusicArt(mItem, 640))
    }

    private fun setFavInfo() {
        // Library albums map to ALBUM; every other type is treated as a playlist.
        val type = if (mItem?.type == AppleMusicAPI.LIBRARY_ALBUMS) AppleMusicModeItem.TYPE.ALBUM else AppleMusicModeItem.TYPE.PLAYLIST
        RoseMemberCall.getRoseFavGroup(mContext!!, type, mItem?.id!!, object : RoseMemberCall.onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                val response = networkResponse!!.body() as RoseRatingResponse?
                if (response != null) {
                    // Only the first content entry is used; its star count is stored on mItem,
                    // wrapped in a one-entry library item and passed on to setFavInfo(item).
                    val dto = response.contents?.getOrNull(0)
                    if (dto != null) {
                        var star = dto.star
                        mItem?.favCnt = star
                        val item = AppleMusicModeItem()
                        item.librarys = AppleMusicDataResponse()
                        item.librarys?.data = ArrayList()
                        item.librarys?.data?.add(mItem!!)
                        item.modeType = AppleMusicModeItem.TYPE.LIBRARY
                        setFavInfo(item)
                    }
                }
            }

            override fun onFail() {}
        })
    }

    private fun getTrackInfo(isRefresh: Boolean) {
        // A refresh always runs, while a page load runs only when a next URL exists; neither runs
        // while mNetworkRequesting is set.
        if (mNetworkRequesting == false && (isRefresh == true || mNextUrl != null)) {
            val rx = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            val map = Utils.getAppleMusicHeaderMap(true)
            // The same segment is used by both requests, for example "albums/<id>" for the info
            // request.
            val path = if (mItem?.type == AppleMusicAPI.LIBRARY_ALBUMS) "albums" else "playlists"
            if (isRefresh == true) {
                // Clearing the adapter item makes onHandleItem build a new item instead of
                // appending to the old one.
                if (mAdapter != null) mAdapter!!.mItem = null
                if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
            }

            val offset = if(isRefresh) 0 else getOffset()
            setRequestListView()
            if(getDataObservable != null) getDataObservable!!.dispose()
            val libraryInfo = rx.requestLibraryInfo(map, "$path/${mItem?.id}").subscribeOn(Schedulers.io())
            val libraryTrackInfo = rx.requestLibraryTrackInfo(map, path,
                    mItem?.id.toString(), offset).subscribeOn(Schedulers.io())
            // zip waits for both responses and emits the list from onDataComplete; an error in
            // either request goes to onError.
            getDataObservable =
                    Observable.zip(libraryInfo, libraryTrackInfo, { libraryDataResponse, trackDataResponse ->
                        onDataComplete(libraryDataResponse, trackDataResponse)
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::onHandleItem, this::onError)
        }
    }

    /**
     * Runs inside zip on the background thread. A successful info response with data replaces
     * mItem. A successful track response updates mNextUrl and is the only list entry, so a failed
     * track response yields an empty list and leaves mNextUrl unchanged.
     */
    fun onDataComplete(info: Response<AppleMusicDataResponse>, tracks: Response<AppleMusicDataResponse>): ArrayList<AppleMusicDataResponse> {
        val list = ArrayList<AppleMusicDataResponse>()

        if(info.isSuccessful && info.code() == 200) {
            val response = info.body()
            if (response != null) {
                val data = response.data
                if(data != null) {
                    if(data.size > 0) {
                        mItem = data[0]
                    }
                }
            }
        }

        if(tracks.isSuccessful && tracks.code() == 200) {
            val response = tracks.body()
            if (response != null) {
                mNextUrl = response.next
                list.add(response)
            }
        }
        return list
    }

    /**
     * Runs on the main thread. The first page becomes the adapter item, and later pages add their
     * rows to that first page's data list. The empty view shows when the adapter still has no
     * item.
     */
    fun onHandleItem(pArr: ArrayList<AppleMusicDataResponse>) {
        initUiUpdate()

        if (pArr.size > 0) {
            val page = pArr[0]
            val data = page.data
            if (data != null) {
                if (data.size > 0) {
                    if (mAdapter?.mItem == null) {
                        val item = AppleMusicModeItem()
                        item.modeType = AppleMusicModeItem.TYPE.LIBRARY
                        item.librarys = page
                        mAdapter?.mItem = item
                    } else {
                        mAdapter?.mItem?.librarys?.data?.addAll(data)
                    }
                }
            }
        }

        if (mAdapter != null && mAdapter!!.mItem != null) {
            setCompleteListView()
        } else {
            setEmptyView()
        }

        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Clearing the request flag lets a later refresh or page load start.
     */
    private fun onError(t: Throwable) {
        mPbLoading!!.visibility = View.GONE
        mTvEmpty!!.visibility = View.VISIBLE
        mNetworkRequesting = false
    }

    /**
     * Copies the loaded list into a new item, writes it with setDataFile, and opens the group
     * options with the returned path.
     */
    private fun showOption() {
        if (mAdapter != null && mAdapter!!.itemCount > 0) {
            val adapterItem = mAdapter!!.mItem
            if (adapterItem != null) {
                val list = adapterItem.librarys
                if (list != null) {
                    val item = AppleMusicModeItem()
                    item.librarys = list
                    val path = Utils.setDataFile(item)
                    if (path != null) {
                        val intent = Intent(context, MusicGroupOptionActivity::class.java)
                        intent.putExtra("apple_music_path", path)
                        mContext!!.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * shuffle is 0 for play and 1 for shuffle play, as set in onClick; the loaded rows are
     * resolved by getLibrarySongsInfo before playback is sent.
     */
    private fun onAllPlay(shuffle: Int) {
        if (mAdapter == null || mAdapter!!.itemCount <= 0) return
        val adapterItem = mAdapter!!.mItem ?: return
        val list = adapterItem.librarys ?: return
        val data = list.data ?: return
        // The loader stays visible until either callback hides it.
        if (mPbLoading != null) mPbLoading!!.visibility = View.VISIBLE
        AppleMusicCall.getLibrarySongsInfo(mContext!!, data, object : AppleMusicCall.Companion.OnCallNetworkListener {
            override fun onSuccess(t: Any?) {
                if (mPbLoading != null) mPbLoading!!.visibility = View.GONE
                val trackData = t as AppleMusicDataResponse
                val trackInfoArray = trackData.data
                if (trackInfoArray != null) {
                    Utils.sendTrackPlay(mContext!!, trackInfoArray, 15, shuffle)
                }
            }

            override fun onFail() {
                if (mPbLoading != null) mPbLoading!!.visibility = View.GONE
            }
        })
    }

    // Reads the "offset" query parameter of the next-page URL
    private fun getOffset(): Int {
        // Stays "0" when there is no next URL or no matching parameter.
        var offset = "0"
        if (mNextUrl != null) {
            val next = mNextUrl
            var baseUrl = next!!.substring(0, next.indexOf("?"))
            // Keeps the text after the first "?", for example "offset=100&limit=25", from which
            // the loop takes "100".
            baseUrl = next.substring(baseUrl.length + 1)
            val splitArr = baseUrl.split("&".toRegex()).toTypedArray()
            for (s in splitArr) {
                // Any parameter whose text contains "offset" matches, and the last match wins.
                if (s.contains("offset")) {
                    offset = s.substring(s.indexOf("=") + 1)
                }
            }
        }
        return offset.toInt()
    }

    override fun onClick(v: View?) {
        // The base class handles the click first; then play, shuffle and more are dispatched by
        // view id.
        super.onClick(v)
        when (v?.id) {
            R.id.iv_play -> onAllPlay(0)
            R.id.iv_play_shuffle -> onAllPlay(1)
            R.id.rl_more -> showOption()
        }
    }
}
