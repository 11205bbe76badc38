/*
 * Captures the services card's client, its service list, the selected id and each editable field
 * with its callback. Each time composition invokes it with a Composer and change flags, it passes
 * them all to csServicesCardContent.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Holds the services card state and its callbacks. Most text values come paired with their change
 * callback, such as serviceName/onServiceName and monthlyPrice/onMonthlyPrice.
 */
internal class CsServicesCardLambda(
    private val client: JSONObject,
    private val onAdd: () -> Unit,
    private val services: List<JSONObject>,
    private val selectedId: Int,
    private val onSelect: (String) -> Unit,
    private val serviceName: String,
    private val onServiceName: (String) -> Unit,
    private val period: String,
    private val onPeriod: (String) -> Unit,
    private val monthlyPrice: String,
    private val onMonthlyPrice: (String) -> Unit,
    private val note: String,
    private val onNote: (String) -> Unit,
    private val status: String,
    private val onStatus: (String) -> Unit,
    private val onSave: () -> Unit,
    private val onDelete: () -> Unit,
    private val discountedPrice: String,
    private val onDiscountedPrice: (String) -> Unit,
    private val yearlyPrice: String,
    private val onYearlyPrice: (String) -> Unit,
    private val notes: String,
    private val onNotes: (String) -> Unit,
    private val onReload: () -> Unit,
    private val onClose: () -> Unit,
) : Function2<Composer, Int, Unit> {
    /**
     * The fields never change after construction, so repeated calls render the same values until a
     * new instance replaces this one.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Arguments are passed by position in constructor order. Swapping two neighbours of the
        // same type, such as note and notes or two String callbacks, would still compile but would
        // wire the wrong field.
        csServicesCardContent(client, onAdd, services, selectedId, onSelect, serviceName, onServiceName, period, onPeriod, monthlyPrice, onMonthlyPrice, note, onNote, status, onStatus, onSave, onDelete, discountedPrice, onDiscountedPrice, yearlyPrice, onYearlyPrice, notes, onNotes, onReload, onClose, composer, changed)
    }
}
