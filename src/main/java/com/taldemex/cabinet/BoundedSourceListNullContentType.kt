/*
 * A shared singleton function that ignores its argument and always returns null.
 */
package com.taldemex.cabinet

class BoundedSourceListNullContentType : Function1<Any?, Nothing?> {
    public override operator fun invoke(page: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = BoundedSourceListNullContentType()
    }
}
