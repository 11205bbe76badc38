/*
 * Renders one row of a lazy list of VPN profiles. It takes the item at the given index as a
 * JSONObject, looks up its linked node, and checks whether it is the current profile and whether
 * it is ticked in the multi-select set. It passes these to VpnProfileRow with five callbacks bound
 * to that profile. Each bound lambda is kept in the composer's remembered slots, so a row gets the
 * same lambda instances across recompositions until the callback or the profile object changes.
 * The body sits in a replaceable group and is skipped when the composer reports no relevant
 * change.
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
import org.json.JSONObject

class VpnProfileItemsContent(
    private val items: List<*>,
    private val nodeFor: (JSONObject) -> JSONObject?,
    private val selectedProfileId: Int,
    private val selectedProfileIds: Set<Int>,
    private val onSelect: (JSONObject) -> Unit,
    private val onToggleSelect: (JSONObject) -> Unit,
    private val onPauseResume: (JSONObject) -> Unit,
    private val onDownload: (JSONObject) -> Unit,
    private val onDelete: (JSONObject) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // dirty starts as the caller's change mask. It gains bits for scope and index only when
        // the caller left them undetermined: 4 or 32 mark the value as changed, and 2 or 16 mark
        // it as equal to the last pass.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // When the recorded checks come out as unchanged and the composer is skipping, the row's
        // earlier output is kept and none of the lookups below run.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // A bad index throws IndexOutOfBoundsException, and an element that is not a JSONObject
        // throws ClassCastException, so items must hold only JSONObject values.
        val profile = items[index] as JSONObject
        composer.startReplaceGroup(-1507173494)
        sourceInformation(composer, "C*1438@69617L17,1439@69666L23,1440@69727L22,1441@69784L19,1442@69836L17,1433@69354L517:NativeVpnAdminApp.kt#lodqiw")
        val linkedNode = nodeFor(profile)
        // Both comparisons use optInt, so a profile without an id reads as 0 and counts as
        // selected when selectedProfileId is 0.
        val isSelected = profile.optInt("id") == selectedProfileId
        val isChecked = selectedProfileIds.contains(profile.optInt("id"))
        sourceInformationMarkerStart(composer, 921220741, "CC(remember):NativeVpnAdminApp.kt#9igjgp")
        val selectInvalid = composer.changed(onSelect) or composer.changedInstance(profile)
        // rememberedValue hands out slots in call order, so the five remember blocks must keep
        // this sequence on every pass. On the first composition the slot is Composer.Empty, so a
        // new lambda is built and stored.
        var rememberedSelect = composer.rememberedValue()
        if (selectInvalid || rememberedSelect === Composer.Empty) {
            rememberedSelect = { onSelect(profile) }
            composer.updateRememberedValue(rememberedSelect)
        }
        val onProfileSelect = rememberedSelect as () -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 921222315, "CC(remember):NativeVpnAdminApp.kt#9igjgp")
        val toggleInvalid = composer.changed(onToggleSelect) or composer.changedInstance(profile)
        var rememberedToggle = composer.rememberedValue()
        if (toggleInvalid || rememberedToggle === Composer.Empty) {
            rememberedToggle = { onToggleSelect(profile) }
            composer.updateRememberedValue(rememberedToggle)
        }
        val onProfileToggleSelect = rememberedToggle as () -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 921224266, "CC(remember):NativeVpnAdminApp.kt#9igjgp")
        val pauseResumeInvalid = composer.changed(onPauseResume) or composer.changedInstance(profile)
        var rememberedPauseResume = composer.rememberedValue()
        if (pauseResumeInvalid || rememberedPauseResume === Composer.Empty) {
            rememberedPauseResume = { onPauseResume(profile) }
            composer.updateRememberedValue(rememberedPauseResume)
        }
        val onProfilePauseResume = rememberedPauseResume as () -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 921226087, "CC(remember):NativeVpnAdminApp.kt#9igjgp")
        val downloadInvalid = composer.changed(onDownload) or composer.changedInstance(profile)
        var rememberedDownload = composer.rememberedValue()
        if (downloadInvalid || rememberedDownload === Composer.Empty) {
            rememberedDownload = { onDownload(profile) }
            composer.updateRememberedValue(rememberedDownload)
        }
        val onProfileDownload = rememberedDownload as () -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 921227749, "CC(remember):NativeVpnAdminApp.kt#9igjgp")
        val deleteInvalid = composer.changed(onDelete) or composer.changedInstance(profile)
        var rememberedDelete = composer.rememberedValue()
        if (deleteInvalid || rememberedDelete === Composer.Empty) {
            rememberedDelete = { onDelete(profile) }
            composer.updateRememberedValue(rememberedDelete)
        }
        val onProfileDelete = rememberedDelete as () -> Unit
        sourceInformationMarkerEnd(composer)
        VpnProfileRow(
            profile,
            linkedNode,
            isSelected,
            isChecked,
            onProfileSelect,
            onProfileToggleSelect,
            onProfilePauseResume,
            onProfileDownload,
            onProfileDelete,
            composer,
            0
        )
        // This closes the group opened by startReplaceGroup above. The early skip returns before
        // that group opens, so it needs no matching end call.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
