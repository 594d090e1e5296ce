package com.priterex.solidjoys

import android.view.View

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: the app against the API stand-in of stubs/, as the README starts both. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var server: Process

    @Before fun startStandIn() {
        server = ProcessBuilder("python3", "stubs/api_server.py", "stubs/sample_data.json").redirectErrorStream(true).start()
        // It prints its address once it listens.
        assertTrue(server.inputStream.bufferedReader().readLine().startsWith("serving on"))
    }

    @After fun stopStandIn() = server.destroy()

    @Test
    fun launchDownloadsTheSampleYearAndOpensToday() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.content_layout).visibility == View.VISIBLE }

        assertTrue(RuntimeEnvironment.getApplication() is SolidJoysApplication)
        assertEquals(today - 1, activity.pager.currentItem)

        // 2 January of the sample data.
        activity.pager.currentItem = 1
        waitUntil { activity.pageText(1, R.id.title_text) == "Joy in the Morning" }
    }
}
