/*
 * Deletes one VPN client through the API and then brings the screen state back in line with the
 * server. The busy flag covers the whole operation. A deleted client that is currently selected is
 * deselected, and fillProfile is called with null before refreshAll reloads everything. The
 * outcome is reported as text in message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun deleteClientAndRefresh(
    api: NativeVpnApi,
    token: String,
    id: Int,
    busy: MutableState<Boolean>,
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
    clientQuery: MutableState<String>,
    user: MutableState<JSONObject>,
    profileQuery: MutableState<String>,
    serverNodes: MutableState<List<JSONObject>>,
    globalAccess: MutableState<JSONObject>,
    clients: MutableState<List<JSONObject>>,
    profiles: MutableState<List<JSONObject>>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        // If this call throws, nothing below runs: the selection, form and lists stay as they were
        // and only message changes.
        api.deleteClient(token, id)
        // Only a client that is currently selected is cleared here; deleting any other client
        // leaves the selected client and the form fields untouched.
        if (selectedClientId.intValue == id) {
            selectedClientId.intValue = 0
            fillProfile(
                selectedProfileId,
                configName,
                serverNodeId,
                country,
                mode,
                securityMode,
                status,
                trafficLimit,
                trafficUsed,
                speedMbps,
                speedLimitEnabled,
                quotaMode,
                expiresAt,
                notes,
                selectedClientId,
                null,
            )
        }
        // This runs after every successful delete, whether or not the selection changed, and its
        // last argument is an empty string. If it throws, the catch replaces the success text with
        // that error even though the client is already deleted.
        refreshAll(
            api,
            token,
            clientQuery,
            user,
            profileQuery,
            serverNodes,
            globalAccess,
            clients,
            profiles,
            selectedClientId,
            selectedProfileId,
            configName,
            serverNodeId,
            country,
            mode,
            securityMode,
            status,
            trafficLimit,
            trafficUsed,
            speedMbps,
            speedLimitEnabled,
            quotaMode,
            expiresAt,
            notes,
            "",
        )
        message.value = "Клиент удалён."
    } catch (error: Exception) {
        // An exception whose message is null gets the fixed Russian fallback text.
        message.value = error.message ?: "Ошибка удаления клиента"
    } finally {
        busy.value = false
    }
}
