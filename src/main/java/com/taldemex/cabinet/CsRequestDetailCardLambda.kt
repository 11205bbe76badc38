/*
 * Captures the request detail card's data and callbacks as a Function2. Composition can then run
 * it later with only a Composer and the change flags.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Most values are paired with a change callback, such as status/onStatus,
 * operatorNote/onOperatorNote and replyText/onReplyText.
 */
internal class CsRequestDetailCardLambda(
    private val request: JSONObject,
    private val status: String,
    private val onStatus: (String) -> Unit,
    private val phone: String,
    private val onCall: (String) -> Unit,
    private val canCancel: Boolean,
    private val onCancel: (String) -> Unit,
    private val operatorNote: String,
    private val onOperatorNote: (String) -> Unit,
    private val onShowDocument: () -> Unit,
    private val replyText: String,
    private val onReplyText: (String) -> Unit,
    private val onSave: () -> Unit,
    private val onDelete: () -> Unit,
    private val onReply: () -> Unit,
    private val onClose: () -> Unit,
) : Function2<Composer, Int, Unit> {
    /**
     * All fields are read-only, so every call forwards the same snapshot. Showing new values needs
     * a new instance.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The captured values go first, then composer and changed, which pass through unchanged.
        csRequestDetailCardContent(request, status, onStatus, phone, onCall, canCancel, onCancel, operatorNote, onOperatorNote, onShowDocument, replyText, onReplyText, onSave, onDelete, onReply, onClose, composer, changed)
    }
}
