/*
 * Keeps an admin login session in private SharedPreferences and calls the panel server's JSON API
 * over HttpURLConnection. A login code is exchanged for an access token and a user object; both
 * are stored, and the token is then sent as a Bearer header on later requests. seedAll and
 * clearAll copy or remove that pair in several other preference stores and start or cancel
 * service-request polling. The suspend methods switch to the IO dispatcher, while getObj and
 * jsonRequest block the calling thread; every request turns a non-2xx reply into an exception
 * carrying the server's detail text.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class HubSession(private val context: Context) {
    private val prefs = context.getSharedPreferences("native_admin_hub", Context.MODE_PRIVATE)
    /**
     * A new value is made for each HubSession instance, unlike the persisted visitor id, so each
     * instance reports as a separate analytics session.
     */
    val runtimeSessionId = "app-session-${UUID.randomUUID()}"
    /**
     * Every read goes to prefs, so a value written through another instance is seen at once;
     * assigning null or a blank string deletes the key.
     */
    var token: String?
        get() = prefs.getString("token", null)
        private set(value) {
            prefs.edit().also { editor ->
                if (value.isNullOrBlank()) editor.remove("token") else editor.putString("token", value)
            }.apply()
        }
    var user: JSONObject?
        get() = prefs.getString("user_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        private set(value) {
            prefs.edit().also { editor ->
                if (value == null || value.length() == 0) editor.remove("user_json") else editor.putString("user_json", value.toString())
            }.apply()
        }

    suspend fun loginByCode(code: String): JSONObject = withContext(Dispatchers.IO) {
        // obj sends auth=true, so any token already stored is attached to the exchange request as
        // well.
        val result = obj("POST", "/api/v1/workspace/app-login-code/exchange", JSONObject().put("code", code.trim()))
        val accessToken = result.optString("access_token")
        // This throws before anything is stored, so a reply without access_token leaves the
        // previous token and user in place.
        check(accessToken.isNotBlank()) { "Сервер не вернул токен" }
        token = accessToken
        user = result.optJSONObject("user") ?: JSONObject()
        result
    }

    suspend fun analyticsSummary(period: String, host: String = HubAnalyticsHosts.first()): JSONObject = withContext(Dispatchers.IO) {
        // A host that is not in HubAnalyticsHosts falls back to the first entry, so only listed
        // hosts reach the query string.
        val safeHost = host.takeIf { HubAnalyticsHosts.contains(it) } ?: HubAnalyticsHosts.first()
        // "7" means today plus the six days before it, hence hubDateDaysAgo(6); any other value
        // except "all" sends no date range.
        val path = when (period) {
            "7" -> "/api/v1/site-analytics/summary?host=$safeHost&date_from=${hubDateDaysAgo(6)}"
            "all" -> "/api/v1/site-analytics/summary?host=$safeHost&all_time=true"
            else -> "/api/v1/site-analytics/summary?host=$safeHost"
        }
        getObj(path)
    }

    suspend fun adminGetRaw(path: String): String = withContext(Dispatchers.IO) {
        // For example, "stats" becomes "/stats" before it is appended to the base URL.
        val safePath = if (path.startsWith("/")) path else "/$path"
        // Unlike jsonRequest, this sends no Content-Type, uses a different User-Agent and returns
        // the body as unparsed text.
        val connection = (URL(AppSettings.serverUrl("https://panel.example$safePath")).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ExampleAdminHubNative/1 Android")
            token?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            doInput = true
        }
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.let { input -> InputStreamReader(input, Charsets.UTF_8).use { it.readText() } }.orEmpty()
        connection.disconnect()
        if (code !in 200..299) {
            // A 403 with body {"detail":"forbidden"} raises "HTTP 403: forbidden"; a body that is
            // not JSON is cut to 180 characters, and an empty body gives the fallback message.
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()?.takeIf { it.isNotBlank() } ?: text.take(180).ifBlank { "ошибка сервера" }
            error("HTTP $code: $detail")
        }
        text
    }

    suspend fun recordModuleOpen(module: HubModule): Result<JSONObject> = withContext(Dispatchers.IO) {
        // Network and HTTP errors come back as a failed Result instead of being thrown to the
        // caller.
        runCatching {
            val body = JSONObject()
                .put("host", HubAnalyticsHosts.first())
                .put("path", "/app/${module.key}")
                .put("visitor_id", appVisitorId())
                .put("session_id", runtimeSessionId)
            jsonRequest("POST", "/api/v1/site-analytics/track", body, auth = true)
        }
    }

    fun seedAll(nextToken: String, nextUser: JSONObject) {
        token = nextToken
        user = nextUser
        val userText = nextUser.toString()
        // Share the session with the per-module preference stores.
        listOf("ru_mobile_admin_api", "native_iptv_admin", "native_clients_vpn", "native_bgw_moderation", "native_clients_users", "native_clients_services").forEach { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("token", nextToken).putString("user_json", userText).apply()
        }
        csScheduleServiceRequestPolling(context)
    }

    fun clearAll() {
        token = null
        user = null
        listOf("ru_mobile_admin_api", "native_iptv_admin", "native_clients_vpn", "native_bgw_moderation", "native_clients_users", "native_clients_services").forEach { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove("token").remove("user_json").apply()
        }
        csCancelServiceRequestPolling(context)
    }

    /**
     * The id is created on first use and then reused by every instance until the preferences are
     * cleared.
     */
    fun appVisitorId(): String {
        val existing = prefs.getString("analytics_visitor_id", null)
        if (!existing.isNullOrBlank()) return existing
        return "app-${UUID.randomUUID()}".also { prefs.edit().putString("analytics_visitor_id", it).apply() }
    }

    fun hubDateDaysAgo(days: Int): String {
        // Negative input is clamped to 0; days=6 subtracts 518,400,000 ms, and the date is
        // formatted in the device's default time zone.
        val value = System.currentTimeMillis() - days.coerceAtLeast(0) * 86400_000L
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(value))
    }

    fun getObj(path: String): JSONObject = jsonRequest("GET", path, null, auth = true)

    private fun obj(method: String, path: String, body: JSONObject): JSONObject = jsonRequest(method, path, body, auth = true)

    fun jsonRequest(method: String, path: String, body: JSONObject?, auth: Boolean): JSONObject {
        val connection = (URL(AppSettings.serverUrl("https://panel.example$path")).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "ExampleAdminHub/1 Android")
            if (auth) token?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            doInput = true
            // Output is enabled only when there is a body, because HttpURLConnection turns a GET
            // into a POST once doOutput is set.
            doOutput = body != null
        }
        if (body != null) {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(body.toString()) }
        }
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.let { input -> InputStreamReader(input, Charsets.UTF_8).use { it.readText() } }.orEmpty()
        connection.disconnect()
        if (code !in 200..299) {
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()?.takeIf { it.isNotBlank() } ?: text.take(180).ifBlank { "ошибка сервера" }
            error("HTTP $code: $detail")
        }
        // A blank 2xx body, such as a 204 reply, becomes an empty object; a non-blank body that is
        // not JSON throws JSONException.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
