/*
 * Runs refreshAll as a user-triggered search, keeping busy set while it runs and reporting success
 * or the error text through message. Every piece of screen state is passed through to refreshAll
 * unchanged.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshAllSearch(
    busy: MutableState<Boolean>,
    clientQuery: MutableState<String>,
    api: NativeVpnApi,
    token: String,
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
    message: MutableState<String>
) {
    // Set before the suspend call so the screen shows work in progress; the finally block clears
    // it whether the call succeeds or throws.
    busy.value = true
    try {
        // clientQuery goes in twice: once as the state object, and once as its current text, read
        // here before the call suspends.
        refreshAll(api, token, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, clientQuery.value)
        message.value = "Поиск выполнен."
    } catch (exc: Exception) {
        // An Exception with no message falls back to a generic search-error text; other Throwables
        // skip this branch but still clear busy in finally.
        message.value = exc.message ?: "Ошибка поиска"
    } finally {
        busy.value = false
    }
}
