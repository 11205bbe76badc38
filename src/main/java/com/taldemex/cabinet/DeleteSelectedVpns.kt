/*
 * Deletes a batch of VPN profiles through NativeVpnApi. It then clears the profile selection,
 * fills the edit form with no item through fillProfile, and reloads the data through refreshAll.
 * All UI state arrives as Compose state holders and is written in place. busy brackets the whole
 * sequence, and message reports how it ended.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Deletion runs one id at a time. If a delete throws, the later ids are not attempted, the earlier
 * ones stay deleted, and selectedProfileIds keeps its old set.
 */
internal suspend fun deleteSelectedVpns(
    ids: List<Int>,
    busy: MutableState<Boolean>,
    api: NativeVpnApi,
    token: String,
    selectedProfileIds: MutableState<Set<Int>>,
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
    clientQuery: MutableState<String>,
    user: MutableState<JSONObject>,
    profileQuery: MutableState<String>,
    serverNodes: MutableState<List<JSONObject>>,
    globalAccess: MutableState<JSONObject>,
    clients: MutableState<List<JSONObject>>,
    profiles: MutableState<List<JSONObject>>,
    message: MutableState<String>,
) {
    // This is set before the try, so the finally block resets it even when the first call throws.
    setBusy(busy, true)
    try {
        // With an empty ids list no request is sent, but the selection is still cleared, the data
        // is reloaded and the success message is shown. With ids [3, 7], a failure on 3 means 7 is
        // never sent.
        ids.forEach { api.deleteVpnProfile(token, it) }
        setSelectedProfileIds(selectedProfileIds, emptySet())
        // Passing item = null means the form is not filled from a profile that was just deleted.
        fillProfile(
            selectedProfileId = selectedProfileId,
            configName = configName,
            serverNodeId = serverNodeId,
            country = country,
            mode = mode,
            securityMode = securityMode,
            status = status,
            trafficLimit = trafficLimit,
            trafficUsed = trafficUsed,
            speedMbps = speedMbps,
            speedLimitEnabled = speedLimitEnabled,
            quotaMode = quotaMode,
            expiresAt = expiresAt,
            notes = notes,
            selectedClientId = selectedClientId,
            item = null,
        )
        // This runs after every deletion has returned, so the reload comes after them. It receives
        // the same form fields as fillProfile, so it can also write to them.
        refreshAll(
            api = api,
            token = token,
            clientQuery = clientQuery,
            user = user,
            profileQuery = profileQuery,
            serverNodes = serverNodes,
            globalAccess = globalAccess,
            clients = clients,
            profiles = profiles,
            selectedClientId = selectedClientId,
            selectedProfileId = selectedProfileId,
            configName = configName,
            serverNodeId = serverNodeId,
            country = country,
            mode = mode,
            securityMode = securityMode,
            status = status,
            trafficLimit = trafficLimit,
            trafficUsed = trafficUsed,
            speedMbps = speedMbps,
            speedLimitEnabled = speedLimitEnabled,
            quotaMode = quotaMode,
            expiresAt = expiresAt,
            notes = notes,
        )
        setMessage(message, "Выбранные VPN удалены.")
    } catch (exc: Exception) {
        // Falls back to a fixed text when the exception has no message, and the success text is
        // not set.
        setMessage(message, exc.message ?: "Ошибка удаления")
    } finally {
        setBusy(busy, false)
    }
}
