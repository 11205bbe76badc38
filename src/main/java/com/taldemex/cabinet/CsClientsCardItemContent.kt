/*
 * Draws one client row for a lazy list index and marks it selected when its id matches.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class CsClientsCardItemContent(
    private val items: List<Any?>,
    private val selectedClientId: Int,
    private val onSelect: (JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item is not a JSONObject, and optInt gives 0 for a missing id.
        val client = items[index] as JSONObject
        CsClientRow(
            client,
            client.optInt("id") == selectedClientId,
            onSelect,
        )
    }
}
