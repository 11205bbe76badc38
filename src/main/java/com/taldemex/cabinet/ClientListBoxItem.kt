/*
 * Renders one ClientRow per client JSONObject. Each time the item composes, it scans allSources
 * for that client's own non-template sources. It also derives two flags from the client's id:
 * whether it is the focused client and whether it is in the multi-selection set.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

class ClientListBoxItem(
    private val items: List<JSONObject>,
    private val allSources: List<JSONObject>,
    private val selectedClientId: Int,
    private val selectedIds: Set<Int>,
    private val selectionMode: Boolean,
    private val onToggleSelect: Function1<JSONObject, Unit>,
    private val onSelect: Function1<JSONObject, Unit>,
) {
    // Renders the client row at [index] together with its non-template sources.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val client = items[index]
        // Every row rescans all of allSources on each composition, so the work grows with the
        // number of sources times the number of rows shown.
        val clientSources = ArrayList<JSONObject>()
        for (source: JSONObject in allSources) {
            // For client id 5, a source with client_id 5 is kept. optBoolean reads a missing
            // is_template as false, so such a source is kept too.
            if (source.optInt("client_id") == client.optInt("id") && !source.optBoolean("is_template")) {
                clientSources.add(source)
            }
        }
        ClientRow(client,
            clientSources,
            selectedClientId == client.optInt("id"),
            selectedIds.contains(client.optInt("id")),
            selectionMode,
            remember(selectionMode, onToggleSelect, client, onSelect) {
                { if (selectionMode) onToggleSelect(client) else onSelect(client) }
            })
    }
}
