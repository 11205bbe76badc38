/*
 * Renders one client row of a lazy picker list by index, marking it selected when its id equals
 * the selected client id. Select and delete callbacks are wrapped in lambdas bound to this client
 * and cached in the composer's remembered slots. They are rebuilt only when the callback or the
 * client instance changes. The whole body runs in one replace group so those slots stay aligned
 * across recompositions.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import org.json.JSONObject

internal class ClientPickerItem(
    private val items: List<JSONObject>,
    private val profilesFor: (Int) -> List<JSONObject>,
    private val selectedClientId: Int,
    private val onSelect: (JSONObject) -> Unit,
    private val onDelete: (JSONObject) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        val client = items[index]
        composer.startReplaceGroup(1249061293)
        // A client without an id reads as 0 here and in the selection check below.
        val clientVpnProfiles = profilesFor(client.optInt("id"))
        val vpnState = clientVpnState(client, clientVpnProfiles)
        val selected = client.optInt("id") == selectedClientId
        val selectChanged = composer.changed(onSelect) or composer.changedInstance(client)
        var rememberedSelect = composer.rememberedValue()
        // A fresh slot holds Composer.Empty, so the lambda is always built on first composition.
        if (selectChanged || rememberedSelect == Composer.Empty) {
            rememberedSelect = { onSelect(client) }
            composer.updateRememberedValue(rememberedSelect)
        }
        val onClientSelect = rememberedSelect as () -> Unit
        val deleteChanged = composer.changed(onDelete) or composer.changedInstance(client)
        var rememberedDelete = composer.rememberedValue()
        if (deleteChanged || rememberedDelete == Composer.Empty) {
            rememberedDelete = { onDelete(client) }
            composer.updateRememberedValue(rememberedDelete)
        }
        ClientRow(client, clientVpnProfiles, selected, vpnState, onClientSelect, rememberedDelete as () -> Unit, composer, 0)
        composer.endReplaceGroup()
    }
}
