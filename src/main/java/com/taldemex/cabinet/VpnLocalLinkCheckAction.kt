/*
 * Builds the click handler for the VPN screen's local link check. It captures the current mode,
 * score and state holders so the check can run later with them.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun vpnLocalLinkCheckAction(
    context: Context,
    onMessage: (String) -> Unit,
    visibleProtectionModeId: String,
    activeProtectionMode: MyGksVpnMode,
    protectionScore: Int,
    localCheckUrl: MutableState<String>,
    reportDialog: MutableState<MyGksReportDialogData?>,
    checkedToday: MutableIntState,
    blockedToday: MutableIntState,
    enabled: MutableState<Boolean>
): () -> Unit {
    // Plain values such as protectionScore and activeProtectionMode are fixed when this lambda is
    // created, so newer values need a rebuilt handler. The MutableState holders are passed as they
    // are, so the check works on their live contents.
    return {
        vpnScreenRunLocalLinkCheck(
            context = context,
            onMessage = onMessage,
            visibleProtectionModeId = visibleProtectionModeId,
            activeProtectionMode = activeProtectionMode,
            protectionScore = protectionScore,
            localCheckUrl = localCheckUrl,
            reportDialog = reportDialog,
            checkedToday = checkedToday,
            blockedToday = blockedToday,
            enabled = enabled
        )
    }
}
