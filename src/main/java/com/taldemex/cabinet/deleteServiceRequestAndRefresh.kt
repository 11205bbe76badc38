/*
 * Deletes a service request, dismisses its notification, passes null to fillRequest if the deleted
 * request was selected, reloads the requests and then calls onRequestsChanged. Any exception skips
 * the remaining steps and sets an error message; busy is reset in finally either way.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// fillRequest and refreshRequests are the workbench's own helpers, bound to its state by the caller.
internal suspend fun deleteServiceRequestAndRefresh(
    api: CsApi,
    token: String,
    id: Int,
    context: Context,
    onRequestsChanged: () -> Unit,
    busy: MutableState<Boolean>,
    selectedRequestId: MutableIntState,
    message: MutableState<String>,
    fillRequest: (JSONObject?) -> Unit,
    refreshRequests: suspend () -> Unit
) {
    busy.value = true
    try {
        api.deleteServiceRequest(token, id)
        // Reached only after the server delete succeeds.
        csDismissServiceRequestNotification(context, id)
        if (selectedRequestId.intValue == id) {
            fillRequest(null)
        }
        refreshRequests()
        onRequestsChanged()
        message.value = "Заявка удалена."
    } catch (e: Exception) {
        message.value = e.message ?: "Ошибка удаления"
    } finally {
        busy.value = false
    }
}
