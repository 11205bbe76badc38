/*
 * Wraps a call to applySmartAtmos as a no-argument function, capturing the context, message
 * callback, preferences, profile key, the equalizer, sync and atmos state holders, and the lists
 * of TV slot names and devices.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ApplySmartAtmosAction(
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val atmosEnabled: MutableState<Boolean>,
    private val atmosBass: MutableIntState,
    private val atmosCenter: MutableIntState,
    private val atmosWidth: MutableIntState,
    private val atmosHeight: MutableIntState,
    private val prefs: SharedPreferences,
    private val profileKey: String,
    private val eq: MutableState<List<Int>>,
    private val role: MutableState<String>,
    private val syncDelay: MutableIntState,
    private val audioSource: MutableState<String>,
    private val syncEnabled: MutableState<Boolean>,
    private val targetTvSlot: MutableIntState,
    private val atmosMode: MutableState<String>,
    private val tvSlotNames: List<String>,
    private val tvSlots: List<RemoteDevice>,
) : () -> Unit {
    override fun invoke() {
        // Forwards every argument in constructor order; holders go through by reference, so the
        // callee sees current values, and with many positional arguments of the same type a swap
        // here would compile silently.
        applySmartAtmos(context, onMessage, atmosEnabled, atmosBass, atmosCenter, atmosWidth, atmosHeight, prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosMode, tvSlotNames, tvSlots)
    }
}
