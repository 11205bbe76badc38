/*
 * Maps a list index to the key that the key function gives for that item.
 */
package com.taldemex.cabinet

internal class MacroRecorderRowKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key.invoke(this.items.get(index))
}
