/*
 * Adapts a per-macro content-type function to an index lookup over items.
 */
package com.taldemex.cabinet

public class MacroItemContentType(
    private val contentType: (TvMacro) -> Any?,
    private val items: List<TvMacro>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
