package com.taldemex.cabinet

/**
 * Adapts the nine workbench fields into a plain (String) -> Unit callback. Each call passes the
 * preset name, together with the same state holders, to nativeVpnWorkbenchApplyPreset.
 */
class NativeVpnPresetApplier(
    private val mode: androidx.compose.runtime.MutableState<String>,
    private val securityMode: androidx.compose.runtime.MutableState<String>,
    private val quotaMode: androidx.compose.runtime.MutableState<String>,
    private val trafficLimit: androidx.compose.runtime.MutableState<String>,
    private val speedMbps: androidx.compose.runtime.MutableState<String>,
    private val speedLimitEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val expiresAt: androidx.compose.runtime.MutableState<String>,
    private val notes: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(preset: String) {
        nativeVpnWorkbenchApplyPreset(
            mode,
            securityMode,
            quotaMode,
            trafficLimit,
            speedMbps,
            speedLimitEnabled,
            status,
            expiresAt,
            notes,
            preset,
        )
    }
}
