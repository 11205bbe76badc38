/*
 * Adapts a per-string key lambda so a lazy list can look up each item's key by index.
 */
package com.taldemex.cabinet

class BluetoothRoleItemKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
