/*
 * Caches the favorites screen's reload button, list, error layout and loading layout. Each is
 * found once from the given view, and all are null if the view is null.
 */
package com.priterex.solidjoys.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.priterex.solidjoys.R

class FragmentFavoriteDevotionalsViewHolder(view: View?) {
    val reload: Button? = view?.findViewById(R.id.reload)
    val devotionalList: RecyclerView? = view?.findViewById(R.id.devotional_list)
    val errorLayout: LinearLayout? = view?.findViewById(R.id.errorLayout)
    var loadingLayout: LinearLayout? = view?.findViewById(R.id.loadingLayout)
}
