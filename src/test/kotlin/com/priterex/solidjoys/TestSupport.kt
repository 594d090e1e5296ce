package com.priterex.solidjoys

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.widget.TextView

import com.priterex.solidjoys.hacks.HackFragmentPagerAdapter

import java.net.InetAddress
import java.time.Duration
import java.util.Calendar
import java.util.Collections

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The devotional API on the address and token of the app's api_url and api_token settings.
 */
class FakeApi : Dispatcher() {
    private val server = MockWebServer()
    /** JSON:API resource objects served as the year's devotionals. */
    @Volatile var devotionals: List<String> = emptyList()
    @Volatile var snippets: Map<String, String> = mapOf("donation" to "Please give")
    val paths: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun start() {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 8089)
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path
        paths.add(path)
        if (request.getHeader("Authorization") != "Token token=\"local-token\"") return MockResponse().setResponseCode(401)
        if (path == "/collections/lojscgpq/resources?page[size]=400&lang=en") {
            return MockResponse().setBody("""{"data":[${devotionals.joinToString(",")}],"included":[$SOURCE]}""")
        }
        val snippet = snippets[path.removePrefix("/snippets/")] ?: return MockResponse().setResponseCode(404)
        return MockResponse().setBody("""{"data":{"type":"snippet","id":"x","attributes":{"content":"$snippet"}}}""")
    }

    companion object {
        const val SOURCE = """{"type":"sources","id":"s1","attributes":{"web_url":"https://example.org/source"}}"""

        fun devotional(sjuid: String, dayOfYear: Int, title: String, content: String = "<p>Body of $title</p>",
                       references: String = """[{"start_at":43003016,"end_at":43003017}]"""): String {
            val c = Calendar.getInstance()
            c.set(Calendar.DAY_OF_YEAR, dayOfYear)
            return """{"type":"resources_resource","id":"$sjuid","attributes":{"id_with_locale":"$sjuid",
                "syndication_month":${c.get(Calendar.MONTH) + 1},"syndication_day":${c.get(Calendar.DAY_OF_MONTH)},
                "title":"$title","content":"$content","source_text_override":"Source of $title",
                "web_url":"https://example.org/$sjuid","scripture_references":$references},
                "relationships":{"source":{"data":{"type":"sources","id":"s1"}}}}"""
        }
    }
}

val today: Int get() = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

/** A day of this year beside today. */
val otherDay: Int get() = if (today > 1) today - 1 else today + 1

/** Runs the main looper until the condition holds, while the io threads work. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** The fragment the pager shows at position, found as MainActivity finds it. */
fun FragmentActivity.pageAt(pager: ViewPager, position: Int): Fragment? {
    val adapter = pager.adapter as HackFragmentPagerAdapter? ?: return null
    return supportFragmentManager.findFragmentByTag(HackFragmentPagerAdapter.makeFragmentName(pager.id, adapter.getItemId(position)))
}

val FragmentActivity.pager: ViewPager get() = findViewById(R.id.devotional_viewpager)

/** The text of a view of the page at position, or null while that page has no such view. */
fun FragmentActivity.pageText(position: Int, viewId: Int): String? =
        pageAt(pager, position)?.view?.findViewById<TextView>(viewId)?.text?.toString()

/** Starts MainActivity as Android does and waits until the page at position shows its title. */
fun launchMain(position: Int = today - 1, title: String = "Today's Joy"): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitUntil { controller.get().pageText(position, R.id.title_text) == title }
    return controller
}
