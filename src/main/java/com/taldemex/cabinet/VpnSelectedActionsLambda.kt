/*
 * Packages a selected client and profile, with their title and action callbacks, as a composable
 * lambda that can be handed around and called later. When invoked with a composer and change
 * flags, it passes every captured value unchanged to vpnSelectedActionsContent, which does the
 * rendering.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.Composer
import org.json.JSONObject

internal class VpnSelectedActionsLambda(
    private val client: JSONObject,
    private val profile: JSONObject,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val title: String,
    private val onSelectClient: (JSONObject) -> Unit,
    private val onExtend: () -> Unit,
    private val onTogglePause: (JSONObject) -> Unit,
    private val onClose: () -> Unit,
    private val onDownload: () -> Unit,
    private val onClearChecks: () -> Unit,
    private val onBackToList: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        vpnSelectedActionsContent(client, profile, onEdit, onDelete, title, onSelectClient, onExtend, onTogglePause, onClose, onDownload, onClearChecks, onBackToList, composer, flags)
    }
}
