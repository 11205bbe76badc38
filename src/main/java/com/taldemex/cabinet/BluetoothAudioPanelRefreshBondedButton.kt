package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Makes the same refreshBonded call as BluetoothAudioPanelRefreshBondedOnOpen, with the same kind
 * of captured arguments.
 */
internal class BluetoothAudioPanelRefreshBondedButton(
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val bonded: MutableState<List<BluetoothRemoteDevice>>
) : () -> Unit {
    override fun invoke() {
        BluetoothAudioPanel.refreshBonded(context, onMessage, bonded)
    }
}
