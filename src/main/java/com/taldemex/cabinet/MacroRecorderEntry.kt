/*
 * Shows one entry of a lazy list of labelled remote keys as a mini command, marks the entry whose
 * key equals the current trigger key, and remembers its click handler across recompositions. The
 * dirty mask built from the scope and the index decides whether the whole entry can be skipped.
 * Otherwise the work runs inside a replace group, which is closed before the method returns.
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

internal class MacroRecorderEntry(private val items: List<Pair<String, RemoteKey>>, private val triggerKey: RemoteKey?, private val onTriggerKey: (RemoteKey?) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Scope uses bits 0x6 and index uses bits 0x30. When the caller left them zero, the
        // composer compares the value and sets 4 or 32 if it changed, 2 or 16 if it is the same.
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
        var pair: Pair<String, RemoteKey> = this.items.get(index)
        composer.startReplaceGroup(-1253065020)
        sourceInformation(composer, "C*2372@110158L81,2372@110077L162:MyGksTvRemoteHub.kt#lodqiw")
        var label: String = pair.first
        // Keys are compared with equals. If the trigger key equals this pair's key, a label of
        // Mute becomes "Mute ✓".
        var checkMark: String = if (this.triggerKey == pair.second) " ✓" else ""
        // Remembered click handler, recreated only when the callback or the entry changes
        sourceInformationMarkerStart(composer, -733155602, "CC(remember):MyGksTvRemoteHub.kt#9igjgp")
        // The non-short-circuiting or runs both comparisons every time, so each one records its
        // value. Pairs are compared by equality, so an equal pair keeps the old handler.
        val invalid: Boolean = composer.changed(this.onTriggerKey) or composer.changed(pair)
        var onClick: Any? = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = MacroRecorderTrigger(this.onTriggerKey, pair)
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        RemoteMiniCommand(label.plus(checkMark), false, onClick as () -> Unit, composer, 0, 2)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
