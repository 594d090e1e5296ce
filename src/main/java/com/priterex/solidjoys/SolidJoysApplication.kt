/*
 * Sets up Crashlytics through Fabric and registers the app-wide Analytics singleton with lifecycle
 * tracking; this runs before any activity, so later Analytics.with calls find it.
 */
package com.priterex.solidjoys

import android.app.Application

import com.crashlytics.android.Crashlytics
import com.segment.analytics.Analytics

import io.fabric.sdk.android.Fabric

/**
 * Custom application class
 */
class SolidJoysApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    Fabric.with(this, Crashlytics())
    Analytics.setSingletonInstance(
        Analytics.Builder(this, "YOUR_SEGMENT_WRITE_KEY")
            .trackApplicationLifecycleEvents().build()
    )
  }
}
