/*
 * Adapts a per-surface content-type function to an index lookup over items.
 */
package com.taldemex.cabinet

public class SurfaceItemContentType(
    private val contentType: (TvControlSurface) -> Any?,
    private val items: List<TvControlSurface>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
