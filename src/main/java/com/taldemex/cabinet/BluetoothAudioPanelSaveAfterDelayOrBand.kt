/*
 * Packages saveCurrentProfile as a no-argument function, keeping the preference store, the profile
 * key and twelve state holders; its body is the same as BluetoothAudioPanelSaveAfterAtmosToggle's.
 */
package com.taldemex.cabinet

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BluetoothAudioPanelSaveAfterDelayOrBand(
    private val prefs: SharedPreferences,
    private val profileKey: String,
    private val eq: MutableState<List<Int>>,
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
        // Because holders are passed rather than snapshots taken at construction, one instance can
        // be reused across many edits and each call saves the values current at that moment.
        saveCurrentProfile(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)
    }
}
