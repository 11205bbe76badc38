/*
 * Wraps one Compose-observable integer, so any composition that reads tick recomposes when it is
 * written.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.mutableIntStateOf

internal object DefOAuthReturnState {
    private val tickState = mutableIntStateOf(0)

    var tick: Int
        get() = tickState.intValue
        set(value) {
            tickState.intValue = value
        }
}
