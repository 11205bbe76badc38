/*
 * Draws the client row at each lazy-list index and tells it whether that client is the selected
 * one.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

class BgwClientsCardItemContent(
    private val items: List<JSONObject>,
    private val selectedClientId: Int,
    private val onSelect: (JSONObject) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val client = items[index]
        // optInt gives 0 for a missing or non-numeric id, so such a row counts as selected when
        // selectedClientId is 0.
        BgwClientRow(client, client.optInt("id") == selectedClientId, onSelect)
    }
}
