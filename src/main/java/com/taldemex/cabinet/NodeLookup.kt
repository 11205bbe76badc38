/*
 * Builds a one-argument closure over the server-node state that forwards each profile to nodeFor.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun nodeLookup(serverNodes: MutableState<List<JSONObject>>): (JSONObject) -> JSONObject {
    return { profile -> nodeFor(serverNodes, profile) }
}
