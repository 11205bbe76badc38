/*
 * Applies a status, pin or rating change to one post through the API, then reloads every list and
 * client edit field through refreshAll so the screen shows server state. The busy flag and message
 * bracket the whole sequence.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun savePost(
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
        // The post id comes from the row's "id" field, and optInt yields 0 if it is absent.
        // Nullable pinned and rating values are passed to patchPost unchanged.
        api.patchPost(token, row.optInt("id"), status, pinned, rating)
        // Runs only after the patch succeeds. A failure here also reaches the catch, so the
        // success message is not shown.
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
        message.value = "Пост сохранен."
    } catch (error: Exception) {
        // onUnauthorized is handed to bgwErrorMessage rather than called here.
        message.value = bgwErrorMessage(error, "Ошибка поста", onUnauthorized)
    } finally {
        busy.value = false
    }
}
