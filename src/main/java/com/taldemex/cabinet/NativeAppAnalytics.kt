/*
 * Reports app analytics events: each track call builds a JSON event on its own thread and POSTs it
 * to the endpoint as resolved by AppSettings.serverUrl. The visitor id persists in shared
 * preferences across launches. The session id and start time are fixed when the object first
 * initializes, so all events from one process share them.
 */
package com.taldemex.cabinet

import android.content.Context
import android.os.Build
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.text.Charsets
import org.json.JSONObject

internal object NativeAppAnalytics {
    private const val endpoint = "https://brandhub.example/api/v1/site-analytics/events"
    private const val prefsName = "native_app_analytics"
    private val startedAtMs = System.currentTimeMillis()
    private val processSessionId = "app-session-" + UUID.randomUUID().toString()

    // Sends the event on a background thread; any failure is silently ignored.
    fun track(context: Context, eventType: String) {
        val app = context.applicationContext
        Thread {
            runCatching {
                val prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // Reuses a stored non-blank visitor id; otherwise a new one is generated and saved
                // with apply, so later events send the same id.
                val visitorId = prefs.getString("visitor_id", null)?.takeIf { it.isNotBlank() } ?: ("app-" + UUID.randomUUID().toString()).also {
                    prefs.edit().putString("visitor_id", it).apply()
                }
                // The literal is never blank, so brandKey is always "adminhub" and appTitle yields
                // "Sampleco Admin".
                val brandKey = "adminhub".ifBlank { "cabinet" }
                // duration_ms is clamped to 0..86,400,000 ms (one day); a process running for 30
                // hours still reports 86,400,000.
                val payload = JSONObject()
                    .put("event_type", eventType)
                    .put("source_type", "app")
                    .put("source_app", "android:$brandKey")
                    .put("host", "brandhub.example")
                    .put("path", "/android/$brandKey")
                    .put("page_title", appTitle(brandKey))
                    .put("visitor_id", visitorId)
                    .put("session_id", processSessionId)
                    .put("device_type", "mobile")
                    .put("os_name", ("Android " + Build.VERSION.RELEASE).trim())
                    .put("browser_name", "native")
                    .put("duration_ms", (System.currentTimeMillis() - startedAtMs).coerceAtLeast(0L).coerceAtMost(24L * 60L * 60L * 1000L))
                    .put("payload", JSONObject()
                        .put("brand_key", brandKey)
                        .put("package", app.packageName)
                        .put("sdk", Build.VERSION.SDK_INT))
                // Timeouts bound each attempt to 6 s for connecting and 8 s per read, so the
                // thread cannot hang indefinitely.
                val connection = (URL(AppSettings.serverUrl(endpoint)).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 6_000
                    readTimeout = 8_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", "SamplecoAndroid/$brandKey")
                    doInput = true
                    doOutput = true
                }
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
                // Opening the response stream completes the request; an HTTP error status throws
                // here and runCatching absorbs it.
                connection.inputStream?.close()
                connection.disconnect()
            }
        }.start()
    }

    /**
     * Maps a brand key to a readable page title, with "Brandhub app" for any unknown key.
     */
    private fun appTitle(brandKey: String): String = when (brandKey) {
        "adminhub" -> "Sampleco Admin"
        "rumobileadmin" -> "RU Mobile Admin"
        "mobicombphones" -> "RU Mobile Store"
        "clientsusers" -> "Клиенты + пользователи"
        "clientsservices" -> "Клиенты + услуги"
        "clientsvpn" -> "Клиенты + VPN"
        "clientsiptv" -> "Клиенты + IPTV"
        else -> "Brandhub app"
    }
}
