/*
 * Maps each reading theme to its text color resource; getColorFromResources resolves the id to a
 * color int through ContextCompat, so the lookup also works before API 23.
 */
package com.priterex.solidjoys.models.viewmodels

import android.content.Context
import android.support.v4.content.ContextCompat

import com.priterex.solidjoys.R

enum class TextColor(private val colorId: Int) {
    LIGHT_THEME(R.color.light_theme_text),
    DARK_THEME(R.color.dark_theme_text),
    SEPIA_THEME(R.color.sepia_theme_text);

    fun getColorFromResources(context: Context): Int {
        return ContextCompat.getColor(context, colorId)
    }
}
