/*
 * Removes one comment via the API, re-fetches all cabinet state through refreshAll, and writes a
 * success or error text into message. The busy flag is held true from the start of the request
 * until the refresh completes or throws.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Suppress("LongParameterList")
suspend fun deleteComment(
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
        // If this throws, refreshAll is skipped and the current lists keep their contents.
        api.deleteComment(token, id)
        refreshAll(
            api, token, user, postStatus, postQuery, clientQuery, posts, chat, comments, clients, categories, selectedClientId,
            editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit, editVerified,
            editModerator, editLinks, editBanUntil, editMuteUntil,
        )
        // Set only after both the delete and the full refresh succeed.
        message.value = "Комментарий удалён."
    } catch (exception: Exception) {
        // Catches exceptions from the delete and from refreshAll alike. bgwErrorMessage builds the
        // text from the exception, the fallback label and onUnauthorized.
        message.value = bgwErrorMessage(exception, "Ошибка удаления комментария", onUnauthorized)
    } finally {
        // Clears busy on every exit, including cancellation.
        busy.value = false
    }
}
