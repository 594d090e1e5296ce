/*
 * Shows one day's devotional: the fragment reads a day key and a snippet from its arguments, asks
 * a database handler for the devotional on an IO thread, and receives it on the main thread
 * through its own Observer callbacks. onNext keeps the devotional, onCompleted renders it and may
 * redraw the toolbar, and onError logs the failure and shows an error panel whose reload button
 * starts the load again. A reading style kept in shared preferences sets colors and text sizes.
 * The toolbar star shows the favorite flag, and toggling it saves the change through the same
 * handler. The scroll offset is saved across recreation and applied again once the content
 * renders; every view access goes through the nullable holder, so UI calls do nothing until
 * onViewCreated has set it.
 */
package com.priterex.solidjoys.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.QuoteSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.crashlytics.android.Crashlytics
import com.priterex.solidjoys.R
import com.priterex.solidjoys.async.DatabaseOperationsHandler
import com.priterex.solidjoys.models.domain.Devotional
import com.priterex.solidjoys.models.viewmodels.ReadingStyle
import com.priterex.solidjoys.models.viewmodels.TextSize
import com.priterex.solidjoys.viewholders.FragmentDevotionalViewHolder
import com.priterex.solidjoys.views.CustomQuoteSpan
import com.segment.analytics.Analytics

import java.text.SimpleDateFormat
import java.util.Calendar

import rx.Observer
import rx.android.app.AppObservable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * This fragment represents the content portion of Solid Joys.
 * It shows a full devotional.
 */
class DevotionalFragment : android.support.v4.app.Fragment(), View.OnClickListener, Observer<Devotional> {
    companion object {
        private val MONTHDAY_PARAM = "MONTHDAY_PARAM"
        private val SNIPPET_PARAM = "SNIPPET_PARAM"

        /**
         * Puts the day key and snippet into the argument Bundle so the framework can rebuild the
         * fragment with them; onCreate reads them back.
         */
        fun newInstance(monthDay: Int, snippetText: String): DevotionalFragment {
            val fragment = DevotionalFragment()
            val args = Bundle()
            args.putInt(MONTHDAY_PARAM, monthDay)
            args.putString(SNIPPET_PARAM, snippetText)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Key for the scroll offset stored in the saved-state Bundle.
     */
    private val SCROLL_BY = "SCROLL_BY"

    /**
     * Day key passed to getDevotionalObservable; it stays 0 until onCreate reads the arguments.
     */
    private var monthDay = 0
    private var snippetText: String? = "A snippet"

    /**
     * One handler serves both the devotional load and the favorite update for this fragment.
     */
    private val databaseHandler = DatabaseOperationsHandler()
    private var holder: FragmentDevotionalViewHolder? = null
    private var favoriteMenuItem: MenuItem? = null
    /**
     * Null until onNext delivers a devotional, so every read uses a safe call with a fallback such
     * as false, an empty string or today's date.
     */
    private var devotional: Devotional? = null
    private var readingStyle: ReadingStyle? = null
    /**
     * Null unless saved state held an offset; showContent treats null as 0, so a fresh page opens
     * at the top.
     */
    private var scrollBy: Int? = null
    private var listener: DevotionalFragmentListener? = null
    /**
     * True when the menu was built before the devotional arrived, telling onCompleted to redraw
     * the star and title.
     */
    private var needsInit: Boolean = false
    private var prevY: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            monthDay = it.getInt(MONTHDAY_PARAM)
            snippetText = it.getString(SNIPPET_PARAM)
        }
        // The fragment instance is kept across activity recreation, so its fields survive even
        // though onViewCreated loads the devotional again.
        setRetainInstance(true)
        // Without this call onCreateOptionsMenu would never run and the star and share items would
        // not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_devotional, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The holder must exist before any show or update call below, because they all reach the
        // views through it.
        holder = FragmentDevotionalViewHolder(view)
        holder?.reload?.setOnClickListener(this)

        if (savedInstanceState != null) {
            // Stored now and used later, because the content view cannot scroll until showContent
            // has filled it.
            scrollBy = savedInstanceState.getInt(SCROLL_BY)
        }

        // The loading panel goes up first; the load finishes later, while the reading style is
        // applied to the views straight away.
        showLoading()
        loadDevotionalFromDb()
        updateToReadingStyle()
    }

