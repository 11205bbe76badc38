package com.taldemex.cabinet

// Default per-item content type for the services list: none.
object ServicesNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
