/*
 * Saves an edited service request. It reads the form state, patches the request through the API
 * and swaps the server's copy into requests. It then reschedules the request's reminder, refills
 * the form from that copy and calls onRequestsChanged. busy is cleared in finally whatever the
 * outcome.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun saveServiceRequestAction(
    api: CsApi,
    token: String,
    id: Int,
    context: Context,
    onRequestsChanged: () -> Unit,
    busy: MutableState<Boolean>,
    requestStatus: MutableState<String>,
    operatorNote: MutableState<String>,
    reminderDate: MutableState<String>,
    reminderWeekly: MutableState<Boolean>,
    requests: MutableState<List<JSONObject>>,
    selectedRequestId: MutableIntState,
    replyText: MutableState<String>,
    selectedClientId: MutableIntState,
    message: MutableState<String>
) {
    busy.value = true
    try {
        // Form values are read once before the network call, so edits made while it is suspended
        // are not sent.
        val status = requestStatus.value
        val note = operatorNote.value
        val selectedReminder = reminderDate.value
        val reminderWeeklyValue = reminderWeekly.value
        val response = api.patchServiceRequest(token, id, status, note, selectedReminder, reminderWeeklyValue)
        // Both a wrapped response of the form {"request": {...}} and a bare request object are
        // accepted.
        val updated = response.optJSONObject("request") ?: response
        // Entries are matched by id, and if none matches, nothing is added to the list.
        requests.value = requests.value.map { item ->
            if (item.optInt("id") == id) updated else item
        }
        csScheduleRequestReminder(context, updated)
        // Only a request whose status is still new keeps its notification; any other status
        // dismisses the notification for this id.
        if (csText(updated, "status") != "new") {
            csDismissServiceRequestNotification(context, id)
        }
        // The form is refilled from the saved copy, so its fields show what the server stored
        // rather than what was typed.
        fillRequest(selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId, updated)
        onRequestsChanged()
        message.value = "Заявка сохранена."
    } catch (error: Exception) {
        message.value = error.message ?: "Ошибка сохранения"
    } finally {
        busy.value = false
    }
}
