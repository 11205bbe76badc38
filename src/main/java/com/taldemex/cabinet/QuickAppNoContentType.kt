package com.taldemex.cabinet

internal object QuickAppNoContentType : Function1<QuickApp, Nothing?> {
    /**
     * Returns null for every app, whatever the argument is.
     */
    override fun invoke(app: QuickApp): Nothing? = null
}
