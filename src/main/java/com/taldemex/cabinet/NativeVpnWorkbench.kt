package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

// The VPN admin workbench's shared steps. The workbench keeps its data in the host's state holders
// (NativeVpnAdminApp); the action files pass them here. A profile's keys are the editor fields in
// snake_case (config_name, server_node_id, traffic_limit_gb, ...), plus client_id and the server's
// traffic_remaining_gb.

/**
 * Reloads the signed-in user, the clients (searched by [clientSearch]), the VPN profiles (searched
 * by profileQuery), the enabled server nodes and the global VPN-access state, then keeps the editor
 * in step with the reloaded copy of its profile (cleared when that profile is no longer listed).
 * Returns the reloaded profiles. Errors go to the caller.
 */
suspend fun nativeVpnWorkbenchRefreshAll(
    api: NativeVpnApi,
    token: String,
    clientQuery: MutableState<String>,
    user: MutableState<in JSONObject>,
    profileQuery: MutableState<String>,
    serverNodes: MutableState<List<JSONObject>>,
    globalAccess: MutableState<in JSONObject>,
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
    clientSearch: String = clientQuery.value,
): List<JSONObject> {
    user.value = api.me(token)
    clients.value = api.clients(token, clientSearch)
    val loaded = api.vpnProfiles(token, profileQuery.value)
    profiles.value = loaded
    serverNodes.value = api.serverNodes(token)
    globalAccess.value = api.vpnGlobalAccess(token)
    if (selectedProfileId.intValue != 0) {
        val current = loaded.firstOrNull { it.optInt("id") == selectedProfileId.intValue }
        fillProfile(selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, selectedClientId, current)
    }
    return loaded
}

/** The same reload under the name most actions use. */
suspend fun refreshAll(
    api: NativeVpnApi,
    token: String,
    clientQuery: MutableState<String>,
    user: MutableState<in JSONObject>,
    profileQuery: MutableState<String>,
    serverNodes: MutableState<List<JSONObject>>,
    globalAccess: MutableState<in JSONObject>,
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
    clientSearch: String = clientQuery.value,
) {
    nativeVpnWorkbenchRefreshAll(api, token, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, clientSearch)
}

/**
 * Loads a profile into the editor and selects it and its client; null empties the editor and
 * selects no profile, leaving the selected client as it is.
 */
fun fillProfile(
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
    item: JSONObject?,
) {
    selectedProfileId.intValue = item?.optInt("id") ?: 0
    configName.value = item?.optString("config_name").orEmpty()
    serverNodeId.value = item?.optInt("server_node_id")?.takeIf { it > 0 }?.toString().orEmpty()
    country.value = item?.optString("country").orEmpty()
    mode.value = item?.optString("mode").orEmpty()
    securityMode.value = item?.optString("security_mode").orEmpty()
    status.value = item?.optString("status").orEmpty()
    trafficLimit.value = item?.let { trimNumber(it.optDouble("traffic_limit_gb", 0.0)) }.orEmpty()
    trafficUsed.value = item?.let { trimNumber(it.optDouble("traffic_used_gb", 0.0)) }.orEmpty()
    speedMbps.value = item?.optInt("speed_mbps")?.takeIf { it > 0 }?.toString().orEmpty()
    speedLimitEnabled.value = item?.optBoolean("speed_limit_enabled") ?: false
    quotaMode.value = item?.optString("quota_mode").orEmpty()
    expiresAt.value = item?.optString("expires_at").orEmpty()
    notes.value = item?.optString("notes").orEmpty()
    item?.optInt("client_id")?.takeIf { it > 0 }?.let { selectedClientId.intValue = it }
}

/** The editor's fields as the profile payload of POST/PATCH /api/v1/vpn/profiles. */
fun nativeVpnProfilePayload(
    clientId: Int,
    configName: String,
    serverNodeId: String,
    country: String,
    mode: String,
    securityMode: String,
    status: String,
    trafficLimit: String,
    trafficUsed: String,
    speedMbps: String,
    speedLimitEnabled: Boolean,
    quotaMode: String,
    expiresAt: String,
    notes: String,
): JSONObject = JSONObject()
    .put("client_id", clientId)
    .put("config_name", configName.trim())
    .put("server_node_id", serverNodeId.trim().toIntOrNull() ?: JSONObject.NULL)
    .put("country", country.trim())
    .put("mode", mode.trim())
    .put("security_mode", securityMode.trim())
    .put("status", status.trim().ifBlank { "active" })
    .put("traffic_limit_gb", trafficLimit.trim().replace(',', '.').toDoubleOrNull() ?: 0.0)
    .put("traffic_used_gb", trafficUsed.trim().replace(',', '.').toDoubleOrNull() ?: 0.0)
    .put("speed_mbps", speedMbps.trim().toIntOrNull() ?: 0)
    .put("speed_limit_enabled", speedLimitEnabled)
    .put("quota_mode", quotaMode.trim())
    .put("expires_at", expiresAt.trim())
    .put("notes", notes.trim())

