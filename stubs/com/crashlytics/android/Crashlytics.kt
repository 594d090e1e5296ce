// Stand-in for the Crashlytics crash-reporting kit, which is not served here: it writes the
// reported exception to the log instead of sending it anywhere.
package com.crashlytics.android

import android.util.Log

class Crashlytics {
    companion object {
        @JvmStatic
        fun logException(throwable: Throwable?) {
            Log.w("Crashlytics", "logged exception", throwable)
        }
    }
}
