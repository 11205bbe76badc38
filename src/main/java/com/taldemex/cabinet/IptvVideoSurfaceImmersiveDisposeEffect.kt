/*
 * On dispose, turns player immersive mode off and resets the app orientation to
 * SCREEN_ORIENTATION_UNSPECIFIED.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class IptvVideoSurfaceImmersiveDisposeEffect(private val context: Context) : DisposableEffectResult {

    override fun dispose() {

        context.setPlayerImmersive(false)

        // UNSPECIFIED is the platform value that lets the system pick orientation.
        context.setAppOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }
}
