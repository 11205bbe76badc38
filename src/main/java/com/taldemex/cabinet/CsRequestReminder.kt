package com.taldemex.cabinet

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

// Operator reminders of a service request: its "reminder_date" (yyyy-MM-dd, optionally with HH:mm;
// 09:00 when no time is given) and "reminder_weekly" flag, as the server copy carries them.

private const val CsReminderChannelId = "gks_admin_request_reminders"
private const val CsReminderWeekMs = 7 * 24 * 60 * 60 * 1000L

/**
 * Sets the request's reminder alarm, or cancels it when the date is blank or unreadable, when the
 * request is done or cancelled, or when a one-time date has passed. A weekly reminder whose date
 * has passed starts at the next week's turn.
 */
fun csScheduleRequestReminder(context: Context, request: JSONObject) {
    val appContext = context.applicationContext
    val id = request.optInt("id")
    if (id <= 0) return
    val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pending = csRequestReminderPendingIntent(appContext, id, csText(request, "title").ifBlank { csText(request, "client_name") })
    alarmManager.cancel(pending)
    var at = csReminderTime(csText(request, "reminder_date")) ?: return
    if (csText(request, "status") in setOf("done", "cancelled")) return
    val weekly = request.optBoolean("reminder_weekly")
    val now = System.currentTimeMillis()
    if (weekly) {
        while (at <= now) at += CsReminderWeekMs
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, at, CsReminderWeekMs, pending)
    } else if (at > now) {
        alarmManager.set(AlarmManager.RTC_WAKEUP, at, pending)
    }
}

internal fun csReminderTime(value: String): Long? {
    val clean = value.trim().replace('T', ' ')
    if (clean.isBlank()) return null
    val pattern = if (clean.length > 10) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd"
    val text = if (clean.length > 10) clean.take(16) else clean
    val parsed = runCatching { SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text) }.getOrNull() ?: return null
    return parsed.time + if (clean.length > 10) 0L else 9 * 60 * 60 * 1000L
}

private fun csRequestReminderPendingIntent(context: Context, id: Int, title: String): PendingIntent {
    val intent = Intent(context, CsRequestReminderReceiver::class.java)
        .setAction("com.taldemex.cabinet.CS_REQUEST_REMINDER.$id")
        .putExtra("service_request_id", id)
        .putExtra("title", title)
    return PendingIntent.getBroadcast(context, 840_000 + (id % 100_000), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}

/** Shows the reminder; tapping it opens the app on the forms, as a new-form notification does. */
class CsRequestReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("service_request_id", 0)
        if (id <= 0) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CsReminderChannelId, "Напоминания по заявкам", NotificationManager.IMPORTANCE_DEFAULT))
        val openIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("open_admin_forms", true)
            putExtra("service_request_id", id)
        }
        val openPending = PendingIntent.getActivity(context, 840_000 + (id % 100_000), openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val text = intent.getStringExtra("title").orEmpty().ifBlank { "Заявка ждёт ответа" }
        val notification = NotificationCompat.Builder(context, CsReminderChannelId)
            .setSmallIcon(R.drawable.gks_logo)
            .setContentTitle("Напоминание: заявка #$id")
            .setContentText(text)
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .build()
        manager.notify(840_000 + (id % 100_000), notification)
    }
}
