/*
 * Function object that delegates to normalizeStreamUrl, usable as a (String) -> String.
 */
package com.taldemex.cabinet

internal object SelectedPlaybackUrlNormalizer : (String) -> String {

    override fun invoke(value: String): String =
        normalizeStreamUrl(value)
}
