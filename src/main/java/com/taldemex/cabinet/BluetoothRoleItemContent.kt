/*
 * Renders one selectable chip for each index of a lazy list and wires its click to an action
 * object that changes the role and saves the settings. The index picks the string, and the chip is
 * marked selected when that string equals the current role. The handler is remembered, so a new
 * one is built only when the item or a passed holder changes.
 */
package com.taldemex.cabinet

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one role chip per list index. Clicking a chip goes through BluetoothAudioPanelSetRole,
 * which gets the prefs, the profile key and every setting state.
 */
class BluetoothRoleItemContent(
    private val items: List<String>,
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
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val item = items[index]
        // Reading role.value subscribes every chip to the role, so changing it recomposes all
        // chips. For example, with roles [Sink, Source] and role Source, only the chip at index 1
        // is selected.
        val sel = role.value == item
        // Keys are compared with equals, so only a new item string or a swapped state holder
        // produces a fresh action. Value changes inside the same holders reuse the old action, and
        // that action still reads them through the holders.
        val click = remember(
            role,
            item,
            prefs,
            profileKey,
            eq,
            syncDelay,
            audioSource,
            syncEnabled,
            targetTvSlot,
            atmosEnabled,
            atmosMode,
            atmosHeight,
            atmosCenter,
            atmosWidth,
            atmosBass
        ) {
            // Argument order must match BluetoothAudioPanelSetRole's parameters: item comes
            // before role, unlike this class's constructor.
            BluetoothAudioPanelSetRole(
                item,
                role,
                prefs,
                profileKey,
                eq,
                syncDelay,
                audioSource,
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
        RemoteChip(
            text = item,
            selected = sel,
            onClick = click
        )
    }
}
