package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Patches one post, then reloads all lists and edit fields so the screen shows the server's state;
 * busy covers both steps.
 */
suspend fun savePost(
    api: BgwApi,
    token: String,
    row: JSONObject,
    status: String,
    pinned: Boolean?,
    rating: Double?,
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
        // optInt yields 0 when the row lacks "id", so such a row patches id 0.
        api.patchPost(token, row.optInt("id"), status, pinned, rating)
        // Runs only after the patch succeeds; if this reload throws, the error text replaces the
        // success message though the post is saved.
        refreshAll(api, token, user, postStatus, postQuery, clientQuery, posts, chat, comments, clients, categories, selectedClientId, editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit, editVerified, editModerator, editLinks, editBanUntil, editMuteUntil)
        message.value = "Пост сохранен."
    } catch (err: Exception) {
        message.value = bgwErrorMessage(err, "Ошибка поста", onUnauthorized)
    } finally {
        // Cleared in finally so no failure leaves the screen stuck busy.
        busy.value = false
    }
}
