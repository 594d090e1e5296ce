/*
 * Lists nine text sizes from smallest to largest, each tied to a dimension resource, and returns
 * that dimension in pixels for the current display. The tests compare these values with
 * TextView.textSize, which is also in pixels.
 */
package com.priterex.solidjoys.models.viewmodels

import android.content.Context

import com.priterex.solidjoys.R

enum class TextSize(private val dimenId: Int) {
    EXTRA_SMALL(R.dimen.text_size_extra_small),
    SMALL(R.dimen.text_size_small),
    MEDIUM(R.dimen.text_size_medium),
    LARGE(R.dimen.text_size_large),
    EXTRA_LARGE(R.dimen.text_size_extra_large),
    EXTRA_EXTRA_LARGE(R.dimen.text_size_extra_extra_large),
    EXTRA_EXTRA_EXTRA_LARGE(R.dimen.text_size_extra_extra_extra_large),
    EXTRA_EXTRA_EXTRA_EXTRA_LARGE(R.dimen.text_size_extra_extra_extra_extra_large),
    EXTRA_EXTRA_EXTRA_EXTRA_EXTRA_LARGE(R.dimen.text_size_extra_extra_extra_extra_extra_large);

    /**
     * The size in pixels.
     */
    fun getSizeFromResources(context: Context): Float {
        // getDimension applies the resource's unit and does not round. For example, 16sp at a font
        // scale of 2 gives 32f.
        return context.resources.getDimension(dimenId)
    }
}
