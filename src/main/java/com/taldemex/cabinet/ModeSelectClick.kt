/*
 * Click callback that hands its fixed mode to onMode.
 */
package com.taldemex.cabinet

internal class ModeSelectClick(
    private val onMode: (Spi4kaMobileMode) -> Unit,
    private val mode: Spi4kaMobileMode,
) : () -> Unit {
    override fun invoke() {
        onMode(mode)
    }
}
