/*
 * Runs alarm scheduling as background work queued through JobIntentService. Each queued intent
 * reschedules the daily alarm, and the contents of the intent are ignored.
 */
package com.priterex.solidjoys.services

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService

class ScheduleAlarmsJobIntentService : JobIntentService() {

    companion object {
        /**
         * Differs from the job id 1000 used by the devotional notification service.
         */
        val JOB_ID = 1001

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, ScheduleAlarmsJobIntentService::class.java, JOB_ID, work)
        }
    }
    override fun onHandleWork(intent: Intent) {
        AlarmScheduler().scheduleAlarms(getApplicationContext())
    }
}
