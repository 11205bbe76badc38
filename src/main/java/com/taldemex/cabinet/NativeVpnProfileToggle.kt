/*
 * Switches one VPN profile between paused and active, then reloads the workbench and reports the
 * outcome. invoke raises busy, picks resume or pause from the row's state, calls the API, then
 * refreshes all lists and form states. busy is cleared in finally, whether the calls succeed or
 * throw.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds one profile row plus every state the refresh writes to. Because it is a suspend
 * (CoroutineScope) -> Unit, a caller can run it as a coroutine action.
 */
class NativeVpnProfileToggle(
    private val row: JSONObject,
    private val api: NativeVpnApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val clientQuery: MutableState<String>,
    private val user: MutableState<JSONObject?>,
    private val profileQuery: MutableState<String>,
    private val serverNodes: MutableState<List<JSONObject>>,
    private val globalAccess: MutableState<JSONObject?>,
    private val clients: MutableState<List<JSONObject>>,
    private val profiles: MutableState<List<JSONObject>>,
    private val selectedClientId: MutableIntState,
    private val selectedProfileId: MutableIntState,
    private val configName: MutableState<String>,
    private val serverNodeId: MutableState<String>,
    private val country: MutableState<String>,
    private val mode: MutableState<String>,
    private val securityMode: MutableState<String>,
    private val status: MutableState<String>,
    private val trafficLimit: MutableState<String>,
    private val trafficUsed: MutableState<String>,
    private val speedMbps: MutableState<String>,
    private val speedLimitEnabled: MutableState<Boolean>,
    private val quotaMode: MutableState<String>,
    private val expiresAt: MutableState<String>,
    private val notes: MutableState<String>,
    private val message: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        nativeVpnWorkbenchSetBusy(busy, true)
        try {
            // Any value from vpnState other than "paused" leads to a pause request.
            val paused = vpnState(row) == "paused"
            // optInt gives 0 when "id" is absent or not numeric, and that 0 is sent to the API as
            // is.
            val id = row.optInt("id")
            if (paused) api.resumeVpnProfile(token, id) else api.pauseVpnProfile(token, id)
            // The refresh runs only if the pause or resume call returned without throwing.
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
            // A failure in the toggle call or in the refresh lands here. An exception with no
            // message shows the generic status error text.
            nativeVpnWorkbenchSetMessage(message, error.message ?: "Ошибка статуса")
        } finally {
            nativeVpnWorkbenchSetBusy(busy, false)
        }
    }
}
