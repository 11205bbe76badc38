/*
 * Talks JSON over HTTP to the service-request server for app-code login, service requests, clients
 * and their services. Each public method builds a path and an optional body and calls obj or
 * array. Those switch to the IO dispatcher, call raw, and parse a blank reply as an empty object
 * or array. raw throws on any status outside 200–299. Every call takes its token as an argument.
 * The prefs only keep the token and user for later; loginByCode is the one method here that writes
 * them.
 */
package com.taldemex.cabinet

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the service-request server (the forms host that the new-form notifier polls): app-code
 * login, service requests, clients and their services. The session lives in the prefs
 * "native_clients_services", which the admin hub's login also seeds.
 */
class CsApi(context: Context) {
    /**
     * Other code that uses the same prefs name reads and writes the same token and user entries.
     */
    private val prefs = context.getSharedPreferences("native_clients_services", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            val edit = prefs.edit()
            // Setting null or a blank token also removes the cached user, so the user is never
            // kept without its token.
            if (value.isNullOrBlank()) edit.remove("token").remove("user_json") else edit.putString("token", value)
            edit.apply()
        }

    var cachedUser: JSONObject?
        get() = prefs.getString("user_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(value) {
            val edit = prefs.edit()
            // A null or empty object removes the entry instead of storing "{}".
            if (value == null || value.length() == 0) edit.remove("user_json") else edit.putString("user_json", value.toString())
            edit.apply()
        }

    /**
     * The code is trimmed before it is sent. A reply without access_token throws before anything
     * is stored. When the reply has no "user" object, the cached user is removed.
     */
    suspend fun loginByCode(code: String): JSONObject {
        val result = obj("POST", "/api/v1/workspace/app-login-code/exchange", null, JSONObject().put("code", code.trim()))
        val newToken = result.optString("access_token")
        if (newToken.isBlank()) error("Сервер не вернул токен")
        token = newToken
        cachedUser = result.optJSONObject("user")
        return result
    }

    suspend fun me(token: String): JSONObject = obj("GET", "/api/v1/auth/me", token)

    suspend fun serviceRequests(token: String, q: String, status: String, serviceType: String): List<JSONObject> {
        // Only parameters that are non-blank after trimming are sent, each URL-encoded. For
        // example, q " a b ", status "" and type "x" give "?q=a+b&service_type=x", and if all are
        // blank no "?" is added.
        val query = listOf("q" to q.trim(), "status" to status.trim(), "service_type" to serviceType.trim())
            .filter { it.second.isNotBlank() }
            .joinToString("&") { it.first + "=" + csUrlArg(it.second) }
        return csObjects(array("GET", "/api/v1/service-requests" + if (query.isBlank()) "" else "?$query", token))
    }

    suspend fun patchServiceRequest(token: String, id: Int, status: String, note: String, reminderDate: String, reminderWeekly: Boolean): JSONObject {
        // Only reminder_date is trimmed; status and the note are sent exactly as given.
        val body = JSONObject()
            .put("status", status)
            .put("operator_note", note)
            .put("reminder_date", reminderDate.trim())
            .put("reminder_weekly", reminderWeekly)
        return obj("PATCH", "/api/v1/service-requests/$id", token, body)
    }

    suspend fun sendServiceRequestMessage(token: String, id: Int, text: String, status: String): JSONObject =
        obj("POST", "/api/v1/service-requests/$id/messages", token, JSONObject().put("message", text.trim()).put("status", status))

    suspend fun deleteServiceRequest(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/service-requests/$id", token)

    suspend fun clients(token: String, q: String): List<JSONObject> {
        val clean = q.trim()
        // A query that is blank after trimming lists all clients without a q parameter.
        return csObjects(array("GET", if (clean.isBlank()) "/api/v1/clients" else "/api/v1/clients?q=" + csUrlArg(clean), token))
    }

    suspend fun clientServices(token: String, clientId: Int): List<JSONObject> = csObjects(array("GET", "/api/v1/clients/$clientId/services", token))

    /**
     * These create, update and delete calls parse the reply as an array, the same way as the
     * services listing.
     */
    suspend fun createClientService(token: String, clientId: Int, payload: JSONObject): List<JSONObject> =
        csObjects(array("POST", "/api/v1/clients/$clientId/services", token, payload))

    suspend fun patchClientService(token: String, serviceId: Int, payload: JSONObject): List<JSONObject> =
        csObjects(array("PATCH", "/api/v1/client-services/$serviceId", token, payload))

    suspend fun deleteClientService(token: String, id: Int): List<JSONObject> = csObjects(array("DELETE", "/api/v1/client-services/$id", token))

    suspend fun resetClientLoginAttempts(token: String, clientId: Int): JSONObject = obj("POST", "/api/v1/clients/$clientId/reset-login-attempts", token)

    private suspend fun array(method: String, path: String, token: String?, body: JSONObject? = null): JSONArray = withContext(Dispatchers.IO) {
        val data = raw(method, path, token, body)
        // An empty reply body parses as an empty array instead of failing.
        JSONArray(if (data.isBlank()) "[]" else data)
    }

    private suspend fun obj(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // An empty reply body, such as one from a DELETE, becomes an empty object.
        JSONObject(raw(method, path, token, body).ifBlank { "{}" })
    }

    /**
     * Performs a blocking connection; it is only called from inside withContext(Dispatchers.IO) in
     * array and obj.
     */
    private fun raw(method: String, path: String, token: String?, body: JSONObject?): String {
        val conn = (URL(AppSettings.serverUrl("https://forms-host.example$path")).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Allows 10 seconds to connect and 25 seconds for each read.
            connectTimeout = 10_000
            readTimeout = 25_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The Authorization header is added only for a non-blank token, so login goes out
            // without one.
            token?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            doInput = true
        }
        // A body is written only when one is given; GET and DELETE calls here send none.
        if (body != null) {
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // On some errors the error stream can be null, which reads as an empty body.
        val data = stream?.bufferedReader()?.readText().orEmpty()
        if (code !in 200..299) {
            // Uses the JSON "detail" field, else the first 180 characters of the body, else a
            // generic text. For example, status 404 with {"detail":"Not found"} throws "HTTP 404:
            // Not found".
            val detail = runCatching { JSONObject(data).optString("detail") }.getOrNull().orEmpty().ifBlank { data.take(180).ifBlank { "ошибка сервера" } }
            error("HTTP $code: $detail")
        }
        return data
    }
}

/**
 * Form encoding, so a space becomes "+" and non-ASCII text goes out as UTF-8 percent escapes.
 */
private fun csUrlArg(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * Entries that are not objects are skipped; for example, [{…}, 5, null] gives a list with one
 * object.
 */
private fun csObjects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }

/** A string field of a row; missing or JSON null reads as "". */
fun csText(json: JSONObject, key: String): String = if (json.isNull(key)) "" else json.optString(key)
