/*
 * Shows one saved macro of a lazy list as a row with run and delete actions, each bound to that
 * macro through a handler remembered across recompositions. As in the other item lambdas, the
 * scope and index dirty bits let an unchanged row be skipped. The two remember blocks must stay in
 * this fixed order because remembered values are read back by position.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class MacroRecorderRow(private val items: List<TvMacro>, private val onRun: (TvMacro) -> Unit, private val onDelete: (TvMacro) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int = if ((changed and 6) == 0) (if (composer.changed(scope)) 4 else 2) or changed else changed
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip recomposition when neither the scope nor the index has changed
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The index must be within items; otherwise get throws IndexOutOfBoundsException.
        var macro: TvMacro = this.items.get(index)
        composer.startReplaceGroup(689036237)
        sourceInformation(composer, "C*2453@115149L16,2453@115167L19,2453@115133L54:MyGksTvRemoteHub.kt#lodqiw")
        // Remembered run handler, recreated only when the callback or the macro changes
        sourceInformationMarkerStart(composer, -1363245872, "CC(remember):MyGksTvRemoteHub.kt#9igjgp")
        // The non-short-circuiting or makes both comparisons run every time, so each records its
        // value in the slot table. changedInstance compares by identity, so an equal but new macro
        // object still rebuilds the handler.
        val runInvalid: Boolean = composer.changed(this.onRun) or composer.changedInstance(macro)
        var onRunClick: Any? = composer.rememberedValue()
        if (runInvalid || onRunClick === Composer.Empty) {
            onRunClick = MacroRecorderRun(this.onRun, macro)
            composer.updateRememberedValue(onRunClick)
        }
        sourceInformationMarkerEnd(composer)
        // Remembered delete handler, recreated only when the callback or the macro changes
        sourceInformationMarkerStart(composer, -1363245293, "CC(remember):MyGksTvRemoteHub.kt#9igjgp")
        // Uses the same keys as the run handler but a separate slot, so the two handlers never
        // overwrite each other.
        val deleteInvalid: Boolean = composer.changed(this.onDelete) or composer.changedInstance(macro)
        var onDeleteClick: Any? = composer.rememberedValue()
        if (deleteInvalid || onDeleteClick === Composer.Empty) {
            onDeleteClick = MacroRecorderDelete(this.onDelete, macro)
            composer.updateRememberedValue(onDeleteClick)
        }
        sourceInformationMarkerEnd(composer)
        // Each cast relies on its slot holding the handler stored in it just above.
        MacroRow(macro, onRunClick as () -> Unit, onDeleteClick as () -> Unit, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
