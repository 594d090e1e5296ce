/*
 * Looks up the views of one favorites list row once and holds them so callers can reuse them. A
 * null view leaves every field null.
 */
package com.priterex.solidjoys.viewholders

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.priterex.solidjoys.R

class FavoriteListItemViewHolder(view: View?) {
    val trackListItemLayout: RelativeLayout? = view?.findViewById(R.id.track_list_item_layout)
    val titleText: TextView? = view?.findViewById(R.id.title_text)
    val date: TextView? = view?.findViewById(R.id.date)
    val scriptureText: TextView? = view?.findViewById(R.id.scripture_text)
}
