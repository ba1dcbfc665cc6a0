/*
 * Lists the songs of a track or album-track item and inserts a disc header row above the first
 * track of each disc when disc display is on. getItemViewType picks TRACK_HEADER or TRACK from the
 * song's track number, and onCreateViewHolder inflates the matching row. onBindViewHolder then
 * passes the song at that position to the holder. The row count comes from the item's song list
 * and is trimmed for long vertical lists. Header rows also write focus changes back to the shared
 * item as focusPosition.
 */
package com.renmeren.roseapplemusic.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicModeItem.TYPE
import com.renmeren.roseapplemusic.utils.Utils

class AppleMusicTrackListItemAdapter(override val context: Context, override val mRv: RecyclerView?)
    : AppleMusicListItemAdapter(context, mRv) {
    interface OnItemClickListener{
        fun onItemClick(arr: ArrayList<AppleMusicData>, type: Int)
    }

    var mListener : OnItemClickListener? = null
    var mIsAlbumView: Boolean = false
    var mBeforeText: String = ""

    fun setListener(pListener: OnItemClickListener) {
        mListener = pListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if(viewType == TRACK_HEADER) {
            val v = LayoutInflater.from(context).inflate(R.layout.row_header_track_item, parent, false)
            holder = TrackDiscCombinViewHolder(v)
        } else {
            val v = LayoutInflater.from(context).inflate(R.layout.row_track_item, parent, false)
            holder = TrackViewHolder(v)
        }
        return holder
    }

    /**
     * Both branches bind the song at the same position; the header holder's update override adds
     * the disc header on top of the track row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is TrackDiscCombinViewHolder) {
            mItem?.songs?.let {
                holder.update(it.data?.get(position)!!)
            }
        }else if(holder is TrackViewHolder) {
            mItem?.songs?.let {
                holder.update(it.data?.get(position)!!)
            }
        }
    }

    override fun getItemCount(): Int {
        return when {
            // Any other mode type, or no item, yields no rows.
            mItem  != null && (mItem?.modeType == TYPE.TRACK || mItem?.modeType == TYPE.ALBUM_TRACK) -> {
                // With 12 songs and cutback_vertical_Mode true, the list shows 5 rows. With 9
                // songs it shows all 9, because the cut applies only from 10 songs up.
                val size = mItem?.songs?.data?.size ?: 0

                // long vertical lists are cut back to five rows
                if(size >= 10 && (mItem?.cutback_vertical_Mode == true)) {
                    5
                }else {
                    size
                }

            }
            else -> 0
        }

    }


    override fun getItemViewType(position: Int): Int {
        var type = TRACK
        mItem?.run {
            when {
                modeType == TYPE.ALBUM_TRACK && isDiscShow -> {
                    // the first track of each disc gets a header row
                    val data =  mItem?.songs?.data
                    // The size check keeps position inside the list. Because a track numbered 1
                    // starts a disc, an album whose discs have 3 and 2 tracks gets headers at
                    // positions 0 and 3.
                    type = if(data != null && data.isNotEmpty() && data.size > position) {
                        when {
                            null != data[position].attributes?.trackNumber
                                    && data[position].attributes?.trackNumber == 1 -> {
                                TRACK_HEADER
                            }
                            else -> TRACK
                        }
                    } else {
                        TRACK
                    }
                }
            }
        }

        return type
    }

    /**
     * Adds a disc header above a regular track row and is created only for TRACK_HEADER positions,
     * so update makes the header visible on every bind.
     */
    inner class TrackDiscCombinViewHolder(itemView: View): AppleMusicListItemAdapter.TrackViewHolder(itemView) {
        var header: TextView = itemView.findViewById(R.id.tv_header)
        var rlHeader: RelativeLayout = itemView.findViewById(R.id.rl_header)

        init {
            val rlListItem = itemView.findViewById<RelativeLayout>(R.id.rl_list_item)
            // Gaining focus stores this holder's position in the shared item as focusPosition, and
            // losing it stores -1; the write happens only for TRACK and ALBUM_TRACK items.
            rlListItem.setOnFocusChangeListener { v, hasFocus ->
                val lastPos = if(hasFocus) { adapterPosition } else { -1 }
                mItem!!.let {
                    if(it.modeType == TYPE.TRACK || it.modeType == TYPE.ALBUM_TRACK) {
                        it.focusPosition = lastPos
                    }
                }
            }
        }

        override fun update(item: AppleMusicData) {
            super.update(item)

            item.attributes?.let {
                if (it.workName != null) {
                    header.text = it.workName
                } else {
                    // Without a work name the header falls back to the disc number, so discNumber
                    // 2 shows "Disc 2".
                    header.text = "Disc ${it.discNumber}"
                }
            }
            rlHeader.visibility = View.VISIBLE
            // Only discs after the first get the extra top margin, which separates them from the
            // previous disc's tracks. Disc 1 gets the layout's default margin (0) back, since a
            // recycled holder may carry a later disc's margin.
            val layoutParams = rlHeader.layoutParams as LinearLayout.LayoutParams
            layoutParams.topMargin = if(item.attributes?.discNumber!! > 1) Utils.getDimension(R.dimen.subject_list_magin_left) else 0
            rlHeader.layoutParams = layoutParams
        }

    }
}
