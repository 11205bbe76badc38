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

/** Client of the "IK / BAGAGWA" moderation API; the hub seeds its token into "native_bgw_moderation". */
class BgwApi(context: Context) {
    private val prefs = context.getSharedPreferences("native_bgw_moderation", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            prefs.edit().also { edit -> if (value.isNullOrBlank()) edit.remove("token").remove("user_json") else edit.putString("token", value) }.apply()
        }

    suspend fun loginByCode(code: String): JSONObject {
        val result = obj("POST", "/api/v1/workspace/app-login-code/exchange", null, JSONObject().put("code", code.trim()))
        val newToken = result.optString("access_token")
        if (newToken.isBlank()) error("Сервер не вернул токен")
        token = newToken
        return result
    }

    suspend fun me(token: String): JSONObject = obj("GET", "/api/v1/auth/me", token)

    suspend fun posts(token: String, status: String, query: String): List<JSONObject> {
        val params = listOf("status" to status.trim(), "q" to query.trim()).filter { it.second.isNotBlank() }
        val qs = if (params.isEmpty()) "" else "?" + params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        return bgwObjects(array("GET", "/api/v1/bgw/posts$qs", token))
    }

    suspend fun patchPost(token: String, id: Int, status: String, pinned: Boolean?, rating: Double?): JSONObject {
        // Only the given fields are sent: a null pin or rating leaves that value as it is.
        val body = JSONObject().put("status", status)
        if (pinned != null) body.put("is_pinned", pinned)
        if (rating != null) body.put("rating", rating)
        return obj("PATCH", "/api/v1/bgw/posts/$id", token, body)
    }

    suspend fun deletePost(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/bgw/posts/$id", token)
    suspend fun chat(token: String): List<JSONObject> = bgwObjects(array("GET", "/api/v1/bgw/chat", token))
    suspend fun deleteChat(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/bgw/chat/$id", token)
    suspend fun clearChat(token: String): JSONObject = obj("POST", "/api/v1/bgw/chat/clear", token, JSONObject())
    suspend fun comments(token: String): List<JSONObject> = bgwObjects(array("GET", "/api/v1/bgw/comments", token))
    suspend fun deleteComment(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/bgw/comments/$id", token)

    suspend fun clients(token: String, query: String): List<JSONObject> {
        val clean = query.trim()
        val qs = if (clean.isBlank()) "" else "?q=" + URLEncoder.encode(clean, "UTF-8")
        return bgwObjects(array("GET", "/api/v1/bgw/clients$qs", token))
    }

    suspend fun patchProfile(token: String, clientId: Int, body: JSONObject): JSONObject = obj("PATCH", "/api/v1/bgw/clients/$clientId/profile", token, body)
    suspend fun categories(token: String): List<JSONObject> = bgwObjects(obj("GET", "/api/v1/bgw/categories", token).optJSONArray("categories"))
    suspend fun createCategory(token: String, name: String): JSONObject = obj("POST", "/api/v1/bgw/categories", token, JSONObject().put("name", name))
    suspend fun patchCategory(token: String, id: Int, body: JSONObject): JSONObject = obj("PATCH", "/api/v1/bgw/categories/$id", token, body)
    suspend fun deleteCategory(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/bgw/categories/$id", token)

    private suspend fun array(method: String, path: String, token: String?): JSONArray = withContext(Dispatchers.IO) {
        val data = raw(method, path, token, null)
        JSONArray(if (data.isBlank()) "[]" else data)
    }

    private suspend fun obj(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(raw(method, path, token, body).ifBlank { "{}" })
    }

    private fun raw(method: String, path: String, token: String?, body: JSONObject?): String {
        val conn = URL(AppSettings.serverUrl("https://panel.example" + path)).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 35_000
        conn.setRequestProperty("Accept", "application/json")
        if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.doInput = true
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val data = stream?.bufferedReader()?.readText().orEmpty()
        if (code !in 200..299) {
            val detail = runCatching { JSONObject(data).optString("detail") }.getOrNull().orEmpty().ifBlank { data.take(180).ifBlank { "ошибка сервера" } }
            error("HTTP $code: $detail")
        }
        return data
    }
}
