/*
 * Saves the service form. The eight field values are packed by csServicePayload and sent as an
 * update or a create, depending on selectedServiceId, and the list that comes back replaces
 * services. Busy stays raised for the whole sequence, and message shows either success or the
 * error text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveService(
    api: CsApi,
    token: String,
    clientId: Int,
    busy: MutableState<Boolean>,
    serviceName: MutableState<String>,
    serviceStatus: MutableState<String>,
    servicePeriod: MutableState<String>,
    serviceMonthly: MutableState<String>,
    serviceDiscounted: MutableState<String>,
    serviceYearly: MutableState<String>,
    serviceNote: MutableState<String>,
    serviceNotes: MutableState<String>,
    selectedServiceId: MutableIntState,
    services: MutableState<List<JSONObject>>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        val payload = csServicePayload(
            serviceName.value,
            serviceStatus.value,
            servicePeriod.value,
            serviceMonthly.value,
            serviceDiscounted.value,
            serviceYearly.value,
            serviceNote.value,
            serviceNotes.value,
        )
        // A selected service is updated in place, otherwise a new one is created for the client.
        services.value = if (selectedServiceId.intValue > 0) {
            // For example, selectedServiceId 12 patches service 12, while 0 creates a new service
            // under clientId. Both branches give the list stored in services.
            api.patchClientService(token, selectedServiceId.intValue, payload)
        } else {
            api.createClientService(token, clientId, payload)
        }
        // This line is reached only when the API call returned without throwing, so a failed save
        // leaves the form fields as the user typed them.
        fillService(selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes, null)
        message.value = "Услуга сохранена."
    } catch (error: Exception) {
        message.value = error.message ?: "Ошибка услуги"
    } finally {
        busy.value = false
    }
}
