package com.priterex.solidjoys.models.viewmodels

import com.squareup.moshi.Moshi

/**
 * The reader's chosen text size and colors, stored in preferences as JSON.
 */
class ReadingStyle {
    var textSize: TextSize? = null
    var backgroundColor: BackgroundColor? = null
    var textColor: TextColor? = null

    companion object {
        val READING_STYLE_PREF = "READING_STYLE_PREF"

        private val adapter = Moshi.Builder().build().adapter(ReadingStyle::class.java)

        fun getJsonString(readingStyle: ReadingStyle?): String {
            return adapter.toJson(readingStyle)
        }

        /**
         * Gives null for an empty or unreadable string.
         */
        fun getInstanceFromJsonString(json: String?): ReadingStyle? {
            return try {
                adapter.fromJson(json ?: "")
            } catch (e: Exception) {
                null
            }
        }
    }
}
