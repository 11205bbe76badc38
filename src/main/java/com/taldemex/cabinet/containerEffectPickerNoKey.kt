package com.taldemex.cabinet

/**
 * Returns null for every input, so items get no explicit key.
 */
private val containerEffectPickerNoKey: (Any?) -> Nothing? = { null }
