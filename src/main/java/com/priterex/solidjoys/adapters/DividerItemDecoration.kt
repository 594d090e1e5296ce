/*
 * Reads the theme's android listDivider drawable once when constructed and uses it in two passes
 * that work together: getItemOffsets reserves a gap of the drawable's intrinsic height below every
 * item, and onDraw paints the drawable into that gap across the parent's width minus its left and
 * right padding. When the theme has no divider, the offset is zero and onDraw returns at once.
 */
package com.priterex.solidjoys.adapters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws the theme's list divider below each row of a vertical list.
 */
class DividerItemDecoration(context: Context, orientation: Int) : RecyclerView.ItemDecoration() {

    companion object {
        val VERTICAL_LIST = LinearLayoutManager.VERTICAL
    }

    private val divider: Drawable?

    init {
        // A one-element attribute array puts listDivider at index 0, and the TypedArray is
        // recycled right after reading so its pooled storage goes back.
        val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        divider = attributes.getDrawable(0)
        attributes.recycle()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
        // A non-null local copy of the field; with no divider nothing is drawn.
        val divider = this.divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts at the child's bottom plus its bottom margin, which is inside the
            // gap getItemOffsets reserved. For example, a child ending at 200 with margin 8 and a
            // divider height of 2 gets the band 208 to 210.
            val top = child.bottom + params.bottomMargin
            divider.setBounds(left, top, right, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
        // Adds the divider height below each item, or 0 when the theme has none; onDraw fills this
        // space.
        outRect.set(0, 0, 0, divider?.intrinsicHeight ?: 0)
    }
}
