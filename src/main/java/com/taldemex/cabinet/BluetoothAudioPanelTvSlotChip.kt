/*
 * Draws one selectable chip for each entry of the Bluetooth audio panel's target-TV list, as the
 * per-item body of a lazy list. The list position picks a slot number from items. That number
 * builds the chip's label and decides whether the chip is shown as selected. It also goes, with
 * the panel's shared audio, sync and Atmos states, into a remembered
 * BluetoothAudioPanelSelectTvSlotAndSave action that the chip runs when clicked.
 */
package com.taldemex.cabinet

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Renders one target-TV chip per slot in the Bluetooth audio panel's lazy list.
internal class BluetoothAudioPanelTvSlotChip(
    val items: List<Int>,
    val targetTvSlot: MutableIntState,
    val prefs: SharedPreferences,
    val profileKey: String,
    val eq: MutableState<List<Int>>,
    val role: MutableState<String>,
    val syncDelay: MutableIntState,
    val audioSource: MutableState<String>,
    val syncEnabled: MutableState<Boolean>,
    val atmosEnabled: MutableState<Boolean>,
    val atmosMode: MutableState<String>,
    val atmosHeight: MutableIntState,
    val atmosCenter: MutableIntState,
    val atmosWidth: MutableIntState,
    val atmosBass: MutableIntState,
    val tvSlotNames: List<String>,
    val tvSlots: List<RemoteDevice>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$changed` = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // The bits 0b0110 describe the scope. When they are still unset, the composer is asked
        // whether the scope changed: 0b0100 means it changed and 0b0010 means it is the same.
        if (`$changed` and 0b0110 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(scope)) 0b0100 else 0b0010
        }
        // The index has its own pair of bits, 0b00110000, which are filled in the same way.
        if (`$changed` and 0b00110000 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(index)) 0b00100000 else 0b00010000
        }
        // The item is skipped only when the bits match 0b10010010, for example when both the scope
        // and the index are reported the same, and the composer also allows skipping. This return
        // happens before the replace group opens, so no group is left unbalanced.
        if (`$changed` and 0b10010011 == 0b10010010 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321, `$changed`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // The lazy list position is turned into a slot number through items. A position past the
        // end of items throws.
        val slotIndex = items[index]
        `$composer`.startReplaceGroup(1039988957)
        sourceInformation(
            `$composer`,
            "C*2668@128021L113,2668@127945L189:MyGksTvRemoteHub.kt#lodqiw"
        )
        // The label shows the slot one-based. For example, slot 0 becomes "TV 1: " followed by the
        // label from tvSlotLabel.
        val slotChipLabel =
            "TV ${slotIndex + 1}: ${
                BluetoothAudioPanel.tvSlotLabel(
                    tvSlotNames,
                    tvSlots,
                    slotIndex
                )
            }"
        val slotChipSelected =
            targetTvSlot.intValue == slotIndex
        // Remembered click action, rebuilt whenever any captured state changes.
        sourceInformationMarkerStart(`$composer`, -797733606, "CC(remember):MyGksTvRemoteHub.kt#9igjgp")
        // The non-short-circuit `or` makes every changed call run on each pass. This keeps each
        // call's stored comparison value in step, even after an earlier one reports a change.
        val invalid = `$composer`.changed(targetTvSlot) or
            `$composer`.changed(slotIndex) or
            `$composer`.changedInstance(prefs) or
            `$composer`.changed(profileKey) or
            `$composer`.changed(eq) or
            `$composer`.changed(role) or
            `$composer`.changed(syncDelay) or
            `$composer`.changed(audioSource) or
            `$composer`.changed(syncEnabled) or
            `$composer`.changed(atmosEnabled) or
            `$composer`.changed(atmosMode) or
            `$composer`.changed(atmosHeight) or
            `$composer`.changed(atmosCenter) or
            `$composer`.changed(atmosWidth) or
            `$composer`.changed(atmosBass)
        var remembered = `$composer`.rememberedValue()
        // Composer.Empty marks the first composition. Either case builds a new action that
        // captures the current slot and states.
        if (invalid || remembered === Composer.Empty) {
            remembered =
                BluetoothAudioPanelSelectTvSlotAndSave(
                    index = slotIndex,
                    targetTvSlot = targetTvSlot,
                    prefs = prefs,
                    profileKey = profileKey,
                    eq = eq,
                    role = role,
                    syncDelay = syncDelay,
                    audioSource = audioSource,
                    syncEnabled = syncEnabled,
                    atmosEnabled = atmosEnabled,
                    atmosMode = atmosMode,
                    atmosHeight = atmosHeight,
                    atmosCenter = atmosCenter,
                    atmosWidth = atmosWidth,
                    atmosBass = atmosBass
                )
            `$composer`.updateRememberedValue(remembered)
        }
        val chipAction = remembered as () -> Unit
        sourceInformationMarkerEnd(`$composer`)
        RemoteChip(
            text = slotChipLabel,
            selected = slotChipSelected,
            onClick = chipAction,
            modifier = null,
            enabled = false,
            composer = `$composer`,
            changed = 0,
            default = 12
        )
        // This closes the group opened by startReplaceGroup above, so the two calls must stay
        // paired.
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
