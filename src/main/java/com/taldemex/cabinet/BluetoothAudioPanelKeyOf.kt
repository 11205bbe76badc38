/*
 * Maps a list index to the non-null key computed for that list item.
 */
package com.taldemex.cabinet

internal class BluetoothAudioPanelKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
