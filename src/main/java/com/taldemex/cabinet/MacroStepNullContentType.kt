package com.taldemex.cabinet

// Default content type for the macro editor list: every item maps to null.
object MacroStepNullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so null and non-null items are treated alike.
     */
    override fun invoke(item: Any?): Any? = null
}
