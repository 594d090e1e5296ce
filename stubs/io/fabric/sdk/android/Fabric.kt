// Stand-in for Fabric, which is not served here: it only remembers the kits it was started with.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val kits: List<Any>) {
    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Any): Fabric {
            return Fabric(kits.toList())
        }
    }
}
