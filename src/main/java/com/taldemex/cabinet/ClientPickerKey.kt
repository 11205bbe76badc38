/*
 * Maps a list index to the key computed for the client at that position.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal class ClientPickerKey(
    private val key: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
