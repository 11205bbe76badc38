package com.taldemex.cabinet

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.graphics.drawable.Icon
import android.util.Rational

/** Playback state that the window and the player composables share. */
internal object PlaybackUiState {
    /** True while MainActivity shows in a picture-in-picture window. */
    @Volatile
    var pipMode: Boolean = false
}

/**
 * The picture-in-picture window of the player: 16:9, with play/pause and stop buttons that go to
 * IptvPlaybackService, the way its notification does.
 */
internal fun premiumPipParams(activity: Activity): PictureInPictureParams {
    fun serviceAction(action: String, requestCode: Int, icon: Int, label: String): RemoteAction {
        val intent = Intent(activity, IptvPlaybackService::class.java).setAction(action)
        val pending = PendingIntent.getService(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return RemoteAction(Icon.createWithResource(activity, icon), label, label, pending)
    }
    val playing = IptvPlayback.isPlaying
    val toggle = if (playing) {
        serviceAction(IptvPlaybackService.ACTION_TOGGLE, 21, android.R.drawable.ic_media_pause, "Пауза")
    } else {
        serviceAction(IptvPlaybackService.ACTION_TOGGLE, 21, android.R.drawable.ic_media_play, "Играть")
    }
    val stop = serviceAction(IptvPlaybackService.ACTION_STOP, 23, android.R.drawable.ic_menu_close_clear_cancel, "Стоп")
    return PictureInPictureParams.Builder()
        .setAspectRatio(Rational(16, 9))
        .setActions(listOf(toggle, stop))
        .build()
}
