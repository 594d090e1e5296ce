package com.priterex.solidjoys.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.priterex.solidjoys.services.DevotionalForTodayJobIntentService
import com.priterex.solidjoys.services.ScheduleAlarmsJobIntentService

/**
 * Hands the daily alarm to the notification service, and schedules the alarm again after a
 * reboot.
 */
class DevotionalForTodayReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "SOLID_JOYS_REMINDER" -> DevotionalForTodayJobIntentService.enqueueWork(context, intent)
            Intent.ACTION_BOOT_COMPLETED -> ScheduleAlarmsJobIntentService.enqueueWork(context, intent)
        }
    }
}
