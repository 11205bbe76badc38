/*
 * Deletes one VPN profile on the server, then updates the shared Compose state to match. The
 * caller passes in every state holder, and the function changes them in place: first the editor
 * form, then the multi-selection, then the reloaded lists, and last the user message. An error
 * from any step ends up in message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Удаляет VPN по id, сбрасывает выбор при необходимости, убирает из множества выбранных,
 * обновляет списки и сообщение «удалён».
 */
internal suspend fun deleteVpnProfileAndRefresh(
    api: NativeVpnApi,
    token: String,
    id: Int,
    busy: MutableState<Boolean>,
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
    selectedClientId: MutableIntState,
    selectedProfileIds: MutableState<Set<Int>>,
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
        api.deleteVpnProfile(token, id)
        // Only the profile loaded in the form is cleared; deleting any other profile leaves the
        // form fields as they are.
        if (selectedProfileId.intValue == id) {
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
        // Set minus builds a new set, so the assignment replaces the value: {3, 7} - 7 gives {3},
        // and an id that was never selected leaves an equal set.
        selectedProfileIds.value = selectedProfileIds.value - id
        // This runs after the deletion so the reloaded lists no longer include the removed
        // profile.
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
        )
        message.value = "VPN удалён."
    } catch (e: Exception) {
        // If the delete call throws, nothing after it runs and the form stays unchanged; if only
        // the refresh throws, the profile is already gone but the error text is still shown.
        message.value = e.message ?: "Ошибка удаления"
    } finally {
        // busy is cleared here whether the steps succeed or fail.
        busy.value = false
    }
}
