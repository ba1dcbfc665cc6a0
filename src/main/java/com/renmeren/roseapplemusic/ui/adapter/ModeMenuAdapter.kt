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
import com.renmeren.roseapplemusic.data.ModeItem

/**
 * Rows of the mode menu. The row at focusPosition is drawn as the current mode; -1 marks none.
 */
class ModeMenuAdapter(private val mContext: Context, private val listener: onItemClickListener?)
    : RecyclerView.Adapter<ModeMenuAdapter.ViewHolder>() {
    /**
     * The list handed to setData, kept as is, so modes a tab adds later show up on refresh.
     */
    var arr = ArrayList<ModeItem>()
    private var focusPosition = -1

    interface onItemClickListener {
        fun onSelectMenu(index: Int)
    }

    fun setData(items: ArrayList<ModeItem>, index: Int) {
        arr = items
        focusPosition = index
        notifyDataSetChanged()
    }

    fun setFocusPosition(position: Int) {
        focusPosition = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_select_listview_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val isFocus = position == focusPosition
        holder.tvTitle.text = arr[position].name
        holder.tvTitle.setTextColor(if (isFocus) mContext.resources.getColor(R.color.main_color) else Color.WHITE)
        holder.ivSelect.isSelected = isFocus
    }

    override fun getItemCount(): Int = arr.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivSelect: ImageView = itemView.findViewById(R.id.iv_select)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        init {
            itemView.setOnClickListener {
                // The tab reports the new mode back, which moves the focus here.
                if (adapterPosition != RecyclerView.NO_POSITION) listener?.onSelectMenu(adapterPosition)
            }
        }
    }
}
