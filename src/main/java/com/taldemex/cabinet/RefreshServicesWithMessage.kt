/*
 * Wraps a reload of the services list with UI feedback. It raises the busy flag, hands the reload
 * and all form-field updates to refreshServices, then puts either a success text or the error text
 * into message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshServicesWithMessage(
    busy: MutableState<Boolean>,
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
    message: MutableState<String>,
) {
    busy.value = true
    try {
        refreshServices(api, token, selectedClientId, services, selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes)
        message.value = "Услуги обновлены."
    } catch (error: Exception) {
        // When an exception has no message, a fixed fallback text is used, so a caught failure
        // always replaces the previous message.
        message.value = error.message ?: "Ошибка услуг"
    } finally {
        // This runs in finally, so busy is lowered whether the refresh succeeds or throws.
        busy.value = false
    }
}
