package com.taldemex.cabinet

/**
 * Returns null for every input, so all items share one content type.
 */
internal val containerEffectPickerNullContentType: (Any?) -> Nothing? = { null }
