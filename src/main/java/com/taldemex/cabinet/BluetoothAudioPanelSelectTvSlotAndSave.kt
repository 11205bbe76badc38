/*
 * Sets the target TV slot to a fixed index and saves the whole profile right away, so choosing a
 * slot needs no separate save step. All other settings are written as they currently stand.
 */
package com.taldemex.cabinet

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BluetoothAudioPanelSelectTvSlotAndSave(
    private val index: Int,
    private val targetTvSlot: MutableIntState,
    private val prefs: SharedPreferences,
    private val profileKey: String,
    private val eq: MutableState<List<Int>>,
    private val role: MutableState<String>,
    private val syncDelay: MutableIntState,
    private val audioSource: MutableState<String>,
    private val syncEnabled: MutableState<Boolean>,
    private val atmosEnabled: MutableState<Boolean>,
    private val atmosMode: MutableState<String>,
    private val atmosHeight: MutableIntState,
    private val atmosCenter: MutableIntState,
    private val atmosWidth: MutableIntState,
    private val atmosBass: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Must run before the save: saveCurrentProfile receives this same targetTvSlot holder, so
        // only in this order does the stored profile carry the new index instead of the previous
        // one.
        BluetoothAudioPanel.setTargetTvSlot(targetTvSlot, index)
        BluetoothAudioPanel.saveCurrentProfile(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)
    }
}
