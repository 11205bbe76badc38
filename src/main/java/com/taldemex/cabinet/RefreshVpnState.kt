/*
 * Runs one refresh pass for the cabinet screen: it sets busy, passes the token and every state
 * holder except busy and message to refreshAll, then reports the outcome in message. A thrown
 * exception's text becomes the message, with a fixed fallback when it has none.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun refreshVpnState(
    busy: MutableState<Boolean>,
    api: NativeVpnApi,
    token: String,
    clientQuery: MutableState<String>,
    user: MutableState<JSONObject>,
    profileQuery: MutableState<String>,
    serverNodes: MutableState<List<JSONObject>>,
    globalAccess: MutableState<JSONObject>,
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
    message: MutableState<String>,
) {
    // Raised before the suspend call so the UI observing busy can block repeat actions while it
    // runs.
    busy.value = true
    try {
        refreshAll(api, token, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes)
        message.value = "Обновлено."
    } catch (error: Exception) {
        message.value = error.message ?: "Ошибка обновления"
    } finally {
        // Placed in finally so busy is released on success, on failure and on cancellation.
        busy.value = false
    }
}
