/*
 * Looks up the visit at a list index and returns whatever the supplied content-type function gives
 * for it.
 */
package com.taldemex.cabinet

class VisitContentType(
    private val contentType: (GksBrowserVisit) -> Any?,
    private val items: List<GksBrowserVisit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
