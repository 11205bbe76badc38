/*
 * Adapts a per-string content type lambda so a lazy list can query it by index.
 */
package com.taldemex.cabinet

class BluetoothRoleContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
