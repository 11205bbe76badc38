/*
 * Records one fixed atmos mode choice: on invoke it stores item into atmosMode, then saves the
 * whole profile through saveCurrentProfile with the preference store, the profile key and all the
 * state holders.
 */
package com.taldemex.cabinet

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SetAtmosModeAndSaveAction(
    private val item: String,
    private val atmosMode: MutableState<String>,
    private val prefs: SharedPreferences,
    private val profileKey: String,
    private val eq: MutableState<List<Int>>,
    private val role: MutableState<String>,
    private val syncDelay: MutableIntState,
    private val audioSource: MutableState<String>,
    private val syncEnabled: MutableState<Boolean>,
    private val targetTvSlot: MutableIntState,
    private val atmosEnabled: MutableState<Boolean>,
    private val atmosHeight: MutableIntState,
    private val atmosCenter: MutableIntState,
    private val atmosWidth: MutableIntState,
    private val atmosBass: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Must come before the save: atmosMode is handed over as a holder, so setting it
        // afterwards would persist the previous mode.
        atmosMode.value = item
        saveCurrentProfile(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)
    }
}