    private fun hideSystemUI() {
        holder?.contentScrollView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE
    }

    private fun showSystemUI() {
        holder?.contentScrollView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    override fun onDetach() {
        // Drops the reference taken in onAttach so the fragment does not hold the activity after
        // detaching.
        listener = null
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.let {
            // Falls back to 0 when the view is already gone.
            val scrollY = holder?.contentScrollView?.scrollY ?: 0
            it.putInt(SCROLL_BY, scrollY)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears whatever the menu already holds, so the items from menu_main are added only once.
        menu.clear()
        inflater.inflate(R.menu.menu_main, menu)
        favoriteMenuItem = menu.findItem(R.id.favorite_toggle)
        // A page that has not loaded its devotional yet draws the star again once it has.
        needsInit = devotional == null

        updateToolbar()
    }

    private fun getShareIntent(): Intent {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // The shared text joins the title, a hashtag and the short URL in one line.
        intent.putExtra(Intent.EXTRA_TEXT, "${devotional?.title} #SolidJoys ${devotional?.shortUrl}")
        intent.type = "text/plain"
        return intent
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The icon, title and in-memory flag change at once; the database write happens
            // afterwards, and a failed write is only logged, so the star is not put back.
            R.id.favorite_toggle -> {
                val isFavorite = devotional?.favorite ?: false
                val favoriteValue: Int
                if (isFavorite) {
                    // Clicked to unfavorite
                    favoriteValue = 0
                    // Themed getDrawable is used from LOLLIPOP_MR1 up; older versions take the
                    // one-argument overload.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        favoriteMenuItem?.setIcon(resources.getDrawable(R.drawable.ic_star_outline_white, activity.theme))
                    } else {
                        @Suppress("DEPRECATION")
                        favoriteMenuItem?.setIcon(resources.getDrawable(R.drawable.ic_star_outline_white))
                    }

                    favoriteMenuItem?.title = getString(R.string.favorite)
                    devotional?.favorite = false
                } else {
                    // Clicked to favorite
                    favoriteValue = 1
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        favoriteMenuItem?.setIcon(resources.getDrawable(R.drawable.ic_star_white, activity.theme))
                    } else {
                        @Suppress("DEPRECATION")
                        favoriteMenuItem?.setIcon(resources.getDrawable(R.drawable.ic_star_white))
                    }

                    favoriteMenuItem?.title = getString(R.string.unfavorite)
                    devotional?.favorite = true
                }

                // Perform DB favorite opertation
                databaseHandler.favoriteDevotional(activity, devotional, favoriteValue)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Do nothing on next
                        }, {
                            e ->
                            Crashlytics.logException(e)
                        }, {
                            // Do nothing on complete
                        })

