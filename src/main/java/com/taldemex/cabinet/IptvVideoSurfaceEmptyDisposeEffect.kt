package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult

/**
 * Result for effects that have nothing to clean up on dispose.
 */
internal class IptvVideo2EmptyDisposeEffect : DisposableEffectResult {

    override fun dispose() = Unit
}
