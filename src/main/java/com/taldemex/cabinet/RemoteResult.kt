package com.taldemex.cabinet

/**
 * remoteStarted is nullable so an unknown start state stays distinct from false.
 */
data class RemoteResult(
    val ok: Boolean,
    val message: String,
    val pinConnectionOk: Boolean = false,
    val needsPin: Boolean = false,
    val canConnect: Boolean = false,
    val remoteStarted: Boolean? = null,
)
