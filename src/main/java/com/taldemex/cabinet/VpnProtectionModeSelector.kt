/*
 * Produces the callback the VPN screen calls when a protection mode is picked. It binds the access
 * flags, token, coroutine scope, permission launcher and many state holders to
 * vpnScreenSelectProtectionMode. The returned lambda takes only the chosen MyGksVpnMode and
 * forwards it together with everything else unchanged. Busy flags, pending mode fields, disclosure
 * flags and progress values are shared MutableState objects, so whatever the selection writes to
 * them reaches the composable that owns them.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Each parameter is forwarded by name, one to one. A new field in vpnScreenSelectProtectionMode
 * therefore has to be added here and at every caller of this factory.
 */
internal fun vpnProtectionModeSelector(
    vipProtectionAccess: Boolean,
    onMessage: (String) -> Unit,
    visibleProtectionModeId: String,
    context: Context,
    prefs: SharedPreferences,
    vpnAccessAllowed: Boolean,
    securityMode: String,
    scope: CoroutineScope,
    modeBusy: MutableState<Boolean>,
    vpnBusy: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    pendingProtectionAfterVpn: MutableState<String?>,
    localProtectionMode: MutableState<String>,
    localSecurityMode: MutableState<String>,
    pendingSecurityMode: MutableState<String>,
    localSecurityTouchedAt: MutableState<Long>,
    reload: () -> Unit,
    token: String,
    reportDate: String,
    shieldActions: MutableIntState,
    lastShieldAction: MutableState<String>,
    vpnConfigUrl: String,
    vpnName: String,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingDisclosureMode: MutableState<String>,
    showVpnDisclosure: MutableState<Boolean>,
    pendingVpnUrl: MutableState<String>,
    pendingVpnName: MutableState<String>,
    modeProgress: MutableState<Float>,
    modeStage: MutableState<String>
): (MyGksVpnMode) -> Unit {
    // Immutable arguments such as token, securityMode, vpnConfigUrl and the access booleans are
    // fixed when this lambda is built. If they change, the selector must be recreated, or a later
    // tap uses the earlier values.
    return { mode ->
        vpnScreenSelectProtectionMode(
            mode = mode,
            vipProtectionAccess = vipProtectionAccess,
            onMessage = onMessage,
            visibleProtectionModeId = visibleProtectionModeId,
            context = context,
            prefs = prefs,
            vpnAccessAllowed = vpnAccessAllowed,
            securityMode = securityMode,
            scope = scope,
            modeBusy = modeBusy,
            vpnBusy = vpnBusy,
            enabled = enabled,
            pendingProtectionAfterVpn = pendingProtectionAfterVpn,
            localProtectionMode = localProtectionMode,
            localSecurityMode = localSecurityMode,
            pendingSecurityMode = pendingSecurityMode,
            localSecurityTouchedAt = localSecurityTouchedAt,
            reload = reload,
            token = token,
            reportDate = reportDate,
            shieldActions = shieldActions,
            lastShieldAction = lastShieldAction,
            vpnConfigUrl = vpnConfigUrl,
            vpnName = vpnName,
            vpnPermissionLauncher = vpnPermissionLauncher,
            pendingDisclosureMode = pendingDisclosureMode,
            showVpnDisclosure = showVpnDisclosure,
            pendingVpnUrl = pendingVpnUrl,
            pendingVpnName = pendingVpnName,
            modeProgress = modeProgress,
            modeStage = modeStage
        )
    }
}
