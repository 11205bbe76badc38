/*
 * No-argument action that calls refreshBonded with the captured context, message callback and
 * bonded-device state holder, and does nothing else.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState

internal class BluetoothAudioPanelRefreshBondedOnOpen(
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val bonded: MutableState<List<BluetoothRemoteDevice>>
) : () -> Unit {
    override fun invoke() {
        BluetoothAudioPanel.refreshBonded(context, onMessage, bonded)
    }
}
