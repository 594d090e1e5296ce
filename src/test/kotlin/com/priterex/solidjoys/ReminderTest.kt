/*
 * Checks the daily reminder: the repeating alarm MainActivity schedules, the settings checkbox
 * that cancels and restores it, the notification posted by the alarm's job and the page it opens,
 * the cases with no notification, and rescheduling after boot. Alarms and notifications are read
 * from Robolectric's shadow AlarmManager and NotificationManager. Broadcasts go through
 * DevotionalForTodayReceiver, which enqueues a JobIntentService job. The broadcast helper checks
 * that job on the JobScheduler and then runs its work by hand, so it leaves no pending jobs
 * behind.
 */
package com.priterex.solidjoys

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.app.JobIntentService
import android.widget.CheckBox

import com.priterex.solidjoys.receivers.DevotionalForTodayReceiver
import com.priterex.solidjoys.services.DevotionalForTodayJobIntentService
import com.priterex.solidjoys.services.ScheduleAlarmsJobIntentService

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

/** Jobs 9, 10 and 11: the daily reminder. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val api = FakeApi()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each read sees the current alarms and notifications.
     */
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun serveTwoDays() {
        // JobIntentService keeps its enqueuers, and the JobScheduler of an earlier test, in a static map.
        JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        api.devotionals = listOf(FakeApi.devotional("t1-en", today, "Today's Joy"), FakeApi.devotional("o1-en", otherDay, "Other Joy"))
        api.start()
    }

    @After fun stopApi() = api.stop()

    /** Delivers the broadcast to the manifest's receiver and runs the job it enqueues. */
    private fun broadcast(action: String, jobId: Int, service: Class<out JobIntentService>) {
        // setClass makes the broadcast explicit, so it goes only to this receiver.
        context.sendBroadcast(Intent(action).setClass(context, DevotionalForTodayReceiver::class.java))
        // Idling the main looper runs onReceive, which enqueues the job.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val jobs = scheduler.allPendingJobs
        assertEquals(listOf(jobId), jobs.map { it.id })
        assertEquals(service.name, jobs[0].service.className)
        // onHandleWork is protected, so it is called by reflection on a newly created service,
        // with a new intent carrying the same action.
        val onHandleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        onHandleWork.isAccessible = true
        onHandleWork.invoke(Robolectric.buildService(service).create().get(), Intent(action))
        // Cancelling empties the scheduler, so the next broadcast's check sees only its own job.
        scheduler.cancelAll()
    }

    @Test
    fun firstRunSchedulesTheAlarmAndTheCheckboxTogglesIt() {
        val activity = launchMain().get()
        // The first launch schedules one alarm, at hour 4 local time, repeating daily.
        assertEquals(1, alarms.size)
        val trigger = Calendar.getInstance().apply { timeInMillis = alarms[0].triggerAtTime }
        assertEquals(4, trigger.get(Calendar.HOUR_OF_DAY))
        assertEquals(AlarmManager.INTERVAL_DAY, alarms[0].interval)

        shadowOf(activity).clickMenuItem(R.id.settings)
        val checkbox = activity.findViewById<CheckBox>(R.id.daily_notifications_checkbox)
        // Reminders start enabled, and each click cancels or reschedules the single alarm.
        assertEquals(true, checkbox.isChecked)
        checkbox.performClick()
        assertEquals(0, alarms.size)
        checkbox.performClick()
        assertEquals(1, alarms.size)
    }

    @Test
    fun alarmPostsTodaysTitleAndTappingOpensThatDay() {
        val controller = launchMain()
        // An earlier day's notification, never tapped, still holds its one-shot intent.
        val earlier = Intent(context, MainActivity::class.java).putExtra(DevotionalForTodayJobIntentService.POSITION_OF_NOTIFICATION, otherDay - 1)
        // Activity PendingIntents with the same request code and filter-equal intents match
        // regardless of extras, so this one-shot intent holding otherDay sets up a case where a
        // new notification could pick up an old position; the final wait expects today's page.
        PendingIntent.getActivity(context, 0, earlier, PendingIntent.FLAG_ONE_SHOT)
        broadcast("SOLID_JOYS_REMINDER", DevotionalForTodayJobIntentService.JOB_ID, DevotionalForTodayJobIntentService::class.java)

        // single() fails unless exactly one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals(context.getString(R.string.notification_channel_id), notification.channelId)
        assertEquals("Today", notification.extras.getString("android.title"))
        assertEquals("Today's Joy", notification.extras.getString("android.text"))

        val main = controller.get()
        // Moving away first shows that the notification's intent, not the page currently shown,
        // decides the page that opens.
        main.pager.currentItem = otherDay - 1
        // newIntent delivers the notification's saved intent to the running activity.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        waitUntil { main.pageText(today - 1, R.id.title_text) == "Today's Joy" && main.pager.currentItem == today - 1 }
    }

    @Test
    fun noNotificationWhenTurnedOffOrNothingStoredForToday() {
        launchMain()
        // commit writes synchronously, so the job reads the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("DAILY_NOTIF_PREF", false).commit()
        broadcast("SOLID_JOYS_REMINDER", DevotionalForTodayJobIntentService.JOB_ID, DevotionalForTodayJobIntentService::class.java)
        assertEquals(0, notifications.allNotifications.size)

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("DAILY_NOTIF_PREF", true).commit()
        // With the database gone there is no devotional for today, so no notification is expected.
        context.deleteDatabase("devotionals")
        broadcast("SOLID_JOYS_REMINDER", DevotionalForTodayJobIntentService.JOB_ID, DevotionalForTodayJobIntentService::class.java)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun bootSchedulesTheAlarmAgain() {
        broadcast(Intent.ACTION_BOOT_COMPLETED, ScheduleAlarmsJobIntentService.JOB_ID, ScheduleAlarmsJobIntentService::class.java)
        assertEquals(1, alarms.size)
        // The alarm's intent has the action that the receiver routes to
        // DevotionalForTodayJobIntentService.
        assertEquals("SOLID_JOYS_REMINDER", shadowOf(alarms[0].operation).savedIntent.action)
    }
}
