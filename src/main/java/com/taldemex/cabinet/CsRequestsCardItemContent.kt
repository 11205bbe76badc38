/*
 * Draws one request row for a lazy list index. It is marked selected when its id equals
 * selectedRequestId, and the row gets both the select and delete callbacks.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class CsRequestsCardItemContent(
    private val items: List<Any?>,
    private val selectedRequestId: Int,
    private val onSelect: (JSONObject) -> Unit,
    private val onDelete: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a JSONObject, or this cast throws.
        val request = items[index] as JSONObject
        CsRequestRow(
            request,
            request.optInt("id") == selectedRequestId,
            onSelect,
            onDelete,
        )
    }
}
