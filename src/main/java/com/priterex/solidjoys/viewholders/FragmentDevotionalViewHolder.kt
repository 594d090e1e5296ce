/*
 * Caches the views of the devotional screen, covering the content, error, loading and footer
 * parts. Each is found once from the given view, and a null view makes all of them null.
 */
package com.priterex.solidjoys.viewholders

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.priterex.solidjoys.R

class FragmentDevotionalViewHolder(view: View?) {
    val reload: Button? = view?.findViewById(R.id.reload)
    val contentScrollView: ScrollView? = view?.findViewById(R.id.contentScrollView)
    val errorLayout: LinearLayout? = view?.findViewById(R.id.errorLayout)
    /**
     * The fields from here down are var, so callers can replace them. The three above are fixed.
     */
    var loadingLayout: LinearLayout? = view?.findViewById(R.id.loadingLayout)
    var devotionalText: TextView? = view?.findViewById(R.id.devotional_text)
    var titleText: TextView? = view?.findViewById(R.id.title_text)
    var footerSnippet: TextView? = view?.findViewById(R.id.footer_snippet)
    var source: Button? = view?.findViewById(R.id.source)
    var footerSeparator: View? = view?.findViewById(R.id.footer_separator)
}
