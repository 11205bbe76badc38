package com.taldemex.cabinet

/**
 * Content type comes from items[index]; an index outside items throws.
 */
class MacroQuickRunContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
