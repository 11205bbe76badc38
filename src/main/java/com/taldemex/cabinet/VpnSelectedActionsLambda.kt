package com.taldemex.cabinet

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Captures the client, profile, title and callbacks for later composition; each call hands them
 * unchanged, with the composer and flags, to vpnSelectedActionsContent.
 */
internal class VpnSelectedActionsLambda(
    private val client: JSONObject,
    private val profile: JSONObject,
    private val onEdit: () -> Unit,
    private val onRemove: () -> Unit,
    private val title: String,
    private val onSelect: (JSONObject) -> Unit,
    private val onConfirm: () -> Unit,
    private val onChange: (JSONObject) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSave: () -> Unit,
    private val onCancel: () -> Unit,
    private val onBack: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        vpnSelectedActionsContent(client, profile, onEdit, onRemove, title, onSelect, onConfirm, onChange, onDismiss, onSave, onCancel, onBack, composer, flags)
    }
}
