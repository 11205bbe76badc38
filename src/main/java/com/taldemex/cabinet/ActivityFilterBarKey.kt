/*
 * Adapts a key function to index lookup by passing the label pair stored at that index.
 */
package com.taldemex.cabinet

class ActivityFilterBarKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Pair<String, String>>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = key(items[index])
}
