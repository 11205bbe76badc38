/*
 * Adapts a content-type function to index lookup by passing the label pair at that index in items.
 */
package com.taldemex.cabinet

class ActivityFilterBarContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Pair<String, String>>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
