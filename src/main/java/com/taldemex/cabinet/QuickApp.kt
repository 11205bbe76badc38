/*
 * Describes one app shortcut with its package names, optional deep links, a market URI and an
 * accent colour.
 */
package com.taldemex.cabinet

data class QuickApp(
    val id: String,
    val title: String,
    val packageNames: List<String>,
    val deeplinks: List<String> = emptyList(),
    val marketUri: String,
    val accentColor: Long,
    val label: String,
)
