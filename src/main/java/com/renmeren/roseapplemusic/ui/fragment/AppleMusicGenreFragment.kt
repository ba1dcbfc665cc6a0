/*
 * Shows Apple Music genres as tabs and loads each genre's playlists into a horizontal list.
 * requestTabMode fills a fixed list of genre ModeItems once, with a storefront-dependent id for
 * Classical, then loads the current tab. onModeResponse resets the adapter and the tab's paging,
 * and onRequestMore continues from the tab's stored next. Both go through getData, which cancels
 * any earlier request, calls requestAppleCurators with the genre id, and in its success callback
 * creates or extends the adapter's PLAYLIST mode item.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.ModeItem
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicPlaylistItemAdapter
import com.renmeren.roseapplemusic.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppleMusicGenreFragment : TabBaseFragment() {
    override fun onAllPlay(item: ModeItem?, shuffle: Int) {

    }

    private var mAdapter: AppleMusicPlaylistItemAdapter? = null

    override fun init() {
        super.init()

        mTvTitle?.text = getString(R.string.genre_title)
        mIvIcon?.setBackgroundResource(R.drawable.apple_ico_genre_gold)
        // Play-all is hidden, and onAllPlay does nothing.
        mTopMenuView?.setAllPlayVisible(View.GONE)

        mAdapter = AppleMusicPlaylistItemAdapter(mContext, mRv)
        mAdapter?.isViewAllMode = true
        mRv?.adapter = mAdapter
    }

    override fun requestTabMode() {
        // The list is filled only on the first call, so mCurrentPosition always indexes the same
        // entries.
        if (mModeArr.size == 0) {
            mModeArr.add(ModeItem("K-Pop", "988658197"))
            mModeArr.add(ModeItem("Pop", "976439548"))
            mModeArr.add(ModeItem("Blues", "976439528"))
            val storeFront = SharedPrefManager.getStorefront()
            // Storefront "kr" uses a different Classical id; every other storefront uses the
            // second one.
            mModeArr.add(ModeItem("Classical", if(storeFront == "kr") "989071074" else  "976439532" ))
            mModeArr.add(ModeItem("Party", "1558257035"))
            mModeArr.add(ModeItem("Soul/Funk", "976439585"))
            mModeArr.add(ModeItem("Jazz", "976439542"))
            mModeArr.add(ModeItem("Rock", "976439554"))
            mModeArr.add(ModeItem("Kids", "976439538"))
            mModeArr.add(ModeItem("Hip-Hop", "976439539"))
            mModeArr.add(ModeItem("Latin", "1531542847"))
            mModeArr.add(ModeItem("Fitness", "1558256909"))
            mModeArr.add(ModeItem("Chill", "1558256251"))
            mModeArr.add(ModeItem("African", "988656348"))
            mModeArr.add(ModeItem("Country", "976439534"))
            mModeArr.add(ModeItem("Reggae", "976439552"))
            mModeArr.add(ModeItem("Feel Good", "1558256919"))
            mModeArr.add(ModeItem("Alternative", "976439526"))
            mModeArr.add(ModeItem("Hits", "1526756058"))
            mModeArr.add(ModeItem("Family", "1555173397"))
            mModeArr.add(ModeItem("Christian", "1482068485"))
            mModeArr.add(ModeItem("Urbano Latino", "976439553"))
            mModeArr.add(ModeItem("Música Mexicana", "976439544"))
            mModeArr.add(ModeItem("Classic Rock", "976439531"))
            mModeArr.add(ModeItem("Hard Rock", "979231690"))
            mModeArr.add(ModeItem("Metal", "976439543"))
            mModeArr.add(ModeItem("Indie", "976439541"))
            mModeArr.add(ModeItem("Romance", "1558257331"))
            mModeArr.add(ModeItem("Film, Tv & Stage", "976439586"))
            mModeArr.add(ModeItem("Focus", "1558257095"))
            mModeArr.add(ModeItem("Pop Latino", "976439549"))
            mModeArr.add(ModeItem("C-Pop", "1479949880"))
            mModeArr.add(ModeItem("Gospel", "1482068827"))
            mModeArr.add(ModeItem("Oldies", "976439547"))
            mModeArr.add(ModeItem("Americana", "976439527"))
            mModeArr.add(ModeItem("Wellness", "1558257443"))
            mModeArr.add(ModeItem("Worldwide", "976439587"))
        }

        // Loads the currently selected tab right away.
        onModeResponse(mModeArr[mCurrentPosition], mCurrentPosition)
    }

    override fun onModeResponse(item: ModeItem?, position: Int) {
        onRequestStart(item, position)

        mRv?.layoutManager =
            LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)

        // Clearing mItem makes the next success build a new mode item instead of appending to the
        // previous genre's playlists.
        mAdapter?.mItem = null
        mAdapter?.notifyDataSetChanged()
        if (item != null) {
            // next is cleared so the following request is treated as a first page.
            item.next = null
            getData(item, true)
        }
    }

    override fun onRequestMore(item: ModeItem?) {
        if (item != null) {
            getData(item, false)
        }
    }

    private fun getData(item: ModeItem?, isRefresh: Boolean) {
        if (item == null) {
            return
        }
        // A refresh always runs, but paging stops once next is null.
        if (!isRefresh && item.next == null) {
            return
        }

        // Disposing the earlier subscription keeps a late reply for a previous tab from landing in
        // the reset adapter.
        if (getDataObservable != null) {
            getDataObservable!!.dispose()
        }

        val service = AppleMusicServiceGenerator.createService(
            AppleMusicAPI.ClientRx::class.java)
        val headerMap = Utils.getAppleMusicHeaderMap()
        val regionCode = SharedPrefManager.getStorefront()
        val offset: Int = getOffset(item)

        mPbLoading?.visibility = View.VISIBLE
        // The request runs on the io scheduler and the callbacks run on the main thread, so they
        // can update views.
        getDataObservable = Utils.httpCodeSubscribe(
            service
                .requestAppleCurators(headerMap, regionCode, item.dataId!!, offset)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
            mContext,
            { body: AppleMusicDataResponse ->
                item.next = body.next

                // body.next saved on the tab item drives the next onRequestMore. The first page
                // becomes a PLAYLIST mode item, and later pages append body.data.
                if (mAdapter?.mItem == null) {
                    val modeItem = AppleMusicModeItem()
                    modeItem.modeType = AppleMusicModeItem.TYPE.PLAYLIST
                    modeItem.playlists = body
                    mAdapter?.mItem = modeItem
                } else {
                    mAdapter?.mItem?.playlists?.data?.addAll(body.data!!)
                }
                mAdapter?.notifyDataSetChanged()

                // The empty label shows only when the adapter has no items after the update.
                mTvEmpty?.visibility = if (mAdapter?.itemCount == 0) View.VISIBLE else View.GONE
                mPbLoading?.visibility = View.GONE
            },
            { throwable ->
                mTvEmpty?.visibility = View.VISIBLE
                // On any error the empty label is shown, even if earlier pages are still
                // displayed.
                mPbLoading?.visibility = View.GONE
            }
        )
    }

    companion object {
        const val K_POP = 0
        const val BLUES = 1
        const val JAZZ = 2
        const val AFRICAN = 3
        const val COUNTRY = 4
        const val DJ_MIXES = 5
        const val REGGAE = 6
    }
}
