/*
 * Adapts a content-type function to index lookup by passing the JSONObject found at that index in
 * items.
 */
package com.taldemex.cabinet

import org.json.JSONObject

class BoundedSourceListContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<JSONObject>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
