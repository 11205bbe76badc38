/*
 * Click action that passes its AudioManager to toggleMute.
 */
package com.taldemex.cabinet

import android.media.AudioManager

internal class BluetoothAudioPanelToggleMute(
    private val audio: AudioManager
) : () -> Unit {
    override fun invoke() {
        BluetoothAudioPanel.toggleMute(audio)
    }
}
