/*
 * Disposal result whose dispose does nothing when its effect ends.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult

class CabinetSystemBarsDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
