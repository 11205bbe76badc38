/*
 * A content-type function that returns null for every quick app.
 */
package com.taldemex.cabinet

internal object QuickAppNullContentType : Function1<QuickApp, Nothing?> {
    override fun invoke(app: QuickApp): Nothing? = null
}
