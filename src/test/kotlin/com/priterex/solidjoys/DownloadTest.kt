/*
 * Runs the app under Robolectric against a FakeApi serving two days, then checks what reached the
 * database through SolidJoysOpenHelper and what reached the default SharedPreferences.
 * serveTwoDays only sets the data, and each test starts the server itself because one test needs
 * it down at first; stopApi stops it after every test. Pager positions are the day of year minus
 * one, so day 1 is page 0. The tests cover the first download, later launches that read the
 * database, the donation snippet cache and the upgrade of a version-3 database.
 */
package com.priterex.solidjoys

import android.database.sqlite.SQLiteDatabase
import android.preference.PreferenceManager
import android.view.View

import com.priterex.solidjoys.database.SolidJoysOpenHelper

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 1, 2, 12 and 13: devotionals and the donation snippet from the API into the database. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own fake
     * server.
     */
    private val api = FakeApi()
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun serveTwoDays() {
        api.devotionals = listOf(FakeApi.devotional("t1-en", today, "Today's Joy"), FakeApi.devotional("o1-en", otherDay, "Other Joy"))
    }

    @After fun stopApi() = api.stop()

    @Test
    fun firstLaunchDownloadsStoresAndOpensToday() {
        // A devotional without an id_with_locale is stored too, and the others with it.
        api.devotionals += FakeApi.devotional("n1", otherDay, "Unlabelled Joy").replace("\"id_with_locale\":\"n1\"", "\"id_with_locale\":null")
        api.start()
        val activity = launchMain().get()

        assertEquals(today - 1, activity.pager.currentItem)
        // A page size of 400 covers a year of at most 366 days, so one request is expected to
        // fetch every day for en.
        assertTrue(api.paths.contains("/collections/lojscgpq/resources?page[size]=400&lang=en"))
        val helper = SolidJoysOpenHelper(context)
        // Three rows were served, but the en count is expected to be 2, so the row without
        // id_with_locale is not part of it.
        assertEquals(2, helper.getDevoCount("en", true))
        val stored = helper.getDevo("t1-en")
        assertEquals("Today's Joy", stored.title)
        // The stored dayofyear is the day itself, while the pager shows that day at today - 1.
        assertEquals(today, stored.dayofyear)
        assertEquals("https://example.org/source", stored.referenceUrl)
        assertEquals(false, stored.favorite)
        assertEquals(1, helper.getDevoCount(""))
    }

    @Test
    fun laterLaunchReadsDatabaseAndFailedDownloadReloads() {
        // Server down: the error layout, then Reload once it answers.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val errorLayout = first.findViewById<View>(R.id.error_layout)
        waitUntil { errorLayout.visibility == View.VISIBLE }
        api.start()
        // Reload retries the download now that the server answers, and the wait expects today's
        // title on page today - 1.
        first.findViewById<View>(R.id.reload).performClick()
        waitUntil { first.pageText(today - 1, R.id.title_text) == "Today's Joy" }

        // Clearing the recorded paths leaves only the second launch's requests for the check
        // below.
        api.paths.clear()
        launchMain(otherDay - 1, "Other Joy")
        // No collection request at all, so the second launch shows the days stored by the first
        // one.
        assertFalse(api.paths.any { it.startsWith("/collections") })
    }

    @Test
    fun snippetIsStoredNotRefetchedSoonAndResetOnNewVersion() {
        api.start()
        launchMain()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The snippet arrives asynchronously, so the test waits for it before checking the
        // request.
        waitUntil { preferences.getString("DONATION_SNIPPET", "") == "Please give" }
        assertTrue(api.paths.contains("/snippets/donation"))

        api.paths.clear()
        api.snippets = mapOf("donation" to "Give again")
        // The server's new text must not appear: the stored snippet is reused and no request is
        // made.
        val second = launchMain().get()
        assertEquals("Please give", second.pageText(today - 1, R.id.footer_snippet))
        assertFalse(api.paths.contains("/snippets/donation"))

        // An older stored version: the bundled text comes back and a fresh snippet is fetched.
        preferences.edit().putInt("LAST_APP_VERSION", 0).commit()
        // No snippet is served now, so after the refetch DONATION_SNIPPET is expected to hold the
        // bundled R.string.donation_snippet text.
        api.snippets = emptyMap()
        launchMain()
        waitUntil { api.paths.contains("/snippets/donation") }
        assertEquals(context.getString(R.string.donation_snippet), preferences.getString("DONATION_SNIPPET", ""))
    }

    @Test
    fun olderDatabaseUpgradesKeepingFavoritesThroughDownload() {
        // A version-3 database: monthday, no sjuid nor lang, the dayofyear index but not the monthday one,
        // no reference URLs yet.
        val db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("devotionals").apply { parentFile.mkdirs() }, null)
        db.execSQL("CREATE TABLE devos (id INTEGER PRIMARY KEY AUTOINCREMENT, html_content TEXT, favorite INTEGER, monthday INTEGER, dayofyear INTEGER, title TEXT, ref_url TEXT, ref_url_text TEXT, share_url TEXT, canonical_url TEXT)")
        db.execSQL("CREATE INDEX DEVOS_INDX02 ON devos (dayofyear)")
        db.execSQL("CREATE INDEX DEVOS_INDX04 ON devos (favorite)")
        // Row 1 (monthday 101, dayofyear 1) is a favourite; row 2 (monthday 102) is not.
        db.execSQL("INSERT INTO devos (html_content, favorite, monthday, dayofyear, title) VALUES ('old', 1, 101, 1, 'Old New Year'), ('old', 0, 102, 2, 'Old Second')")
        db.version = 3
        db.close()

        // The day-1 devotional served here has to take over the old favourite mark;
        // getFavoriteDevos then returns it with the new title.
        api.devotionals = listOf(FakeApi.devotional("d6v95-en", 1, "New Year"), FakeApi.devotional("t1-en", today, "Today's Joy"))
        api.start()
        launchMain()

        val helper = SolidJoysOpenHelper(context)
        val favorites = helper.getFavoriteDevos("en")
        assertEquals(listOf("d6v95-en"), favorites.map { it.sjuid })
        assertEquals("New Year", favorites[0].title)
        // The old second row is expected to be found both by the id 69rm8-en and by en with
        // monthday 102, and it keeps its old title.
        assertEquals("Old Second", helper.getDevo("69rm8-en").title)
        assertEquals("Old Second", helper.getDevo("en", 102).title)
        val columns = helper.readableDatabase.rawQuery("PRAGMA table_info(devos)", null)
        val names = generateSequence { if (columns.moveToNext()) columns.getString(1) else null }.toList()
        columns.close()
        // The upgrade drops dayofyear and adds lang.
        assertFalse(names.contains("dayofyear"))
        assertTrue(names.contains("lang"))
    }
}
