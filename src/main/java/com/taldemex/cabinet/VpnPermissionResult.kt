/*
 * Handles the result of the system VPN consent request by re-checking consent with
 * VpnService.prepare. If consent is held, it passes all its arguments on to startWireGuard,
 * together with the pending VPN URL and name. Otherwise it switches protection off, clears the
 * pending follow-up, stores the disabled flag and reports the refusal.
 */
package com.taldemex.cabinet

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.VpnService
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun handleVpnPermissionResult(
    result: ActivityResult,
    prefs: SharedPreferences,
    onMessage: (String) -> Unit,
    context: Context,
    pendingVpnUrl: MutableState<String>,
    pendingVpnName: MutableState<String>,
    vipProtectionAccess: Boolean,
    vpnAccessAllowed: Boolean,
    securityMode: String,
    scope: CoroutineScope,
    pendingProtectionAfterVpn: MutableState<String?>,
    localSecurityMode: MutableState<String>,
    enabled: MutableState<Boolean>,
    pendingSecurityMode: MutableState<String>,
    localSecurityTouchedAt: MutableState<Long>,
    reload: () -> Unit,
    token: String,
    vpnBusy: MutableState<Boolean>,
    localProtectionMode: MutableState<String>,
    reportDate: String,
    shieldActions: MutableIntState,
    lastShieldAction: MutableState<String>,
) {
    var granted = false
    // An OK result gets 4 checks so that a grant which settles late is still seen; any other
    // result gets a single check.
    val attempts = if (result.resultCode == Activity.RESULT_OK) 4 else 1
    repeat(attempts) { attempt ->
        val prepared = runCatching { VpnService.prepare(context) }
        // A null from prepare means consent is held, while a thrown exception or a returned Intent
        // counts as not granted; granted is never reset, so one success is enough even though the
        // loop keeps running.
        if (prepared.isSuccess && prepared.getOrNull() == null) {
            granted = true
        } else if (attempt < 3) {
            delay(200)
        }
    }
    if (granted) {
        startWireGuard(
            vipProtectionAccess = vipProtectionAccess,
            vpnAccessAllowed = vpnAccessAllowed,
            context = context,
            prefs = prefs,
            securityMode = securityMode,
            onMessage = onMessage,
            scope = scope,
            pendingProtectionAfterVpn = pendingProtectionAfterVpn,
            localSecurityMode = localSecurityMode,
            enabled = enabled,
            pendingSecurityMode = pendingSecurityMode,
            localSecurityTouchedAt = localSecurityTouchedAt,
            reload = reload,
            token = token,
            vpnBusy = vpnBusy,
            localProtectionMode = localProtectionMode,
            reportDate = reportDate,
            shieldActions = shieldActions,
            lastShieldAction = lastShieldAction,
            vpnUrlOverride = pendingVpnUrl.value,
            vpnLabel = pendingVpnName.value,
        )
    } else {
        // The stored flag is set to false together with the in-memory state so that both agree.
        enabled.value = false
        pendingProtectionAfterVpn.value = null
        prefs.edit().putBoolean("device_vpn_enabled", false).apply()
        onMessage("VPN не включён: разрешение не выдано")
    }
}
