/*
 * Pauses or resumes one VPN profile depending on its current state, then reloads every piece of
 * shared screen state through refreshAll before setting a result message. Busy is raised for the
 * whole sequence and cleared on every exit.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun toggleVpnPause(
    row: JSONObject,
    api: NativeVpnApi,
    token: String,
    busy: MutableState<Boolean>,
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
    message: MutableState<String>
) {
    busy.value = true
    try {
        // The direction is decided from the row passed in, not from freshly loaded data.
        val paused = vpnState(row) == "paused"
        if (paused) api.resumeVpnProfile(token, row.optInt("id")) else api.pauseVpnProfile(token, row.optInt("id"))
        // If this reload throws, the pause or resume call has already completed, yet the catch
        // shows an error message.
        refreshAll(api, token, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes)
        // Reads the same row object again, so a row that was paused yields the resumed text.
        message.value = if (vpnState(row) == "paused") "VPN возобновлён." else "VPN на паузе."
    } catch (error: Exception) {
        message.value = error.message ?: "Ошибка статуса"
    } finally {
        busy.value = false
    }
}
