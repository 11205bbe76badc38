package com.taldemex.cabinet

import org.json.JSONObject

/**
 * Suspend callback that flips one profile between paused and active, then reloads the whole
 * workbench from the server.
 */
class NativeVpnProfileToggle(
    private val row: JSONObject,
    private val api: NativeVpnApi,
    private val token: String,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val clientQuery: androidx.compose.runtime.MutableState<String>,
    private val user: androidx.compose.runtime.MutableState<JSONObject?>,
    private val profileQuery: androidx.compose.runtime.MutableState<String>,
    private val serverNodes: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val globalAccess: androidx.compose.runtime.MutableState<JSONObject?>,
    private val clients: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val profiles: androidx.compose.runtime.MutableState<List<JSONObject>>,
    private val selectedClientId: androidx.compose.runtime.MutableIntState,
    private val selectedProfileId: androidx.compose.runtime.MutableIntState,
    private val configName: androidx.compose.runtime.MutableState<String>,
    private val serverNodeId: androidx.compose.runtime.MutableState<String>,
    private val country: androidx.compose.runtime.MutableState<String>,
    private val mode: androidx.compose.runtime.MutableState<String>,
    private val securityMode: androidx.compose.runtime.MutableState<String>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val trafficLimit: androidx.compose.runtime.MutableState<String>,
    private val trafficUsed: androidx.compose.runtime.MutableState<String>,
    private val speedMbps: androidx.compose.runtime.MutableState<String>,
    private val speedLimitEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val quotaMode: androidx.compose.runtime.MutableState<String>,
    private val expiresAt: androidx.compose.runtime.MutableState<String>,
    private val notes: androidx.compose.runtime.MutableState<String>,
    private val message: androidx.compose.runtime.MutableState<String?>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Busy is raised before any network call and cleared only in finally.
        nativeVpnWorkbenchSetBusy(busy, true)
        try {
            // The direction is taken from the row snapshot: "paused" resumes, any other state
            // pauses.
            val paused = vpnState(row) == "paused"
            // optInt yields 0 when "id" is absent or not numeric, so the call then targets id 0.
            val id = row.optInt("id")
            if (paused) api.resumeVpnProfile(token, id) else api.pauseVpnProfile(token, id)
            // Runs only after the pause/resume call returned. If this refresh throws, the error
            // text is shown even though the toggle already took effect.
            nativeVpnWorkbenchRefreshAll(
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
            // row still holds the state from before the toggle
            nativeVpnWorkbenchSetMessage(message, if (vpnState(row) == "paused") "VPN возобновлён." else "VPN на паузе.")
        } catch (error: Exception) {
            // Catches failures from both the toggle and the refresh; a null exception message
            // falls back to a fixed text.
            nativeVpnWorkbenchSetMessage(message, error.message ?: "Ошибка статуса")
        } finally {
            nativeVpnWorkbenchSetBusy(busy, false)
        }
    }
}
