/*
 * Exchanges the entered code for an access token. It reports progress in message and keeps busy
 * true for the length of the call. A non-blank token is handed to onToken.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class BgwLoginAction(
    private val api: BgwApi,
    private val onToken: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val code: MutableState<String>
) {
    suspend fun run() {
        busy.value = true
        message.value = "Проверяю код..."
        try {
            val result = api.loginByCode(code.value)
            val token = result.optString("access_token")
            // A blank token is thrown so that the catch below reports it like any other failure.
            if (token.isBlank()) {
                throw IllegalStateException("Сервер не вернул токен")
            } else {
                message.value = "Вход выполнен."
                onToken(token)
            }
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка входа"
        } finally {
            // This clears busy after both success and failure.
            busy.value = false
        }
    }
}
