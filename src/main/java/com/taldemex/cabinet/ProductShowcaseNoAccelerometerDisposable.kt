/*
 * Effect result whose dispose does nothing, leaving nothing to release.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult

internal class ProductShowcaseNoAccelerometerDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
