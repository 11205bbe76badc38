/*
 * Wraps the admin panel's JSON HTTP endpoints in suspend calls that all go through request, which
 * runs on the IO dispatcher, adds the bearer token when asked and returns the body text. The typed
 * helpers build query strings with opsUrl, then hand the body to opsObject, opsArray or opsObjects
 * to parse. A status outside 200..299 becomes an IllegalStateException carrying the code and a
 * short detail, so callers get either parsed JSON or a thrown error.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal class AdminOpsApi(private val token: String) {
    suspend fun serviceRequests(q: String, status: String, serviceType: String): List<JSONObject> {
        val params = mutableListOf<String>()
        // Blank filters are left out of the query entirely. For example, q="vps", status=" ",
        // serviceType="" gives "?q=vps".
        if (q.trim().isNotBlank()) params += "q=${opsUrl(q)}"
        if (status.trim().isNotBlank()) params += "status=${opsUrl(status)}"
        if (serviceType.trim().isNotBlank()) params += "service_type=${opsUrl(serviceType)}"
        val query = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        // This endpoint answers with an array, and any entry that is not an object is dropped.
        return opsObjects(array("/api/v1/service-requests$query"))
    }

    suspend fun domainInventory(q: String): JSONObject {
        val query = if (q.isBlank()) "" else "?q=${opsUrl(q)}"
        return get("/api/v1/domain-admin/domains$query")
    }

    suspend fun domainSearch(
        q: String,
        termYears: Int,
        contactPrivacy: Boolean,
        bonusCode: String,
        showMarkup: Boolean,
        paymentMethod: String
    ): JSONObject {
        // Every parameter is sent on each call, so an empty bonusCode still goes out as
        // "bonus_code=". Booleans print as true or false, and limit is fixed at 14.
        val params = listOf(
            "q=${opsUrl(q)}",
            "term_years=$termYears",
            "contact_privacy=$contactPrivacy",
            "bonus_code=${opsUrl(bonusCode)}",
            "show_markup=$showMarkup",
            "payment_method=${opsUrl(paymentMethod)}",
            "limit=14"
        ).joinToString("&")
        return get("/api/v1/domain-admin/search?$params")
    }

    suspend fun domainBonusCodes(): JSONObject =
        get("/api/v1/domain-bonus-codes")

    suspend fun siteSettings(): JSONObject = get("/api/v1/site-settings")

    suspend fun patchSiteSettings(payload: JSONObject): JSONObject = patch("/api/v1/site-settings", payload)

    /**
     * This is the only call here that passes auth = false, so no Authorization header is sent.
     */
    suspend fun publicTvShowcase(): JSONObject = get("/api/v1/public/tv-showcase", auth = false)

    suspend fun appAds(placement: String): JSONObject =
        get("/api/v1/app-ads?placement=${opsUrl(placement)}")

    suspend fun patchAppAds(payload: JSONObject): JSONObject = patch("/api/v1/app-ads", payload)

    suspend fun get(path: String, auth: Boolean = true): JSONObject =
        opsObject(request("GET", path, null, auth))

    suspend fun post(path: String, payload: JSONObject): JSONObject =
        opsObject(request("POST", path, payload, true))

    suspend fun patch(path: String, payload: JSONObject): JSONObject =
        opsObject(request("PATCH", path, payload, true))

    suspend fun delete(path: String): JSONObject =
        opsObject(request("DELETE", path, null, true))

    private suspend fun array(path: String): JSONArray =
        opsArray(request("GET", path, null, true))

    private suspend fun request(method: String, path: String, payload: JSONObject?, auth: Boolean): String =
        withContext(Dispatchers.IO) {
            // The path is appended to a fixed base, and the result passes through
            // AppSettings.serverUrl before the connection opens.
            val connection = (URL(AppSettings.serverUrl("https://panel.example$path")).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // The connect timeout is 12 s and the read timeout is 45 s.
                connectTimeout = 12_000
                readTimeout = 45_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "AdminHubNative/2 Android")
                // With a blank token the header is omitted even when auth is requested.
                if (auth && token.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                if (payload != null) {
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                doInput = true
                // The body is written last inside apply, because HttpURLConnection rejects header
                // changes once the output stream has connected.
                if (payload != null) {
                    doOutput = true
                    OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
                }
            }
            // Reading responseCode completes the exchange, so the status is known before the body
            // stream is chosen.
            val code = connection.responseCode
            // errorStream can be null. The ?.let and orEmpty below turn that into an empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } }.orEmpty()
            connection.disconnect()
            if (code !in 200..299) {
                // The detail is the non-blank "detail" field of a JSON body, or else the first 180
                // characters of the body, or else a fixed fallback. For example, 404 with
                // {"detail":"Not found"} gives "HTTP 404: Not found". A non-JSON body makes the
                // JSONObject constructor throw, and runCatching turns that into null.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()?.takeIf(String::isNotBlank)
                    ?: text.take(180).ifBlank { "ошибка сервера" }
                throw IllegalStateException("HTTP $code: $detail")
            }
            // A successful body is returned raw and may be empty, which the parsers read as an
            // empty object or array.
            text
        }
}

/** A query-string value, UTF-8 form-encoded. */
internal fun opsUrl(value: String): String = URLEncoder.encode(value, "UTF-8")

/** A response body as an object; a successful empty body reads as an empty object. */
internal fun opsObject(text: String): JSONObject = if (text.isBlank()) JSONObject() else JSONObject(text)

/** A response body as an array; a successful empty body reads as an empty array. */
internal fun opsArray(text: String): JSONArray = if (text.isBlank()) JSONArray() else JSONArray(text)

/** The objects of an array, in order; entries that are not objects are skipped. */
internal fun opsObjects(array: JSONArray): List<JSONObject> =
    (0 until array.length()).mapNotNull { array.optJSONObject(it) }
