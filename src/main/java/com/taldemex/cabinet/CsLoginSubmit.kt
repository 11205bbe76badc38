/*
 * Sends the entered code to loginByCode and reports progress and the outcome through shared
 * Compose states. A non-blank access token is then passed to onToken.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CsLoginSubmit(
    private val api: CsApi,
    private val onToken: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val code: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the request and cleared only in finally, so busy drops on success and on
        // failure alike.
        busy.value = true
        message.value = "Проверяю код..."
        try {
            val result = api.loginByCode(code.value)
            val token = csText(result, "access_token")
            // A blank token is thrown here so that the catch shows its text in message.
            if (token.isBlank()) error("Сервер не вернул токен")
            message.value = "Вход выполнен."
            onToken(token)
        } catch (error: Exception) {
            message.value = error.message ?: "Ошибка входа"
        } finally {
            busy.value = false
        }
    }
}
