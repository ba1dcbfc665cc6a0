/*
 * Shows the user's music library as a tabbed list with six modes, plus a settings tab that hosts a
 * child fragment. requestTabMode builds the tab list once and passes the current tab to
 * onModeResponse. onModeResponse clears the adapter, picks the list orientation and either starts
 * the first page request or swaps in the settings fragment. getRecentlyAdded and getLibraryInfo
 * share the adapter's mItem and the tab's next cursor: a refresh rebuilds mItem, and onRequestMore
 * appends pages only while next is non-null. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, opens a track option screen for the focused entry.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseFragment
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.ModeItem
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.ui.activity.MusicTrackOptionActivity
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicLibraryItemAdapter
import com.renmeren.roseapplemusic.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppleMusicMySettingFragment : TabBaseFragment() {

    /**
     * These values are stored in ModeItem.id and drive every dispatch. Tab order differs from the
     * numbers: the second tab is SONG (3), not ARTIST (1).
     */
    companion object {
        const val RECENTLY_ADDED = 0
        const val ARTIST = 1
        const val ALBUMS = 2
        const val SONG = 3
        const val PLAYLIST = 4
        const val SETTING = 5
    }

    /**
     * mItem on this adapter holds the loaded pages for the current tab. Null means nothing is
     * loaded yet, and onModeResponse resets it to null on each tab switch.
     */
    var mAdapter: AppleMusicLibraryItemAdapter? = null

    /**
     * Only onChangeFragment sets this, to the fragment placed in fragment_setting_container.
     * Selecting any non-SETTING tab removes it and sets it back to null.
     */
    var currentFg: BaseFragment? = null
    /**
     * Created on the first SETTING selection and reused after that, so the settings screen keeps
     * one instance.
     */
    lateinit var user: AppleMusicUserFragment

    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    // When mIsResume is false the broadcast is ignored, so only the resumed
                    // fragment reacts to the key.
                    if(!mIsResume) return
                    val mAdapter = mAdapter
                    if (mAdapter != null && mAdapter.itemCount >= 0) {
                        val item = mAdapter.mItem
                        if (item != null) {
                            // A focusPosition of -1 opens nothing.
                            if (item.focusPosition != -1) {
                                // The millisecond timestamp string is the file path. The adapter
                                // data goes to that file, and the activity receives only the
                                // position and the path. If writeMusicDataFile returns false, no
                                // activity starts.
                                val path = System.currentTimeMillis().toString()
                                Utils.makeFileCheck(path)
                                if (Utils.writeMusicDataFile(path, item)) {
                                    val intent = Intent(context, MusicTrackOptionActivity::class.java)
                                    intent.putExtra("apple_music_position", item.focusPosition)
                                    intent.putExtra("apple_music_path", path)
                                    context.startActivity(intent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must stay paired with the unregister in onDestroy. Unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext.unregisterReceiver(mIntentReceiver)
    }

    private fun registerIntent() {
        val filter = IntentFilter()
        filter.addAction(Define.ACTION_ROSE_KEY_OPTION)
        mContext.registerReceiver(mIntentReceiver, filter)
    }

    override fun init() {
        super.init()
        mTvTitle?.let { it.setText(getString(R.string.my_collection)) }
        mIvIcon?.let { it.setBackgroundResource(R.drawable.apple_ico_my_gold) }

        mAdapter = AppleMusicLibraryItemAdapter(mContext, mRv)
        mRv?.let { it.adapter = mAdapter }

    }

    override fun requestTabMode() {
        // The list is filled only when empty, so repeated calls keep one set of six tabs.
        // mCurrentPosition indexes this list; for example, position 1 yields the SONG item with id
        // 3.
        if (mModeArr.size == 0) {
            mModeArr.add(ModeItem("Recently added", RECENTLY_ADDED))
            mModeArr.add(ModeItem("Song", SONG))
            mModeArr.add(ModeItem("Artist", ARTIST))
            mModeArr.add(ModeItem("Album", ALBUMS))
            mModeArr.add(ModeItem("Playlist", PLAYLIST))
            mModeArr.add(ModeItem(getString(R.string.settings), SETTING))
        }

        onModeResponse(mModeArr[mCurrentPosition], mCurrentPosition)
    }

    override fun onModeResponse(item: ModeItem?, position: Int) {
        onRequestStart(item, position)
        // Horizontal is the default for every tab. The SONG branch below overrides it with
        // vertical and shows the play-all buttons.
        mRv?.let { it.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false) }
        // Clearing mItem makes the next successful response create a fresh AppleMusicModeItem
        // instead of appending to the previous tab's data.
        mAdapter?.let { it.mItem = null }
        mAdapter?.let { it.notifyDataSetChanged() }
        mTopMenuView?.let { it.setAllPlayVisible(View.GONE) }
        mRv?.let { it.visibility = View.VISIBLE }

        if (item != null) {
            // Resetting the cursor ends paging for the old results. The refresh calls below pass
            // isRefresh true, so they still run with next null.
            item.next = null
            if(item.id != SETTING) {
                // Leaving the settings tab detaches the hosted fragment so it does not stay above
                // the list.
                if(currentFg != null) {
                    (mContext as FragmentActivity).supportFragmentManager.beginTransaction()
                        .remove(currentFg!!).commit()
                    currentFg = null
                }
            }
            when (item.id) {
                RECENTLY_ADDED -> {
                    getRecentlyAdded(item, true)
                }
                ARTIST -> {
                    getLibraryInfo(item, "artists", true)
                }
                ALBUMS -> {
                    getLibraryInfo(item, "albums", true)
                }
                SONG -> {
                    mRv?.let { it.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false) }
                    mTopMenuView?.let { it.setAllPlayVisible(View.VISIBLE) }
                    getLibraryInfo(item, "songs", true)
                }
                PLAYLIST -> {
                    getLibraryInfo(item, "playlists", true)
                }
                SETTING -> {
                    mRv?.let { it.visibility = View.GONE }
                    // user.onResume is called directly before the fragment is shown through
                    // onChangeFragment.
                    if(!::user.isInitialized) {
                        user = AppleMusicUserFragment()
                    }
                    user.onResume()
                    onChangeFragment(user)
                }
            }
        }
    }

    /**
     * Only SONG shows the buttons: the listed library songs are looked up as catalog songs and
     * handed to the queue.
     */
    override fun onAllPlay(item: ModeItem?, shuffle: Int) {
        // Returns without showing progress when no page has loaded for the current tab.
        val data = mAdapter?.mItem?.librarys?.data ?: return
        mPbLoading?.visibility = View.VISIBLE
        AppleMusicCall.getLibrarySongsInfo(mContext, data, object : AppleMusicCall.Companion.OnCallNetworkListener {
            override fun onSuccess(networkResponse: Any?) {
                mPbLoading?.visibility = View.GONE
                (networkResponse as AppleMusicDataResponse).data?.let { Utils.sendTrackPlay(mContext, it, 15, shuffle) }
            }

            override fun onFail() {
                mPbLoading?.visibility = View.GONE
            }
        })
    }

    /**
     * Each call passes isRefresh false, so it does nothing once the tab's next is null. SETTING
     * has no branch and never pages.
     */
    override fun onRequestMore(item: ModeItem?) {
        if (item != null) {
            when (item.id) {
                RECENTLY_ADDED -> {
                    getRecentlyAdded(item, false)
                }
                ARTIST -> {
                    getLibraryInfo(item, "artists", false)
                }
                ALBUMS -> {
                    getLibraryInfo(item, "albums", false)
                }
                SONG -> {
                    getLibraryInfo(item, "songs", false)
                }
                PLAYLIST -> {
                    getLibraryInfo(item, "playlists", false)
                }
            }
        }
    }

    fun onChangeFragment(fg:BaseFragment) {
        // Selecting the same fragment again skips the replace transaction.
        if(currentFg != fg) {
            currentFg = fg
            (mContext as FragmentActivity).supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_setting_container, fg).commit()
        }
    }

    private fun getRecentlyAdded(item: ModeItem?, isRefresh: Boolean) {
        if (item != null) {
            // A paging call stops here when the previous response left next null.
            if (!isRefresh) {
                if (item.next == null) {
                    return
                }
            }
            // Disposing the pending request keeps a late response from an earlier tab or page from
            // writing into the current mItem.
            getGetDataObservable()?.dispose()
            val client = AppleMusicServiceGenerator.createService(
                AppleMusicAPI.ClientRx::class.java)

            val header = Utils.getAppleMusicHeaderMap(true)
            val offset = getOffset(item)
            mPbLoading?.visibility = View.VISIBLE
            val call = client.requestRecentlyAdded(header, offset)

            setGetDataObservable(
                Utils.httpCodeSubscribe(
                    call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                    mContext, { result ->
                        item.next = result.next
                        // The first page becomes the adapter's librarys object. Later pages add
                        // their data to that object's list, so mItem grows across calls.
                        // result.data!! throws if a later page has no data.
                        var newItem = mAdapter?.mItem
                        if (newItem == null) {
                            newItem = AppleMusicModeItem()
                            newItem.modeType = AppleMusicModeItem.TYPE.LIBRARY
                            newItem.librarys = result
                            mAdapter?.mItem = newItem
                        } else {
                            mAdapter?.mItem?.librarys?.data?.addAll(result.data!!)
                        }
                        mAdapter?.notifyDataSetChanged()

                        mTvEmpty?.let {
                            // The empty label is shown only when the adapter reports zero items
                            // after the merge.
                            it.visibility = if(mAdapter?.itemCount == 0) View.VISIBLE
                            else View.GONE
                        }
                        mPbLoading?.visibility = View.GONE
                    }, {
                        // On failure the empty label is shown whatever is already loaded, and the
                        // spinner is hidden.
                        mTvEmpty?.let { it.visibility = View.VISIBLE }
                        mPbLoading?.visibility = View.GONE
                    })
            )
        }
    }

    /**
     * Follows the same flow as getRecentlyAdded. type is passed to requestLibraryInfo: "artists",
     * "albums", "songs" or "playlists".
     */
    private fun getLibraryInfo(item: ModeItem?, type: String, isRefresh: Boolean) {
        if (item != null) {
            if (!isRefresh) {
                if (item.next == null) {
                    return
                }
            }
            getGetDataObservable()?.dispose()
            val client = AppleMusicServiceGenerator.createService(
                AppleMusicAPI.ClientRx::class.java)

            val header = Utils.getAppleMusicHeaderMap(true)
            val offset = getOffset(item)
            mPbLoading?.visibility = View.VISIBLE
            val call = client.requestLibraryInfo(header, type, offset)
            setGetDataObservable(
                Utils.httpCodeSubscribe(
                    call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                    mContext, { result ->
                        item.next = result.next
                        // A null mItem means this is the first page since onModeResponse cleared
                        // it, so the result becomes the adapter's data. Otherwise its entries are
                        // appended, and result.data!! throws if data is null.
                        if (mAdapter?.mItem == null) {
                            val newItem = AppleMusicModeItem()
                            newItem.modeType = AppleMusicModeItem.TYPE.LIBRARY
                            newItem.librarys = result
                            mAdapter?.mItem = newItem
                        } else {
                            mAdapter?.mItem?.librarys?.data?.addAll(result.data!!)
                        }
                        mAdapter?.notifyDataSetChanged()

                        mTvEmpty?.let {
                            it.visibility = if(mAdapter?.itemCount == 0) View.VISIBLE
                            else View.GONE
                        }
                        mPbLoading?.visibility = View.GONE
                    }, {
                        // On failure the empty label is shown and the spinner is hidden. Neither
                        // the cursor nor mItem changes.
                        mTvEmpty?.let { it.visibility = View.VISIBLE }
                        mPbLoading?.visibility = View.GONE
                    })
            )
        }
    }

    /**
     * The layout must contain fragment_setting_container, which onChangeFragment uses as the child
     * fragment's target.
     */
    override fun getInflateResourceId(): Int {
        return  R.layout.fragment_setting_tab
    }
}
