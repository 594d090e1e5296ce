/*
 * Runs MainActivity under Robolectric with FakeApi serving today, whose body has a blockquote, and
 * otherDay. The tests check what a reader sees and can do on a day's page: the formatted body, the
 * source link, paging, the Today action, the favourite star, sharing, and the text size and color
 * settings with their storage as ReadingStyle JSON. Pager positions are the day of year minus one.
 * One test checks the ReadingStyle JSON round trip directly, and the last checks that recreation
 * keeps the shown page.
 */
package com.priterex.solidjoys

import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.QuoteSpan
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.priterex.solidjoys.database.SolidJoysOpenHelper
import com.priterex.solidjoys.models.viewmodels.BackgroundColor
import com.priterex.solidjoys.models.viewmodels.ReadingStyle
import com.priterex.solidjoys.models.viewmodels.TextSize
import com.priterex.solidjoys.views.CustomQuoteSpan

import java.text.SimpleDateFormat
import java.util.Calendar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 3, 4, 5, 6, 8 and 14: reading, paging, favouriting, sharing and restyling a day. */
@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    private val api = FakeApi()

    @Before fun serveTwoDays() {
        api.devotionals = listOf(
                FakeApi.devotional("t1-en", today, "Today's Joy", "<p>Intro</p><blockquote>Quoted words</blockquote>"),
                FakeApi.devotional("o1-en", otherDay, "Other Joy"))
        api.start()
    }

    @After fun stopApi() = api.stop()

    private fun MainActivity.toolbarTitle() = findViewById<Toolbar>(R.id.main_toolbar).title.toString()

    @Test
    fun pageShowsDevotionalWithQuotesSourceAndSnippet() {
        val activity = launchMain().get()
        val page = activity.pageAt(activity.pager, today - 1)!!.view!!

        // The body is styled text, so its spans can be counted.
        val body = page.findViewById<TextView>(R.id.devotional_text).text as Spanned
        assertTrue(body.toString().contains("Quoted words"))
        // The blockquote is expected to carry exactly one CustomQuoteSpan and no framework
        // QuoteSpan.
        assertEquals(1, body.getSpans(0, body.length, CustomQuoteSpan::class.java).size)
        assertEquals(0, body.getSpans(0, body.length, QuoteSpan::class.java).size)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.footer_snippet).visibility)
        // Today's page has the title Today instead of a date.
        assertEquals("Today", activity.toolbarTitle())

        val source = page.findViewById<TextView>(R.id.source)
        assertEquals("Source of Today's Joy", source.text.toString())
        // Tapping the source is expected to start an ACTION_VIEW intent on the devotional's
        // reference URL.
        source.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/source", opened.dataString)
    }

    @Test
    fun pagingToAnotherDayAndBackToToday() {
        val activity = launchMain().get()
        // Setting currentItem pages directly, and the wait lets the new page's content load.
        activity.pager.currentItem = otherDay - 1
        waitUntil { activity.pageText(otherDay - 1, R.id.title_text) == "Other Joy" }
        val other = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, otherDay) }
        // Other days show their date, for example day 32 as February 1.
        assertEquals(SimpleDateFormat("MMMM d").format(other.time), activity.toolbarTitle())

        // The Today menu item jumps back to page today - 1 and brings back the Today title.
        shadowOf(activity).clickMenuItem(R.id.todays_devo)
        waitUntil { activity.toolbarTitle() == "Today" }
        assertEquals(today - 1, activity.pager.currentItem)
    }

    @Test
    fun starFavoritesAndUnfavoritesTheShownDay() {
        val activity = launchMain().get()
        val helper = SolidJoysOpenHelper(RuntimeEnvironment.getApplication())
        // The menu item is fetched once and checked after each toggle, so its title and icon are
        // expected to change on the same item.
        val star = activity.findViewById<Toolbar>(R.id.main_toolbar).menu.findItem(R.id.favorite_toggle)

        // The first click favourites today's devotional, and the test waits for the database
        // write.
        shadowOf(activity).clickMenuItem(R.id.favorite_toggle)
        waitUntil { helper.getFavoriteDevos("en").map { it.sjuid } == listOf("t1-en") }
        assertEquals(activity.getString(R.string.unfavorite), star.title)

        // A second launch shows the stored mark on the page it opens, and its star unfavourites.
        val again = launchMain().get()
        val storedStar = again.findViewById<Toolbar>(R.id.main_toolbar).menu.findItem(R.id.favorite_toggle)
        // createdFromResId tells which drawable the icon came from: the filled star when
        // favourited, the outline when not.
        assertEquals(R.drawable.ic_star_white, shadowOf(storedStar.icon).createdFromResId)
        assertEquals(again.getString(R.string.unfavorite), storedStar.title)
        shadowOf(again).clickMenuItem(R.id.favorite_toggle)
        waitUntil { helper.getFavoriteDevos("en").isEmpty() }
        assertEquals(R.drawable.ic_star_outline_white, shadowOf(storedStar.icon).createdFromResId)
        assertEquals(again.getString(R.string.favorite), storedStar.title)
    }

    @Test
    fun shareSendsTitleHashtagAndUrl() {
        val activity = launchMain().get()
        shadowOf(activity).clickMenuItem(R.id.menu_item_share)

        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        // The shared text is the title, the #SolidJoys hashtag and the share URL, separated by
        // single spaces.
        assertEquals("Today's Joy #SolidJoys https://example.org/t1-en", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun settingsStoreStyleAndApplyItWhenClosed() {
        val controller = launchMain()
        val activity = controller.get()
        shadowOf(activity).clickMenuItem(R.id.settings)
        // Settings shows a card over the page.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settings_card).visibility)

        activity.findViewById<View>(R.id.selected_dark).performClick()
        val seek = activity.findViewById<SeekBar>(R.id.text_size_seek)
        // Setting the progress from code does not fire the stop-tracking callback, so the test
        // calls onStopTrackingTouch itself; a progress of 90 is expected to give EXTRA_LARGE.
        seek.progress = 90
        activity.onStopTrackingTouch(seek)
        // The dark theme's preview text takes the new size at once.
        assertEquals(TextSize.EXTRA_LARGE.getSizeFromResources(activity), activity.findViewById<TextView>(R.id.dark_example_font).textSize)
        // The style is stored as JSON under READING_STYLE_PREF; the !! fails the test if the JSON
        // cannot be read back.
        val stored = ReadingStyle.getInstanceFromJsonString(PreferenceManager.getDefaultSharedPreferences(activity).getString(ReadingStyle.READING_STYLE_PREF, ""))!!
        assertEquals(BackgroundColor.DARK_THEME, stored.backgroundColor)
        assertEquals(TextSize.EXTRA_LARGE, stored.textSize)

        // Back closes the settings overlay, and the page is then expected to show the new size and
        // the dark background.
        activity.onBackPressed()
        waitUntil { activity.findViewById<View>(R.id.overlay_layout).visibility == View.GONE }
        val page = activity.pageAt(activity.pager, today - 1)!!.view!!
        assertEquals(TextSize.EXTRA_LARGE.getSizeFromResources(activity), page.findViewById<TextView>(R.id.devotional_text).textSize)
        val dark = ContextCompat.getColor(activity, R.color.dark_theme_background)
        assertEquals(dark, (page.findViewById<View>(R.id.contentScrollView).background as android.graphics.drawable.ColorDrawable).color)

        // A later launch starts with the stored style.
        controller.pause().stop().destroy()
        val next = launchMain().get()
        // The new activity's root layout starts with the stored dark background.
        assertEquals(dark, (next.findViewById<View>(R.id.root_layout).background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun readingStyleJsonRoundTripsAndRejectsUnreadable() {
        val style = ReadingStyle().apply { textSize = TextSize.SMALL; backgroundColor = BackgroundColor.SEPIA_THEME }
        val read = ReadingStyle.getInstanceFromJsonString(ReadingStyle.getJsonString(style))!!
        assertEquals(TextSize.SMALL, read.textSize)
        assertEquals(BackgroundColor.SEPIA_THEME, read.backgroundColor)
        // An empty string and broken JSON both give null instead of throwing.
        assertNull(ReadingStyle.getInstanceFromJsonString(""))
        assertNull(ReadingStyle.getInstanceFromJsonString("{not json"))
    }

    @Test
    fun recreatingKeepsThePage() {
        val controller = launchMain()
        // Moving to the other day before recreate checks that the pager position survives it.
        controller.get().pager.currentItem = otherDay - 1
        controller.recreate()
        val activity = controller.get()
        waitUntil { activity.pageText(otherDay - 1, R.id.title_text) == "Other Joy" }
        assertEquals(otherDay - 1, activity.pager.currentItem)

        // Today goes to today's page, not to the page kept across the restart.
        shadowOf(activity).clickMenuItem(R.id.todays_devo)
        // No wait here, since the jump is expected to happen at once.
        assertEquals(today - 1, activity.pager.currentItem)
    }
}
