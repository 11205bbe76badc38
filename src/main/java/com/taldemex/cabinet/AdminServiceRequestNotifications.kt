/*
 * Polls the server on a repeating alarm for service requests with status "new" and posts one
 * high-priority notification for each request whose id is above the last seen id. All notification
 * state lives in one SharedPreferences file: an initialized flag, last_seen_id, and string sets of
 * posted and acknowledged ids. The token comes from one of two other preference files, and a blank
 * token cancels or skips polling. Each poll first reconciles posted ids against the fetched list.
 * Opening, dismissing or acknowledging then moves ids from posted to acknowledged and cancels
 * their notifications.
 */
package com.taldemex.cabinet

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

private const val AdminFormsPrefsName = "native_admin_form_notifications"
private const val AdminFormsChannelId = "gks_admin_new_forms"
/**
 * Scheduling and cancelling both build the broadcast with this request code, so cancel matches the
 * alarm that schedule set.
 */
private const val AdminFormsAlarmRequestCode = 740113
/**
 * 5 × 60 × 1000 = 300,000 ms, five minutes.
 */
private const val AdminFormsPollIntervalMs = 5 * 60 * 1000L
private const val AdminFormsBaseUrl = "https://forms-host.example"
private const val AdminFormsServicesPrefsName = "native_clients_services"
private const val AdminFormsHubPrefsName = "native_admin_hub"
private const val AdminFormsPostedIdsKey = "posted_request_ids"
private const val AdminFormsAcknowledgedIdsKey = "acknowledged_request_ids"

fun csScheduleServiceRequestPolling(context: Context) {
    val appContext = context.applicationContext
    // Without a token every poll would return at once, so the alarm is removed rather than left
    // firing.
    if (csAdminNotificationToken(appContext).isBlank()) {
        csCancelServiceRequestPolling(appContext)
        return
    }

    val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pending = csServiceRequestPollPendingIntent(appContext)
    // First delivery comes about 30 seconds from now and then roughly every five minutes; being
    // inexact, the system may shift deliveries to batch them.
    alarmManager.setInexactRepeating(
        AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + 30_000L,
        AdminFormsPollIntervalMs,
        pending
    )
}

fun csCancelServiceRequestPolling(context: Context) {
    val appContext = context.applicationContext
    val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.cancel(csServiceRequestPollPendingIntent(appContext))
}

/**
 * Records a baseline only once: if initialized is already set, nothing changes. Rows such as ids
 * 12, 40 and 7 store last_seen_id 40, so a later poll notifies only for ids above 40. Rows without
 * a positive id leave the prefs untouched.
 */
fun csSeedServiceRequestNotificationBaseline(context: Context, rows: List<JSONObject>) {
    val latestId = rows.maxOfOrNull { it.optInt("id", 0) } ?: 0
    if (latestId <= 0) return

    val prefs = context.applicationContext.getSharedPreferences(AdminFormsPrefsName, Context.MODE_PRIVATE)
    if (prefs.getBoolean("initialized", false)) return
    prefs.edit()
        .putBoolean("initialized", true)
        .putInt("last_seen_id", latestId)
        .apply()
}

/**
 * Same component and request code on every call, so each call yields a PendingIntent that refers
 * to the same alarm target.
 */
private fun csServiceRequestPollPendingIntent(context: Context): PendingIntent {
    val intent = Intent(context, AdminServiceRequestPollReceiver::class.java)
    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    return PendingIntent.getBroadcast(context, AdminFormsAlarmRequestCode, intent, flags)
}

/**
 * Order matters: fetch, then reconcile posted ids, then look for new ids. Reconciling first means
 * a request that left the list has its notification cancelled even when nothing new arrived.
 */
