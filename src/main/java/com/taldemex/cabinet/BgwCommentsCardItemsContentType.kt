/*
 * Turns a lazy-list index into a content type by applying contentType to the comment JSON item at
 * that index.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class BgwCommentsCardItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
