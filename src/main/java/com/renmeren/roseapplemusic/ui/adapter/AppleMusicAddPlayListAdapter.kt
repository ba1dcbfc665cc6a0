/*
 * Shows playlists as a single-choice list whose selected index lives in mBeforeSelectPosition and
 * is shared by every row holder. Tapping a row stores its position, hands the position and item to
 * the optional listener, then redraws all rows so that updateView marks only the matching row as
 * selected. setData swaps in a new list and clears the selection, and callers can also set or read
 * the selected index directly.
 */
package com.renmeren.roseapplemusic.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicData

class AppleMusicAddPlayListAdapter(private val mContext : Context, private val listener : onClickListener?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null until setData or a direct assignment; getItemCount treats null as an empty list.
     */
    var arr : ArrayList<AppleMusicData>? = null

    /**
     * A value of -1 means no row is selected; otherwise it is an index into arr.
     */
    private var mBeforeSelectPosition = -1

    interface onClickListener {
        fun onClick(position: Int, item: AppleMusicData)
    }

    inner class PlayListViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        private val rdBtn : ImageView = itemView.findViewById(R.id.iv_select)
        private val tvPlayListNm : TextView = itemView.findViewById(R.id.tv_title)

        init {
            itemView.setOnClickListener {
                // adapterPosition is the tapped row's current index, so the listener gets the item
                // that is showing there now; a row with no position yet ignores the tap.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mBeforeSelectPosition = adapterPosition
                if(listener != null) {
                    listener.onClick(mBeforeSelectPosition, arr!![mBeforeSelectPosition])
                }
                // Rebinding every row, not just the tapped one, is what clears the selected state
                // from the previously chosen row.
                notifyDataSetChanged()
            }
        }

        fun updateView(item : AppleMusicData) {
            // The -1 test stops a holder whose adapterPosition is NO_POSITION (-1) from matching
            // an empty selection.
            if(mBeforeSelectPosition != -1 && mBeforeSelectPosition == adapterPosition) {
                rdBtn.isSelected = true
                itemView.requestFocus()
            } else {
                rdBtn.isSelected = false
            }

            tvPlayListNm.text = item.attributes?.name
            tvPlayListNm.setTextColor(Color.WHITE)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PlayListViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_select_listview_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PlayListViewHolder).updateView(arr!![position])
    }

    override fun getItemCount(): Int = arr?.size ?: 0

    fun setData(pArr : ArrayList<AppleMusicData>?) {
        // A null list is ignored, so the current rows and selection stay as they are.
        if(pArr != null) {
            arr = pArr
            // The old index would point at a different item in the new list, so it is cleared.
            mBeforeSelectPosition = -1
            notifyDataSetChanged()
        }
    }

    /**
     * The value is not range-checked; with 5 rows, pos 7 matches no row and nothing shows as
     * selected.
     */
    fun setBeforeSelectPosition(pos : Int) {
        mBeforeSelectPosition = pos
        notifyDataSetChanged()
    }

    fun getBeforeSelectPosition() : Int {
        return mBeforeSelectPosition
    }
}
