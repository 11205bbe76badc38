/*
 * Deletes one chat entry through the API, then reloads all cabinet state shown on screen and
 * reports the outcome in message. busy stays true for the whole sequence, from the request until
 * the refresh finishes or fails.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Suppress("LongParameterList")
suspend fun deleteChat(
    api: BgwApi,
    token: String,
    id: Int,
    onUnauthorized: () -> Unit,
    busy: MutableState<Boolean>,
    user: MutableState<JSONObject?>,
    postStatus: MutableState<String>,
    postQuery: MutableState<String>,
    clientQuery: MutableState<String>,
    posts: MutableState<List<JSONObject>>,
    chat: MutableState<List<JSONObject>>,
    comments: MutableState<List<JSONObject>>,
    clients: MutableState<List<JSONObject>>,
    categories: MutableState<List<JSONObject>>,
    selectedClientId: MutableIntState,
    editDisplayName: MutableState<String>,
    editCompanyName: MutableState<String>,
    editStatusLabel: MutableState<String>,
    editTrust: MutableState<String>,
    editPostLimit: MutableState<String>,
    editTextLimit: MutableState<String>,
    editVerified: MutableState<Boolean>,
    editModerator: MutableState<Boolean>,
    editLinks: MutableState<Boolean>,
    editBanUntil: MutableState<String>,
    editMuteUntil: MutableState<String>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        // refreshAll runs only after this call returns, so a failed delete leaves every list and
        // edit field as it was.
        api.deleteChat(token, id)
        refreshAll(
            api, token, user, postStatus, postQuery, clientQuery, posts, chat, comments, clients, categories, selectedClientId,
            editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit, editVerified,
            editModerator, editLinks, editBanUntil, editMuteUntil,
        )
        message.value = "Сообщение удалено."
    } catch (exception: Exception) {
        // Failures from both the delete and refreshAll end up here. The text comes from
        // bgwErrorMessage, which is given the exception, a fallback label and onUnauthorized.
        message.value = bgwErrorMessage(exception, "Ошибка удаления сообщения", onUnauthorized)
    } finally {
        // Runs on success, failure and coroutine cancellation, so busy is reset on every exit
        // path.
        busy.value = false
    }
}
