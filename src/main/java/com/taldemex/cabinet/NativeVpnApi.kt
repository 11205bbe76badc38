/*
 * Wraps a JSON-over-HTTP backend for clients and VPN profiles, and keeps a bearer token and the
 * signed-in user in private SharedPreferences. loginByCode exchanges a code for a token and stores
 * it with the user object, while every other call takes its token as an argument. Each request is
 * built by open; raw writes the optional body and turns any non-2xx status into an exception; obj
 * and array run raw on the IO dispatcher and parse its text. downloadVpnConfig reads its response
 * itself and returns the body as unparsed text.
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

class NativeVpnApi(context: Context) {
    /**
     * Backs both token and cachedUser under the keys "token" and "user_json".
     */
    private val prefs = context.getSharedPreferences("native_clients_vpn", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            val edit = prefs.edit()
            // Null, empty or whitespace counts as logging out, and it also drops user_json so a
            // cached user never outlives its token.
            if (value.isNullOrBlank()) edit.remove("token").remove("user_json") else edit.putString("token", value)
            edit.apply()
        }

    /**
     * The getter yields null instead of throwing when the stored text is not valid JSON.
     */
    var cachedUser: JSONObject?
        get() = prefs.getString("user_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(value) {
            val edit = prefs.edit()
            // An object with no keys is treated like null and removes the entry.
            if (value == null || value.length() == 0) edit.remove("user_json") else edit.putString("user_json", value.toString())
            edit.apply()
        }

    suspend fun loginByCode(code: String): JSONObject {
        val body = JSONObject().put("code", code.trim())
        val result = obj("POST", "/api/v1/workspace/app-login-code/exchange", null, body)
        val newToken = result.optString("access_token")
        // Throws IllegalStateException here, before either preference is written, so the previous
        // session stays intact.
        if (newToken.isBlank()) error("Сервер не вернул токен")
        token = newToken
        // If the response has no "user" object this sets null, which removes any user left over
        // from an earlier login.
        cachedUser = result.optJSONObject("user")
        return result
    }

    suspend fun me(token: String): JSONObject = obj("GET", "/api/v1/auth/me", token)

    suspend fun clients(token: String, q: String): List<JSONObject> {
        val clean = q.trim()
        // Both branches sort newest first; the q parameter is added only when the trimmed query is
        // non-blank.
        val path = if (clean.isBlank()) "/api/v1/clients?sort_by=date&sort_dir=desc" else "/api/v1/clients?q=" + vpnUrlArg(clean) + "&sort_by=date&sort_dir=desc"
        return vpnObjects(array("GET", path, token))
    }

    suspend fun createClient(token: String, name: String, phone: String, email: String, segmentCode: String, registrationSource: String?, tier: String): JSONObject {
        val cleanName = name.trim()
        val login = compactDigits(phone.ifBlank { cleanName })
        // A blank name falls back to phone, then e-mail; a phone-like name becomes "VPN <digits>".
        val finalName = when {
            cleanName.isBlank() -> phone.trim().ifBlank { email.trim().ifBlank { "VPN client" } }
            // login comes from phone when phone is non-blank, so name "123" with phone "555" gives
            // "VPN " plus compactDigits("555"), not the name's digits.
            cleanName.all { it.isDigit() || it == '+' || it == '-' || it == ' ' } -> "VPN $login"
            else -> cleanName
        }
        // Blank segmentCode becomes "m1" and blank tier becomes "standard"; any registrationSource
        // other than "self", null included, is sent as "admin".
        val body = JSONObject()
            .put("full_name", finalName)
            .put("segment_code", segmentCode.ifBlank { "m1" })
            .put("status", "active")
            .put("cabinet_domain", "clients.example")
            .put("cabinet_tier", tier.ifBlank { "standard" })
            .put("cabinet_password", "CABINET_PASSWORD_PLACEHOLDER")
            .put("player_mode", "assigned")
            .put("registration_source", if (registrationSource == "self") "self" else "admin")
            .put("is_verified", true)
        // Phone and e-mail are left out of the body when blank rather than sent as empty strings.
        if (phone.trim().isNotBlank()) body.put("phone", phone.trim())
        if (email.trim().isNotBlank()) body.put("email", email.trim())
        return obj("POST", "/api/v1/clients", token, body)
    }

    suspend fun deleteClient(token: String, id: Int): JSONObject = obj("DELETE", "/api/v1/clients/$id", token)
    suspend fun vpnProfiles(token: String, q: String): List<JSONObject> {
        val clean = q.trim()
        val path = if (clean.isBlank()) "/api/v1/vpn/profiles" else "/api/v1/vpn/profiles?q=" + vpnUrlArg(clean)
        return vpnObjects(array("GET", path, token))
    }
    suspend fun serverNodes(token: String): List<JSONObject> = vpnObjects(array("GET", "/api/v1/server-nodes?enabled=true", token))
    suspend fun vpnGlobalAccess(token: String): JSONObject = obj("GET", "/api/v1/traffic/vpn-global-access", token)
    /**
     * Any action other than exactly "disable" is sent as "enable".
     */
    suspend fun setVpnGlobalAccess(token: String, action: String): JSONObject = obj("POST", "/api/v1/traffic/vpn-global-access", token, JSONObject().put("action", if (action == "disable") "disable" else "enable"))
    suspend fun createVpnProfile(token: String, payload: JSONObject): JSONObject = obj("POST", "/api/v1/vpn/profiles", token, payload)
    suspend fun patchVpnProfile(token: String, profileId: Int, payload: JSONObject): JSONObject = obj("PATCH", "/api/v1/vpn/profiles/$profileId", token, payload)
    suspend fun pauseVpnProfile(token: String, profileId: Int): JSONObject = obj("POST", "/api/v1/vpn/profiles/$profileId/pause", token)
    suspend fun resumeVpnProfile(token: String, profileId: Int): JSONObject = obj("POST", "/api/v1/vpn/profiles/$profileId/resume", token)
    /**
     * days and extraGb are sent as given, with no range check on this side.
     */
    suspend fun extendVpnProfile(token: String, profileId: Int, days: Int, extraGb: Int): JSONObject = obj("POST", "/api/v1/vpn/profiles/$profileId/extend", token, JSONObject().put("days", days).put("extra_gb", extraGb))
    suspend fun sendVpnGift(token: String, profileId: Int, amountGb: Int): JSONObject = obj("POST", "/api/v1/vpn/profiles/$profileId/gift", token, JSONObject().put("amount_gb", amountGb))
    suspend fun deleteVpnProfile(token: String, profileId: Int): JSONObject = obj("DELETE", "/api/v1/vpn/profiles/$profileId", token)

    suspend fun downloadVpnConfig(token: String, profileId: Int): VpnDownload = withContext(Dispatchers.IO) {
        val conn = open("GET", "/api/v1/vpn/profiles/$profileId/download", token, null)
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // The message keeps at most 160 characters of the error body and uses a fixed text when
        // that body is blank.
        if (code !in 200..299) error("HTTP $code: ${body.take(160).ifBlank { "ошибка скачивания" } }")
        // "vpn-<id>.conf" is the fallback name handed to fileNameFromResponse.
        VpnDownload(fileNameFromResponse(conn, "vpn-$profileId.conf"), body).also { conn.disconnect() }
    }

    private suspend fun array(method: String, path: String, token: String?): JSONArray = withContext(Dispatchers.IO) {
        val data = raw(method, path, token, null)
        // A blank body becomes an empty array; a body that is not a JSON array makes JSONArray
        // throw.
        JSONArray(if (data.isBlank()) "[]" else data)
    }

    private suspend fun obj(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val data = raw(method, path, token, body)
        // A blank body, such as an empty success response, becomes an empty object.
        JSONObject(data.ifBlank { "{}" })
    }

    private fun raw(method: String, path: String, token: String?, body: JSONObject?): String {
        val conn = open(method, path, token, body)
        // The body has to be written before responseCode is read, because reading the code sends
        // the request.
        if (body != null) {
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }
        val code = conn.responseCode
        // errorStream can be null, and orEmpty then makes data an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val data = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        if (code !in 200..299) {
            // Prefers the JSON "detail" field, then the first 180 characters of the body, then a
            // fixed text; a 404 with {"detail":"Not found"} throws "HTTP 404: Not found".
            val detail = runCatching { JSONObject(data).optString("detail") }.getOrNull().orEmpty().ifBlank { data.take(180).ifBlank { "ошибка сервера" } }
            error("HTTP $code: $detail")
        }
        return data
    }

    private fun open(method: String, path: String, token: String?, body: JSONObject?): HttpURLConnection {
        val conn = URL(AppSettings.serverUrl("https://vpn-api.example" + path)).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Waits up to 10 s to connect and 35 s per read.
        conn.connectTimeout = 10_000
        conn.readTimeout = 35_000
        conn.setRequestProperty("Accept", "application/json")
        // No Authorization header is sent when the token is null or blank, as in the code exchange
        // in loginByCode.
        if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.doInput = true
        return conn
    }
}
