/*
 * Switches global VPN access by sending action through api.setVpnGlobalAccess and storing the
 * returned object in globalAccess. It then passes the same state holders to refreshAll. The
 * outcome is written to message and shown as a long Toast, and busy spans the whole sequence.
 */
package com.taldemex.cabinet

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun toggleGlobalAccess(
    api: NativeVpnApi,
    token: String,
    action: String,
    disabling: Boolean,
    context: Context,
    busy: MutableState<Boolean>,
    globalAccess: MutableState<JSONObject>,
    clientQuery: MutableState<String>,
    user: MutableState<JSONObject>,
    profileQuery: MutableState<String>,
    serverNodes: MutableState<List<JSONObject>>,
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
    busy.value = true
    try {
        // disabling is never sent to the api; it only picks the success text below, so the caller
        // must pass a value that matches action.
        val result = api.setVpnGlobalAccess(token, action)
        // Set before refreshAll, so the new access state stays even if the refresh throws.
        globalAccess.value = result
        refreshAll(api, token, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes)
        message.value = if (disabling) "VPN-доступ всем пользователям выключен." else "VPN-доступ пользователям разрешён."
        Toast.makeText(context, message.value, Toast.LENGTH_LONG).show()
    } catch (error: Exception) {
        message.value = error.message ?: "Ошибка аварийного управления VPN"
        // Errors from either the access call or refreshAll end up here and are shown the same way
        // as success.
        Toast.makeText(context, message.value, Toast.LENGTH_LONG).show()
    } finally {
        busy.value = false
    }
}
