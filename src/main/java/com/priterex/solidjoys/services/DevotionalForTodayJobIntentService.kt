package com.priterex.solidjoys.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.preference.PreferenceManager
import android.support.v4.app.JobIntentService
import android.support.v4.app.NotificationCompat

import com.priterex.solidjoys.MainActivity
import com.priterex.solidjoys.R
import com.priterex.solidjoys.async.DatabaseOperationsHandler
import com.priterex.solidjoys.models.domain.Devotional

import java.util.Calendar

/*
 * Creates a notification of TODAY's devotional.
 */
class DevotionalForTodayJobIntentService : JobIntentService() {

    private val DAILY_NOTIF_PREF = "DAILY_NOTIF_PREF"

    companion object {
        /**
         * A fixed id, so each day's notification replaces the previous one.
         */
        val NOTIFICATION_ID = 1337131
        val POSITION_OF_NOTIFICATION = "POSITION_OF_NOTIFICATION"
        /**
         * Job ids must differ between JobIntentService classes; ScheduleAlarmsJobIntentService
         * uses 1001.
         */
        val JOB_ID = 1000

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, DevotionalForTodayJobIntentService::class.java, JOB_ID, work)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Nothing is shown unless the daily notification preference is on; it defaults to off.
        if (sharedPrefs.getBoolean(DAILY_NOTIF_PREF, false)) {
            val devotional = getDevotionalFromDbForToday()
            makeNotification(devotional)
        }
    }

    private fun makeNotification(devotional: Devotional?) {
        // If no devotional is stored for today, no notification is posted. The database gives a
        // devotional without sjuid when no row matches.
        devotional?.sjuid ?: return
        val notification = NotificationCompat.Builder(applicationContext, getString(R.string.notification_channel_id))
                .setContentTitle(getString(R.string.todays_devo))
                .setContentText(devotional.title)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.solidjoy_android_notification)
                .setContentIntent(getPendingIntent(devotional))

        // Priority only applies before Android O; from O on, the notification channel sets
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.setPriority(Notification.PRIORITY_LOW)
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification.build())
    }

    private fun getPendingIntent(devotional: Devotional?): PendingIntent {
        val intent = Intent(applicationContext, MainActivity::class.java)
        // Tapping opens MainActivity on the pager position of the devotional's day (dayofyear - 1),
        // or -1 when it has none.
        intent.putExtra(POSITION_OF_NOTIFICATION, devotional?.dayofyear?.minus(1) ?: -1)
        // FLAG_ONE_SHOT lets this pending intent be sent only once. FLAG_UPDATE_CURRENT puts this
        // day's position into one that an earlier, untapped notification left behind.
        return PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /*
     * Looks up today's devotional in the local database.
     */
    private fun getDevotionalFromDbForToday(): Devotional? {
        val databaseOperationsHandler = DatabaseOperationsHandler()
        val devo = Devotional()
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so one is added; March 5 passes month 3 and day 5.
        val todayAsMonthDay = devo.getMonthDayInt(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        return databaseOperationsHandler.getDevotionalByMonthDaySynchronous(applicationContext, todayAsMonthDay)
    }
}
