/*
 * Maps a list index to the content type computed for the client at that position.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal class ClientPickerContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
