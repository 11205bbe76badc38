/*
 * No-argument click action that passes its captured context and message callback to
 * openBluetoothSettings.
 */
package com.taldemex.cabinet

import android.content.Context

internal class BluetoothAudioPanelOpenSettings(
    private val context: Context,
    private val onMessage: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        BluetoothAudioPanel.openBluetoothSettings(context, onMessage)
    }
}
