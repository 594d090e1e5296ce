package com.priterex.solidjoys

import android.support.v7.widget.Toolbar
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launchStartsApplicationAndShowsMainScreen() {
        // No API is running: the start ends on the error layout, under the app's own toolbar.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.error_layout).visibility == View.VISIBLE }

        assertTrue(RuntimeEnvironment.getApplication() is SolidJoysApplication)
        val toolbar = activity.findViewById<Toolbar>(R.id.main_toolbar)
        assertEquals(activity.getString(R.string.app_name), toolbar.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.content_layout).visibility)
    }
}
