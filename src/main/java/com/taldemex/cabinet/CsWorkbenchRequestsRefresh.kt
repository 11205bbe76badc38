/*
 * Wraps the request reload with a busy flag and a status message: busy is set first,
 * refreshRequests receives every state holder it updates, and message then gets either a success
 * text or the exception's message with a fallback. Clearing busy in finally means a failed refresh
 * never leaves the screen stuck in its busy state.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun csWorkbenchRequestsRefresh(
    busy: MutableState<Boolean>,
    api: CsApi,
    token: String,
    initialServiceType: String,
    context: Context,
    query: MutableState<String>,
    statusFilter: MutableState<String>,
    requests: MutableState<List<JSONObject>>,
    selectedRequestId: MutableIntState,
    requestStatus: MutableState<String>,
    operatorNote: MutableState<String>,
    replyText: MutableState<String>,
    reminderDate: MutableState<String>,
    reminderWeekly: MutableState<Boolean>,
    selectedClientId: MutableIntState,
    message: MutableState<String>
) {
    busy.value = true
    try {
        refreshRequests(
            api, token, initialServiceType, context, query, statusFilter, requests, selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId
        )
        message.value = "Заявки обновлены."
    } catch (e: Exception) { message.value = e.message ?: "Ошибка заявок" } finally { busy.value = false }
}
