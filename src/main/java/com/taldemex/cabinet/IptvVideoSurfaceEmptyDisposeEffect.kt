/*
 * Dispose result that does nothing, for effects needing no cleanup.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult

internal class IptvVideoSurfaceEmptyDisposeEffect : DisposableEffectResult {

    override fun dispose() = Unit
}
