// Stand-in for Segment's analytics client, whose real version reports to its maker's servers:
// it writes each tracked screen to the log and sends nothing.
package com.segment.analytics

import android.content.Context
import android.util.Log

class Analytics private constructor(val writeKey: String) {

    fun screen(name: String) {
        Log.d("Analytics", "screen $name")
    }

    class Builder(context: Context, private val writeKey: String) {
        fun trackApplicationLifecycleEvents(): Builder {
            return this
        }

        fun build(): Analytics {
            return Analytics(writeKey)
        }
    }

    companion object {
        private var singleton: Analytics? = null

        @JvmStatic
        fun setSingletonInstance(analytics: Analytics) {
            singleton = analytics
        }

        /**
         * The instance set at start-up, or one without a write key when none was set.
         */
        @JvmStatic
        fun with(context: Context?): Analytics {
            return singleton ?: Analytics("").also { singleton = it }
        }
    }
}