/** Editor presets: key to button label. */
val NativeVpnPresets = listOf("trial" to "Пробный 7 дней", "month" to "Месяц 100 GB", "unlimited" to "Безлимит на год")

/** Fills the editor's tariff fields from a preset of [NativeVpnPresets]; an unknown key changes nothing. */
fun nativeVpnWorkbenchApplyPreset(
    mode: MutableState<String>,
    securityMode: MutableState<String>,
    quotaMode: MutableState<String>,
    trafficLimit: MutableState<String>,
    speedMbps: MutableState<String>,
    speedLimitEnabled: MutableState<Boolean>,
    status: MutableState<String>,
    expiresAt: MutableState<String>,
    notes: MutableState<String>,
    preset: String,
) {
    // quota, GB, Mbps (0 = no speed limit), days
    val (quota, gb, mbps, days) = when (preset) {
        "trial" -> listOf("total", "5", "20", "7")
        "month" -> listOf("monthly", "100", "0", "30")
        "unlimited" -> listOf("unlimited", "0", "0", "365")
        else -> return
    }
    mode.value = "full"
    securityMode.value = "millo_vpn"
    quotaMode.value = quota
    trafficLimit.value = gb
    speedMbps.value = if (mbps == "0") "" else mbps
    speedLimitEnabled.value = mbps != "0"
    status.value = "active"
    val until = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days.toInt()) }.time
    expiresAt.value = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(until)
    if (notes.value.isBlank()) notes.value = NativeVpnPresets.first { it.first == preset }.second
}

fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

fun setWorkbenchBusy(busy: MutableState<Boolean>, value: Boolean) = setBusy(busy, value)

fun nativeVpnWorkbenchSetBusy(busy: MutableState<Boolean>, value: Boolean) = setBusy(busy, value)

fun setMessage(message: MutableState<String>, text: String) {
    message.value = text
}

fun setWorkbenchMessage(message: MutableState<String>, text: String) = setMessage(message, text)

fun getWorkbenchMessage(message: MutableState<String>): String = message.value

fun nativeVpnWorkbenchSetMessage(message: MutableState<String?>, text: String) {
    message.value = text
}

fun setSelectedProfileIds(state: MutableState<Set<Int>>, value: Set<Int>) {
    state.value = value
}

/** A profile's state: its status ("active", "paused", ...), "active" when the server gave none. */
fun vpnState(row: JSONObject): String = row.optString("status").trim().lowercase().ifBlank { "active" }

/** A client's VPN state from its profiles: "none" without any, "active" when one is not paused, else "paused". */
fun clientVpnState(client: JSONObject, profiles: List<JSONObject>): String = when {
    profiles.isEmpty() -> "none"
    profiles.any { vpnState(it) != "paused" } -> "active"
    else -> "paused"
}

/** The profiles of one client. */
fun profilesFor(profiles: MutableState<List<JSONObject>>, clientId: Int): List<JSONObject> =
    profiles.value.filter { it.optInt("client_id") == clientId }

/** The server node a profile runs on, or an empty object when it is not among the loaded nodes. */
fun nodeFor(serverNodes: MutableState<List<JSONObject>>, profile: JSONObject): JSONObject {
    val id = profile.optInt("server_node_id")
    return serverNodes.value.firstOrNull { id != 0 && it.optInt("id") == id } ?: JSONObject()
}

/** A GB amount with at most two decimals and no trailing zeros: 12.0 -> "12", 2.50 -> "2.5". */
fun trimNumber(value: Double): String =
    BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** A profile's traffic: used, used against the package (gifts lower it), limit, remaining and the bar's fill. */
fun vpnTrafficStats(profile: JSONObject): VpnTrafficStats {
    val used = profile.optDouble("traffic_used_gb", 0.0)
    val limit = profile.optDouble("traffic_limit_gb", 0.0)
    val hasLimit = limit > 0
    val remaining = if (hasLimit) profile.optDouble("traffic_remaining_gb", (limit - used).coerceAtLeast(0.0)) else 0.0
    val packageUsed = if (hasLimit) (limit - remaining).coerceAtLeast(0.0) else used
    val ratio = if (hasLimit) (packageUsed / limit).coerceIn(0.0, 1.0).toFloat() else 0f
    return VpnTrafficStats(used, packageUsed, limit, remaining, hasLimit, ratio)
}
