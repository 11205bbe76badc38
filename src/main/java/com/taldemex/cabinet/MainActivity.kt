/*
 * Hosts the Compose App screen in a single activity and ties it to IPTV playback and
 * picture-in-picture. A broadcast receiver, registered once in onCreate and unregistered in
 * onDestroy, reacts to three playback actions. It sends the task to the back, refreshes
 * picture-in-picture params, or finishes the task. The enteredPictureInPicture flag and the shared
 * PlaybackUiState.pipMode are updated across the lifecycle callbacks. Sign-in return links from
 * launch and new intents are routed by brand, and other links are published for in-app browsing.
 */
package com.taldemex.cabinet

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    /**
     * Set true only in onPictureInPictureModeChanged and cleared elsewhere, so onStop can tell a
     * dismissed picture-in-picture window from ordinary backgrounding.
     */
    private var enteredPictureInPicture = false

    private var backgroundAudioReceiverRegistered = false

    private val backgroundAudioReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.taldemex.cabinet.playback.BACKGROUND_AUDIO_READY" -> {
                    enteredPictureInPicture = false
                    PlaybackUiState.pipMode = false
                    // Posting defers the task move until onReceive has returned, and the
                    // isFinishing check skips it if the activity is already closing.
                    window.decorView.post {
                        if (!isFinishing) moveTaskToBack(true)
                    }
                }
                "com.taldemex.cabinet.playback.STATE_CHANGED" -> {
                    // New params are pushed only while the window is in picture-in-picture mode;
                    // otherwise the broadcast is ignored.
                    if (isInPictureInPictureMode) {
                        setPictureInPictureParams(premiumPipParams(this@MainActivity))
                    }
                }
                "com.taldemex.cabinet.playback.STOPPED" -> {
                    enteredPictureInPicture = false
                    PlaybackUiState.pipMode = false
                    window.decorView.post {
                        if (!isFinishing) finishAndRemoveTask()
                    }
                }
            }
        }
    }

    private fun registerBackgroundAudioReceiver() {
        // Guards against registering twice; onDestroy resets the flag after unregistering.
        if (backgroundAudioReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction("com.taldemex.cabinet.playback.BACKGROUND_AUDIO_READY")
            addAction("com.taldemex.cabinet.playback.STATE_CHANGED")
            addAction("com.taldemex.cabinet.playback.STOPPED")
        }
        // From Android 13 the RECEIVER_NOT_EXPORTED flag keeps the receiver from broadcasts sent
        // by other apps; older releases have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(backgroundAudioReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(backgroundAudioReceiver, filter)
        }
        backgroundAudioReceiverRegistered = true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds both flags from the real mode, since the activity can be created while already in
        // picture-in-picture mode.
        enteredPictureInPicture = isInPictureInPictureMode
        PlaybackUiState.pipMode = isInPictureInPictureMode
        registerBackgroundAudioReceiver()
        // Opening the app in full screen while audio plays in the background switches playback out
        // of background-audio mode.
        if (!isInPictureInPictureMode && IptvPlayback.isBackgroundAudio) {
            IptvPlayback.disableBackgroundAudio(this)
        }
        NativeAppAnalytics.track(this, "app_open")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent, edge-to-edge settings here are overridden by configureLightAdminWindow
        // on the next lines, which restores system-window fitting and solid bar colors.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        configureLightAdminWindow()
        csHandleServiceRequestNotificationOpen(this, intent)
        // A link that is no sign-in return opens in the in-app browser.
        handleReturnIntent(intent) || BrowserGksExternalNavigation.publish(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 704)
        }
        setContent {
            App()
        }
    }

    @Composable
    private fun WorkspaceCodeWebContent(config: WorkspaceCodeWebConfig) {
        WorkspaceCodeWebApp(config)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent)
        if (csHandleServiceRequestNotificationOpen(this, intent)) {
            NativeAppAnalytics.track(this, "admin_notification_open")
        }
        // The || short-circuits, so the link is published only when no sign-in handler consumed
        // it.
        handleReturnIntent(intent) || BrowserGksExternalNavigation.publish(intent)
    }

    /** A sign-in return link goes to the handler of the brand that is showing. */
    private fun handleReturnIntent(sourceIntent: Intent): Boolean = when (AppSettings.brand) {
        "mobicombupdate" -> handleMobicombUpdateReturnIntent(sourceIntent)
        "mobicombphones" -> ruMobileStoreSocialAuthReturn(this, sourceIntent)
        else -> handleOAuthReturnIntent(sourceIntent)
    }

    private fun handleMobicombUpdateReturnIntent(sourceIntent: Intent): Boolean {
        val prefs = getSharedPreferences("mobicomb_update", MODE_PRIVATE)
        // A missing preference reads as "cabinet". Every value other than "ru_mobile" goes to the
        // myGks handler.
        return when (prefs.getString("mobicomb_update_mode_v1", "cabinet").orEmpty()) {
            "ru_mobile" -> ruMobileStoreSocialAuthReturn(this, sourceIntent)
            else -> myGksStoreSocialAuthReturn(this, sourceIntent)
        }
    }

    private fun handleOAuthReturnIntent(sourceIntent: Intent): Boolean {
        // Both handlers run before the results are combined, so a link is offered to each of them.
        // True means at least one handled it.
        val socialReturned = myGksStoreSocialAuthReturn(this, sourceIntent)
        val defReturned = myGksStoreDefOAuthReturn(this, sourceIntent)
        return socialReturned || defReturned
    }

    private fun configureLightAdminWindow() {
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        // The light grey is shared by the window background and navigation bar. The
        // light-appearance flags below make the bar icons dark on it.
        val androidBackground = Color.rgb(243, 246, 248)
        window.setBackgroundDrawable(ColorDrawable(androidBackground))
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = androidBackground
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
    }

    override fun onResume() {
        super.onResume()
        NativeAppAnalytics.track(this, "app_resume")
        // Resync here because the mode may have changed while the activity was paused.
        PlaybackUiState.pipMode = isInPictureInPictureMode
        if (!isInPictureInPictureMode) {
            enteredPictureInPicture = false
            if (IptvPlayback.isBackgroundAudio) {
                IptvPlayback.disableBackgroundAudio(this)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        NativeAppAnalytics.track(this, "app_stop")
        // A dismissed picture-in-picture window ends playback unless audio went to the background.
        if (enteredPictureInPicture && !IptvPlayback.isBackgroundAudio && !isChangingConfigurations && !isInPictureInPictureMode) {
            enteredPictureInPicture = false
            PlaybackUiState.pipMode = false
            // Playback is stopped before the task is removed. Rotations and stops while still in
            // picture-in-picture mode never reach this block because of the checks above.
            IptvPlayback.stop(this)
            finishAndRemoveTask()
        }
    }

    override fun onDestroy() {
        NativeAppAnalytics.track(this, "app_close")
        if (backgroundAudioReceiverRegistered) {
            // runCatching swallows the exception unregisterReceiver throws if the receiver is no
            // longer registered.
            runCatching { unregisterReceiver(backgroundAudioReceiver) }
            backgroundAudioReceiverRegistered = false
        }
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        PlaybackUiState.pipMode = isInPictureInPictureMode
        // Leaving picture-in-picture mode does not clear the flag. That way the following onStop
        // can still see that the window was dismissed.
        if (isInPictureInPictureMode) enteredPictureInPicture = true
    }
}
