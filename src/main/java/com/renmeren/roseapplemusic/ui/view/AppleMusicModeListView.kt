/*
 * A RelativeLayout showing one titled group of music items in a RecyclerView. setData picks a list
 * adapter by the item's mode type and reuses it while that type stays the same. It then sets the
 * list orientation, shows or hides the header, and passes the item to the adapter. Clicks on the
 * header or the "all" row report the stored position to the group listener. mIsAlbumView and
 * mIsRank must be set before setData builds a track adapter.
 */
package com.renmeren.roseapplemusic.ui.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicAlbumListItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicArtistListItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicListItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicModeAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicPlaylistItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicTrackListItemAdapter

class AppleMusicModeListView : RelativeLayout {
    private val TAG = AppleMusicModeListView::class.java.canonicalName
    var mRv: RecyclerView? = null

    private var mTvTitle: TextView? = null
    private var mPbLoading: ProgressBar? = null

    private var mAdapter: AppleMusicListItemAdapter? = null

    private var listener: AppleMusicModeAdapter.onItemGroupClickListener? = null
    private var mTvViewAll: TextView? = null

    /**
     * Overwritten by each setData call, so clicks report the latest adapter position.
     */
    var position = 0
    /**
     * Copied into the track adapter only when it is created, so later changes do not reach an
     * existing adapter.
     */
    var mIsAlbumView = false
    var mIsRank = false
    private var mRlHeader: RelativeLayout? = null

    /**
     * The only constructor takes attributes, so this view is built from XML; its children are
     * looked up in onFinishInflate.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.cus_apple_music_mode_list_item, this, true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mRv = findViewById(R.id.rv_list)
        mTvTitle = findViewById(R.id.tv_nm)

        // Temporary; setLayoutManager replaces it on every setData call.
        mRv?.layoutManager = LinearLayoutManager(context)
        // setFocusable(int) exists only from API 26.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mRv?.setFocusable(View.NOT_FOCUSABLE)
        } else {
            mRv?.isFocusable = false
        }

        mTvViewAll = findViewById(R.id.tv_all)

        // The "all" row and the header both send the same position.
        findViewById<RelativeLayout>(R.id.rl_all).setOnClickListener {
            listener?.onItemClick(position)
        }

        mRlHeader = findViewById(R.id.rl_header)
        mRlHeader?.setOnClickListener {
            listener?.onItemClick(position)
        }
    }

    fun setGroupListener(pListener: AppleMusicModeAdapter.onItemGroupClickListener) {
        this.listener = pListener
    }

    fun setData(item: AppleMusicModeItem, adapterPosition: Int, orientation: Int, search: Boolean) {
        this.position = adapterPosition

        // A new adapter is built only when none exists or the mode type changes. For example,
        // ALBUM followed by PLAYLIST rebuilds it, while ALBUM followed by ALBUM reuses it.
        if (mAdapter == null || item.modeType != mAdapter?.mItem?.modeType) {
            when (item.modeType) {
                AppleMusicModeItem.TYPE.ALBUM -> {
                    mAdapter = AppleMusicAlbumListItemAdapter(context, mRv)
                }
                AppleMusicModeItem.TYPE.PLAYLIST -> {
                    mAdapter = AppleMusicPlaylistItemAdapter(context, mRv)
                }
                AppleMusicModeItem.TYPE.ARTIST -> {
                    mAdapter = AppleMusicArtistListItemAdapter(context, mRv)
                }
                else -> {
                    mAdapter = AppleMusicTrackListItemAdapter(context, mRv)
                    (mAdapter as AppleMusicTrackListItemAdapter).mIsAlbumView = mIsAlbumView
                    (mAdapter as AppleMusicTrackListItemAdapter).mIsRank = mIsRank
                }
            }
            // The RecyclerView gets an adapter only when one is rebuilt.
            mRv?.adapter = mAdapter
        }

        setLayoutManager(orientation)

        // Reset on each bind, because an earlier bind may have hidden the header.
        mRlHeader?.visibility = View.VISIBLE

        // When both cutback flags are true, the header stays visible even if the title is empty.
        // Otherwise an empty title hides the header and leaves the old text in place.
        mTvTitle?.let { text ->
            if(item.cutback_vertical_Mode && item.cutback_vertical_Mode_visible) {
                text.text = item.title
            } else {
                if (item.title.isEmpty()) {
                    mRlHeader?.visibility = View.GONE
                } else {
                    text.text = item.title
                }
            }
        }

        // Runs last, after the adapter and layout manager are ready.
        mAdapter?.setModeData(item)
    }

    private fun setLayoutManager(orientation: Int) {
        mAdapter?.let { ap->
            ap.orientation = orientation
            // Every other value goes straight to LinearLayoutManager, so it must be one of that
            // class's orientation values.
            if(ap.orientation == AppleMusicListItemAdapter.horizontal_orientation) { // laid out as a horizontal list
                mRv?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            } else {
                mRv?.layoutManager = LinearLayoutManager(context, ap.orientation, false)
            }
        }
    }
}
