/*
 * Draws one audio source chip in a lazy list, taking the source name from items by index. The chip
 * shows as selected when audioSource holds that same name, and reading audioSource.value here
 * makes the chip recompose when the value changes. A click runs a
 * BluetoothAudioPanelSetAudioSource built from the chosen name, the preferences, the profile key
 * and every state holder passed in, none of which are read here.
 */
package com.taldemex.cabinet

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BluetoothAudioPanelSourceChip(
    private val items: List<String>,
    private val audioSource: MutableState<String>,
    private val prefs: SharedPreferences,
    private val profileKey: String,
    private val eq: MutableState<List<Int>>,
    private val role: MutableState<String>,
    private val syncDelay: MutableIntState,
    private val syncEnabled: MutableState<Boolean>,
    private val targetTvSlot: MutableIntState,
    private val atmosEnabled: MutableState<Boolean>,
    private val atmosMode: MutableState<String>,
    private val atmosHeight: MutableIntState,
    private val atmosCenter: MutableIntState,
    private val atmosWidth: MutableIntState,
    private val atmosBass: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val audioSourceItem = items[index]
        val selected = audioSource.value == audioSourceItem
        // The keys are the state holders rather than their values, so the handler is rebuilt only
        // when a holder or the source name is replaced.
        val onClick = remember(
            audioSource,
            audioSourceItem,
            prefs,
            profileKey,
            eq,
            role,
            syncDelay,
            syncEnabled,
            targetTvSlot,
            atmosEnabled,
            atmosMode,
            atmosHeight,
            atmosCenter,
            atmosWidth,
            atmosBass
        ) {
            BluetoothAudioPanelSetAudioSource(
                audioSourceItem,
                audioSource,
                prefs,
                profileKey,
                eq,
                role,
                syncDelay,
                syncEnabled,
                targetTvSlot,
                atmosEnabled,
                atmosMode,
                atmosHeight,
                atmosCenter,
                atmosWidth,
                atmosBass
            )
        }
        RemoteChip(text = audioSourceItem, selected = selected, onClick = onClick)
    }
}
