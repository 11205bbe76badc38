/*
 * Adapts a key function to index lookup by passing the JSONObject stored at that index.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class ClientListBoxKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = key(items[index])
}
