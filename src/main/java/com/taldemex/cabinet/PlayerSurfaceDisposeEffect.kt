package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Disposal can run after the view was bound to another player; that binding must survive.
 */
internal class PlayerSurfaceDisposeEffect(
    private val view: PlayerView,
    private val exo: ExoPlayer
) : DisposableEffectResult {

    override fun dispose() {

        // Detach only if the view still shows this player.
        if (view.player === exo) {

            view.player = null
        }
    }
}
