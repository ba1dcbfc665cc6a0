/*
 * Shows the detail screen for one Apple Music album on top of GroupDetailFragment. onCreate takes
 * the album from the arguments and registers a broadcast receiver, and onDestroy unregisters it.
 * init sets up the list, starts the album request and looks up the favorite star. getBaseObserble
 * fetches the full album and sends the reply to onDataComplete, which builds the rows and passes
 * them to onPostUIComplete. showOption, onAllPlay and the option-key receiver then act on those
 * rows, mostly on the track row at index 0.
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

import java.util.ArrayList

import retrofit2.Response

class AppleMusicAlbumInfoFragment : GroupDetailFragment() {
    /**
     * Starts as the album from the arguments, and stays null if there were none. onDataComplete
     * replaces it with the first album of a successful reply.
     */
    private var mItem: AppleMusicData? = null
    /**
     * A row tap sends that row's item to Utils.sendAppleMusicViewAll, so the screen switches to
     * the view-all mode for that row.
     */
    val groupListener = object : AppleMusicModeAdapter.onItemGroupClickListener {
        override fun onItemClick(position: Int) {
            mAdapter?.mArr?.let {

                //뷰모드 전환
                Utils.sendAppleMusicViewAll(mContext, it[position])
            }
        }
    }

    override fun updateView() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            mItem = it.getParcelable("apple_music_data")
        }

        // Registering here pairs with the unregister in onDestroy, so the receiver lives exactly
        // as long as the fragment instance.
        registerIntent()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Android throws IllegalArgumentException when unregistering a receiver that was never
        // registered, so this depends on onCreate having run registerIntent.
        mContext.unregisterReceiver(mIntentReceiver)
    }

    private fun registerIntent(){
        val filter = IntentFilter()
        filter.addAction(Define.ACTION_ROSE_KEY_OPTION)

        mContext.registerReceiver(mIntentReceiver, filter)
    }

    override fun init() {
        super.init()

        // The adapter is built with the tap listener and marked as an album view before it is
        // attached to mRv.
        mAdapter = AppleMusicModeAdapter(mContext, groupListener)
        mAdapter?.mIsAlbumView = true
        mRv.layoutManager = LinearLayoutManager(mContext)
        mRv.adapter = mAdapter

        initUiUpdate()
        getDataTask()
        // item_id must be set before setFavInfo, which force-unwraps it, so a missing album id
        // would throw there.
        item_id = mItem?.id
        setGroupMore()
        setFavInfo()
    }

    private fun initUiUpdate(){
        mTitle.text = mItem?.attributes?.name

        mIvThumbnail.loadImage(Utils.getAppleMusicArt(mItem, 640))
    }

    private fun setFavInfo(){
        // This asks for the favorite record of type ALBUM for item_id. A failure is ignored and
        // leaves the star untouched.
        RoseMemberCall.getRoseFavGroup(mContext, AppleMusicModeItem.TYPE.ALBUM, item_id!!,
            object: RoseMemberCall.onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                var response = networkResponse!!.body() as RoseRatingResponse?
                if(response != null){
                    // Only the first entry of contents is read; an empty list leaves the star as is.
                    val dto = response.contents?.getOrNull(0)
                    if(dto != null){
                        val star = dto.star
                        // The star value is stored on the album. The album is then wrapped in a
                        // one-album ALBUM item so the setFavInfo(item) overload can show it.
                        mItem?.favCnt = star

                        var item = AppleMusicModeItem()
                        item.albums = AppleMusicDataResponse()
                        item.albums?.data = ArrayList()
                        item.albums?.data?.add(mItem!!)
                        item.modeType = AppleMusicModeItem.TYPE.ALBUM

                        setFavInfo(item)
                    }
                }
            }

            override fun onFail() {

            }
        })
    }

    /**
     * Requests the album with the shared header map, the saved storefront and the album id. The
     * network work runs on the io scheduler and the result comes back on the main thread, to
     * onDataComplete or onError.
     */
    override fun getBaseObserble(): Disposable {
        return AppleMusicServiceGenerator
            .createService(AppleMusicAPI.ClientRx::class.java)
            .requestAlbumInfo(
                Utils.getAppleMusicHeaderMap(),
                SharedPrefManager.getStorefront(),
                mItem?.id.toString()
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ this.onDataComplete(it) }, { this.onError(it) })
    }

    override fun getMoreIntent(intent: Intent) {
    }

    /**
     * Only the first row's songs are offered. If there are no rows, or that row has no song data,
     * nothing opens. The same happens when setDataFile returns null.
     */
    override fun showOption(){
        mAdapter?.mArr?.let {
            if(it.size > 0 && it[0].songs?.data != null) {
                val item = AppleMusicModeItem()
                item.songs = it[0].songs

                // 파일 인텐트 전달
                Utils.setDataFile(item)?.let {
                    val intent = Intent(context, MusicGroupOptionActivity::class.java)
                    intent.putExtra("apple_music_path", it)
                    mContext.startActivity(intent)
                }
            }
        }
    }

    /**
     * Plays every song of the first row, passing the caller's shuffle value through unchanged.
     */
    override fun onAllPlay(shuffle: Int){
        mAdapter?.mArr?.let {
            if(it.size > 0) {
                it[0].songs?.data?.let {
                    Utils.sendTrackPlay(mContext, it, 15, shuffle)
                }
            }
        }
    }

    /**
     * Builds up to two rows: first the track row with oriention 1, then the appears-on row with
     * oriention 0 and type PLAYLIST. For example, an album with both tracks and views gives
     * [ALBUM_TRACK, PLAYLIST].
     */
    fun onDataComplete(response: Response<AppleMusicDataResponse>) {
        val mArr = ArrayList<AppleMusicModeItem>()
        if (response.isSuccessful) {
            response.body()?.data?.let {
                if (it.size > 0) {
                    mItem = it[0]
                    initUiUpdate()

                    it[0].relationships?.tracks?.let {

                        var isDiscShow = false

                        // isDiscShow becomes true as soon as any track has discNumber 2. For
                        // example, tracks on discs 1, 1 and 2 give true, while an album with only
                        // disc 1 gives false.
                        it.data!!.forEach {
                            var time = 0L
                            it?.attributes?.durationInMillis?.let {
                                time = it.toLong()
                            }

                            if(it.attributes?.discNumber != null &&
                                it.attributes?.discNumber == 2){
                                isDiscShow = true
                            }
                        }

                        val item = AppleMusicModeItem()
                        item.songs = it
                        item.modeType = AppleMusicModeItem.TYPE.ALBUM_TRACK
                        item.oriention = 1
                        item.isDiscShow = isDiscShow
                        mArr.add(item)
                    }

                    // The row title comes from appearsOn.attributes.title and stays unset when any
                    // link in that chain is null.
                    it[0].views?.let {
                        val item = AppleMusicModeItem()
                        it.appearsOn?.let {
                            it.attributes?.let {
                                it.title?.let {
                                    item.title = it
                                }
                            }
                        }

                        //append to appears_on data
                        var dataResponse = AppleMusicDataResponse()
                        // The appears-on data is wrapped in a new response that carries the
                        // album's id together with the section's data, href and next.
                        dataResponse.id = mItem?.id
                        dataResponse.data = it.appearsOn?.data
                        dataResponse.href = it.appearsOn?.href
                        dataResponse.next = it.appearsOn?.next
                        item.playlists = dataResponse

                        item.oriention = 0
                        item.modeType = AppleMusicModeItem.TYPE.PLAYLIST

                        mArr.add(item)
                    }
                }
            }
        }

        // This runs even for a failed or empty reply, in which case the list is empty.
        onPostUIComplete(mArr)
    }


    private val mIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    // Option-key broadcasts are ignored unless the fragment is resumed.
                    if(!mIsResume) return

                    mAdapter?.let {
                        if(it.itemCount < 0) return

                        // open the track options for the first focused album track
                        for (item in it.mArr) {
                            when (item.modeType) {
                                AppleMusicModeItem.TYPE.ALBUM_TRACK -> {
                                    if (item.focusPosition != -1) {
                                        // The current time in milliseconds names the data file
                                        // handed to the options activity.
                                        val path = System.currentTimeMillis().toString()

                                        //파일 전송
                                        Utils.makeFileCheck(path)

                                        // The options activity opens only if the row was written
                                        // to the file. Either way, the loop stops at the first
                                        // focused track row.
                                        if(Utils.writeMusicDataFile(path, item)) {
                                            val intent =
                                                Intent(context, MusicTrackOptionActivity::class.java)
                                            intent.putExtra(
                                                "apple_music_position",
                                                item.focusPosition
                                            )
                                            intent.putExtra("apple_music_path", path)
                                            context.startActivity(intent)
                                        }
                                        return
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }
}
