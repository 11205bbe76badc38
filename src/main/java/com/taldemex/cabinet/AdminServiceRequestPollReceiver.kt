/*
 * Handles a polling broadcast off the main thread. goAsync keeps the receiver alive while a worker
 * thread polls notifications, then schedules the next poll before finishing.
 */
package com.taldemex.cabinet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AdminServiceRequestPollReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        Thread {
            try {
                csPollServiceRequestNotifications(context.applicationContext)
                csScheduleServiceRequestPolling(context.applicationContext)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }
}