fun csPollServiceRequestNotifications(context: Context) {
    val token = csAdminNotificationToken(context)
    if (token.isBlank()) return

    val prefs = context.getSharedPreferences(AdminFormsPrefsName, Context.MODE_PRIVATE)
    // A failed fetch changes nothing. An empty list still goes through reconciliation, and with no
    // rows every posted id counts as missing and is cleared.
    val rows = runCatching { csFetchNewServiceRequests(token) }.getOrElse { return }
    csReconcileServiceRequestNotifications(context, rows)
    // An empty list returns here after reconciliation and leaves last_seen_id as it was.
    val latestId = rows.maxOfOrNull { it.optInt("id", 0) } ?: return
    val initialized = prefs.getBoolean("initialized", false)
    val lastSeenId = prefs.getInt("last_seen_id", 0)

    // The first non-empty poll without a seeded baseline only records the highest id, so requests
    // already waiting produce no notifications.
    if (!initialized) {
        prefs.edit()
            .putBoolean("initialized", true)
            .putInt("last_seen_id", latestId)
            .apply()
        return
    }

    // Example: lastSeenId 40 and fetched ids 41 to 48 keep 44 to 48 after takeLast(5). Ids 41 to
    // 43 are never notified, because last_seen_id then moves to 48.
    val newRows = rows
        .filter { it.optInt("id", 0) > lastSeenId }
        .sortedBy { it.optInt("id", 0) }
        .takeLast(5)

    if (newRows.isEmpty()) return

    newRows.forEach { row -> csNotifyServiceRequest(context, row) }
    // newRows is non-empty here, so latestId is above lastSeenId and latestId is what gets stored.
    prefs.edit().putInt("last_seen_id", maxOf(latestId, lastSeenId)).apply()
}

/**
 * Uses the services token and falls back to the hub token only when the first is blank. It returns
 * an empty string when neither is set.
 */
private fun csAdminNotificationToken(context: Context): String {
    val services = context.getSharedPreferences(AdminFormsServicesPrefsName, Context.MODE_PRIVATE)
    return services.getString("token", null).orEmpty().ifBlank {
        val hub = context.getSharedPreferences(AdminFormsHubPrefsName, Context.MODE_PRIVATE)
        hub.getString("token", null).orEmpty()
    }
}

/**
 * A missing token and any fetch or parse failure both return an empty list, so callers see no
 * difference between an error and no requests.
 */
fun csFetchCurrentServiceRequests(context: Context, status: String = "new", limit: Int = 40): List<JSONObject> {
    val appContext = context.applicationContext
    val token = csAdminNotificationToken(appContext)
    if (token.isBlank()) return emptyList()

    return runCatching { csFetchServiceRequests(token, status, limit) }.getOrDefault(emptyList())
}

/**
 * Counts rows with a positive id that is not in the acknowledged set. Because that set keeps only
 * the 500 highest ids, a much older id can count as unread again.
 */
fun csUnreadServiceRequestNotifications(context: Context, rows: List<JSONObject>): Int {
    val acknowledged = csStoredRequestIds(context, AdminFormsAcknowledgedIdsKey)
    return rows.count { row ->
        val id = row.optInt("id", 0)
        id > 0 && !acknowledged.contains(id.toString())
    }
}

fun csAcknowledgeServiceRequestNotifications(context: Context, rows: List<JSONObject>) {
    val ids = rows
        .map { it.optInt("id", 0) }
        .filter { it > 0 }
        .toSet()
    csAcknowledgeServiceRequestNotificationIds(context, ids)
}

/**
 * Cancels each id's notification, then removes the ids from posted and adds them to acknowledged
 * in one edit. An empty set does nothing.
 */
private fun csAcknowledgeServiceRequestNotificationIds(context: Context, ids: Set<Int>) {
    if (ids.isEmpty()) return
    val appContext = context.applicationContext
    val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ids.forEach { id -> manager.cancel(csServiceRequestNotificationId(id)) }

    val prefs = appContext.getSharedPreferences(AdminFormsPrefsName, Context.MODE_PRIVATE)
    // The set from getStringSet is copied before it is changed, and a new set is written back.
    val posted = prefs.getStringSet(AdminFormsPostedIdsKey, emptySet()).orEmpty().toMutableSet()
    val acknowledged = prefs.getStringSet(AdminFormsAcknowledgedIdsKey, emptySet()).orEmpty().toMutableSet()
    val idStrings = ids.map { it.toString() }.toSet()

    posted.removeAll(idStrings)
    acknowledged.addAll(idStrings)

    prefs.edit()
        .putStringSet(AdminFormsPostedIdsKey, posted)
        .putStringSet(AdminFormsAcknowledgedIdsKey, csTrimRequestIds(acknowledged))
        .apply()
}

