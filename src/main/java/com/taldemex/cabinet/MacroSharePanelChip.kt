/*
 * Shows one saved macro as a selectable chip in a lazy list, labelled with the macro's name and
 * marked selected when its id equals the selected id. A click passes the macro's id to the
 * selection callback through a handler remembered across recompositions. canShare is handed
 * straight to the chip.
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

internal class MacroSharePanelChip(private val items: List<TvMacro>, private val selectedId: String, private val canShare: Boolean, private val onSelected: (String) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Uses the same dirty encoding as the other item lambdas: 2 or 16 mean the scope or index
        // is unchanged, and 4 or 32 mean it changed.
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
        var macro: TvMacro = this.items.get(index)
        composer.startReplaceGroup(-1308982940)
        sourceInformation(composer, "C*2883@140421L24,2883@140354L91:MyGksTvRemoteHub.kt#lodqiw")
        // Remembered select handler, recreated only when the callback or the macro changes
        sourceInformationMarkerStart(composer, -873507172, "CC(remember):MyGksTvRemoteHub.kt#9igjgp")
        // selectedId and canShare are not remember keys. They are read fresh on each call and the
        // handler never captures them.
        val invalid: Boolean = composer.changed(this.onSelected) or composer.changedInstance(macro)
        var onClick: Any? = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = MacroSharePanelSelect(this.onSelected, macro)
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        // Example: if selectedId equals this macro's id, the second argument is true; the id of
        // any other macro makes it false.
        RemoteChip(macro.name, this.selectedId == macro.id, null, this.canShare, onClick as () -> Unit, composer, 0, 4)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
