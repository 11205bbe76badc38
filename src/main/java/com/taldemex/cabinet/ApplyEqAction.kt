/*
 * Wraps a call to applyEq as an object usable wherever a no-argument function is expected,
 * capturing the context, message callback, preferences, profile key and every equalizer, sync and
 * atmos state holder that it forwards.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ApplyEqAction(
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val eq: MutableState<List<Int>>,
    private val prefs: SharedPreferences,
    private val profileKey: String,
    private val role: MutableState<String>,
    private val syncDelay: MutableIntState,
    private val audioSource: MutableState<String>,
    private val syncEnabled: MutableState<Boolean>,
    private val targetTvSlot: MutableIntState,
    private val atmosEnabled: MutableState<Boolean>,
    private val atmosMode: MutableState<String>,
    private val atmosHeight: MutableIntState,
    private val atmosCenter: MutableIntState,
    private val atmosWidth: MutableIntState,
    private val atmosBass: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Passes the state holders themselves, not their values, so applyEq reads them as they
        // stand when invoked; the arguments are positional and several share a type, so a
        // misordering here would still compile.
        applyEq(context, onMessage, eq, prefs, profileKey, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)
    }
}
