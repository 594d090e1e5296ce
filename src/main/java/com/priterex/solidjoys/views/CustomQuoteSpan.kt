/*
 * Paints a block quote through two span interfaces that the text layout calls once per line.
 * LineBackgroundSpan fills each covered line from left to right with backgroundColor.
 * LeadingMarginSpan reserves stripeWidth + gap pixels at the start of each line and draws the
 * stripe inside that margin. Both drawing methods borrow the layout's Paint and put back the
 * fields they change.
 */
package com.priterex.solidjoys.views

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan

/**
 * Draws a block quote as a background behind its lines and a stripe at their start, with the
 * lines indented by the stripe width plus the gap.
 */
class CustomQuoteSpan(private val backgroundColor: Int,
                      private val stripeColor: Int,
                      private val stripeWidth: Float,
                      private val gap: Float) : LeadingMarginSpan, LineBackgroundSpan {

    override fun getLeadingMargin(first: Boolean): Int {
        // The sum is truncated, so 4.5 + 8.8 gives 13; first and later lines get the same margin.
        return (stripeWidth + gap).toInt()
    }

    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
                                   text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?) {
        // The Paint is also used for drawing the text, so its style and color are saved here and
        // restored after the stripe; otherwise later glyphs would take the stripe's fill and
        // color.
        val style = p.style
        val color = p.color
        p.style = Paint.Style.FILL
        p.color = stripeColor
        // dir is 1 for left-to-right and -1 for right-to-left text, so the far edge is x + dir *
        // stripeWidth. For example, x 300, dir -1 and width 4 give the edges 300 and 296.
        c.drawRect(x.toFloat(), top.toFloat(), x + dir * stripeWidth, bottom.toFloat(), p)
        p.style = style
        p.color = color
    }

    override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
                                text: CharSequence, start: Int, end: Int, lnum: Int) {
        // Only the color is changed here, so only the color is saved and restored.
        val color = p.color
        p.color = backgroundColor
        c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), p)
        p.color = color
    }
}
