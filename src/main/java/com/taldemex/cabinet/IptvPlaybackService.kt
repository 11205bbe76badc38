/*
 * Runs media playback as a foreground MediaSessionService around the player that IptvPlayback
 * supplies. onCreate builds the session with a custom stop button and creates the notification
 * channel. Other callers, including the notification's own buttons, start the service with one of
 * the ACTION_ constants; onStartCommand hands each one to IptvPlayback and then redraws the
 * notification. Every stop path (the notification button, dismissing the notification, or the
 * session's custom command) goes through stopPlaybackAndService. Background audio decides whether
 * the service outlives task removal and asks to be restarted.
 */
package com.taldemex.cabinet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.MediaStyleNotificationHelper
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class IptvPlaybackService : MediaSessionService() {
  companion object {
    /**
     * Public actions are sent to this service as Intents; ACTION_BACKGROUND_AUDIO_READY and the
     * two PLAYBACK_ actions are only broadcast back out, limited to this app's package.
     */
    const val ACTION_TOGGLE = "com.taldemex.cabinet.playback.TOGGLE"
    const val ACTION_MUTE = "com.taldemex.cabinet.playback.MUTE"
    const val ACTION_STOP = "com.taldemex.cabinet.playback.STOP"
    const val ACTION_REFRESH = "com.taldemex.cabinet.playback.REFRESH"
    const val ACTION_BACKGROUND_AUDIO = "com.taldemex.cabinet.playback.BACKGROUND_AUDIO"
    const val ACTION_BACKGROUND_AUDIO_READY = "com.taldemex.cabinet.playback.BACKGROUND_AUDIO_READY"
    const val ACTION_PLAYBACK_STATE_CHANGED = "com.taldemex.cabinet.playback.STATE_CHANGED"
    const val ACTION_PLAYBACK_STOPPED = "com.taldemex.cabinet.playback.STOPPED"

    private const val CHANNEL_ID = "spi4ka_playback"
    private const val NOTIFICATION_ID = 44
    /**
     * Custom session action, kept private: controllers reach it only through stopSessionCommand,
     * never as a service Intent.
     */
    private const val SESSION_ACTION_STOP = "com.taldemex.cabinet.playback.SESSION_STOP"
  }

  private var session: MediaSession? = null
  private val stopSessionCommand = SessionCommand(SESSION_ACTION_STOP, Bundle.EMPTY)

  override fun onCreate() {
    super.onCreate()
    val stopButton = CommandButton.Builder(CommandButton.ICON_STOP)
      .setDisplayName("Стоп")
      .setSessionCommand(stopSessionCommand)
      .setSlots(CommandButton.SLOT_FORWARD)
      .build()

    // The callback and the session-level layout both carry stopButton, so controllers can see it
    // as well as send it.
    session = MediaSession.Builder(this, IptvPlayback.player(this))
      .setSessionActivity(activityIntent())
      .setCallback(
        object : MediaSession.Callback {
          override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
          ): MediaSession.ConnectionResult {
            // Adding the stop command to the default set is what lets controllers send it at all;
            // without it onCustomCommand would never see SESSION_ACTION_STOP.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
              .buildUpon()
              .add(stopSessionCommand)
              .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
              .setAvailableSessionCommands(commands)
              .setCustomLayout(listOf(stopButton))
              .setMediaButtonPreferences(listOf(stopButton))
              .build()
          }

          override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
          ): ListenableFuture<SessionResult> {
            if (customCommand.customAction != SESSION_ACTION_STOP) {
              return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
            }
            // The stop is queued on the main looper instead of run inline, so the success future
            // is returned before the session and service are torn down.
            Handler(Looper.getMainLooper()).post { stopPlaybackAndService() }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
          }
        }
      )
      .setCustomLayout(listOf(stopButton))
      .setMediaButtonPreferences(listOf(stopButton))
      .build()
    // Created here, before any onStartCommand, so the channel exists by the time showNotification
    // first posts to it.
    ensureChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    super.onStartCommand(intent, flags, startId)
    when (intent?.action) {
      // The state-changed broadcast goes out after the play or pause call, so receivers reading
      // IptvPlayback see the new state.
      ACTION_TOGGLE -> {
        if (IptvPlayback.isPlaying) IptvPlayback.pause(this) else IptvPlayback.play(this)
        sendPlaybackBroadcast(ACTION_PLAYBACK_STATE_CHANGED)
      }
      ACTION_MUTE -> IptvPlayback.toggleMute(this)
      ACTION_BACKGROUND_AUDIO -> {
        IptvPlayback.enableBackgroundAudio(this)
        sendBroadcast(Intent(ACTION_BACKGROUND_AUDIO_READY).setPackage(packageName))
      }
      ACTION_STOP -> {
        stopPlaybackAndService()
        // Returns early so showNotification is skipped; calling startForeground right after
        // stopSelf would bring the notification back.
        return START_NOT_STICKY
      }
      // Does nothing itself; falling through to showNotification is the whole refresh. A null or
      // unknown action takes the same path.
      ACTION_REFRESH -> Unit
    }
    showNotification()
    // Only background audio asks the system to restart the service after it is killed.
    return if (IptvPlayback.isBackgroundAudio) START_STICKY else START_NOT_STICKY
  }

  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
    return session
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // With background audio on, the service keeps running after the user swipes the task away;
    // otherwise the player is released and the service stops.
    if (IptvPlayback.isBackgroundAudio) {
      showNotification()
      super.onTaskRemoved(rootIntent)
    } else {
      IptvPlayback.release()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      super.onTaskRemoved(rootIntent)
    }
  }

  override fun onDestroy() {
    // The session wraps the player, so the session is released before IptvPlayback releases the
    // player.
    session?.release()
    session = null
    IptvPlayback.release()
    super.onDestroy()
  }

  private fun stopPlaybackAndService() {
    IptvPlayback.stop()
    sendPlaybackBroadcast(ACTION_PLAYBACK_STOPPED)
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun showNotification() {
    // Without a session the media style has nothing to bind to, so no notification is posted.
    val currentSession = session ?: return
    val playLabel = if (IptvPlayback.isPlaying) "Пауза" else "Играть"
    val playIcon = if (IptvPlayback.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
    val muteLabel = if (IptvPlayback.isMuted) "Включить звук" else "Без звука"
    val text = if (IptvPlayback.isBackgroundAudio) "Фоновое аудио" else "Premium playback"
    // The same intent is used for the Stop button and as the delete intent, so dismissing the
    // notification (it is not ongoing) also stops playback.
    val stopIntent = serviceIntent(ACTION_STOP, 13)
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle("Morf4you Admin")
      .setContentText(text)
      .setContentIntent(activityIntent())
      .setDeleteIntent(stopIntent)
      .setOngoing(false)
      .setOnlyAlertOnce(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .addAction(playIcon, playLabel, serviceIntent(ACTION_TOGGLE, 11))
      .addAction(android.R.drawable.ic_lock_silent_mode, muteLabel, serviceIntent(ACTION_MUTE, 12))
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Стоп", stopIntent)
      .setStyle(
        MediaStyleNotificationHelper.MediaStyle(currentSession)
          .setShowActionsInCompactView(0, 2)
      )
      .build()
    // Each call reposts under the same NOTIFICATION_ID, which updates the one notification in
    // place and keeps the service in the foreground.
    startForeground(NOTIFICATION_ID, notification)
  }

  private fun activityIntent(): PendingIntent {
    val intent = Intent(this, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    return PendingIntent.getActivity(
      this,
      14,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun sendPlaybackBroadcast(action: String) {
    sendBroadcast(Intent(action).setPackage(packageName))
  }

  private fun serviceIntent(action: String, requestCode: Int): PendingIntent {
    // The Intent targets this service, so each notification tap comes back through onStartCommand
    // with its action.
    val intent = Intent(this, IptvPlaybackService::class.java).setAction(action)
    return PendingIntent.getService(
      this,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun ensureChannel() {
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Morf4you Admin playback",
      NotificationManager.IMPORTANCE_LOW
    )
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
  }
}

internal const val StreamingConnectTimeoutMs = 12000

internal const val StreamingReadTimeoutMs = 45000
