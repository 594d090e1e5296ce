/*
 * Hosts the daily devotional reader: a ViewPager of devotional pages, a settings overlay for
 * reading style and daily reminders, and a donation snippet handed to the pager adapter. init()
 * runs on every create and new intent. It checks the stored app version, loads devotionals from
 * the local database (or from the web when the database is empty), refreshes the snippet, and
 * restores the reading style from shared preferences. The readingStyle field is the shared state:
 * theme clicks and the text-size seek bar change it, writePrefsToDisk() saves it, and hiding the
 * settings tells the nearby fragments to re-apply it.
 */
package com.priterex.solidjoys

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar

import com.crashlytics.android.Crashlytics
import com.priterex.solidjoys.adapters.DevotionalPagerAdapterHack
import com.priterex.solidjoys.async.DatabaseOperationsHandler
import com.priterex.solidjoys.fragments.DevotionalFragment
import com.priterex.solidjoys.fragments.DevotionalFragmentListener
import com.priterex.solidjoys.hacks.HackFragmentPagerAdapter
import com.priterex.solidjoys.models.domain.Devotional
import com.priterex.solidjoys.models.domain.Snippet
import com.priterex.solidjoys.models.producers.SolidJoysServiceProducer
import com.priterex.solidjoys.models.viewmodels.BackgroundColor
import com.priterex.solidjoys.models.viewmodels.ReadingStyle
import com.priterex.solidjoys.models.viewmodels.TextColor
import com.priterex.solidjoys.models.viewmodels.TextSize
import com.priterex.solidjoys.services.AlarmScheduler
import com.priterex.solidjoys.services.DevotionalForTodayJobIntentService
import com.segment.analytics.Analytics

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_main.*

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Acts as the pager's page listener, the click, checkbox and seek-bar listener for the settings
 * card, and the DevotionalFragmentListener that lets pages show or hide the toolbar.
 */
class MainActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, DevotionalFragmentListener {

    private val DEVOTIONAL_RESPONSE = "DEVOTIONAL_RESPONSE"
    private val CURRENT_POSITION = "CURRENT_POSITION"
    private val DAILY_NOTIF_PREF = "DAILY_NOTIF_PREF"
    private val DONATION_SNIPPET = "DONATION_SNIPPET"
    private val LAST_SNIPPET_SYNC = "LAST_SNIPPET_SYNC"
    private val LAST_APP_VERSION = "LAST_APP_VERSION"

    /**
     * Provides the count and write observables used by loadDevotionals() and
     * writeDevotionalsToDb().
     */
    private val databaseHandler = DatabaseOperationsHandler()
    /**
     * Kept so onDestroy() can unsubscribe the count query if it is still running.
     */
    private var devotionalCountSubscription: Subscription? = null
    /**
     * Page asked for by a notification intent; null means today's page. It is used by
     * showMainContentUi() and the "today" menu item.
     */
    private var currentPos: Int? = null
    // The page saved before a restart, reopened once instead of today's page.
    private var restoredPos: Int? = null
    /**
     * Snippet text passed to the pager adapter; when null, showMainContentUi() uses the bundled
     * R.string.donation_snippet instead.
     */
    private var donationSnippetText: String? = null
    /**
     * Time of the last successful snippet download, saved as epoch millis under LAST_SNIPPET_SYNC,
     * with 0 for never.
     */
    private var lastSnippetSync: Date? = null

    /**
     * Version code cache filled lazily by appVersionChanged(), so the preference and the package
     * info are read at most once per activity instance.
     */
    private var lastAppVersion: Int? = null
    private var currentAppVersion: Int? = null

    /**
     * Request code for FavoriteActivity; onActivityResult() only handles results carrying this
     * code.
     */
    val FAVORITE_REQUEST_CODE = 1323
    /**
     * Current reading style; it is loaded or defaulted in init() and written back by
     * writePrefsToDisk() after each change.
     */
    private var readingStyle: ReadingStyle? = null

    /**
     * The activity can be brought back by a notification; its position extra chooses the page
     * before init() rebuilds the screen.
     */
    override fun onNewIntent(intent: Intent?) {

        super.onNewIntent(intent)
        // A missing extra gives -1, and that is turned into null so showMainContentUi() falls back
        // to today's page.
        this.currentPos = intent?.getIntExtra(DevotionalForTodayJobIntentService.POSITION_OF_NOTIFICATION, -1)
        if (this.currentPos == -1) {
            this.currentPos = null
        }

        init()
    }

