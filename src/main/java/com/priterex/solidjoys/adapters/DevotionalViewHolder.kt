/*
 * Wraps a FavoriteListItemViewHolder for one row and reports taps on its trackListItemLayout to
 * the adapter's listener with the row's layout position; with no listener a tap does nothing.
 */
package com.priterex.solidjoys.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

import com.priterex.solidjoys.viewholders.FavoriteListItemViewHolder

class DevotionalViewHolder(
    itemView: View,
    private val itemClickListener: DevotionalRecyclerViewAdapter.OnItemClickListener?) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener {

  var holder: FavoriteListItemViewHolder? = FavoriteListItemViewHolder(itemView)

  init {
    holder?.trackListItemLayout?.setOnClickListener(this)
  }

  override fun onClick(view: View) {
    itemClickListener?.onItemClick(view, layoutPosition)
  }
}
