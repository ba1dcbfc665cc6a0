/*
 * Shows a list of mode items in which each row is an AppleMusicModeListView filled from one entry
 * of mArr, with one layout and view type for every row. The album, rank and group-listener
 * settings are copied into a row when its holder is created. isSearch and the recycler listener
 * are read on every bind, and the bind also hands the row's nested RecyclerView to that listener.
 */
package com.renmeren.roseapplemusic.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.ui.view.AppleMusicModeListView

class AppleMusicModeAdapter(val mContext: Context, val groupListener: onItemGroupClickListener?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val FILTER_HEADER = 1
    /**
     * This flag and mIsRank are read only in the holder constructor, so set them before the
     * adapter creates rows; later changes reach only holders created afterwards.
     */
    var mIsAlbumView = false
    var mIsRank = false
    var isSearch = false
    /**
     * Receives a row's nested RecyclerView on every bind, so a rebound row registers its view
     * again.
     */
    var recyclerListener: onRecyclerRegisterListener? = null
    /**
     * Item count and binding read this list directly, indexed by adapter position.
     */
    var mArr = ArrayList<AppleMusicModeItem>()
    var orientation = -1

    interface onItemGroupClickListener{
        fun onItemClick(position: Int)
    }

    interface onRecyclerRegisterListener{
        fun register(rv: RecyclerView)
    }

    override fun getItemViewType(position: Int): Int {
        // every mode shares the same row layout
        mArr[position].modeType
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.row_mode_item, parent, false)
        return ModeViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ModeViewHolder) {
            val item = mArr[position]
            holder.update(item)
        }
    }

    override fun getItemCount(): Int {
        return mArr.size
    }

    inner class ModeViewHolder: RecyclerView.ViewHolder {
        var listView: AppleMusicModeListView = itemView.findViewById(R.id.cus_mode)

        constructor(itemView: View): super(itemView) {
            listView.mIsAlbumView = mIsAlbumView
            listView.mIsRank = mIsRank
            if(null != groupListener) {
                listView.setGroupListener(groupListener)
            }

        }

        fun update(item: AppleMusicModeItem) {
            // isSearch is read here at bind time, and the item's own oriention value, not the
            // adapter's orientation field, is what reaches the list view.
            listView.setData(item, adapterPosition, item.oriention, isSearch)
            if(null != recyclerListener) {
                val mRv = listView.mRv
                if(null != mRv) {
                    recyclerListener!!.register(mRv)
                }
            }
        }
    }
}
