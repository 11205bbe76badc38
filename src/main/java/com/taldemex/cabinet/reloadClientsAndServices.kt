/*
 * Reloads the client list and then the services for the selected client in one pass, writing
 * results into Compose state holders. The busy flag is raised for the whole pass, and the message
 * reports success or the first error.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun reloadClientsAndServices(
    busy: MutableState<Boolean>,
    api: CsApi,
    token: String,
    clientQuery: MutableState<String>,
    clients: MutableState<List<JSONObject>>,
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
    message: MutableState<String>
) {
    busy.value = true
    try {
        refreshClients(api, token, clientQuery, clients, selectedClientId)
        // Runs after refreshClients and reads the same selectedClientId holder, so services follow
        // whatever client selection that call leaves.
        refreshServices(api, token, selectedClientId, services, selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes)
        message.value = "Клиенты обновлены."
    } catch (e: Exception) {
        // An exception from either refresh ends the pass, so a failed client reload skips the
        // service reload; the fixed text covers exceptions that carry no message.
        message.value = e.message ?: "Ошибка клиентов"
    } finally {
        // Cleared on both success and failure.
        busy.value = false
    }
}