    /**
     * After a restart, only the saved page is kept in restoredPos; the rest of the state is
     * rebuilt by init().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        if (savedInstanceState != null) {
            // Bundle key written by onSaveInstanceState() from the pager's current item.
            this.restoredPos = savedInstanceState.getInt(this.CURRENT_POSITION)
        }

        setSupportActionBar(main_toolbar)
        init()
    }

    /**
     * Sets up the screen from scratch, and may run again on the same instance through
     * onNewIntent(). Listeners are re-set each time, and both loads start over with the loading
     * view shown.
     */
    private fun init() {
        main_toolbar.title = getString(R.string.app_name)
        reload.setOnClickListener(this)
        showLoading()

        // Must run before loadSnippet(): resetSnippet() commits a sync time of 0, so the load that
        // follows sees an old sync and fetches a new snippet for the new version.
        if (appVersionChanged()) {
            this.resetSnippet()
        }

        this.loadDevotionals()

        this.loadSnippet()

        overlay_layout.setOnClickListener(this)

        selected_dark.setOnClickListener(this)
        selected_light.setOnClickListener(this)
        selected_sepia.setOnClickListener(this)
        text_size_seek.setOnSeekBarChangeListener(this)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val readingStylePrefs = preferences.getString(ReadingStyle.READING_STYLE_PREF, "")

        // No saved style gives the defaults (medium text, light theme), and they are saved right
        // away so the next start takes the JSON branch.
        if (readingStylePrefs.isEmpty()) {
            this.readingStyle = ReadingStyle()
            this.readingStyle?.textSize = TextSize.MEDIUM
            this.readingStyle?.backgroundColor = BackgroundColor.LIGHT_THEME
            this.readingStyle?.textColor = TextColor.LIGHT_THEME
            this.writePrefsToDisk()
        } else {
            this.readingStyle = ReadingStyle.getInstanceFromJsonString(readingStylePrefs)
        }

        // The root background follows the saved theme, and falls back to light if parsing gave no
        // background.
        root_layout.setBackgroundColor((this.readingStyle?.backgroundColor ?: BackgroundColor.LIGHT_THEME).getColorFromResources(this))

        daily_notifications_checkbox.setOnCheckedChangeListener(this)

        // A missing key means this is the first run. Reminders default to on and the alarms are
        // scheduled once; after that only the checkbox changes them.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains(DAILY_NOTIF_PREF)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(DAILY_NOTIF_PREF, true).commit()
            val scheduler = AlarmScheduler()
            scheduler.scheduleAlarms(applicationContext)
        }

