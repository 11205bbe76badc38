/*
 * Runs one full workbench refresh as a suspend call. It raises the busy flag, hands every request,
 * client and service state holder to refreshAll, and then reports the outcome in message. The busy
 * flag is cleared in finally, so it drops both on success and on any caught exception.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun csWorkbenchRefresh(
    busy: MutableState<Boolean>,
    api: CsApi,
    token: String,
    initialServiceType: String,
    user: MutableState<JSONObject?>,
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
    clientQuery: MutableState<String>,
    clients: MutableState<List<JSONObject>>,
    services: MutableState<List<JSONObject>>,
    selectedServiceId: MutableIntState,
    serviceName: MutableState<String>,
    serviceStatus: MutableState<String>,
    servicePeriod: MutableState<String>,
    serviceMonthly: MutableState<String>,
    serviceDiscounted: MutableState<String>,
    serviceYearly: MutableState<String>,
    serviceNote: MutableState<String>,
    serviceNotes: MutableState<String>,
    message: MutableState<String>
) {
    // The flag is raised before the try, so the finally below always clears a flag that this call
    // set.
    busy.value = true
    try {
        // Every holder except busy and message is passed by position in this fixed order, so any
        // change to refreshAll's parameter list must be mirrored here.
        refreshAll(
            api,
            token,
            initialServiceType,
            user,
            context,
            query,
            statusFilter,
            requests,
            selectedRequestId,
            requestStatus,
            operatorNote,
            replyText,
            reminderDate,
            reminderWeekly,
            selectedClientId,
            clientQuery,
            clients,
            services,
            selectedServiceId,
            serviceName,
            serviceStatus,
            servicePeriod,
            serviceMonthly,
            serviceDiscounted,
            serviceYearly,
            serviceNote,
            serviceNotes
        )
        // This line is reached only if refreshAll returns without throwing.
        message.value = "Обновлено."
    } catch (error: Exception) {
        // An exception with a null message falls back to a fixed error text, so message always
        // changes after a caught failure.
        message.value = error.message ?: "Ошибка обновления"
    } finally {
        busy.value = false
    }
}
