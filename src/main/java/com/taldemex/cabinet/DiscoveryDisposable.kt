/*
 * Stops the wrapped discovery when the Compose effect holding it is disposed.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult

internal class DiscoveryDisposable(private val discovery: RemoteDiscovery) : DisposableEffectResult {
    override fun dispose() {
        discovery.stop()
    }
}
