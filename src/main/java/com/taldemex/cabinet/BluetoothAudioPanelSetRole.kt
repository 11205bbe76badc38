/*
 * Applies one role, captured as item, and persists the full profile in the same click, using the
 * current values of all other settings.
 */
package com.taldemex.cabinet

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BluetoothAudioPanelSetRole(
    private val item: String,
    private val role: MutableState<String>,
    private val prefs: SharedPreferences,
    private val profileKey: String,
    private val eq: MutableState<List<Int>>,
    private val syncDelay: MutableIntState,
    private val audioSource: MutableState<String>,
    private val syncEnabled: MutableState<Boolean>,
    private val targetTvSlot: MutableIntState,
    private val atmosEnabled: MutableState<Boolean>,
    private val atmosMode: MutableState<String>,
    private val atmosHeight: MutableIntState,
    private val atmosCenter: MutableIntState,
    private val atmosWidth: MutableIntState,
    private val atmosBass: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The role is set before saving because saveCurrentProfile reads this role holder;
        // reversing the calls would write the role that was active before the click.
        BluetoothAudioPanel.setRole(role, item)
        BluetoothAudioPanel.saveCurrentProfile(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)
    }
}
