/*
 * Pairs a remote session with the string key it is stored under.
 */
package com.taldemex.cabinet

internal data class CachedRemoteSession(
    val key: String,
    val session: RemoteSession
)
