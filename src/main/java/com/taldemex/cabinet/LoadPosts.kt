/*
 * Fetches the post list from BgwApi, filtered by the current status and search query. It stores
 * the result or an error message in shared Compose state and raises the busy flag around the
 * request.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadPosts(
    api: BgwApi,
    token: String,
    onUnauthorized: () -> Unit,
    busy: MutableState<Boolean>,
    postStatus: MutableState<String>,
    postQuery: MutableState<String>,
    posts: MutableState<List<JSONObject>>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        posts.value = api.posts(token, postStatus.value, postQuery.value)
        message.value = "Посты обновлены."
    } catch (error: Exception) {
        message.value = bgwErrorMessage(error, "Ошибка постов", onUnauthorized)
    } finally {
        // Cleared in finally so the busy flag drops after both success and failure.
        busy.value = false
    }
}
