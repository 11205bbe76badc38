/*
 * Holds a named TV macro as ordered key steps, with an optional trigger key and drawing; these
 * default to null or empty.
 */
package com.taldemex.cabinet

data class TvMacro(
    val id: String,
    val name: String,
    val steps: List<TvMacroStep>,
    val triggerKey: RemoteKey? = null,
    val drawingSignature: String = "",
    val drawingPoints: List<Spi4kaGesturePoint> = emptyList()
)
