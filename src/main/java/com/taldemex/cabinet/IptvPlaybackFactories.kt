package com.taldemex.cabinet

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/** The renderers of the IPTV player: ExoPlayer's defaults, tuned by IptvPlayback.player. */
internal class OttAudioRenderersFactory(context: Context) : DefaultRenderersFactory(context)

/** Retries a failed load of a live stream [retryLimit] times before the error reaches the player. */
internal class Spi4kaLoadErrorHandlingPolicy(retryLimit: Int) : DefaultLoadErrorHandlingPolicy(retryLimit)

/**
 * Sends HLS items (MIME type M3U8, as IptvPlayback.mediaItemFor marks them) to the tuned HLS
 * factory and everything else to the default factory.
 */
internal class Spi4kaMediaSourceFactory(
    private val delegate: DefaultMediaSourceFactory,
    private val hlsFactory: HlsMediaSource.Factory,
) : MediaSource.Factory {
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        delegate.setDrmSessionManagerProvider(drmSessionManagerProvider)
        hlsFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        delegate.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        hlsFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    override fun getSupportedTypes(): IntArray = (delegate.supportedTypes.toSet() + C.CONTENT_TYPE_HLS).toIntArray()

    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        if (mediaItem.localConfiguration?.mimeType == MimeTypes.APPLICATION_M3U8) {
            hlsFactory.createMediaSource(mediaItem)
        } else {
            delegate.createMediaSource(mediaItem)
        }
}
