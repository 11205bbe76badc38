/*
 * Reloads comments through BgwApi into Compose state, holding busy true for the call and turning
 * any exception into the message via bgwErrorMessage.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun refreshComments(
    api: BgwApi,
    token: String,
    onUnauthorized: () -> Unit,
    busy: MutableState<Boolean>,
    comments: MutableState<List<JSONObject>>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        // If the call throws, this assignment is skipped and the previous comments list stays in
        // place.
        comments.value = api.comments(token)
        message.value = "Комментарии обновлены."
    } catch (err: Exception) {
        message.value = bgwErrorMessage(err, "Ошибка загрузки комментариев", onUnauthorized)
    } finally {
        busy.value = false
    }
}
