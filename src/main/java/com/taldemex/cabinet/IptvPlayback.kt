/*
 * Keeps one app-wide media3 player for live TV and on-demand streams, together with the audio
 * effects attached to its audio session. Callers go through load, which starts the playback
 * service, builds the player on first use, picks a media item for the URL and prepares it, then
 * asks the service to refresh its notification. The object shares state across calls: the cached
 * player, the last loaded URL, the mute and background flags, and the effect instances tied to one
 * audio session. Audio track choice uses a numeric score, and equalizer presets are clamped to the
 * range each device reports.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import java.util.Locale

/**
 * Singleton state, so every screen and the service see the same player, URL and effect instances.
 */
@androidx.annotation.OptIn(UnstableApi::class)
object IptvPlayback {
    /**
     * Last URL handed to load; load uses it to skip reloading the same stream, and stop resets it
     * to empty so the next load rebuilds the media item.
     */
    private var currentUrl: String = ""

    private var player: ExoPlayer? = null
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    /**
     * Audio session the current equalizer was built for; 0 means none. applyEqualizer uses it to
     * detect that the player's session changed and rebuild the equalizer.
     */
    private var equalizerSessionId: Int = 0
    private var muted: Boolean = false
    /**
     * Volatile so a write here is visible to readers on other threads without locking.
     */
    @Volatile
    private var backgroundAudio: Boolean = false

