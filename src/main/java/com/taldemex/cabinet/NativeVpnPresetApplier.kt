/*
 * Wraps nine shared form states so that a preset name alone triggers nativeVpnWorkbenchApplyPreset
 * on them. Because it implements (String) -> Unit, an instance can be passed wherever a plain
 * preset callback is expected.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

class NativeVpnPresetApplier(
    private val mode: MutableState<String>,
    private val securityMode: MutableState<String>,
    private val quotaMode: MutableState<String>,
    private val trafficLimit: MutableState<String>,
    private val speedMbps: MutableState<String>,
    private val speedLimitEnabled: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val expiresAt: MutableState<String>,
    private val notes: MutableState<String>,
) : (String) -> Unit {
    /**
     * The preset goes unchanged as the last argument, after the captured states.
     */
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
