/*
 * Renders the lazy-list item body for one remote mode as a selectable chip. Compose passes in the
 * item scope, the index and a change bitmask, and the body can skip the whole item when neither
 * the scope nor the index changed. Otherwise it reads the mode at that index and marks the chip
 * selected when the mode equals the shared modeState value. The click lambda writes the mode back
 * into modeState, so all chips share one selection.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class MyGksRemoteModeChipItem(
    private val items: List<MyGksRemoteMode>,
    private val modeState: MutableState<MyGksRemoteMode>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 track scope: when unset, compare now, recording 0x4 changed or 0x2 same.
        if ((changed and 0x6) == 0) {
            changed = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for index: 0x20 means changed and 0x10 means same.
        if ((changed and 0x30) == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // Masking with 0x93 gives 0x92 only when scope and index are both same, 0x80 is set and 0x1
        // is clear.
        if ((changed and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // items[index] throws if index lies outside items, so the list's item count must match
            // items.size.
            val mode = items[index]
            composer.startReplaceGroup(-1791143855)
            sourceInformation(composer, "C*760@33073L15,760@33036L52:MyGksTvRemoteHub.kt#lodqiw")
            val label = mode.title
            // Because modes are compared by equality, exactly one chip is selected when items
            // holds no duplicates.
            val selected = mode == modeState.value
            sourceInformationMarkerStart(
                composer,
                80769645,
                "CC(remember):MyGksTvRemoteHub.kt#9igjgp"
            )
            // The non-short-circuit or makes both changed() checks run every time. The lambda is
            // rebuilt only when modeState or this mode's ordinal changed, or when nothing is
            // cached yet.
            val invalid = composer.changed(modeState) or composer.changed(mode.ordinal)
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = { modeState.value = mode }
                composer.updateRememberedValue(rememberedValue)
            }
            sourceInformationMarkerEnd(composer)
            RemoteChip(
                label, selected, null, false,
                rememberedValue as Function0<Unit>, composer, 0x0, 0xc
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
