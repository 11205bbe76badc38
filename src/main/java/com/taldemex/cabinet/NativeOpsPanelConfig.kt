/*
 * Groups a panel's title, subtitle, badge text and its endpoint list.
 */
package com.taldemex.cabinet

internal data class NativeOpsPanelConfig(
    val title: String,
    val subtitle: String,
    val badge: String,
    val endpoints: List<NativeOpsEndpoint>
)
