/*
 * Exercises the favourites screen through MainActivity and FavoriteActivity under Robolectric, and
 * also DevotionalRecyclerViewAdapter and Devotional on their own. FakeApi serves today and
 * otherDay, and favourites are set directly through SolidJoysOpenHelper. The screen is opened from
 * the menu with the recorded start intent, and its rows are read from the RecyclerView's view
 * holders, which exist only once laid out, so the tests wait for them. Row order depends on which
 * of today and otherDay comes first, so the tests work out each day's row instead of fixing it.
 */
package com.priterex.solidjoys

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.priterex.solidjoys.adapters.DevotionalRecyclerViewAdapter
import com.priterex.solidjoys.database.SolidJoysOpenHelper
import com.priterex.solidjoys.models.domain.Devotional
import com.priterex.solidjoys.models.domain.ScriptureReference

import java.text.SimpleDateFormat
import java.util.Calendar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Job 7 and the favourites part of job 14: the favourites screen. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val api = FakeApi()

    @Before fun serveTwoDays() {
        api.devotionals = listOf(
                FakeApi.devotional("t1-en", today, "Today's Joy (Part 1)", references = """[{"start_at":43003016,"end_at":43003017},{"start_at":45008028,"end_at":45008028}]"""),
                FakeApi.devotional("o1-en", otherDay, "Other Joy"))
        api.start()
    }

    @After fun stopApi() = api.stop()

    private fun openFavorites(main: MainActivity): ActivityController<FavoriteActivity> {
        shadowOf(main).clickMenuItem(R.id.view_favorites)
        // peekNextStartedActivityForResult leaves the intent queued, so a test can later take it
        // with nextStartedActivityForResult when it passes a result back.
        val intent = shadowOf(main).peekNextStartedActivityForResult().intent
        return Robolectric.buildActivity(FavoriteActivity::class.java, intent).setup()
    }

    private fun FavoriteActivity.list() = findViewById<RecyclerView>(R.id.devotional_list)

    private fun FavoriteActivity.rowTexts(row: Int): List<String> {
        // Throws if the row is not laid out yet, so callers wait for the view holder first.
        val item = list().findViewHolderForAdapterPosition(row)!!.itemView
        return listOf(R.id.title_text, R.id.date, R.id.scripture_text).map { item.findViewById<TextView>(it).text.toString() }
    }

    /**
     * Formats a day of the current year the way the list shows dates; for example, day 32 gives
     * February 1.
     */
    private fun dateOf(dayOfYear: Int) = SimpleDateFormat("MMMM d").format(Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, dayOfYear) }.time)

    /** Starts the main screen and marks both served days favourite in the database. */
    private fun launchWithBothDaysFavorite(): MainActivity {
        val main = launchMain(title = "Today's Joy (Part 1)").get()
        val helper = SolidJoysOpenHelper(RuntimeEnvironment.getApplication())
        // setDevoFavorite runs after launchMain and relies on the rows that the launch's download
        // stored.
        helper.setDevoFavorite("t1-en", 1)
        helper.setDevoFavorite("o1-en", 1)
        return main
    }

    @Test
    fun favoritesAreListedInDayOrderAndTappingOneOpensItsDay() {
        val main = launchWithBothDaysFavorite()

        val favorites = openFavorites(main).get()
        // Waits both for the count and for a laid-out second row, since rowTexts needs the view
        // holders.
        waitUntil { favorites.list().adapter?.itemCount == 2 && favorites.list().findViewHolderForAdapterPosition(1) != null }
        val first = minOf(today, otherDay)
        // For example, today 40 and otherDay 200 put today's row at 0; with today 200 and otherDay
        // 40 it is row 1.
        val todayRow = if (first == today) 0 else 1
        // The database keeps no scripture references.
        assertEquals(listOf("Today's Joy \n(Part 1)", dateOf(today), ""), favorites.rowTexts(todayRow))
        assertEquals(listOf("Other Joy", dateOf(otherDay), ""), favorites.rowTexts(1 - todayRow))

        // Tapping the other day's row finishes with RESULT_OK and puts that day of year under
        // FAVORITE_KEY.
        favorites.list().findViewHolderForAdapterPosition(1 - todayRow)!!.itemView.performClick()
        val result = shadowOf(favorites)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(otherDay, result.resultIntent.getIntExtra(FavoriteActivity.FAVORITE_KEY, -1))
        // receiveResult hands the result to MainActivity with the intent of the request it
        // answers, and the pager then moves to otherDay - 1.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, result.resultCode, result.resultIntent)
        assertEquals(otherDay - 1, main.pager.currentItem)
    }

    @Test
    fun rowJoinsScriptureReferencesAsBookAndChapter() {
        // Built directly, with no download; its row is expected to show 1225 as December 25.
        val devotional = Devotional("t1-en", 1225, "Word", "", "", null, "", 1)
        devotional.scriptureReferences.addAll(listOf(43003016, 45008028).map { id -> ScriptureReference().apply { startAt = id } })
        val adapter = DevotionalRecyclerViewAdapter(arrayListOf(devotional))
        // A spare parent RecyclerView with a LinearLayoutManager lets the holder be created and
        // bound without an activity.
        val holder = adapter.onCreateViewHolder(RecyclerView(RuntimeEnvironment.getApplication()).apply { layoutManager = LinearLayoutManager(context) }, 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals("John 3, Romans 8", holder.holder!!.scriptureText!!.text.toString())
        assertEquals("December 25", holder.holder!!.date!!.text.toString())
    }

    @Test
    fun noFavoritesShowsAnEmptyList() {
        val favorites = openFavorites(launchMain(title = "Today's Joy (Part 1)").get()).get()
        // With nothing marked, the list still becomes visible and holds zero items.
        waitUntil { favorites.list().visibility == View.VISIBLE }
        assertEquals(0, favorites.list().adapter!!.itemCount)
    }

    @Test
    fun listSurvivesRecreationAndAParcel() {
        val main = launchWithBothDaysFavorite()
        val controller = openFavorites(main)
        waitUntil { controller.get().list().adapter?.itemCount == 2 }

        // recreate runs a configuration change on the same controller, and the list has to be
        // rebuilt with both rows.
        controller.recreate()
        waitUntil { controller.get().list().adapter?.itemCount == 2 }

        // The process dies: the saved state goes through a Parcel into a new activity.
        val saved = Bundle()
        controller.saveInstanceState(saved)
        val parcel = Parcel.obtain()
        // Writing the Bundle into a Parcel and reading it back forces every value to be
        // marshalled, as after the process dies.
        saved.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = Bundle.CREATOR.createFromParcel(parcel)
        // The Bundle needs a class loader that knows the app's Parcelable classes before its
        // values are read.
        restored.classLoader = javaClass.classLoader
        // The revived activity gets the original intent together with the restored state.
        val revived = Robolectric.buildActivity(FavoriteActivity::class.java, controller.intent).setup(restored).get()
        waitUntil { revived.list().findViewHolderForAdapterPosition(1) != null }
        // Compared as sets, since the row order depends on today and otherDay.
        assertEquals(setOf("Today's Joy \n(Part 1)", "Other Joy"), setOf(revived.rowTexts(0)[0], revived.rowTexts(1)[0]))

        // A devotional keeps its reference text and URL through a Parcel.
        val favorite = SolidJoysOpenHelper(RuntimeEnvironment.getApplication()).getFavoriteDevos("en")[0]
        val one = Parcel.obtain()
        favorite.writeToParcel(one, 0)
        // Rewinds the Parcel to its start so CREATOR reads back what was just written.
        one.setDataPosition(0)
        val copy = Devotional.CREATOR.createFromParcel(one)
        assertEquals(listOf("Source of ${favorite.title}", "https://example.org/source"), listOf(copy.referenceText, copy.referenceUrl))
    }
}
