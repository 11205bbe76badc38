/*
 * Posts the operator's reply text and chosen status for one service request. The request returned
 * by the server replaces the matching entry in the local list, and the editing fields are refilled
 * from it. The caller is told the list changed.
 */
package com.taldemex.cabinet

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun sendServiceRequestReply(
    api: CsApi,
    token: String,
    id: Int,
    context: Context,
    onRequestsChanged: () -> Unit,
    busy: MutableState<Boolean>,
    replyText: MutableState<String>,
    requestStatus: MutableState<String>,
    requests: MutableState<List<JSONObject>>,
    selectedRequestId: MutableIntState,
    operatorNote: MutableState<String>,
    reminderDate: MutableState<String>,
    reminderWeekly: MutableState<Boolean>,
    selectedClientId: MutableIntState,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val payload = api.sendServiceRequestMessage(
            token,
            id,
            replyText.value,
            requestStatus.value
        )
        // Accepts a response that either wraps the request under "request" or is the request
        // itself.
        val updated = payload.optJSONObject("request") ?: payload
        // Matches entries by id, so every entry with this id is replaced. If none matches, the
        // list is unchanged, but the form is still filled below.
        requests.value = requests.value.map { if (it.optInt("id") == id) updated else it }
        // Once the request is no longer new, its notification is no longer needed
        if (csText(updated, "status") != "new") csDismissServiceRequestNotification(context, id)
        // Refills the same replyText and requestStatus holders that were sent, so the form now
        // shows the server's version of the request.
        fillRequest(selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId, updated)
        // Runs only after local state is updated; any exception above skips it.
        onRequestsChanged()
        message.value = "Ответ добавлен."
    } catch (e: Exception) {
        message.value = e.message ?: "Ошибка ответа"
    } finally {
        // Cleared on both success and failure.
        busy.value = false
    }
}
