/*
 * Dispose result that unregisters the given listener from the ExoPlayer, so it stops writing into
 * state after the effect leaves composition.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class IptvVideoSurfaceRemoveListenerEffect(
    private val exo: ExoPlayer,
    private val listener: IptvVideoSurfacePlayerListener
) : DisposableEffectResult {

    override fun dispose() {

        exo.removeListener(listener)
    }
}
