/*
 * Reloads the VPN profile list for the current query and then the server node list, reporting the
 * result in message while busy stays true.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshVpnProfiles(
    api: NativeVpnApi,
    token: String,
    busy: MutableState<Boolean>,
    profileQuery: MutableState<String>,
    profiles: MutableState<List<JSONObject>>,
    serverNodes: MutableState<List<JSONObject>>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        // If this throws, nodes are not reloaded, profiles keeps its old value and the error text
        // replaces the message.
        profiles.value = api.vpnProfiles(token, profileQuery.value)
        // Keep the previous node list if it can't be loaded
        serverNodes.value = try { api.serverNodes(token) } catch (error: Exception) { serverNodes.value }
        message.value = "VPN список обновлён."
    } catch (error: Exception) {
        message.value = error.message ?: "Ошибка VPN списка"
    } finally {
        busy.value = false
    }
}