    /**
     * Builds the data, buffering and source factories, then returns the cached player if one
     * exists, so these settings only take effect when the player is first created or after
     * release.
     */
    fun player(context: Context): ExoPlayer {
        val appContext = context.applicationContext
        // Connect and read timeouts come from StreamingConnectTimeoutMs and
        // StreamingReadTimeoutMs; redirects between http and https are followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("OTT Navigator/1.7.5.1 (Linux; Android TV) ExoPlayerLib/2.19 SPI4KA-TV/0.2")
            .setConnectTimeoutMs(StreamingConnectTimeoutMs)
            .setReadTimeoutMs(StreamingReadTimeoutMs)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(
                mapOf(
                    "Accept" to "application/x-mpegURL, application/vnd.apple.mpegurl, video/*, */*",
                    "Connection" to "keep-alive",
                    "X-SPI4KA-App" to "mobile-player",
                ),
            )
        // Every request URI is rewritten through AppSettings.serverUrl just before it is opened,
        // and this also covers playlist and segment requests.
        val mediaFactory = ResolvingDataSource.Factory(DefaultDataSource.Factory(appContext, httpFactory)) { spec ->
            spec.withUri(Uri.parse(AppSettings.serverUrl(spec.uri.toString())))
        }
        // Arguments are minBuffer 8 s, maxBuffer 60 s, 2 s buffered before playback starts and 4 s
        // before it resumes after a rebuffer; time limits win over byte-size limits.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                8_000,
                60_000,
                2_000,
                4_000,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        val renderers = OttAudioRenderersFactory(appContext)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        // One policy instance is shared by the default and HLS source factories, so both use
        // retryLimit 6.
        val loadPolicy = Spi4kaLoadErrorHandlingPolicy(retryLimit = 6)
        val baseMediaSourceFactory = DefaultMediaSourceFactory(mediaFactory)
            .setLoadErrorHandlingPolicy(loadPolicy)
        // The TS reader flags accept streams whose keyframes are not IDR frames, detect access
        // units themselves and ignore splice-info streams. Chunkless preparation is off, so the
        // first segment is loaded during prepare.
        val hlsMediaSourceFactory = HlsMediaSource.Factory(mediaFactory)
            .setExtractorFactory(
                DefaultHlsExtractorFactory(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                        DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS or
                        DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM,
                    true,
                ),
            )
            .setAllowChunklessPreparation(false)
            .setTimestampAdjusterInitializationTimeoutMs(15_000)
            .setLoadErrorHandlingPolicy(loadPolicy)
        val mediaSourceFactory = Spi4kaMediaSourceFactory(
            delegate = baseMediaSourceFactory,
            hlsFactory = hlsMediaSourceFactory,
        )
        val existing = player
        if (existing != null) return existing
        // The application context is used so the long-lived player does not hold an activity.
        return ExoPlayer.Builder(appContext)
            .setRenderersFactory(renderers)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .also { created ->
                created.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true,
                )
                applyRobustAudioTrackPolicy(created)
                created.setSeekParameters(SeekParameters.CLOSEST_SYNC)
                player = created
            }
    }

    /**
     * A blank URL is ignored entirely, and the service is not started for it.
     */
    fun load(context: Context, url: String, autoplay: Boolean, force: Boolean = false) {
        if (url.isBlank()) return
        start(context)
        val engine = player(context)
        // Reapplies the mute flag, because a player built after release starts at full volume.
        engine.volume = if (muted) 0f else 1f
        // With force false and the same URL, nothing is reloaded; the player is only re-prepared
        // if it went idle or ended, for example after an error.
        if (force || currentUrl != url) {
            currentUrl = url
            engine.stop()
            engine.clearMediaItems()
            engine.setMediaItem(mediaItemFor(url))
            engine.prepare()
        } else if (engine.playbackState == Player.STATE_IDLE || engine.playbackState == Player.STATE_ENDED) {
            engine.prepare()
        }
        if (autoplay) {
            engine.playWhenReady = true
            engine.play()
        }
        // Sent on every call, even when the stream was unchanged.
        refreshNotification(context)
    }

    /**
     * Keeps audio enabled, turns off offload and lists the preferred audio MIME types in roughly
     * the same order that audioTrackScore ranks codecs.
     */
    private fun applyRobustAudioTrackPolicy(engine: ExoPlayer) {
        engine.trackSelectionParameters = engine.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setAudioOffloadPreferences(
                TrackSelectionParameters.AudioOffloadPreferences.Builder()
                    .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                    .build(),
            )
            .setPreferredAudioMimeTypes(
                MimeTypes.AUDIO_AAC,
                MimeTypes.AUDIO_MPEG,
                MimeTypes.AUDIO_MPEG_L2,
                MimeTypes.AUDIO_MPEG_L1,
                MimeTypes.AUDIO_OPUS,
                MimeTypes.AUDIO_VORBIS,
                MimeTypes.AUDIO_FLAC,
                MimeTypes.AUDIO_ALAC,
                MimeTypes.AUDIO_MP4,
                MimeTypes.AUDIO_OGG,
                MimeTypes.AUDIO_WAV,
                MimeTypes.AUDIO_AC3,
                MimeTypes.AUDIO_E_AC3,
                MimeTypes.AUDIO_E_AC3_JOC,
                MimeTypes.AUDIO_AC4,
                MimeTypes.AUDIO_DTS,
                MimeTypes.AUDIO_DTS_HD,
                MimeTypes.AUDIO_DTS_EXPRESS,
                "audio/vnd.dts.uhd;profile=p2",
                MimeTypes.AUDIO_TRUEHD,
            )
            .build()
    }

    /**
     * Does nothing if there is no player, no supported audio track, or if the best candidate is
     * already playing, so repeated calls do not keep replacing the override.
     */
    fun preferOttAudioTrack() {
        val engine = player ?: return
        val tracks = engine.currentTracks
        val selected = bestAudioTrack(tracks) ?: return
        if (selected.group.isTrackSelected(selected.index)) return
        engine.trackSelectionParameters = engine.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setOverrideForType(
                TrackSelectionOverride(
                    selected.group.mediaTrackGroup,
                    selected.index,
                ),
            )
            .build()
    }

    private data class AudioTrackCandidate(
        val group: Tracks.Group,
        val index: Int,
        val score: Int,
    )

    /**
     * Collects every supported track from the audio groups and returns the lowest score. On a tie
     * minByOrNull keeps the first one found, and with no candidates it returns null.
     */
    private fun bestAudioTrack(tracks: Tracks): AudioTrackCandidate? {
        val candidates = mutableListOf<AudioTrackCandidate>()
        tracks.groups.forEach { group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@forEach
            for (index in 0 until group.length) {
                // The true argument also accepts tracks that exceed the reported decoder
                // capabilities.
                if (!group.isTrackSupported(index, true)) continue
                val format = group.getTrackFormat(index)
                candidates += AudioTrackCandidate(group, index, audioTrackScore(format, group.isTrackSelected(index)))
            }
        }
        return candidates.minByOrNull { it.score }
    }

    // Lower score is preferred: codec rank first, then multichannel and not-yet-selected penalties.
    private fun audioTrackScore(format: Format, selected: Boolean): Int {
        val mime = format.sampleMimeType.orEmpty().lowercase(Locale.ROOT)
        val codec = format.codecs.orEmpty().lowercase(Locale.ROOT)
        val codecPriority = when {
            // Only the AAC test compares exact lowercase strings; the codecs test also catches AAC
            // inside MP4 ("mp4a").
            mime == MimeTypes.AUDIO_AAC || codec.contains("mp4a") || codec.contains("aac") -> 0
            mime.equals(MimeTypes.AUDIO_MPEG_L2, ignoreCase = true) || codec.contains("mp2") -> 1
            mime.equals(MimeTypes.AUDIO_MPEG_L1, ignoreCase = true) -> 2
            mime == MimeTypes.AUDIO_MPEG || codec.contains("mp3") -> 3
            mime == MimeTypes.AUDIO_OPUS || codec.contains("opus") -> 4
            mime == MimeTypes.AUDIO_VORBIS || codec.contains("vorbis") -> 5
            mime == MimeTypes.AUDIO_FLAC || codec.contains("flac") -> 6
            mime == MimeTypes.AUDIO_ALAC || codec.contains("alac") -> 7
            mime == MimeTypes.AUDIO_AC3 || codec.contains("ac-3") -> 8
            mime == MimeTypes.AUDIO_E_AC3 || mime == MimeTypes.AUDIO_E_AC3_JOC || codec.contains("ec-3") || codec.contains("eac3") -> 9
            mime == MimeTypes.AUDIO_AC4 || codec.contains("ac-4") -> 10
            mime == MimeTypes.AUDIO_DTS || mime == MimeTypes.AUDIO_DTS_HD || mime == MimeTypes.AUDIO_DTS_EXPRESS || mime == "audio/vnd.dts.uhd;profile=p2" || codec.contains("dts") -> 11
            mime == MimeTypes.AUDIO_TRUEHD || codec.contains("truehd") -> 12
            mime.startsWith("audio/") -> 20
            else -> 40
        }
        // An unknown channel count is treated like mono or stereo.
        val channelPenalty = when (format.channelCount) {
            1, 2 -> 0
            Format.NO_VALUE -> 0
            else -> 3
        }
        val selectedPenalty = if (selected) 0 else 1
        // The two penalties add up to at most 4, so a better codec rank always wins. Example:
        // stereo AAC not yet selected scores 0*10+0+1 = 1, and a selected 5.1 AC-3 track scores
        // 8*10+3+0 = 83.
        return codecPriority * 10 + channelPenalty + selectedPenalty
    }

    fun currentUrl(): String = currentUrl

    val isPlaying: Boolean
        get() = player?.isPlaying == true

    val isMuted: Boolean
        get() = muted

    val isBackgroundAudio: Boolean
        get() = backgroundAudio

    /**
     * Turns on the background flag, unmutes and plays. If the player has no media item but a URL
     * is still recorded, it first rebuilds the item from that URL.
     */
    fun enableBackgroundAudio(context: Context) {
        val engine = player(context)
        backgroundAudio = true
        muted = false
        engine.volume = 1f
        if (engine.mediaItemCount == 0 && currentUrl.isNotBlank()) {
            engine.setMediaItem(mediaItemFor(currentUrl))
            engine.prepare()
        }
        engine.playWhenReady = true
        engine.play()
        refreshNotification(context)
    }

    /**
     * Only refreshes the notification when the flag actually changes.
     */
    fun disableBackgroundAudio(context: Context) {
        if (!backgroundAudio) return
        backgroundAudio = false
        refreshNotification(context)
    }

    fun play(context: Context) {
        player(context).play()
        refreshNotification(context)
    }

    /**
     * This overload does not update the notification.
     */
    fun pause() {
        player?.pause()
    }

    fun pause(context: Context) {
        pause()
        refreshNotification(context)
    }

    /**
     * Stops and empties the player but keeps it, so the next load reuses the same instance.
     * Clearing currentUrl makes that load rebuild the item even for the same URL.
     */
    fun stop() {
        backgroundAudio = false
        player?.playWhenReady = false
        player?.pause()
        player?.stop()
        player?.clearMediaItems()
        currentUrl = ""
    }

    fun stop(context: Context) {
        stop()
        context.applicationContext.stopService(
            Intent(context.applicationContext, IptvPlaybackService::class.java),
        )
    }

    /**
     * Frees the effects before the player. The next player call builds a fresh player, which can
     * have a new audio session.
     */
    fun release() {
        stop()
        releaseEqualizer()
        releaseBass()
        player?.release()
        player = null
    }

    /**
     * The parameter shadows the field, so this.muted is required.
     */
    fun mute(context: Context, muted: Boolean) {
        this.muted = muted
        player(context).volume = if (muted) 0f else 1f
        refreshNotification(context)
    }

    fun toggleMute(context: Context) {
        mute(context, !muted)
    }

    /**
     * Band values are in millibels for the first five bands. "off" passes enabled=false, which
     * frees the equalizer and the bass effects. Any unknown name gives a flat, enabled equalizer.
     */
    fun applyPreset(context: Context, preset: String) {
        val bands = when (preset) {
            "bass" -> intArrayOf(950, 800, 250, 120, 0)
            "quiet" -> intArrayOf(-900, -700, -200, 180, 260)
            else -> intArrayOf(0, 0, 0, 0, 0)
        }
        applyEqualizer(context, bands, enabled = preset != "off")
        val sessionId = player(context).audioSessionId
        // Existing bass and virtualizer effects are always freed first, so a preset never stacks
        // on the previous one.
        releaseBass()
        if (sessionId != 0 && preset != "off") {
            when (preset) {
                "bass" -> {
                    // Strength uses the 0..1000 scale of BassBoost and Virtualizer, so 850 and 700
                    // are strong but not maximal.
                    bassBoost = BassBoost(0, sessionId).apply {
                        setStrength(850)
                        setEnabled(true)
                    }
                    virtualizer = Virtualizer(0, sessionId).apply {
                        setStrength(700)
                        setEnabled(true)
                    }
                }
                "quiet" -> {
                    // "quiet" keeps a BassBoost instance but at strength 0 and disabled.
                    bassBoost = BassBoost(0, sessionId).apply {
                        setStrength(0)
                        setEnabled(false)
                    }
                }
            }
        }
    }

    /**
     * When the session id is 0, the method returns before the disable branch, so effects that
     * already exist are kept.
     */
    fun applyEqualizer(context: Context, levels: IntArray, enabled: Boolean = true) {
        val sessionId = player(context).audioSessionId
        if (sessionId == 0) return
        if (!enabled) {
            releaseEqualizer()
            releaseBass()
            return
        }
        // Reuses the equalizer only while it belongs to the current session; otherwise the old one
        // is freed and a new one is attached to the new session.
        val eq = equalizer?.takeIf { equalizerSessionId == sessionId }
            ?: run {
                releaseEqualizer()
                Equalizer(0, sessionId).also {
                    equalizer = it
                    equalizerSessionId = sessionId
                }
            }
        // Values are clamped to the device range: if it were -600..600, the 950 used by "bass"
        // would become 600.
        val range = eq.bandLevelRange
        val minLevel = range[0].toInt()
        val maxLevel = range[1].toInt()
        // Uses the smaller of the two counts: a 3-band device gets the first three values, and a
        // 10-band device only has bands 0-4 set.
        val bandCount = minOf(eq.numberOfBands.toInt(), levels.size)
        for (index in 0 until bandCount) {
            val target = levels[index].coerceIn(minLevel, maxLevel)
            eq.setBandLevel(index.toShort(), target.toShort())
        }
        eq.setEnabled(true)
    }

    private fun releaseEqualizer() {
        equalizer?.release()
        equalizer = null
        equalizerSessionId = 0
    }

    private fun releaseBass() {
        bassBoost?.release()
        virtualizer?.release()
        bassBoost = null
        virtualizer = null
    }

    /**
     * Uses a foreground-service start, so the service is expected to post its notification
     * promptly.
     */
    private fun start(context: Context) {
        val appContext = context.applicationContext
        val intent = Intent(appContext, IptvPlaybackService::class.java)
        appContext.startForegroundService(intent)
    }

    /**
     * Sends ACTION_REFRESH to IptvPlaybackService through the same foreground-service start.
     */
    private fun refreshNotification(context: Context) {
        val appContext = context.applicationContext
        appContext.startForegroundService(
            Intent(appContext, IptvPlaybackService::class.java)
                .setAction(IptvPlaybackService.ACTION_REFRESH),
        )
    }

    private fun mediaItemFor(url: String): MediaItem =
        run {
            // Surrounding whitespace is trimmed, but currentUrl keeps the untrimmed value.
            val normalizedUrl = url.trim()
            // The explicit MIME type lets the source factory choose HLS, DASH or a progressive
            // source even when the URL has no extension.
            val mimeType = mimeTypeForMediaPath(normalizedUrl)
            MediaItem.Builder()
            .setUri(normalizedUrl)
            .apply {
                if (mimeType != null) setMimeType(mimeType)
            }
            .apply {
                if (isLikelyHlsMediaUrl(normalizedUrl, mimeType)) {
                    // Holds playback 14 s behind the live edge, within 6 to 45 s. Both speeds are
                    // 1.0, so the player never speeds up or slows down to reach that offset.
                    setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(14_000L)
                            .setMinOffsetMs(6_000L)
                            .setMaxOffsetMs(45_000L)
                            .setMinPlaybackSpeed(1.0f)
                            .setMaxPlaybackSpeed(1.0f)
                            .build(),
                    )
                }
            }
            .build()
        }

    private fun mimeTypeForMediaPath(url: String): String? {
        val lower = url.substringBefore("?").substringBefore("#").lowercase(Locale.ROOT)
        return when {
            // Path markers such as "/hls/" or the public channel and stream API paths count as HLS
            // even without an .m3u8 suffix.
            lower.endsWith(".m3u8") || lower.endsWith(".m3u") ||
                lower.contains("mpegurl") || lower.contains("/playlist/") ||
                lower.contains("/hls/") || lower.contains("/api/v1/public/channels/") ||
                lower.contains("/api/v1/public/stream/") -> MimeTypes.APPLICATION_M3U8
            lower.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            lower.endsWith(".mp4") || lower.endsWith(".m4v") || lower.endsWith(".fmp4") -> MimeTypes.VIDEO_MP4
            lower.endsWith(".mkv") -> MimeTypes.VIDEO_MATROSKA
            lower.endsWith(".webm") -> MimeTypes.VIDEO_WEBM
            lower.endsWith(".ts") || lower.endsWith(".m2ts") || lower.endsWith(".mts") -> MimeTypes.VIDEO_MP2T
            else -> null
        }
    }

    /**
     * The path tests repeat the M3U8 branch of mimeTypeForMediaPath. So when mediaItemFor passes
     * that function's result, this returns true exactly when the MIME type is M3U8.
     */
    private fun isLikelyHlsMediaUrl(url: String, mimeType: String? = null): Boolean {
        val lower = url.substringBefore("?").substringBefore("#").lowercase(Locale.ROOT)
        return mimeType == MimeTypes.APPLICATION_M3U8 ||
            lower.endsWith(".m3u8") ||
            lower.endsWith(".m3u") ||
            lower.contains("mpegurl") ||
            lower.contains("/playlist/") ||
            lower.contains("/hls/") ||
            lower.contains("/api/v1/public/channels/") ||
            lower.contains("/api/v1/public/stream/")
    }

}
