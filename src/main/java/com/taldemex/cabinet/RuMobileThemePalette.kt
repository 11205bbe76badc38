/*
 * Holds one named set of Compose colours, plus a flag marking whether the set is light.
 */
package com.taldemex.cabinet

import androidx.compose.ui.graphics.Color

/**
 * Each gradient is an ordered list of colours, with no fixed length.
 */
internal data class RuMobileThemePalette(
    val light: Boolean,
    val ink: Color,
    val paper: Color,
    val mist: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val panel: Color,
    val panelSoft: Color,
    val card: Color,
    val hover: Color,
    val border: Color,
    val text: Color,
    val muted: Color,
    val line: Color,
    val field: Color,
    val fieldAlt: Color,
    val headerGradient: List<Color>,
    val pageGradient: List<Color>,
)
