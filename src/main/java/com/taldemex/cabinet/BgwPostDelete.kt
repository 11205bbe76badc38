/*
 * Deletes a post by id, then reloads the shared screen state with refreshAll and sets a success
 * message. busy stays true across both calls, and finally clears it on any outcome. Because both
 * calls share one try, an exception from the refresh also shows the post-delete error text, even
 * though the post may already be gone.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun bgwPostDelete(
    api: BgwApi,
    token: String,
    postId: Int,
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
    message: MutableState<String>
) {
    busy.value = true
    try {
        api.deletePost(token, postId)
        // Runs only once deletePost returns without throwing, so the lists are not reloaded after
        // a failed delete; it gets the same state holders as this function, apart from busy and
        // message.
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
            editMuteUntil
        )
        // The success text appears only after the refresh has finished.
        message.value = "Пост удален."
    } catch (e: Exception) {
        message.value = bgwErrorMessage(e, "Ошибка удаления поста", onUnauthorized)
    } finally {
        busy.value = false
    }
}
