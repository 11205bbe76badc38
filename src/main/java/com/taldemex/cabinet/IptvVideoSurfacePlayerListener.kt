/*
 * Bridges ExoPlayer events into Compose state: a player error sets a fixed status message and
 * calls onPlaybackError, each state change is copied to playbackState, and track changes re-apply
 * IptvPlayback.preferOttAudioTrack and refresh audioBadge via detectAudioBadge.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class IptvVideoSurfacePlayerListener(
    private val onPlaybackError: () -> Unit,
    private val retryStatus: MutableState<String>,
    private val exo: ExoPlayer,
    private val playbackState: MutableIntState,
    private val channelName: String,
    private val audioBadge: MutableState<String>
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {

        retryStatus.value = "Не удалось открыть поток. Автоматическое переключение отключено."

        onPlaybackError()
    }

    override fun onPlaybackStateChanged(state: Int) {

        playbackState.intValue = state

        // Cleared only when ready and actually playing, so a paused ready player keeps any earlier
        // status message.
        if (state == Player.STATE_READY && exo.isPlaying) {

            IptvPlayback.preferOttAudioTrack()

            retryStatus.value = ""
        }
    }

    override fun onTracksChanged(tracks: Tracks) {

        IptvPlayback.preferOttAudioTrack()

        audioBadge.value = detectAudioBadge(
            exo,
            channelName
        )
    }
}
