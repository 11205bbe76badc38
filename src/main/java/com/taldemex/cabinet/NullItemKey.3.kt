package com.taldemex.cabinet

/**
 * Returns null for every item, whatever the argument, including null.
 */
private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
