/*
 * Wraps the panel's workspace REST endpoints as suspend calls that return parsed org.json values.
 * Every public call goes through obj or array, which move to Dispatchers.IO and hand the request
 * to raw. raw opens one HttpURLConnection, adds the bearer token when one is given, writes an
 * optional JSON body and turns any non-2xx status into an exception. loginByCode writes the token
 * into the preferences file and the token property reads it back, but every request takes its
 * token as an argument.
 */
package com.taldemex.cabinet

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Client of the panel's clients and workspace accounts; the session comes from the hub login (HubSession.seedAll). */
class CuApi(context: Context) {
    private val prefs = context.getSharedPreferences("native_clients_users", Context.MODE_PRIVATE)

    /** The session the hub's login seeded (or this app's own code login stored). */
    val token: String? get() = prefs.getString("token", null)

    /**
     * Sends the trimmed code with no Authorization header. It fails when access_token is missing
     * or blank, and otherwise stores the token and the user object, or {} when there is none,
     * through an asynchronous apply.
     */
    suspend fun loginByCode(code: String): JSONObject {
        val result = obj("POST", "/api/v1/workspace/app-login-code/exchange", null, JSONObject().put("code", code.trim()))
        val newToken = result.optString("access_token")
        if (newToken.isBlank()) error("Сервер не вернул токен")
        prefs.edit().putString("token", newToken).putString("user_json", (result.optJSONObject("user") ?: JSONObject()).toString()).apply()
        return result
    }

    /**
     * Array endpoints go through objects, so non-object entries in the reply are dropped silently.
     */
    suspend fun accounts(token: String): List<JSONObject> = objects(array("GET", "/api/v1/workspace/accounts", token))

    suspend fun setAccountPassword(token: String, target: String, password: String): JSONObject =
        obj("POST", "/api/v1/workspace/accounts/password", token, JSONObject().put("username", target).put("password", password))

    suspend fun clients(token: String): List<JSONObject> = objects(array("GET", "/api/v1/workspace/clients", token))
    suspend fun client(token: String, id: Int): JSONObject = obj("GET", "/api/v1/workspace/clients/$id", token)
    suspend fun createClient(token: String, payload: JSONObject): JSONObject = obj("POST", "/api/v1/workspace/clients", token, payload)
    suspend fun patchClient(token: String, id: Int, payload: JSONObject): JSONObject = obj("PATCH", "/api/v1/workspace/clients/$id", token, payload)
    suspend fun deleteClient(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/workspace/clients/$id", token)
    suspend fun setClientPassword(token: String, id: Int, password: String): JSONObject =
        obj("POST", "/api/v1/workspace/clients/$id/password", token, JSONObject().put("password", password))

    /** The answer's "cleared" is the number of failed attempts that were removed. */
    suspend fun resetLoginAttempts(token: String, id: Int): JSONObject = obj("POST", "/api/v1/workspace/clients/$id/reset-login-attempts", token)

    /**
     * optJSONObject gives null for entries that are not objects, so [1, {"a":2}] yields a
     * one-element list.
     */
    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    private suspend fun array(method: String, path: String, token: String?): JSONArray = withContext(Dispatchers.IO) {
        val data = raw(method, path, token, null)
        // An empty or whitespace-only body becomes an empty list instead of a JSONException.
        JSONArray(if (data.isBlank()) "[]" else data)
    }

    private suspend fun obj(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // A 2xx reply with no body, common for DELETE, parses as {} rather than throwing.
        JSONObject(raw(method, path, token, body).ifBlank { "{}" })
    }

    /**
     * Does blocking network I/O on the calling thread, so it is reached only through array or obj.
     * It waits at most 10 s to connect and 35 s for each read.
     */
    private fun raw(method: String, path: String, token: String?, body: JSONObject?): String {
        val conn = URL(AppSettings.serverUrl("https://panel.example$path")).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 35_000
        conn.setRequestProperty("Accept", "application/json")
        // A null or blank token sends no Authorization header at all; loginByCode relies on this
        // by passing null.
        if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.doInput = true
        if (body != null) {
            // The body is written before responseCode is read: reading it sends the request.
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }
        val code = conn.responseCode
        // Error replies carry their body on errorStream, which may be null; orEmpty then yields
        // "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val data = stream?.bufferedReader()?.readText().orEmpty()
        if (code !in 200..299) {
            // Prefers the JSON "detail" field. When the body is not JSON or has no detail, it uses
            // the first 180 characters, and a fixed text for an empty body. Example: a 404 with
            // {"detail":"not found"} throws "HTTP 404: not found".
            val detail = runCatching { JSONObject(data).optString("detail") }.getOrNull().orEmpty().ifBlank { data.take(180).ifBlank { "ошибка сервера" } }
            error("HTTP $code: $detail")
        }
        return data
    }
}
