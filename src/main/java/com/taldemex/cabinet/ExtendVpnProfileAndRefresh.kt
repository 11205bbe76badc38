/*
 * Extends one VPN profile by a fixed 30 days, then reloads cabinet state through refreshAll, which
 * receives every passed state holder except busy and message. The busy flag is set first and
 * cleared in finally, so it resets even when the extension or the refresh throws.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun extendVpnProfileAndRefresh(
    api: NativeVpnApi,
    token: String,
    row: JSONObject,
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
        // Passes the row's "id" (0 when absent, by optInt), 30 and 0. The success message below
        // also says 30 days, so it must change together with this 30.
        api.extendVpnProfile(token, row.optInt("id"), 30, 0)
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
            notes
        )
        // Set only after both the extension and the refresh succeed, so a refresh failure shows
        // its error even though the extension already went through.
        message.value = "Добавлено 30 дней."
    } catch (exc: Exception) {
        message.value = exc.message ?: "Ошибка продления"
    } finally {
        busy.value = false
    }
}
