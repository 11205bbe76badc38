package com.taldemex.cabinet

internal object QuickAppNoContentType : Function1<QuickApp, Nothing?> {
    /**
     * Returns null for every app, whatever the argument is.
     */
    override fun invoke(id: QuickApp): Nothing? = null
}
