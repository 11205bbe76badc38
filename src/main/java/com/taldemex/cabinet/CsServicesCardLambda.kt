package com.taldemex.cabinet

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Holds the services card state and its callbacks. Most text values come paired with their change
 * callback, such as title/onTitle and price/onPrice.
 */
internal class CsServicesCardLambda(
    private val profile: JSONObject,
    private val onAdd: () -> Unit,
    private val services: List<JSONObject>,
    private val selectedId: Int,
    private val onSelect: (String) -> Unit,
    private val title: String,
    private val onTitle: (String) -> Unit,
    private val subtitle: String,
    private val onSubtitle: (String) -> Unit,
    private val price: String,
    private val onPrice: (String) -> Unit,
    private val note: String,
    private val onNote: (String) -> Unit,
    private val status: String,
    private val onStatus: (String) -> Unit,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val badge: String,
    private val onBadge: (String) -> Unit,
    private val extra: String,
    private val onExtra: (String) -> Unit,
    private val hint: String,
    private val onHint: (String) -> Unit,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // selectedId is held as an Int while onSelect takes a String. The composer and the int
        // arrive last, unchanged.
        csServicesCardContent(profile, onAdd, services, selectedId, onSelect, title, onTitle, subtitle, onSubtitle, price, onPrice, note, onNote, status, onStatus, onEdit, onDelete, badge, onBadge, extra, onExtra, hint, onHint, onOpen, onClose, composer, changed)
    }
}
