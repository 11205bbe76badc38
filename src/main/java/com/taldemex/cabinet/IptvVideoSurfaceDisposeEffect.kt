/*
 * Cleanup for a video surface effect that stops IptvPlayback through the given context when
 * disposed.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class IptvVideoSurfaceDisposeEffect(private val context: Context) : DisposableEffectResult {

    override fun dispose() {

        // Skipped while either flag is set.
        if (!PlaybackUiState.pipMode &&
            !IptvPlayback.isBackgroundAudio
        ) {

            IptvPlayback.stop(context)
        }
    }
}
