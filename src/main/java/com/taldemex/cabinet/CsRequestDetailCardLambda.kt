package com.taldemex.cabinet

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Captures every argument of the request detail card so its content can run later as a
 * Composer/Int function.
 */
internal class CsRequestDetailCardLambda(
    private val request: JSONObject,
    private val status: String,
    private val onApprove: (String) -> Unit,
    private val phone: String,
    private val onCall: (String) -> Unit,
    private val canCancel: Boolean,
    private val onCancel: (String) -> Unit,
    private val comment: String,
    private val onComment: (String) -> Unit,
    private val onOpen: () -> Unit,
    private val title: String,
    private val onTitle: (String) -> Unit,
    private val onRetry: () -> Unit,
    private val onDelete: () -> Unit,
    private val onShare: () -> Unit,
    private val onClose: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The captured values go first, then composer and changed, which pass through unchanged.
        csRequestDetailCardContent(request, status, onApprove, phone, onCall, canCancel, onCancel, comment, onComment, onOpen, title, onTitle, onRetry, onDelete, onShare, onClose, composer, changed)
    }
}
