package com.taldemex.cabinet

/**
 * Returns null for every input, so items get no explicit key.
 */
internal val containerEffectPickerNoContentType: (Any?) -> Nothing? = { null }
