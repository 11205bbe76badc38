/*
 * Talks to the admin panel's IPTV and workspace endpoints over HttpURLConnection and keeps the
 * bearer token in private shared preferences. loginByCode exchanges an app code for a token, then
 * stores the token and the returned user. Every other call goes through request, which reads the
 * stored token on each call, so a login or logout takes effect on the next request. list turns a
 * JSON array reply into its object elements, and saveSource chooses POST or PATCH by the source's
 * id. Network work runs on Dispatchers.IO, and any non-2xx reply becomes an exception carrying the
 * server's detail.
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

/**
 * The IPTV admin's client of the admin panel (https://panel.example/api/v1/iptv-admin): the
 * catalogue's categories and channels, the playlist sources (a client's own, or templates) and
 * the clients. The token comes from the hub's login (prefs "native_iptv_admin") or its own code login.
 */
class NativeIptvApi(context: Context) {
    /**
     * Holds "token" and, after a code login, "user_json".
     */
    private val prefs = context.getSharedPreferences("native_iptv_admin", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            val edit = prefs.edit()
            // Setting null or blank signs out and also drops user_json, so a cached user never
            // outlives its token.
            if (value.isNullOrBlank()) edit.remove("token").remove("user_json") else edit.putString("token", value)
            edit.apply()
        }

    suspend fun loginByCode(code: String): JSONObject {
        // The code is trimmed before it is sent; a reply that is not a JSON object makes the cast
        // throw.
        val result = request("POST", "/api/v1/workspace/app-login-code/exchange", JSONObject().put("code", code.trim())) as JSONObject
        val newToken = result.optString("access_token")
        // A 2xx reply whose access_token is missing or blank counts as a failure, and the stored
        // token is left as it was.
        if (newToken.isBlank()) error("Сервер не вернул токен")
        token = newToken
        // The user is cached only when the reply has a user object; otherwise any earlier
        // user_json is kept.
        result.optJSONObject("user")?.let { prefs.edit().putString("user_json", it.toString()).apply() }
        return result
    }

    suspend fun categories(): List<JSONObject> = list("/api/v1/iptv-admin/categories")

    suspend fun channels(): List<JSONObject> = list("/api/v1/iptv-admin/channels")

    suspend fun sources(): List<JSONObject> = list("/api/v1/iptv-admin/sources")

    suspend fun clients(): List<JSONObject> = list("/api/v1/iptv-admin/clients")

    /** Creates a source when it has no id yet, otherwise saves it; returns the server's copy. */
    suspend fun saveSource(source: JSONObject): JSONObject {
        // optInt gives 0 for a missing or non-numeric id, so such a source is created with POST;
        // {"id":7} is sent as PATCH to .../sources/7.
        val id = source.optInt("id")
        return if (id > 0) request("PATCH", "/api/v1/iptv-admin/sources/$id", source) as JSONObject
        else request("POST", "/api/v1/iptv-admin/sources", source) as JSONObject
    }

    private suspend fun list(path: String): List<JSONObject> {
        val array = request("GET", path, null) as JSONArray
        // Elements that are not objects, such as numbers or nulls, are dropped instead of failing
        // the whole list.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private suspend fun request(method: String, path: String, body: JSONObject?): Any = withContext(Dispatchers.IO) {
        val conn = URL(AppSettings.serverUrl("https://panel.example$path")).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Accept", "application/json")
        // With no stored non-blank token the request is sent without an Authorization header.
        token?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.doOutput = true
            // use closes the writer, which finishes the request body before responseCode is read
            // below.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }
        val code = conn.responseCode
        // errorStream can be null when the reply has no body, hence the safe calls and orEmpty.
        val data = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
        if (code !in 200..299) {
            // The message is the JSON "detail" when present, else the first 180 characters of the
            // raw body, else a generic text; a 404 with {"detail":"Not found"} throws "HTTP 404:
            // Not found".
            val detail = runCatching { JSONObject(data).optString("detail") }.getOrNull().orEmpty().ifBlank { data.take(180).ifBlank { "ошибка сервера" } }
            error("HTTP $code: $detail")
        }
        // The first non-blank character picks array or object parsing; an empty 2xx body becomes
        // an empty JSONObject.
        if (data.trimStart().startsWith("[")) JSONArray(data) else JSONObject(data.ifBlank { "{}" })
    }
}
