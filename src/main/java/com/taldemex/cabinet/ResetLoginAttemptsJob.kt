/*
 * Asks the API to reset login attempts for one account id, and reports in message whether any lock
 * was actually cleared.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal suspend fun resetLoginAttemptsJob(
    api: CuApi,
    token: String,
    id: Int,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        val result = api.resetLoginAttempts(token, id)
        val cleared = result.optInt("cleared", 0)
        // A missing "cleared" field reads as 0, so it reports that there was no active block; any
        // count above 0, such as 2, reports success.
        message.value = if (cleared > 0) "Попытки входа сброшены. Клиент может войти снова." else "Активных блокировок входа не было."
    } catch (e: Exception) {
        message.value = e.message ?: "Ошибка сброса попыток"
    } finally {
        busy.value = false
    }
}
