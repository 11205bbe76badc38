/*
 * Suspending action that waits delayMs milliseconds, then passes its key to onKey.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.delay

internal class DelayedKeyPress(
    val delayMs: Long,
    val onKey: (RemoteKey) -> Unit,
    val key: RemoteKey,
) {
    suspend operator fun invoke() {
        // If the coroutine is cancelled during the wait, onKey is not called.
        delay(delayMs)
        onKey(key)
    }
}
