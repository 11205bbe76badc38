/*
 * A content-type function that returns null for every remote mode.
 */
package com.taldemex.cabinet

internal object MyGksRemoteModeNullContentType : Function1<MyGksRemoteMode, Nothing?> {
    override fun invoke(mode: MyGksRemoteMode): Nothing? = null
}
