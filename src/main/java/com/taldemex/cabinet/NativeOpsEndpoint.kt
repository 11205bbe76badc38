/*
 * Pairs a display label with the path of one endpoint.
 */
package com.taldemex.cabinet

internal data class NativeOpsEndpoint(
    val label: String,
    val path: String
)
