/*
 * Registers and cancels one daily broadcast to DevotionalForTodayReceiver. Both methods build the
 * same intent, action and request code, so removeAlarms matches the PendingIntent that
 * scheduleAlarms set.
 */
package com.priterex.solidjoys.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.priterex.solidjoys.receivers.DevotionalForTodayReceiver

import java.util.Calendar

class AlarmScheduler {
    /*
     * This method schedules our alarm for 4am every day.
     */
    fun scheduleAlarms(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, DevotionalForTodayReceiver::class.java)
        intent.action = "SOLID_JOYS_REMINDER"
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val calNow: Calendar = Calendar.getInstance()
        calNow.setTimeInMillis(System.currentTimeMillis());
        // If it's 4am or after, set it to 4am tomorrow
        if (calNow.get(Calendar.HOUR_OF_DAY) >= 4) {
            // At 10:30 HOUR_OF_DAY is 10, so the date moves to tomorrow and the alarm falls at
            // 04:00 tomorrow. At 02:15 it stays today.
            calNow.add(Calendar.DAY_OF_YEAR, 1)
        }
        calNow.set(Calendar.HOUR_OF_DAY, 4)
        calNow.set(Calendar.MINUTE, 0)

        // Cancelling first drops any earlier registration before the new start time is set.
        am.cancel(pi);
        // RTC does not wake the device, and inexact repeating lets the system shift each daily
        // delivery.
        am.setInexactRepeating(AlarmManager.RTC,
                calNow.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

    }

    fun removeAlarms(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, DevotionalForTodayReceiver::class.java)
        intent.action = "SOLID_JOYS_REMINDER"
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        am.cancel(pi)
    }
}
