/*
 * Click handler that writes its bound mode into the shared mode state, replacing the previous
 * value.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class MyGksTvRemoteHubSetMode(private val item: MyGksRemoteMode, private val modeState: MutableState<MyGksRemoteMode>) : Function0<Unit> {
    override operator fun invoke() {
        this.modeState.value = this.item
    }
}
