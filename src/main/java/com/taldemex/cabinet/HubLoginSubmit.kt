/*
 * Submits a one-time login code through HubSession while driving Compose state. The busy flag and
 * status message are updated around the call, and on success the token and user object are handed
 * to onLogin.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun hubLoginSubmit(
    session: HubSession,
    onLogin: (String, JSONObject) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    code: MutableState<String>,
) {
    busy.value = true
    message.value = "Проверяю код..."
    try {
        val login = session.loginByCode(code.value)
        // A missing or blank token throws through error(), so the catch shows that message and
        // onLogin is never called.
        val token = login.optString("access_token").ifBlank { error("Сервер не вернул токен") }
        val user = login.optJSONObject("user") ?: JSONObject()
        message.value = "Вход выполнен."
        onLogin(token, user)
    } catch (e: Exception) {
        message.value = e.message ?: "Ошибка входа"
    } finally {
        busy.value = false
    }
}
