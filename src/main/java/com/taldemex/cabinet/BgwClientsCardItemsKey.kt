/*
 * Turns a lazy-list index into a key by applying key to the client JSON item at that index.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class BgwClientsCardItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
