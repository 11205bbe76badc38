package com.taldemex.cabinet

/**
 * started is nullable so an unknown start state stays distinct from false.
 */
data class RemoteResult(
    val ok: Boolean,
    val message: String,
    val supported: Boolean = true,
    val pairingStarted: Boolean = false,
    val paired: Boolean = false,
    val connected: Boolean = false,
    val started: Boolean? = null,
)
