/*
 * Builds the Compose IPTV player and the window helpers it needs. IptvVideo takes the ExoPlayer
 * that IptvPlayback.player returns and asks IptvPlayback to load the url whenever the url changes.
 * Below IptvVideoSurface it draws the status text, control buttons, audio presets and
 * reserve-stream buttons. The surface binds a PlayerView and installs a listener that writes the
 * retry text, playback state and audio badge into state owned by IptvVideo. While fullScreen is
 * true the surface hides the system bars and locks landscape, and disposal restores both.
 */
package com.taldemex.cabinet

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Follows baseContext links until it reaches an Activity; tailrec makes the recursion a loop. A
 * Context that is neither an Activity nor a wrapper ends with null.
 */
private tailrec fun Context.playerActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.playerActivity()
    else -> null
}

/** Hides (true) or shows the system bars around the full-screen player. */
fun Context.setPlayerImmersive(enabled: Boolean) {
    // With no Activity there is no window, so the call returns without effect.
    val window = playerActivity()?.window ?: return
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (enabled) {
        // Bars hidden this way reappear briefly on a swipe from the screen edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

fun Context.setAppOrientation(orientation: Int) {
    // Does nothing when no Activity can be reached from this Context.
    playerActivity()?.requestedOrientation = orientation
}

/** The playing audio's format, e.g. "AAC 2.0", "AC-3 5.1", "Dolby Atmos"; "" before a track is chosen. */
@androidx.annotation.OptIn(UnstableApi::class)
fun detectAudioBadge(exo: ExoPlayer, channelName: String): String {
    // Takes the first selected audio group and, inside it, the first selected track. If either is
    // missing, for example before tracks are known, the result is "".
    val group = exo.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected } ?: return ""
    val format = (0 until group.length).firstOrNull { group.isTrackSelected(it) }?.let { group.getTrackFormat(it) } ?: return ""
    // Unlisted MIME types fall back to the part after the slash, upper-cased, so audio/flac
    // becomes FLAC.
    val codec = when (format.sampleMimeType) {
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_AC3 -> "AC-3"
        // E-AC-3 with joint object coding returns at once, with no channel-layout suffix.
        MimeTypes.AUDIO_E_AC3_JOC -> return "Dolby Atmos"
        // Plain E-AC-3 counts as Atmos only when the channel name contains "atmos" in any case;
        // that branch also skips the layout.
        MimeTypes.AUDIO_E_AC3 -> if (channelName.contains("atmos", ignoreCase = true)) return "Dolby Atmos" else "E-AC-3"
        MimeTypes.AUDIO_AC4 -> "AC-4"
        MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_MPEG_L2, MimeTypes.AUDIO_MPEG_L1 -> "MPEG"
        MimeTypes.AUDIO_OPUS -> "Opus"
        MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD, MimeTypes.AUDIO_DTS_EXPRESS -> "DTS"
        else -> format.sampleMimeType.orEmpty().substringAfter('/').uppercase()
    }
    // Only 1, 2, 6 and 8 channels get a suffix; any other count, including an unknown one, leaves
    // the bare codec.
    val layout = when (format.channelCount) {
        1 -> " 1.0"
        2 -> " 2.0"
        6 -> " 5.1"
        8 -> " 7.1"
        else -> ""
    }
    // Example: AC-3 with 6 channels gives "AC-3 5.1", and FLAC with 2 channels gives "FLAC 2.0".
    return codec + layout
}

/**
 * The in-app player of the TV tab: loads [url] into IptvPlayback, shows it (inline, or full screen
 * and immersive) with its controls; leaving it stops playback unless PiP or background audio holds it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun IptvVideo(
    url: String,
    reserveUrls: List<String>,
    channelName: String,
    autoplay: Boolean,
    fullScreen: MutableState<Boolean>,
    onMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The player is fetched once per composition. playing and muted start from its current values,
    // so a player that is already running shows the right labels.
    val exo = remember { IptvPlayback.player(context) }
    val retryStatus = remember { mutableStateOf("") }
    val audioBadge = remember { mutableStateOf("") }
    val playbackState = remember { mutableIntStateOf(Player.STATE_IDLE) }
    val playing = remember { mutableStateOf(exo.isPlaying) }
    val muted = remember { mutableStateOf(IptvPlayback.isMuted) }
    val preset = remember { mutableStateOf("off") }
    // Keyed on url, so a new url resets failed and hides the reserve buttons again.
    val failed = remember(url) { mutableStateOf(false) }
    // Reruns on each url change. Clearing retryStatus first drops the previous stream's error
    // text.
    LaunchedEffect(url) {
        retryStatus.value = ""
        IptvPlayback.load(context, url, autoplay)
    }
    // Mirrors only isPlaying, for the pause label; the surface's own listener handles errors,
    // state and tracks.
    DisposableEffect(exo) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing.value = isPlaying
            }
        }
        exo.addListener(listener)
        onDispose { exo.removeListener(listener) }
    }
    // Keyed on Unit, so it is disposed only when IptvVideo leaves composition.
    DisposableEffect(Unit) { IptvVideoDisposeEffect(context) }
    Column(modifier.background(Color.Black)) {
        // In full screen the surface takes the column's leftover height through weight; inline it
        // is full width at 16:9. A playback error sets failed.
        IptvVideoSurface(exo, channelName, fullScreen.value, retryStatus, audioBadge, playbackState, { failed.value = true },
            if (fullScreen.value) Modifier.fillMaxWidth().weight(1f) else Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val status = listOf(channelName, audioBadge.value).filter { it.isNotBlank() }.joinToString(" · ")
            if (status.isNotBlank()) Text(status, color = TextMain, fontSize = 12.sp)
            if (retryStatus.value.isNotBlank()) Text(retryStatus.value, color = Red, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SmallButton(if (playing.value) "Пауза" else "Играть") {
                    // Reads exo.isPlaying at click time rather than the mirrored state, so the
                    // action follows the player even if the label lags.
                    if (exo.isPlaying) IptvPlayback.pause(context) else IptvPlayback.play(context)
                }
                SmallButton(if (muted.value) "Включить звук" else "Без звука") {
                    IptvPlayback.toggleMute(context)
                    // The label is read back from IptvPlayback after the toggle instead of being
                    // flipped locally.
                    muted.value = IptvPlayback.isMuted
                }
                SmallButton(if (fullScreen.value) "Свернуть" else "Во весь экран") { fullScreen.value = !fullScreen.value }
                SmallButton("Фоновое аудио") {
                    context.startForegroundService(
                        Intent(context, IptvPlaybackService::class.java).setAction(IptvPlaybackService.ACTION_BACKGROUND_AUDIO),
                    )
                }
                SmallButton("Картинка в картинке") {
                    val activity = context.playerActivity()
                    // Without a reachable Activity the click does nothing.
                    if (activity != null) activity.enterPictureInPictureMode(premiumPipParams(activity))
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("bass" to "Бас", "quiet" to "Тихо", "off" to "Звук: выкл").forEach { (key, label) ->
                    Chip(label, preset.value == key) {
                        // preset.value is set before applyPreset runs and is not reverted if
                        // applyPreset throws. The exception's message, or a fixed text, goes to
                        // onMessage.
                        preset.value = key
                        runCatching { IptvPlayback.applyPreset(context, key) }
                            .onFailure { onMessage(it.message ?: "Эффект звука недоступен") }
                    }
                }
            }
            // Shown only after a playback error when reserves exist. Index 0 is labelled as the
            // reserve stream and later ones as routes, so index 2 shows "Маршрут 3".
            if (failed.value && reserveUrls.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    reserveUrls.forEachIndexed { i, reserve ->
                        SmallButton(if (i == 0) "Резервный поток" else "Маршрут ${i + 1}") {
                            failed.value = false
                            retryStatus.value = ""
                            // Clears the error state first, then loads the reserve with autoplay
                            // and force both true, whatever the caller's autoplay is.
                            IptvPlayback.load(context, reserve, autoplay = true, force = true)
                        }
                    }
                }
            }
        }
    }
}

/** The player surface: the video view, its listener and (full screen) the immersive window. */
@Composable
internal fun IptvVideoSurface(
    exo: ExoPlayer,
    channelName: String,
    fullScreen: Boolean,
    retryStatus: MutableState<String>,
    audioBadge: MutableState<String>,
    playbackState: MutableIntState,
    onPlaybackError: () -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Created once, with the built-in controller off; the controls are the Compose buttons in
    // IptvVideo.
    val view = remember { PlayerView(context).apply { useController = false } }
    // update runs again on recomposition and reassigns exo, so the view stays bound to the current
    // player.
    AndroidView(factory = { view }, modifier = modifier, update = { it.player = exo })
    DisposableEffect(view, exo) { PlayerSurfaceDisposeEffect(view, exo) }
    // Also keyed on channelName, so a new channel replaces the listener and the badge uses the new
    // name.
    DisposableEffect(exo, channelName) {
        val listener = IptvVideoSurfacePlayerListener(onPlaybackError, retryStatus, exo, playbackState, channelName, audioBadge)
        exo.addListener(listener)
        IptvVideoSurfaceRemoveListenerEffect(exo, listener)
    }
    // A change of fullScreen first disposes the previous result. Leaving full screen runs the
    // immersive dispose, which shows the bars and unlocks orientation; entering it hides the bars
    // and locks sensor landscape.
    DisposableEffect(fullScreen) {
        if (fullScreen) {
            context.setPlayerImmersive(true)
            context.setAppOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            IptvVideoSurfaceImmersiveDisposeEffect(context)
        } else {
            IptvVideoSurfaceEmptyDisposeEffect()
        }
    }
    // Runs when the surface leaves composition and stops playback unless picture-in-picture or
    // background audio is active.
    DisposableEffect(Unit) { IptvVideoSurfaceDisposeEffect(context) }
}