/**
 * Does the same as the batch acknowledge for one id. Ids of zero or below are ignored.
 */
fun csDismissServiceRequestNotification(context: Context, requestId: Int) {
    if (requestId <= 0) return
    val appContext = context.applicationContext
    val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(csServiceRequestNotificationId(requestId))

    val prefs = appContext.getSharedPreferences(AdminFormsPrefsName, Context.MODE_PRIVATE)
    val idString = requestId.toString()
    val posted = prefs.getStringSet(AdminFormsPostedIdsKey, emptySet()).orEmpty().toMutableSet()
    posted.remove(idString)
    val acknowledged = prefs.getStringSet(AdminFormsAcknowledgedIdsKey, emptySet()).orEmpty().toMutableSet()
    acknowledged.add(idString)

    prefs.edit()
        .putStringSet(AdminFormsPostedIdsKey, posted)
        .putStringSet(AdminFormsAcknowledgedIdsKey, csTrimRequestIds(acknowledged))
        .apply()
}

fun csHandleServiceRequestNotificationOpen(context: Context, intent: Intent?): Boolean {
    // Only intents built by csNotifyServiceRequest carry this extra. Any other intent returns
    // false and is left unchanged.
    if (intent?.getBooleanExtra("open_admin_forms", false) != true) return false
    val requestId = intent.getIntExtra("service_request_id", 0)
    val ids = csStoredRequestIds(context, AdminFormsPostedIdsKey)
        .mapNotNull { it.toIntOrNull() }
        .filter { it > 0 }
        .toMutableSet()
    // Every posted id is acknowledged, not only the tapped one, so opening one notification clears
    // them all.
    if (requestId > 0) ids.add(requestId)
    csAcknowledgeServiceRequestNotificationIds(context, ids)
    // With the extras removed, handling the same intent a second time returns false.
    intent.removeExtra("open_admin_forms")
    intent.removeExtra("service_request_id")
    HubFormsOpenRequested.value = true
    return true
}

private fun csFetchNewServiceRequests(token: String): List<JSONObject> {
    return csFetchServiceRequests(token, "new", limit = 60)
}

private fun csFetchServiceRequests(token: String, status: String, limit: Int): List<JSONObject> {
    val query = buildList {
        // Example: status " new " and limit 60 give "?status=new&limit=60". A blank status and a
        // limit of 0 give no query string.
        status.trim().takeIf { it.isNotBlank() }?.let { add("status=${URLEncoder.encode(it, "UTF-8")}") }
        if (limit > 0) add("limit=$limit")
    }
    val queryText = if (query.isEmpty()) "" else "?${query.joinToString("&")}"
    val url = URL(AppSettings.serverUrl("$AdminFormsBaseUrl/api/v1/service-requests$queryText"))
    val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 10_000
        readTimeout = 25_000
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Authorization", "Bearer $token")
        doInput = true
    }

    val responseCode = connection.responseCode
    // On a non-2xx response the error stream is read before disconnecting, and a null stream
    // becomes an empty body.
    val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
        ?.let { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }
        .orEmpty()
    connection.disconnect()
    // A non-2xx response throws; a blank body yields an empty list.
    if (responseCode !in 200..299) error("HTTP $responseCode")
    if (body.isBlank()) return emptyList()

    // A body that is not a JSON array throws here. The poll then skips its round and the list
    // fetch shows an empty list; entries that are not objects are skipped.
    val json = JSONArray(body)
    return buildList {
        for (index in 0 until json.length()) {
            json.optJSONObject(index)?.let { add(it) }
        }
    }
}

