/*
 * Applies a ban or mute sanction to one user profile, then reloads the cabinet's shared state
 * through refreshAll and reports the outcome in message. The caller's Compose state holders are
 * written in place: busy brackets the whole operation, and every list, query and edit holder is
 * passed on to refreshAll to repopulate.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun banOrMuteUser(
    kind: String,
    api: BgwApi,
    token: String,
    id: Int,
    days: Int,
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
        // Any kind other than exactly "ban" is treated as a mute, so a value such as "Ban" writes
        // ad_muted_until.
        val field = if (kind == "ban") "ad_banned_until" else "ad_muted_until"
        api.patchProfile(token, id, JSONObject().put(field, bgwIsoInDays(days)))
        // This runs only after the patch succeeds. If refreshAll throws, the sanction has already
        // been sent, but message shows the error text instead of a success line.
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
        message.value =
            if (kind ==
                "ban"
            ) {
                "Автор заблокирован."
            } else {
                "Автор замьючен."
            }
    } catch (e: Exception) {
        message.value = bgwErrorMessage(e, "Ошибка санкции", onUnauthorized)
    } finally {
        // Because this is in finally, busy is cleared both on success and after any caught
        // exception.
        busy.value = false
    }
}