                // Returning true consumes the favorite click; the share branch falls through to
                // the superclass result.
                return true
            }
            R.id.menu_item_share -> {
                startActivity(getShareIntent())
            }
        }

        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * The loading, error and content panels are switched so that exactly one of them is visible.
     */
    private fun showLoading() {
        holder?.errorLayout?.visibility = View.GONE
        holder?.contentScrollView?.visibility = View.GONE
        holder?.loadingLayout?.visibility = View.VISIBLE
    }

    private fun showError() {
        holder?.errorLayout?.visibility = View.VISIBLE
        holder?.contentScrollView?.visibility = View.GONE
        holder?.loadingLayout?.visibility = View.GONE
    }

    private fun showContent() {
        holder?.errorLayout?.visibility = View.GONE
        holder?.contentScrollView?.visibility = View.VISIBLE
        holder?.loadingLayout?.visibility = View.GONE

        // Remove the quote marks
        val contentHtml = contentHTML()
        // The parsed HTML is copied into a SpannableString so its quote spans can be swapped; copy
        // and source have the same length.
        val quotelessText = SpannableString(contentHtml)
        replaceQuoteSpans(quotelessText, contentHtml)

        holder?.devotionalText?.text = quotelessText
        holder?.devotionalText?.typeface = Typeface.SERIF

        holder?.titleText?.text = devotional?.title
        holder?.titleText?.typeface = Typeface.SANS_SERIF

        holder?.footerSnippet?.typeface = Typeface.SERIF
        // Scrolling comes after the text is set, so the restored offset applies to laid-out
        // content.
        holder?.contentScrollView?.scrollBy(0, this.scrollBy ?: 0)

        holder?.source?.text = devotional?.referenceText
        holder?.source?.setOnClickListener(this)

        // LinkMovementMethod makes the links in the snippet HTML respond to taps.
        holder?.footerSnippet?.movementMethod = LinkMovementMethod.getInstance()
        // The footer shows only when the devotional asks for a snippet and the snippet text is not
        // empty; otherwise both snippet and separator are hidden.
        if (devotional?.shouldDisplaySnippet == true && snippetText != "") {
            holder?.footerSnippet?.text = snippetHTML()
            holder?.footerSnippet?.visibility = View.VISIBLE
            holder?.footerSeparator?.visibility = View.VISIBLE
        } else {
            holder?.footerSnippet?.visibility = View.GONE
            holder?.footerSeparator?.visibility = View.GONE
        }
    }

    fun loadDevotionalFromDb() {
        // bindFragment ties delivery to this fragment, and the query runs on the IO scheduler,
        // with the callbacks below on the main thread.
        AppObservable.bindFragment(this, databaseHandler.getDevotionalObservable(activity, monthDay))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this)
    }

    override fun onNext(devotional: Devotional?) {
        // Only the latest emission is kept; nothing is drawn until onCompleted, so a stream with
        // no emissions renders the current value, possibly an empty body.
        this.devotional = devotional
    }

    override fun onCompleted() {
        // Rendering happens on completion, then the toolbar is redrawn if the menu was built
        // before the data came in.
        showContent()
        if (this.needsInit) {
            updateToolbar()
        }
    }

    override fun onError(e: Throwable?) {
        // Any load failure is logged and replaces the spinner with the error panel.
        Crashlytics.logException(e)
        showError()
    }

    fun updateToReadingStyle() {
        // A missing preference is read as an empty string and passed to getInstanceFromJsonString
        // as it is.
        val json = PreferenceManager.getDefaultSharedPreferences(activity).getString(ReadingStyle.READING_STYLE_PREF, "")
        readingStyle = ReadingStyle.getInstanceFromJsonString(json)
        // If the style is null, colors fall back to 0 and sizes to 0f.
        holder?.contentScrollView?.setBackgroundColor(readingStyle?.backgroundColor?.getColorFromResources(activity) ?: 0)
        holder?.titleText?.setTextColor(readingStyle?.textColor?.getColorFromResources(activity) ?: 0)
        holder?.devotionalText?.setTextColor(readingStyle?.textColor?.getColorFromResources(activity) ?: 0)
        holder?.footerSnippet?.setTextColor(readingStyle?.textColor?.getColorFromResources(activity) ?: 0)
        holder?.footerSeparator?.setBackgroundColor(readingStyle?.textColor?.getColorFromResources(activity) ?: 0)
        holder?.devotionalText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, readingStyle?.textSize?.getSizeFromResources(activity) ?: 0f)
        holder?.source?.setTextSize(TypedValue.COMPLEX_UNIT_PX, readingStyle?.textSize?.getSizeFromResources(activity) ?: 0f)
        holder?.footerSnippet?.setTextSize(TypedValue.COMPLEX_UNIT_PX, readingStyle?.textSize?.getSizeFromResources(activity) ?: 0f)

        // Scale the title a few steps above the body text size
        when (readingStyle?.textSize ?: TextSize.EXTRA_EXTRA_EXTRA_EXTRA_EXTRA_LARGE) {
            TextSize.EXTRA_SMALL -> {
                holder?.titleText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_LARGE.getSizeFromResources(activity))
            }
            TextSize.SMALL -> {
                holder?.titleText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_EXTRA_LARGE.getSizeFromResources(activity))
            }
            TextSize.MEDIUM -> {
                holder?.titleText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_EXTRA_EXTRA_LARGE.getSizeFromResources(activity))
            }
            TextSize.LARGE -> {
                holder?.titleText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_EXTRA_EXTRA_EXTRA_LARGE.getSizeFromResources(activity))
            }
            TextSize.EXTRA_LARGE -> {
                holder?.titleText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_EXTRA_EXTRA_EXTRA_EXTRA_LARGE.getSizeFromResources(activity))
            }
            else -> holder?.titleText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_EXTRA_EXTRA_EXTRA_EXTRA_LARGE.getSizeFromResources(activity))
        }

    }

    fun updateToolbar() {
        // Returns early unless the fragment is visible, so a page that is not on screen never
        // changes the star or the shared action bar title.
        if (!this.isVisible) {
            return
        }

        val isFavorite = devotional?.favorite ?: false
        if (isFavorite) {
            // Favorite
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                favoriteMenuItem?.setIcon(resources.getDrawable(R.drawable.ic_star_white, activity.theme))
            } else {
                @Suppress("DEPRECATION")
                favoriteMenuItem?.setIcon(resources.getDrawable(R.drawable.ic_star_white))
            }
            favoriteMenuItem?.title = getString(R.string.unfavorite)
        } else {
            // Not favorite
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                favoriteMenuItem?.setIcon(resources.getDrawable(R.drawable.ic_star_outline_white, activity.theme))
            } else {
                @Suppress("DEPRECATION")
                favoriteMenuItem?.setIcon(resources.getDrawable(R.drawable.ic_star_outline_white))
            }
            favoriteMenuItem?.title = getString(R.string.favorite)
        }

        // The devotional's day of year, or today's when none is loaded, is set on a current-year
        // calendar; day 32 is formatted as February 1.
        val c = Calendar.getInstance()
        val day = devotional?.dayofyear ?: c.get(Calendar.DAY_OF_YEAR)
        c.set(Calendar.DAY_OF_YEAR, day)
        val sdf = SimpleDateFormat("MMMM d")

        // A page whose day of year equals today's gets the today's devotional title instead of the
        // date.
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
            (activity as android.support.v7.app.AppCompatActivity).supportActionBar?.title = getString(R.string.todays_devo)
        } else {
            (activity as android.support.v7.app.AppCompatActivity).supportActionBar?.title = sdf.format(c.time)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Reload shows the spinner and subscribes again, going through the same onNext and
            // onCompleted path as the first load.
            R.id.reload -> {
                showLoading()
                loadDevotionalFromDb()
            }
            R.id.source -> {
                // The source line opens its reference link in a viewing activity, and only when
                // the devotional has a URL.
                val referenceUrl = devotional?.referenceUrl
                if (referenceUrl != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(referenceUrl)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Each QuoteSpan is removed and a CustomQuoteSpan is set over the same start, end and flags,
     * given transparent color resource ids, 0f and the leading_quote_span dimension.
     */
    private fun replaceQuoteSpans(spannable: Spannable, html: Spanned) {
        val quoteSpans = spannable.getSpans(0, html.length, QuoteSpan::class.java)
        for (span in quoteSpans) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            val flags = spannable.getSpanFlags(span)
            spannable.removeSpan(span)
            val customSpan = CustomQuoteSpan(android.R.color.transparent,
                    android.R.color.transparent,
                    0f,
                    resources.getDimension(R.dimen.leading_quote_span)
            )
            spannable.setSpan(customSpan, start, end, flags)
        }
    }

    private fun snippetHTML(): Spanned {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // FROM_HTML_MODE_LEGACY on Android N and up keeps the parsing of the older
            // one-argument call used below N.
            return Html.fromHtml(this.snippetText, Html.FROM_HTML_MODE_LEGACY)
        else
            @Suppress("DEPRECATION")
            return Html.fromHtml(this.snippetText)

    }

    private fun contentHTML(): Spanned {
        // A missing devotional or content gives an empty string, so the body renders as empty
        // text.
        val content: String = devotional?.content ?: ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
        else
            @Suppress("DEPRECATION")
            return Html.fromHtml(content)

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host activity is cast to DevotionalFragmentListener, so a host that does not
        // implement it fails here.
        if (context is Activity) {
            listener = context as DevotionalFragmentListener
        }
    }

    override fun onResume() {
        super.onResume()
        // A screen event named Devotional is sent to Segment on every resume, including returns
        // from another app.
        Analytics.with(context).screen("Devotional")
    }
}
