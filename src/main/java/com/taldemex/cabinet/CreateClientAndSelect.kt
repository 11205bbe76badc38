/*
 * Checks that the new-client form holds some contact detail, sends a create request, reloads all
 * shared data, then selects the created client. busy stays true through the request and refresh
 * and is cleared in finally, while message reports success or the error. The selection is set
 * after refreshAll, so it replaces any selection the refresh leaves.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Creates a client from the form fields, reloads all data and selects the new client. */
suspend fun createClientAndSelect(
    api: NativeVpnApi,
    token: String,
    newClientName: MutableState<String>,
    newClientPhone: MutableState<String>,
    newClientEmail: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    newClientSegment: MutableState<String>,
    newClientType: MutableState<String>,
    newClientTier: MutableState<String>,
    clientQuery: MutableState<String>,
    user: MutableState<JSONObject?>,
    profileQuery: MutableState<String>,
    serverNodes: MutableState<List<JSONObject>>,
    globalAccess: MutableState<JSONObject?>,
    clients: MutableState<List<JSONObject>>,
    profiles: MutableState<List<JSONObject>>,
    selectedClientId: MutableIntState,
    selectedProfileId: MutableIntState,
    configName: MutableState<String>,
    serverNodeId: MutableState<String>,
    country: MutableState<String>,
    mode: MutableState<String>,
    securityMode: MutableState<String>,
    status: MutableState<String>,
    trafficLimit: MutableState<String>,
    trafficUsed: MutableState<String>,
    speedMbps: MutableState<String>,
    speedLimitEnabled: MutableState<Boolean>,
    quotaMode: MutableState<String>,
    expiresAt: MutableState<String>,
    notes: MutableState<String>,
) {
    val name = newClientName.value.trim()
    // At least one of name, phone or email must be non-blank after trimming; otherwise no request
    // is made and busy is untouched.
    if (name.isBlank() && newClientPhone.value.trim().isBlank() && newClientEmail.value.trim().isBlank()) {
        message.value = "Введите имя, телефон или email нового клиента."
        return
    }
    busy.value = true
    try {
        // Only the name is trimmed; phone and email are sent as typed.
        val result = api.createClient(
            token,
            name,
            newClientPhone.value,
            newClientEmail.value,
            newClientSegment.value,
            newClientType.value,
            newClientTier.value,
        )
        // Accepts a response that either wraps the client under "client" or holds its fields at
        // top level.
        val client = result.optJSONObject("client") ?: result
        refreshAll(api, token, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, "")
        // optInt gives 0 when "id" is missing or not a number.
        selectedClientId.intValue = client.optInt("id")
        // Segment, type and tier keep their values for the next creation.
        newClientName.value = ""
        newClientPhone.value = ""
        newClientEmail.value = ""
        message.value = if (newClientType.value == "self") "Пользователь создан и выбран." else "Клиент создан и выбран."
    } catch (e: Exception) {
        // Form fields stay filled on failure; a null exception message falls back to a fixed text.
        message.value = e.message ?: "Ошибка создания клиента"
    } finally {
        busy.value = false
    }
}
