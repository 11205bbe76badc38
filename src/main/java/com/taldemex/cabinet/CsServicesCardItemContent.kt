/*
 * Renders one lazy-list service row and marks it selected when its id matches selectedServiceId.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class CsServicesCardItemContent(
    private val items: List<Any?>,
    private val selectedServiceId: Int,
    private val onSelect: (JSONObject) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a JSONObject, or this cast throws.
        val service = items[index] as JSONObject
        // A missing id reads as 0, so that row counts as selected when selectedServiceId is 0.
        val serviceId = service.optInt("id", 0)
        CsServiceRow(
            service,
            serviceId == selectedServiceId,
            onSelect
        )
    }
}
