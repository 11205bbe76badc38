/*
 * Turns a per-option key function into an index-based one; Compose needs each key to be unique.
 */
package com.taldemex.cabinet

internal fun containerEffectPickerItemKey(
    key: (Pair<String, String>) -> Any,
    items: List<Pair<String, String>>
): (Int) -> Any = { index ->
    key(items[index])
}
