/*
 * One scripted key event with its action and a pause, 90 ms by default.
 */
package com.taldemex.cabinet

data class RemoteKeyStep(
    val key: RemoteKey,
    val action: RemoteKeyAction = RemoteKeyAction.Press,
    val delayAfterMs: Long = 90,
)
