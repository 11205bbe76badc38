/*
 * Reloads the chat list through BgwApi into Compose state, setting a status message on success or
 * an error text from bgwErrorMessage on failure.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun refreshChat(
    api: BgwApi,
    token: String,
    onUnauthorized: () -> Unit,
    busy: MutableState<Boolean>,
    chat: MutableState<List<JSONObject>>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        chat.value = api.chat(token)
        message.value = "Чат обновлен."
    } catch (err: Exception) {
        message.value = bgwErrorMessage(err, "Ошибка чата", onUnauthorized)
    } finally {
        // Reset in finally, so busy clears after either outcome.
        busy.value = false
    }
}