        // Make sure notification channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

    }

    /**
     * Creates the reminder channel with low importance, no launcher badge and full visibility on
     * the lock screen. It runs on every init(), and creating an existing channel id again is
     * allowed by the platform.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {

        // Create the NotificationChannel
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getString(R.string.notification_channel_id)
        val channel = NotificationChannel(channelId, "Daily reminders", NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(false)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Jumps to the page chosen in FavoriteActivity. The returned value is one higher than the
     * pager index, so a result of 32 opens page 31, and -1 or missing data does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FAVORITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val goToPosition = data?.getIntExtra(FavoriteActivity.FAVORITE_KEY, -1) ?: -1
            if (goToPosition != -1) {
                devotional_viewpager.setCurrentItem(goToPosition - 1)
            }
        }
    }

    /**
     * Chooses between local and remote data. A count of 0 starts a web download, and any other
     * count, null included, shows the pager straight away. Query errors are logged and shown with
     * the error view, which has a reload button that calls this method again.
     */
    private fun loadDevotionals() {
        showLoading()
        this.devotionalCountSubscription = databaseHandler.getDevotionalCountObservable(applicationContext, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                {
                    count: Int? ->

                    if (count != null && count == 0) {
                        this.getDevotionalsFromWeb()
                    } else {
                        this.showMainContentUi()
                    }
                },
                { error: Throwable ->
                    Crashlytics.logException(error)
                    this.showErrorUi()
                },
                {

                }
        )
    }

    /**
     * Takes the stored snippet if one exists, then fetches a new one when the last sync is more
     * than five hours old (1000 * 60 * 60 * 5 = 18,000,000 ms).
     */
    private fun loadSnippet() {
        val storedSnippet = PreferenceManager.getDefaultSharedPreferences(this).getString(DONATION_SNIPPET, "")
        if (storedSnippet != "") {
            this.donationSnippetText = storedSnippet
        }

        // A missing key reads as 0L, which is the epoch, so the gap to now is always above five
        // hours and a fetch starts.
        this.lastSnippetSync = Date(PreferenceManager.getDefaultSharedPreferences(this).getLong(this.LAST_SNIPPET_SYNC, 0L))

        // Math.abs also covers a sync time in the future, for example after the device clock was
        // moved back by more than five hours.
        if (this.lastSnippetSync == null || Math.abs(this.lastSnippetSync!!.time - Date().time) > 1000 * 60 * 60 * 5) {
            this.getSnippetFromWeb()
        }
    }

    /**
     * Resets the snippet to the bundled text and the sync time to 0, and saves both with commit()
     * so loadSnippet(), called right after in init(), reads them back.
     */
    private fun resetSnippet() {
        // Changed app version.  Delete old snippet.
        this.donationSnippetText = this.getString(R.string.donation_snippet)
        this.lastSnippetSync = null

        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putString(this.DONATION_SNIPPET, this.donationSnippetText ?: "")
        editor.putLong(this.LAST_SNIPPET_SYNC, this.lastSnippetSync?.time ?: 0L)
        editor.commit()

    }

    /**
     * Compares the installed version code with the one saved last time. A fresh install reads 0,
     * so it counts as changed. When they differ, the new code is saved and cached, so later calls
     * in the same instance return false.
     */
    private fun appVersionChanged(): Boolean {
        if (this.lastAppVersion == null) {
            this.lastAppVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt(LAST_APP_VERSION, 0)
        }

        if (this.currentAppVersion == null) {
            this.currentAppVersion = this.packageManager.getPackageInfo(this.packageName, 0).versionCode
        }

        if (this.currentAppVersion != (this.lastAppVersion ?: 0)) {
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putInt(LAST_APP_VERSION, this.currentAppVersion ?: 0).apply()
            this.lastAppVersion = this.currentAppVersion
            return true
        }

        return false
    }

    /**
     * Only the database count query is cancelled here; the web and write subscriptions are not
     * tracked.
     */
    override fun onDestroy() {
        super.onDestroy()
        val subscription = this.devotionalCountSubscription
        if (subscription != null && !subscription.isUnsubscribed) {
            subscription.unsubscribe()
        }
    }

    /**
     * The three theme buttons act as a radio group: one is marked selected, the matching
     * background and text colours are put into readingStyle, and the result is saved. Pages only
     * repaint later, when the settings are hidden through updateDisplayOnCurrentFragment().
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.overlay_layout -> this.hideSettingsWithUnreveal()
            R.id.reload -> this.loadDevotionals()
            R.id.selected_dark -> {
                this.selected_sepia.isSelected = false
                this.selected_light.isSelected = false
                this.selected_dark.isSelected = true
                this.readingStyle?.backgroundColor = BackgroundColor.DARK_THEME
                this.readingStyle?.textColor = TextColor.DARK_THEME
                this.writePrefsToDisk()
            }
            R.id.selected_light -> {
                this.selected_sepia.isSelected = false
                this.selected_light.isSelected = true
                this.selected_dark.isSelected = false
                this.readingStyle?.backgroundColor = BackgroundColor.LIGHT_THEME
                this.readingStyle?.textColor = TextColor.LIGHT_THEME
                this.writePrefsToDisk()
            }
            R.id.selected_sepia -> {
                this.selected_sepia.isSelected = true
                this.selected_light.isSelected = false
                this.selected_dark.isSelected = false
                this.readingStyle?.backgroundColor = BackgroundColor.SEPIA_THEME
                this.readingStyle?.textColor = TextColor.SEPIA_THEME
                this.writePrefsToDisk()
            }
        }
    }

    /**
     * Downloads every devotional for the language in R.string.api_lang. onNext only keeps the
     * array; the database write starts in onCompleted, so a stream that completes without emitting
     * passes null to writeDevotionalsToDb(). Errors are logged and show the error view.
     */
    private fun getDevotionalsFromWeb() {
        val service = SolidJoysServiceProducer().createSolidJoysService(this)

        var devotionalResponse: Array<Devotional>? = null

        // The language app should be pulling in
        val appLanguage = getString(R.string.api_lang)
        val observable = service.getDevotionals(appLanguage)

        observable.subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe({
            devotionalsArray: Array<Devotional> ->
            devotionalResponse = devotionalsArray
        }, {
            e: Throwable? ->
            Crashlytics.logException(e)
            this.showErrorUi()
        }, {
            this.writeDevotionalsToDb(devotionalResponse)
        })
    }

    /**
     * Downloads the donation snippet named by R.string.donation_snippet_id, and sends nothing when
     * that resource is empty. On success, the text, the new sync time and the reading style are
     * saved together. If the pager already exists, its adapter gets the new text at once.
     */
    private fun getSnippetFromWeb() {
        val service = SolidJoysServiceProducer().createSolidJoysService(this)


        val snippetId = getString(R.string.donation_snippet_id)
        var snippetResponse: Snippet? = null

        if (snippetId != "") {
            val observable = service.getSnippet(snippetId)
            observable.subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).subscribe({
                snippetObject: Snippet? ->
                snippetResponse = snippetObject
                // A snippet with null content sets the text to null, and writePrefsToDisk() then
                // leaves the stored snippet unchanged.
                this.donationSnippetText = snippetObject?.content

            }, {
                e: Throwable? ->
                Crashlytics.logException(e)
            }, {
                if (snippetResponse != null) {
                    this.lastSnippetSync = Date()
                    this.writePrefsToDisk()

                    if (devotional_viewpager?.adapter != null) {
                        (devotional_viewpager.adapter as DevotionalPagerAdapterHack).snippetText = this.donationSnippetText ?: ""
                    }
                }
            })
        }
    }

    /**
     * Always saves the reading style as JSON. The snippet and its sync time are saved only when
     * there is snippet text, so a null text never overwrites the stored copy. apply() writes in
     * the background, unlike the commit() calls elsewhere.
     */
    private fun writePrefsToDisk() {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putString(ReadingStyle.READING_STYLE_PREF, ReadingStyle.getJsonString(this.readingStyle))

        val snippetText = this.donationSnippetText
        if (snippetText != null) {
            editor.putString(DONATION_SNIPPET, snippetText)
            editor.putLong(LAST_SNIPPET_SYNC, this.lastSnippetSync?.time ?: 0L)
        }
        editor.apply()
    }

    /**
     * Saves the reminder choice, then schedules or removes the alarms to match. Setting the
     * checkbox in code in setViewsToReadingStyle() also lands here when the value changes.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(DAILY_NOTIF_PREF, isChecked).commit()
        val scheduler = AlarmScheduler()
        if (isChecked) {
            scheduler.scheduleAlarms(applicationContext)
        } else {
            scheduler.removeAlarms(applicationContext)
        }

    }

    /**
     * Saves the downloaded devotionals through the database handler. The items emitted are
     * ignored, and only completion shows the pager. A failed write is logged and shows the error
     * view.
     */
    private fun writeDevotionalsToDb(devoResponse: Array<Devotional>?) {
        databaseHandler.getDevotionalWriterObservable(applicationContext, devoResponse).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            Unit
        }, {
            x: Throwable? ->
            Crashlytics.logException(x)
            this.showErrorUi()
        }, {
            this.showMainContentUi()
        })
    }

    /**
     * Builds a new pager adapter on every call. The first page shown is the restored page, then
     * the notification page, then today's page: on day-of-year 32 (1 February), page 31 opens.
     */
    private fun showMainContentUi() {
        loading_layout.visibility = View.GONE
        error_layout.visibility = View.GONE
        content_layout.visibility = View.VISIBLE
        this.devotional_viewpager.adapter = DevotionalPagerAdapterHack(this.supportFragmentManager, this.donationSnippetText ?: this.getString(R.string.donation_snippet))
        devotional_viewpager.addOnPageChangeListener(this)

        devotional_viewpager.setCurrentItem(this.restoredPos ?: this.currentPos ?: (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1))
        // Cleared after use so only the first build after a restart goes back to the saved page;
        // later rebuilds follow currentPos or today.
        this.restoredPos = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            devotional_viewpager.animate()

    }

    /**
     * Saves the visible page so onCreate() can put it into restoredPos.
     */
    override fun onSaveInstanceState(outState: Bundle?) {

        outState?.let({
            it.putInt(CURRENT_POSITION, devotional_viewpager.currentItem)
        })
        super.onSaveInstanceState(outState)
    }


    private fun showErrorUi() {
        loading_layout.visibility = View.GONE
        error_layout.visibility = View.VISIBLE
        content_layout.visibility = View.GONE
    }

    private fun showLoading() {
        loading_layout.visibility = View.VISIBLE
        error_layout.visibility = View.GONE
        content_layout.visibility = View.GONE
    }

    /**
     * Re-applies the reading style to the visible page and the pages on either side of it, since
     * the pager keeps neighbouring pages alive. A page that is not in the fragment manager comes
     * back as null and is skipped.
     */
    private fun updateDisplayOnCurrentFragment() {
        val previousFragment = this.getFragmentForPosition(devotional_viewpager.currentItem - 1, devotional_viewpager.id, devotional_viewpager.adapter as HackFragmentPagerAdapter)

        val currentFragment = this.getFragmentForPosition(devotional_viewpager.currentItem, devotional_viewpager.id, devotional_viewpager.adapter as HackFragmentPagerAdapter)

        val nextFragment = this.getFragmentForPosition(devotional_viewpager.currentItem + 1, devotional_viewpager.id, devotional_viewpager.adapter as HackFragmentPagerAdapter)

        (previousFragment as DevotionalFragment?)?.updateToReadingStyle()
        (currentFragment as DevotionalFragment?)?.updateToReadingStyle()
        (nextFragment as DevotionalFragment?)?.updateToReadingStyle()
    }

    /**
     * When the user moves to a page, that page updates the toolbar and re-applies the reading
     * style. The fragment may still be null before the pager has added it.
     */
    override fun onPageSelected(position: Int) {
        val fragment = this.getFragmentForPosition(position, devotional_viewpager.id, devotional_viewpager.adapter as HackFragmentPagerAdapter)
        if (fragment != null) {
            (fragment as DevotionalFragment).updateToolbar()
            fragment.updateToReadingStyle()
        }
    }

    /**
     * Finds a pager page by the tag the hack adapter gives it, built from the pager id and the
     * item id. With no adapter, item id 0 is used.
     */
    private fun getFragmentForPosition(position: Int, viewPagerId: Int, fragmentPagerAdapter: HackFragmentPagerAdapter?): Fragment? {
        val name = HackFragmentPagerAdapter.makeFragmentName(viewPagerId, fragmentPagerAdapter?.getItemId(position) ?: 0L)
        return this.supportFragmentManager.findFragmentByTag(name)
    }

    /**
     * Back first closes an open settings card; only otherwise does it refresh the main view and go
     * on to the default back action.
     */
    override fun onBackPressed() {
        if (settings_card.visibility == View.VISIBLE) {
            this.hideSettingsWithUnreveal()
        } else {
            reinitMainActivity()
            super.onBackPressed()
        }
    }

    /**
     * Without an adapter, the full content view is built. Otherwise the current page is kept, the
     * content is shown again, the toolbar menu is rebuilt from R.menu.menu_main, and
     * onPageSelected() restores that page's toolbar and style.
     */
    private fun reinitMainActivity() {
        if (this.devotional_viewpager.adapter == null) {
            this.showMainContentUi()
        } else {
            this.devotional_viewpager.setCurrentItem(this.devotional_viewpager.currentItem)
            this.content_layout.visibility = View.VISIBLE
            this.main_toolbar.menu?.clear()
            this.menuInflater.inflate(R.menu.menu_main, this.main_toolbar.menu)
            onPageSelected(this.devotional_viewpager.currentItem)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                devotional_viewpager.animate()
        }
    }

    /**
     * Settings and favourites use up the event. The "today" item and both home checks fall through
     * to the default handler after acting. Below HONEYCOMB the platform home id is replaced by 0.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val home = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) android.R.id.home else 0
        when {
            item?.itemId == R.id.settings -> {
                this.revealSettings()
                return true
            }
            item?.itemId == R.id.view_favorites -> {
                if (settings_card.visibility == View.VISIBLE) {
                    this.hideSettingsWithUnreveal()
                }
                val intent = Intent(this, FavoriteActivity::class.java)
                startActivityForResult(intent, this.FAVORITE_REQUEST_CODE)
                return true
            }
            item?.itemId == R.id.todays_devo -> {
                // Goes to the notification page if there is one, otherwise to day-of-year minus
                // one.
                devotional_viewpager.setCurrentItem((this.currentPos ?: (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1)))
            }
            item?.itemId == R.id.home -> this.onBackPressed()
            item?.itemId == home -> this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Copies readingStyle into the settings controls. Each size is put at a value inside its band
     * in onStopTrackingTouch(), so releasing the thumb without moving it keeps the same size; for
     * example 41 falls in 41–60, which is MEDIUM. A null size puts the bar at 100.
     */
    private fun setViewsToReadingStyle() {
        when (this.readingStyle?.textSize) {
            TextSize.EXTRA_SMALL -> this.text_size_seek.progress = 0
            TextSize.SMALL -> this.text_size_seek.progress = 21
            TextSize.MEDIUM -> this.text_size_seek.progress = 41
            TextSize.LARGE -> this.text_size_seek.progress = 61
            TextSize.EXTRA_LARGE -> this.text_size_seek.progress = 100
            else -> this.text_size_seek.progress = 100
        }

        when (this.readingStyle?.backgroundColor) {
            BackgroundColor.SEPIA_THEME -> {
                this.selected_sepia.isSelected = true
                this.selected_light.isSelected = false
                this.selected_dark.isSelected = false
            }
            BackgroundColor.LIGHT_THEME -> {
                this.selected_sepia.isSelected = false
                this.selected_light.isSelected = true
                this.selected_dark.isSelected = false
            }
            BackgroundColor.DARK_THEME -> {
                this.selected_sepia.isSelected = false
                this.selected_light.isSelected = false
                this.selected_dark.isSelected = true
            }
        }

        // Reads the reminder preference with true as the default, to match the first-run setup in
        // init().
        this.daily_notifications_checkbox.isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(this.DAILY_NOTIF_PREF, true)
    }

    /**
     * Opens the settings. The controls are synced first, then the dim overlay and then the card
     * are revealed, each as a circle growing from its top-right corner, or with a fade before
     * LOLLIPOP. The overlay radius is its larger side, so a 1080×1920 overlay uses 1920.
     */
    private fun revealSettings() {
        this.setViewsToReadingStyle()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.fadeInView(overlay_layout)
        } else {
            val widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY)
            overlay_layout.measure(widthSpec, heightSpec)
            val overlayRadius = Math.max(overlay_layout.width, overlay_layout.height)
            val anim = ViewAnimationUtils.createCircularReveal(
                    overlay_layout,
                    overlay_layout.right,
                    overlay_layout.top,
                    0f,
                    overlayRadius.toFloat())
            overlay_layout.visibility = View.VISIBLE
            anim.start()
        }

        // Records a screen view named "Settings" in Segment analytics each time the settings are
        // opened.
        Analytics.with(this).screen("Settings")

        this.revealSettingsActualSettings()
    }

    /**
     * Closes the settings. The nearby pages first pick up any style changes, then the overlay and
     * the card shrink towards their bottom-left corner, with the view set to GONE only when the
     * animation ends.
     */
    private fun hideSettingsWithUnreveal() {
        this.updateDisplayOnCurrentFragment()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.fadeOutView(overlay_layout)
        } else {
            // The radius is only the width here, while the reveal used the larger side.
            val overlayRadius = overlay_layout.width
            val anim = ViewAnimationUtils.createCircularReveal(
                    overlay_layout,
                    overlay_layout.left,
                    overlay_layout.bottom,
                    overlayRadius.toFloat(),
                    0f)
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    overlay_layout.visibility = View.GONE
                }
            })
            anim.start()
        }
        this.hideActualSettingsWithUnreveal()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }


    /**
     * Reveals the settings card the same way as the overlay: a circle from its top-right corner
     * with a radius of its larger side, or a fade before LOLLIPOP.
     */
    private fun revealSettingsActualSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.fadeInView(settings_card)
        } else {
            val cardRadius = Math.max(settings_card.width, settings_card.height)
            val anim = ViewAnimationUtils.createCircularReveal(
                    settings_card,
                    settings_card.right,
                    settings_card.top,
                    0f,
                    cardRadius.toFloat())
            settings_card.visibility = View.VISIBLE
            anim.start()
        }
    }

    /**
     * Shrinks the card from a radius of its width down to 0 at its bottom-left corner, then sets
     * it to GONE; before LOLLIPOP it fades out.
     */
    private fun hideActualSettingsWithUnreveal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.fadeOutView(settings_card)
        } else {
            val cardRadius = settings_card.width
            val anim = ViewAnimationUtils.createCircularReveal(
                    settings_card,
                    settings_card.left,
                    settings_card.bottom,
                    cardRadius.toFloat(),
                    0f)
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    settings_card.visibility = View.GONE
                }
            })
            anim.start()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Saves the chosen size only when the thumb is released, in five bands: 0–20, 21–40, 41–60,
     * 61–80 and 81–100. For example, 55 gives MEDIUM. A value outside 0–100 changes nothing.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val progress = seekBar.progress

        if (progress >= 0 && 20 >= progress) {
            this.readingStyle?.textSize = TextSize.EXTRA_SMALL
            this.writePrefsToDisk()
        } else {
            if (21 <= progress && 40 >= progress) {
                this.readingStyle?.textSize = TextSize.SMALL
                this.writePrefsToDisk()
            } else {
                if (41 <= progress && 60 >= progress) {
                    this.readingStyle?.textSize = TextSize.MEDIUM
                    this.writePrefsToDisk()
                } else {
                    if (61 <= progress && 80 >= progress) {
                        this.readingStyle?.textSize = TextSize.LARGE
                        this.writePrefsToDisk()
                    } else {
                        if (81 <= progress && 100 >= progress) {
                            this.readingStyle?.textSize = TextSize.EXTRA_LARGE
                            this.writePrefsToDisk()
                        }
                    }
                }
            }
        }
    }

    /**
     * Live preview while dragging. It uses the same five bands as onStopTrackingTouch() and sizes
     * the three theme sample texts in pixels from the size resource, without saving anything.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (progress >= 0 && 20 >= progress) {
            this.dark_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_SMALL.getSizeFromResources(this))

            this.light_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_SMALL.getSizeFromResources(this))
            this.sepia_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_SMALL.getSizeFromResources(this))
        } else {
            if (21 <= progress && 40 >= progress) {
                this.dark_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.SMALL.getSizeFromResources(this))

                this.light_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.SMALL.getSizeFromResources(this))
                this.sepia_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.SMALL.getSizeFromResources(this))
            } else {
                if (41 <= progress && 60 >= progress) {
                    this.dark_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.MEDIUM.getSizeFromResources(this))

                    this.light_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.MEDIUM.getSizeFromResources(this))
                    this.sepia_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.MEDIUM.getSizeFromResources(this))
                } else {
                    if (61 <= progress && 80 >= progress) {
                        this.dark_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.LARGE.getSizeFromResources(this))

                        this.light_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.LARGE.getSizeFromResources(this))
                        this.sepia_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.LARGE.getSizeFromResources(this))
                    } else {
                        if (81 <= progress && 100 >= progress) {
                            this.dark_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_LARGE.getSizeFromResources(this))

                            this.light_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_LARGE.getSizeFromResources(this))
                            this.sepia_example_font.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize.EXTRA_LARGE.getSizeFromResources(this))
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by devotional pages through DevotionalFragmentListener to hide the toolbar.
     */
    override fun hideToolbar() {
        main_toolbar.visibility = View.GONE
    }

    override fun showToolbar() {
        main_toolbar.visibility = View.VISIBLE
    }

    /**
     * Shows the view at once, and fades alpha from 0 to 1 over 600 ms on HONEYCOMB_MR1 and later.
     */
    @Suppress("OverridingDeprecatedMember")
    private fun fadeInView(view: View) {
        view.visibility = View.VISIBLE

        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            return
        }
        view.alpha = 0f
        view.animate().setDuration(600L).alpha(1f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Before HONEYCOMB_MR1 the view is hidden at once. Later versions first make it fully visible
     * and opaque, fade it to alpha 0 over 600 ms, and set it to GONE when the fade ends.
     */
    @Suppress("OverridingDeprecatedMember")
    private fun fadeOutView(view: View) {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.alpha = 1f
            view.animate().setDuration(600L).alpha(0f).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.GONE
                }
            })
        }
    }

}
