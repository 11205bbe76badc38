package com.taldemex.cabinet

/**
 * Maps a list index to the key of the macro at that position.
 */

public class MacroItemKey(
    private val key: (TvMacro) -> Any,
    private val items: List<TvMacro>,
) : (Int) -> Any {
    /**
     * Index must be within items. Compose lazy lists need distinct keys, so duplicates from key
     * fail.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
