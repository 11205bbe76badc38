package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// The clients-and-services workbench's loaders and form fillers (NativeClientsServicesApp).

/** Loads the signed-in user, the request list, the clients and the selected client's services. */
suspend fun refreshAll(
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
) {
    val me = api.me(token)
    user.value = me.optJSONObject("user") ?: me
    api.cachedUser = user.value
    refreshRequests(api, token, initialServiceType, context, query, statusFilter, requests, selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId)
    refreshClients(api, token, clientQuery, clients, selectedClientId)
    refreshServices(api, token, selectedClientId, services, selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes)
}

/**
 * Reloads the requests with the search, status and service-type filters, seeds the new-form
 * notification baseline from them and refills the form from the server copy of the selected one.
 */
suspend fun refreshRequests(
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
) {
    val rows = api.serviceRequests(token, query.value, statusFilter.value, initialServiceType)
    requests.value = rows
    csSeedServiceRequestNotificationBaseline(context, rows)
    if (selectedRequestId.intValue > 0) {
        fillRequest(selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId, rows.firstOrNull { it.optInt("id") == selectedRequestId.intValue })
    }
}

/** Reloads the clients; a selected client that is no longer listed gives way to the first one. */
suspend fun refreshClients(
    api: CsApi,
    token: String,
    clientQuery: MutableState<String>,
    clients: MutableState<List<JSONObject>>,
    selectedClientId: MutableIntState,
) {
    val rows = api.clients(token, clientQuery.value)
    clients.value = rows
    if (rows.none { it.optInt("id") == selectedClientId.intValue }) {
        selectedClientId.intValue = rows.firstOrNull()?.optInt("id") ?: 0
    }
}

/** Reloads the selected client's services and refills the service form from the selected one. */
suspend fun refreshServices(
    api: CsApi,
    token: String,
    selectedClientId: MutableIntState,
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
) {
    val clientId = selectedClientId.intValue
    val rows = if (clientId > 0) api.clientServices(token, clientId) else emptyList()
    services.value = rows
    val selected = rows.firstOrNull { it.optInt("id") == selectedServiceId.intValue && selectedServiceId.intValue > 0 }
    fillService(selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes, selected)
}

/** Fills the request form from [request] (and selects its client), or clears it for null. */
fun fillRequest(
    selectedRequestId: MutableIntState,
    requestStatus: MutableState<String>,
    operatorNote: MutableState<String>,
    replyText: MutableState<String>,
    reminderDate: MutableState<String>,
    reminderWeekly: MutableState<Boolean>,
    selectedClientId: MutableIntState,
    request: JSONObject?,
) {
    selectedRequestId.intValue = request?.optInt("id") ?: 0
    requestStatus.value = request?.let { csText(it, "status") }.orEmpty().ifBlank { "new" }
    operatorNote.value = request?.let { csText(it, "operator_note") }.orEmpty()
    replyText.value = ""
    reminderDate.value = request?.let { csText(it, "reminder_date") }.orEmpty()
    reminderWeekly.value = request?.optBoolean("reminder_weekly") ?: false
    val clientId = request?.optInt("client_id") ?: 0
    if (clientId > 0) selectedClientId.intValue = clientId
}

/** Fills the service form from [service], or clears it (a new service) for null. */
fun fillService(
    selectedServiceId: MutableIntState,
    serviceName: MutableState<String>,
    serviceStatus: MutableState<String>,
    servicePeriod: MutableState<String>,
    serviceMonthly: MutableState<String>,
    serviceDiscounted: MutableState<String>,
    serviceYearly: MutableState<String>,
    serviceNote: MutableState<String>,
    serviceNotes: MutableState<String>,
    service: JSONObject?,
) {
    val row = service ?: JSONObject()
    selectedServiceId.intValue = row.optInt("id")
    serviceName.value = csText(row, "name")
    serviceStatus.value = csText(row, "status").ifBlank { "active" }
    servicePeriod.value = csText(row, "period").ifBlank { "month" }
    serviceMonthly.value = csText(row, "monthly_price")
    serviceDiscounted.value = csText(row, "discounted_price")
    serviceYearly.value = csText(row, "yearly_price")
    serviceNote.value = csText(row, "note")
    serviceNotes.value = csText(row, "notes")
}

/** The body of a service create/update: the form's fields, trimmed. */
fun csServicePayload(name: String, status: String, period: String, monthly: String, discounted: String, yearly: String, note: String, notes: String): JSONObject =
    JSONObject()
        .put("name", name.trim())
        .put("status", status.trim().ifBlank { "active" })
        .put("period", period.trim().ifBlank { "month" })
        .put("monthly_price", monthly.trim())
        .put("discounted_price", discounted.trim())
        .put("yearly_price", yearly.trim())
        .put("note", note.trim())
        .put("notes", notes.trim())
