/*
 * Resets a client's login attempts through the API and writes the returned cleared count into
 * message, keeping busy raised for the duration of the call.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

suspend fun resetClientLoginAttemptsAction(
    api: CsApi,
    token: String,
    clientId: Int,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val result = api.resetClientLoginAttempts(token, clientId)
        // optInt yields 0 when the response has no cleared field, so a response of {} shows a
        // count of 0.
        message.value = "Попытки входа сброшены. Очищено: ${result.optInt("cleared", 0)}."
    } catch (error: Exception) {
        message.value = error.message ?: "Ошибка сброса попыток входа"
    } finally {
        busy.value = false
    }
}
