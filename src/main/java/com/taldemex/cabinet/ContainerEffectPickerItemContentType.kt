/*
 * Adapts a per-option contentType function to the index-based form that lazy lists take.
 */
package com.taldemex.cabinet

internal fun containerEffectPickerItemContentType(
    contentType: (Pair<String, String>) -> Any?,
    items: List<Pair<String, String>>
): (Int) -> Any? = { index ->
    contentType(items[index])
}
