package com.taldemex.cabinet

/**
 * Maps a list index to the key of the control surface at that position.
 */

public class SurfaceItemKey(
    private val key: (TvControlSurface) -> Any,
    private val items: List<TvControlSurface>,
) : (Int) -> Any {
    /**
     * Index must be within items. Compose lazy lists reject duplicate keys, so key must be
     * distinct per surface.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
