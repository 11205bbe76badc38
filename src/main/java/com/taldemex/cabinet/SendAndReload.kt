/*
 * Sends a direct message and, on success, shows the returned items, clears the draft and reloads;
 * any exception goes to onMessage instead.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendAndReload(
    token: String,
    target: JSONObject,
    nextBody: String,
    reload: () -> Unit,
    onMessage: (String) -> Unit,
    messages: MutableState<List<JSONObject>>,
    body: MutableState<String>,
) {
    try {
        // If this throws, nothing below runs, so the draft text and message list stay as they
        // were.
        val result = Spi4kaApi.sendDirectMessage(token, target.optInt("id"), nextBody)
        messages.value = result.arr("items").objects()
        body.value = ""
        reload()
    } catch (e: Exception) {
        // Exceptions without a message get a fixed fallback text.
        onMessage(e.message ?: "Сообщение не отправлено")
    }
}
