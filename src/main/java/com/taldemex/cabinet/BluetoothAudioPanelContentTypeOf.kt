/*
 * Maps a list index to the content type computed for that list item.
 */
package com.taldemex.cabinet

internal class BluetoothAudioPanelContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
