/*
 * Pairs one remote key with the pause after it, which is 90 ms unless given.
 */
package com.taldemex.cabinet

data class TvMacroStep(
    val key: RemoteKey,
    val delayAfterMs: Long = 90L
)
