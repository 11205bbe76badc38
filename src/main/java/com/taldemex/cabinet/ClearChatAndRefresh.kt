/*
 * Clears the chat on the server, reloads the cabinet's data and reports the outcome through
 * Compose state holders. The busy flag covers the whole sequence. The clear request runs first.
 * Then refreshAll rewrites the user, list, filter, selection and edit-form states. Last, the
 * message state gets either the hidden-message count or an error text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun clearChatAndRefresh(
    api: BgwApi,
    token: String,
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
    // Set before any network call; the finally block clears it whether the sequence succeeds or
    // throws.
    busy.value = true
    try {
        // Runs before the refresh, so the chat list reloaded below already reflects what the
        // server hid.
        val result = api.clearChat(token)
        refreshAll(
            api,
            token,
            user,
            postStatus,
            postQuery,
            clientQuery,
            posts,
            chat,
            comments,
            clients,
            categories,
            selectedClientId,
            editDisplayName,
            editCompanyName,
            editStatusLabel,
            editTrust,
            editPostLimit,
            editTextLimit,
            editVerified,
            editModerator,
            editLinks,
            editBanUntil,
            editMuteUntil,
        )
        // A response without a "hidden" key reports 0. If refreshAll threw, this line is skipped
        // and the error text is shown in place of the count.
        message.value = "Скрыто сообщений: ${result.optInt("hidden", 0)}."
    } catch (e: Exception) {
        // Failures from clearChat and from refreshAll both land here, and the text comes from
        // bgwErrorMessage with this label and the onUnauthorized callback.
        message.value = e.bgwErrorMessage("Ошибка очистки чата", onUnauthorized)
    } finally {
        busy.value = false
    }
}
