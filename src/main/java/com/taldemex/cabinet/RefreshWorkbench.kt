/*
 * Reloads all cabinet data on demand and reports the result through Compose state. It follows the
 * same shape as clearChatAndRefresh without the clear step. Busy goes up, refreshAll rewrites the
 * user, lists, filters, selected client and edit-form fields, and message gets a success note or
 * an error text. Busy drops again in finally.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshWorkbench(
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
    // Raised before the refresh and lowered only in finally, so it stays true for the whole
    // reload, including one that fails.
    busy.value = true
    try {
        // refreshAll is not given busy, message or onUnauthorized, so any exception it throws goes
        // to the catch below.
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
        // Written only after refreshAll returns without throwing.
        message.value = "Обновлено."
    } catch (e: Exception) {
        // The error text comes from bgwErrorMessage with this label and the onUnauthorized
        // callback.
        message.value = e.bgwErrorMessage("Ошибка обновления", onUnauthorized)
    } finally {
        busy.value = false
    }
}
