/*
 * Resets a client's login attempts and reports how many were cleared, keeping busy raised only
 * while the call runs.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

private suspend fun resetLoginAttempts(
    api: CsApi,
    token: String,
    clientId: Int,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        val result = api.resetClientLoginAttempts(token, clientId)
        // If cleared is missing or not numeric, optInt uses 0.
        message.value = "Попытки входа сброшены. Очищено: ${result.optInt("cleared", 0)}."
    } catch (error: Exception) {
        message.value = error.message ?: "Ошибка сброса попыток входа"
    } finally {
        busy.value = false
    }
}