private fun csNotifyServiceRequest(context: Context, row: JSONObject) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Runs on every notification; creating a channel with an existing id does not change the
    // importance the user has set.
    manager.createNotificationChannel(
        NotificationChannel(
            AdminFormsChannelId,
            "Новые формы",
            NotificationManager.IMPORTANCE_HIGH
        )
    )

    val id = row.optInt("id", 0)
    // The name falls back to client_code and then to a fixed label; the type falls back to title
    // and then to a fixed label.
    val clientName = row.optString("client_name").ifBlank { row.optString("client_code").ifBlank { "клиент не указан" } }
    val serviceType = row.optString("service_type").let {
        if (it == "internet_service") "Интернет и ТВ" else it.ifBlank { row.optString("title").ifBlank { "заявка" } }
    }
    val segment = row.optString("segment_code").ifBlank { "форма" }
    val text = "$clientName · $segment · $serviceType"

    val openIntent = Intent(context, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        putExtra("open_admin_forms", true)
        putExtra("service_request_id", id)
    }
    // Uses the same formula as the notification id, so each request gets its own PendingIntent.
    // Ids that differ by a multiple of 100,000 share a request code and replace each other's
    // intent.
    val openPending = PendingIntent.getActivity(
        context,
        740_000 + (id % 100_000),
        openIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val notification = NotificationCompat.Builder(context, AdminFormsChannelId)
        .setSmallIcon(R.drawable.gks_logo)
        .setContentTitle("Новая форма #$id")
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setContentIntent(openPending)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_STATUS)
        .setAutoCancel(true)
        .build()

    manager.notify(csServiceRequestNotificationId(id), notification)
    // A row with id 0 is still shown, under notification id 740000, but it is not recorded as
    // posted.
    if (id > 0) {
        val prefs = context.getSharedPreferences(AdminFormsPrefsName, Context.MODE_PRIVATE)
        val posted = prefs.getStringSet(AdminFormsPostedIdsKey, emptySet()).orEmpty().toMutableSet()
        posted.add(id.toString())
        prefs.edit().putStringSet(AdminFormsPostedIdsKey, posted).apply()
    }
}

private fun csServiceRequestNotificationId(requestId: Int): Int {
    // Example: request 123456 gives 740000 + 23456 = 763456. A negative id gives a value below
    // 740000, because Kotlin's % keeps the sign.
    return 740_000 + (requestId % 100_000)
}

private fun csStoredRequestIds(context: Context, key: String): Set<String> {
    val prefs = context.applicationContext.getSharedPreferences(AdminFormsPrefsName, Context.MODE_PRIVATE)
    // Returns a copy made with toSet, so callers never hold the preference's own set.
    return prefs.getStringSet(key, emptySet()).orEmpty().toSet()
}

// Keeps only the 500 highest numeric ids.
private fun csTrimRequestIds(ids: Set<String>): Set<String> {
    // Entries that are not numbers are dropped. For example, with 501 valid ids the lowest one is
    // discarded.
    return ids
        .mapNotNull { it.toIntOrNull() }
        .sortedDescending()
        .take(500)
        .map { it.toString() }
        .toSet()
}

// Cancels posted notifications whose requests are no longer in the fetched list and marks them acknowledged.
private fun csReconcileServiceRequestNotifications(context: Context, rows: List<JSONObject>) {
    val appContext = context.applicationContext
    val currentIds = rows
        .map { it.optInt("id", 0) }
        .filter { it > 0 }
        .map { it.toString() }
        .toSet()
    val prefs = appContext.getSharedPreferences(AdminFormsPrefsName, Context.MODE_PRIVATE)
    val posted = prefs.getStringSet(AdminFormsPostedIdsKey, emptySet()).orEmpty().toMutableSet()
    // These are posted ids missing from the latest fetch, which asks only for status "new" with
    // limit 60. A posted request that falls outside those 60 also counts as handled and is
    // cleared.
    val handledElsewhere = posted - currentIds
    if (handledElsewhere.isEmpty()) return

    val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Ids that do not parse as integers cannot be mapped to a notification, so none is cancelled
    // for them. They are still removed from posted below.
    handledElsewhere
        .mapNotNull { it.toIntOrNull() }
        .forEach { id -> manager.cancel(csServiceRequestNotificationId(id)) }

    posted.removeAll(handledElsewhere)
    val acknowledged = prefs.getStringSet(AdminFormsAcknowledgedIdsKey, emptySet()).orEmpty().toMutableSet()
    acknowledged.addAll(handledElsewhere)
    prefs.edit()
        .putStringSet(AdminFormsPostedIdsKey, posted)
        .putStringSet(AdminFormsAcknowledgedIdsKey, csTrimRequestIds(acknowledged))
        .apply()
}
