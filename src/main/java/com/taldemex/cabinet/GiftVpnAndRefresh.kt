/*
 * Sends a traffic gift to one VPN profile, reloads all workbench state and reports the outcome to
 * the user. The busy flag is raised first and cleared in finally, whatever happens. After the gift
 * call, a full refresh repopulates the client, profile and form states. The row's profile is then
 * taken from the refreshed list, falling back to the gift response's vpn_profile, and loaded into
 * the edit form. The resulting message is stored and shown as a long toast on both success and
 * failure.
 */
package com.taldemex.cabinet

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun giftVpnAndRefresh(api: NativeVpnApi, token: String, row: JSONObject, amount: Int, clientName: String, context: Context, busy: MutableState<Boolean>, clientQuery: MutableState<String>, user: MutableState<JSONObject?>, profileQuery: MutableState<String>, serverNodes: MutableState<List<JSONObject>>, globalAccess: MutableState<JSONObject?>, clients: MutableState<List<JSONObject>>, profiles: MutableState<List<JSONObject>>, selectedClientId: MutableIntState, selectedProfileId: MutableIntState, configName: MutableState<String>, serverNodeId: MutableState<String>, country: MutableState<String>, mode: MutableState<String>, securityMode: MutableState<String>, status: MutableState<String>, trafficLimit: MutableState<String>, trafficUsed: MutableState<String>, speedMbps: MutableState<String>, speedLimitEnabled: MutableState<Boolean>, quotaMode: MutableState<String>, expiresAt: MutableState<String>, notes: MutableState<String>, message: MutableState<String>) {
    var resultMessage: String
    setWorkbenchBusy(busy, true)
    try {
        // The row's id is the gift target; if the response lacks vpn_profile, this value is null.
        val responseProfile = api.sendVpnGift(token, row.optInt("id"), amount).optJSONObject("vpn_profile")
        val refreshed = nativeVpnWorkbenchRefreshAll(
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
            notes = notes
        )
        // Prefer the freshly reloaded profile of this row over the one in the gift response
        val refreshedProfile = refreshed.firstOrNull { it.optInt("id") == row.optInt("id") }
        val profile = refreshedProfile ?: responseProfile
        fillProfile(selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, selectedClientId, profile)
        // Missing traffic_remaining_gb counts as 0.0; with no profile at all, the message shows a
        // dash instead of a number.
        val remaining = profile?.let { trimNumber(it.optDouble("traffic_remaining_gb", 0.0)) } ?: "—"
        resultMessage = "Подарок $amount GB отправлен: $clientName. Новый остаток $remaining GB."
        setWorkbenchMessage(message, resultMessage)
        // The toast reads the message back from state, so it shows exactly what was stored.
        Toast.makeText(context, getWorkbenchMessage(message), Toast.LENGTH_LONG).show()
    } catch (exc: Exception) {
        // An exception from either the gift call or the refresh lands here; one without a message
        // falls back to the fixed gift-error text.
        resultMessage = exc.message ?: "Ошибка отправки подарка"
        setWorkbenchMessage(message, resultMessage)
        Toast.makeText(context, getWorkbenchMessage(message), Toast.LENGTH_LONG).show()
    } finally {
        setWorkbenchBusy(busy, false)
    }
}
